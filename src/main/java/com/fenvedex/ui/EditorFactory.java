package com.fenvedex.ui;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A utility class used as a factory for creation of cell editors.
*/

public final class EditorFactory
{   
   /**
    * Creates a new editor for the specified type.
    * Use multi-line editor only for text values. 
   */
   
   public static ValueCellEditor createEditor(Class type, boolean multiLine)
   {
      // The checks cover both primitive and wrapper classes, so a null type falls through to the
      // text editor.
      if (type == boolean.class || type == Boolean.class)
         return new BooleanCellEditor();
      if (type == byte.class || type == Byte.class)
         return new NumberEditors.ByteEditor();
      if (type == char.class || type == Character.class)
         return new NumberEditors.CharEditor();
      if (type == short.class || type == Short.class)
         return new NumberEditors.ShortEditor();
      if (type == int.class || type == Integer.class)
         return new NumberEditors.IntEditor();
      if (type == long.class || type == Long.class)
         return new NumberEditors.LongEditor();
      if (type == BigInteger.class)
         return new NumberEditors.BigIntegerEditor();
      if (type == float.class || type == Float.class)
         return new NumberEditors.FloatEditor();
      if (type == double.class || type == Double.class)
         return new NumberEditors.DoubleEditor();
      if (type == BigDecimal.class)
         return new NumberEditors.BigDecimalEditor();
      // Any Date subclass gets the date editor. The class is passed so the edited value is
      // returned as that subclass.
      if (type != null && Date.class.isAssignableFrom(type))
         return new DateCellEditor(type);
      // Multi-line editing applies only to types not matched above.
      if (multiLine)
         return new MultiLineEditor();
      
      // By default, use text editor also for enums
      return new ValueCellEditor(new JTextField());
   }
}
