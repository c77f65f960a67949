package com.fenvedex.export;

import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * This is a callback interface that receives the contents of exported records.
 * Each begin method is matched by a later call to the corresponding end method.
 */
public interface ExportVisitor {

    //-----  Core methods  -----//

    /**
     * This method is called before the contents of a stored object.
     */
    public void beginObject(long objectId, ObjectType clazz);

    /**
     * This method is called to terminate the contents of a stored object.
     */
    public void endObject(long objectId, ObjectType clazz);

    /**
     * This method is called when entering the contents of a type within an object.
     * This method is matched by leaveType method.
     */
    public void enterType(ObjectType inheritingClass, ObjectType inheritedClass);

    /**
     * This method is called when leaving the contents of a type within an object.
     * This method matches enterType method.
     */
    public void leaveType(ObjectType inheritingClass, ObjectType inheritedClass);


    //-----  Meta Data methods  -----//

    /**
     * This method is called before the contents of a user-defined class.
     */
    public void beginClass(UserClassMeta clazz);

    /**
     * This method is called to terminate the contents of a user-defined class.
     */
    public void endClass(UserClassMeta clazz);

    /**
     * This method is called before the contents of a user field.
     */
    public void beginField(FieldMeta f);

    /**
     * This method is called to terminate the contents of a user field.
     */
    public void endField(FieldMeta f);


    //-----  Primitive or null values  -----//

    /**
     * This method is called to write a reference.
     */
    public void writeReference(long objectId);

    /**
     * This method is called to write a null value.
     */
    public void writeNull();

    
    //-----  Embedded objects  -----//

    /**
     * This method is called before the contents of an embedded object.
     */
    public void beginEmbedded(ObjectType clazz);

    /**
     * This method is called to terminate the contents of an embedded object.
     */
    public void endEmbedded(ObjectType clazz);

    
    //-----  Collections  -----//

    /**
     * This method is called before the contents of an array or a collection.
     */
    public void beginList(ObjectType clazz);

    /**
     * This method is called to terminate the contents of an array or a collection.
     */
    public void endList(ObjectType clazz);
    
    
    //-----  Maps  -----//

    /**
     * This method is called before the contents of a map object.
     */
    public void beginMap(ObjectType clazz);

    /**
     * This method is called to terminate the contents of a map object.
     */
    public void endMap(ObjectType clazz);
    
    
	//-----  Root records  -----//
	
	public void beginRoot();
	
	/**
	 * Matches an earlier beginRoot.
	 */
	public void endRoot();

    
	//-----  Map entries  -----//
	
	public void beginKey();
	
	public void endKey();
	
	/**
	 * beginKey/endKey and beginValue/endValue bracket the key and the value of a map entry. Each
	 * begin is matched by its end.
	 */
	public void beginValue();
	
	public void endValue();

    
	//-----  Primitive data values  -----//
	
	public void writeBoolean(boolean value);
	
	public void writeByte(byte value);
	
	public void writeShort(int value);
	
	public void writeChar(char value);
	
	public void writeInt(int value);
	
	public void writeLong(long value);
	
	public void writeFloat(float value);
	
	public void writeDouble(double value);
	
	public void writeString(String value);
	
	/**
	 * The type is passed along with the date; the XML visitor ignores it.
	 */
	public void writeDate(Date value, ObjectType clazz);
	
	public void writeLocale(Locale value);
	
	public void writeBigInteger(BigInteger value);
	
	public void writeBigDecimal(BigDecimal value);
	

	//-----  Array elements  -----//
	
	public void beginElement(int i);
	
	/**
	 * Receives the same index as the matching beginElement. The XML visitor builds both tag names
	 * from it.
	 */
	public void endElement(int i);
	
	
}
