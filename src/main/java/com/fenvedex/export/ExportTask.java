/*
 * Writes the database's class catalog and every stored object into an XML file. The constructor
 * opens the XmlWriter, and execute then writes an odb-file root holding a classes section taken
 * from the catalog. It then scans every storage page through a RecordCursor while holding the
 * database monitor. Record-block pages are passed to an XmlVisitor, whose callbacks write nested
 * tags and text into the same writer. Progress is logged every 100 pages, and the writer is closed
 * however execute ends.
 */
package com.fenvedex.export;

import com.fenvedex.index.ObjectSession;
import com.fenvedex.index.page.PageBlock;
import com.fenvedex.storage.Page;
import com.fenvedex.storage.PageFile;
import com.fenvedex.storage.RecordCursor;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.ObjectType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * This is a task that exports the database to an xml file.
 */
public final class ExportTask extends Task {

    /**
     * The session whose storage, catalog and monitor the export reads; execute synchronizes on it
     * for the whole page scan.
     */
    private ObjectSession database;
    /**
     * Opened by the constructor and shared with XmlVisitor, whose callbacks write straight into
     * it; execute closes it in its finally block.
     */
    private XmlWriter writer;

    
    /**
     * Creates a new export task writing to the given path.
     */
    public ExportTask(ObjectSession database, String path)
    {
        this.database = database;
        try {
            // The file is opened here rather than in execute, so a bad path fails at construction
            // with a user exception that names the path.
            writer = new XmlWriter(path);
        } catch (IOException e) {
            throw ErrorMgr.newUserException("Invalid path '" + path + "'");
        }
    }
    
    /**
     * The task's implementation.
     */
    public void execute() throws Throwable {
        logMessage("Starting Database Export");

        PageFile storage = database.getStorage2();
        RecordCursor cursor = new RecordCursor(storage);
        int totalPageCount = storage.getPageCount();
        
        HandleRegistry tools = database.getStorage();
        // One visitor serves every record-block page; apart from the shared writer it keeps no
        // state.
        XmlVisitor visitor = new XmlVisitor();
        
        try {
            writer.print("<odb-file>");
            
            writer.openTag("classes");
            // The catalog writes its own entries through this writer, so they nest inside the
            // classes tag.
            database.getCatalog().saveEntries(writer);
            writer.closeTag("classes");
            
            logMessage("Scanning Database");
            int index = 0;
            Page page;
            
            writer.openTag("objects");
            
            //--  Synchronized on the database object
            synchronized (database) {
                // The cursor returns null after the last page, which ends the scan.
                while ((page=cursor.next())!=null) {
                    checkpoint();
                    int pageType = page.getPageType();
                    //--  Page types 8 and 9 are record blocks
                    if (pageType == 8 || pageType == 9)
                         ((PageBlock)page).processObjects(visitor, tools);
                    if (++index % 100 == 0) {
                        // Based on the current page number, not on the count of pages processed:
                        // page 250 of 1000 pages reports 25%.
                        int percentage = (page.getPageNumber()*100) / totalPageCount;
                        logProgress("Scanning Database - " + percentage + "% completed");
                        // wait releases the database monitor for up to one millisecond, so threads
                        // blocked on it can run before the scan resumes.
                        database.wait(1); //-- Give a chance for other threads to do some work
                    }
                }
            }
            
            writer.closeTag("objects");
            
            // Written as an empty section; nothing is emitted between these two tags.
            writer.openTag("roots");
            writer.closeTag("roots");
            
            writer.println();
            writer.println("</odb-file>");
            logProgress("Database Export completed");
        } finally {
            if (writer!=null)
                writer.close();
        }
    }
    
    
    /**
     * Turns export callbacks into XML. Objects, inherited type sections, fields, array elements
     * and map keys and values become nested tags, and values become text inside the current tag.
     * Callbacks not overridden here fall back to NoOpVisitor.
     */
    class XmlVisitor extends NoOpVisitor {
        
        
        //-----  Core methods  -----//
        
