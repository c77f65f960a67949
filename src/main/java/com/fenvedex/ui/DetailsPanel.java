/*
 * Shows statistics about the open database (file size, object count, next object id and last
 * modification) in two bordered sections on a scrolling white panel. The values are read from the
 * storage's info tree only when setVisibleTabs reports the details tab and the connection is open.
 * reload reapplies the session style and font.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Date;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * A panel with some details about the active database. Information should be
 * refreshed when this panel is visible. 
 */

public final class DetailsPanel extends BasePanel
{
   /**
    * Vertical content panel inside the scroll pane; it holds the two RowPanel sections.
    */
   private final JPanel panel = new JPanel();
   private final ValueRow sizeRow = new ValueRow("File Size");
   private final ValueRow countRow = new ValueRow("Total Objects");
   private final ValueRow nextIdRow = new ValueRow("Next Object Id");
   /**
    * Stacked so that the long modification string sits on its own line below its title.
    */
   private final ValueRow modifiedRow = new ValueRow("Last Modified", true); 
   
   public DetailsPanel(Explorer explorer)
   {
      super(explorer);
      panel.setLayout(new VerticalLayout(0));
      panel.setBackground(Color.white);
      
      add(new JScrollPane(panel), BorderLayout.CENTER);
     
      RowPanel p = new RowPanel();
      p.add(sizeRow);
      p.add(countRow);
      p.add(nextIdRow);
      panel.add(p);
      
      p = new RowPanel();
      p.add(modifiedRow);
      panel.add(p);
      addTitledComponent("Database Details", panel);
   }
   
   /**
    * Reloads the panel settings from the session settings.
   */
   
   @Override
   public void reload()
   {
      // Applies the style to the content tree and the font to every component of this panel, then
      // repaints so the change shows at once.
      Style sty = Config.getSessionSettings().getStyle();
      sty.applyToTree(panel);
      SwingHelper.setFontRecursive(this, sty.getFont());
      repaint();
   }
   
   /**
    * Refreshes the information once this tab becomes visible.
   */
   
   @Override
   public void setVisibleTabs(Set<BasePanel.Code> tabs)
   {
      // Nothing is read while the tab is hidden or the connection is closed, so the rows keep
      // their last values.
      if (tabs.contains(BasePanel.Code.DETAILS))
      {
         DatabaseConnection conn = explorer.getConnections();
         if (!conn.isOpen())
            return;
         ObjectNode info = conn.getStorage().getInfo();
         ObjectNode props = info.getChild("Properties");
         // Values are cast to Long or String, so each info node must hold exactly that type.
         long length = (Long) props.getChild("ODB-File-Length").getValue();         
         ObjectNode slots = info.getChild("Slots");
         String modified = (String) slots.getChild("Last-Modified").getValue();
         long lastId = (Long) slots.getChild("Last-Object-Id").getValue();
         long count = (Long) slots.getChild("Object-Count").getValue();
         sizeRow.setValue(length);
         countRow.setValue(count);
         // Shows one past the last assigned id, so a last id of 41 displays as 42.
         nextIdRow.setValue(lastId + 1);
         // The modification time is shown as the raw string from storage rather than through
         // setDateValue.
         modifiedRow.setText(modified);
         // Lays the panel out again so that the new label widths take effect.
         doLayout();
     }
        
   }  
   
   /**
    * A bordered section of the panel grouping several value rows.
   */
   
   final static class RowPanel extends JPanel
   {
      RowPanel()
      {
         setLayout(new VerticalLayout(6));
         setBorder(sectionBorder);
      }
   }
   
   /**
    * A 12-pixel outer margin on top, left and right with none below, then a 2-pixel gray line,
    * then 4 pixels of inner padding.
    */
   static final Border sectionBorder = BorderFactory.createCompoundBorder(
                                          BorderFactory.createEmptyBorder(12, 12, 0, 12), 
                                          BorderFactory.createCompoundBorder(
                                          BorderFactory.createLineBorder(Color.gray, 2), 
                                          BorderFactory.createEmptyBorder(4, 4, 4, 4)));
    
   /**
    * A row in the panel containing a title and a value.
   */
   
   final static class ValueRow extends JPanel
   {
      private JLabel titleLabel = new JLabel("", JLabel.LEFT);
      private JLabel valueLabel = new JLabel("", JLabel.RIGHT);
      
      ValueRow(String title)
      {
         this(title, false);
      }

      ValueRow(String title, boolean stacked)
      {
         setBackground(Color.white);
         setLayout(new BorderLayout());
         // Non-stacked rows put the title on the left and give the right-aligned value the
         // remaining width; stacked rows put the title above the value.
         add(titleLabel, stacked? BorderLayout.NORTH: BorderLayout.WEST);
         add(valueLabel, BorderLayout.CENTER);
         titleLabel.setText(title + ":");
      }
      
      void setText(String value)
      {
         valueLabel.setText(value);
      }
      
      void setValue(long value)
      {
         // Grouped with the pattern "#,##0", so 1234567 shows as 1,234,567 in an English locale.
         setText(EditorUtil.formatNumber(value));
      }
      
      void setDateValue(long time)
      {
         // A time of 0 displays "Never"; any other time uses the locale's medium date and time
         // format.
         setText((time == 0)? "Never": EditorUtil.formatDateTime(new Date(time)));
      }
   }
}