        @Override
        public void beginObject(long objectId, ObjectType clazz) {
            // The opening tag carries the type name and id as attributes; the matching closeTag
            // writes only </object>.
            writer.openTag("object type=\"" + clazz.getTypeName() + "\" id=\"" + objectId + "\"");
        }
    
        @Override
        public void endObject(long objectId, ObjectType clazz) {
            writer.closeTag("object");
        }
    
        @Override
        public void enterType(ObjectType inheritingClass, ObjectType inheritedClass) {
            // A type section gets its own nested object tag only when the inheriting and inherited
            // types differ, so the object's own type adds no extra level.
            if (inheritingClass!=inheritedClass) {
                writer.openTag("object type=\"" + inheritingClass.getTypeName() + "\"");
            }
        }
    
        @Override
        public void leaveType(ObjectType inheritingClass, ObjectType inheritedClass) {
            if (inheritingClass!=inheritedClass) {
                writer.closeTag("object");
            }
        }
    
    
        //-----  Meta Data methods  -----//

        @Override
        public void beginField(FieldMeta f) {
            // The field's name is used directly as the element name.
            writer.openTag(f.getName2());
        }
    
        @Override
        public void endField(FieldMeta f) {
            writer.closeTag(f.getName2());
        }

    
        //-----  Primitive or null values  -----//

        @Override
        public void writeReference(long objectId) {
            // A reference is written as the target id prefixed with '#', for example #42, rather
            // than as nested content.
            writer.print("#" + objectId);
        }

        @Override
        public void writeNull() {
            writer.print("null");
        }
        
        
        //-----  Array elements  -----//
        
        @Override
        public void beginElement(int index) {
            // Elements are tagged by position, so index 3 becomes <i3>...</i3>.
            writer.openTag("i" + index);
        }

        @Override
        public void endElement(int index) {
            writer.closeTag("i" + index);
        }

        
        //-----  Map entries  -----//
        
        @Override
        public void beginKey() {
            writer.openTag("key");
        }

        @Override
        public void endKey() {
            writer.closeTag("key");
        }

        @Override
        public void beginValue() {
            writer.openTag("value");
        }

        @Override
        public void endValue() {
            writer.closeTag("value");
        }

    
        //-----  Primitive data values  -----//
        
        @Override
        public void writeBoolean(boolean value) {
            // Numbers, booleans and the other values below go to print without escaping.
            writer.print(value);
        }

        @Override
        public void writeByte(byte value) {
            writer.print(value);
        }

        @Override
        public void writeShort(int value) {
            writer.print(value);
        }

        @Override
        public void writeChar(char value) {
            // Chars go through writeText, so '<', '>', '&' and characters above 127 are escaped.
            writer.writeText(String.valueOf(value));
        }

        @Override
        public void writeInt(int value) {
            writer.print(value);
        }

        @Override
        public void writeLong(long value) {
            writer.print(value);
        }

        @Override
        public void writeFloat(float value) {
            writer.print(value);
        }

        @Override
        public void writeDouble(double value) {
            writer.print(value);
        }

        @Override
        public void writeString(String value) {
            // Strings and chars are escaped; every other value goes to print unchanged.
            writer.writeText(value);
        }

        @Override
        public void writeDate(Date date, ObjectType clazz) {
            // The date is printed in its default string form; the clazz argument is not used.
            writer.print(date);
        }

        @Override
        public void writeLocale(Locale locale) {
            writer.print(locale);
        }

        @Override
        public void writeBigInteger(BigInteger value) {
            writer.print(value);
        }

        @Override
        public void writeBigDecimal(BigDecimal value) {
            writer.print(value);
        }

    }
    
    
    /**
     * Gets the task description.
     */
    public String toString() {
        return "Database Export";
    }
    
}
