package com.fenvedex.export;

import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * Empty operations implementation of the {@link ExportVisitor ObjectDB Export Visitor}.
 * <p>
 * Can be used as a base class overriding only the required methods.
 * 
 */
public
class NoOpVisitor implements ExportVisitor {

    /**
     * Does nothing.
     */
    public void beginObject(long id, ObjectType forlabel) {
    }

    /**
     * Does nothing.
     */
    public void endObject(long id, ObjectType forlabel) {
    }

    /**
     * Does nothing.
     */
    public void enterType(ObjectType type, ObjectType forlabel) {
    }
    
    /**
     * Does nothing.
     */
    public void leaveType(ObjectType type, ObjectType forlabel) {
    }

    /**
     * Does nothing.
     */
    public void beginClass(UserClassMeta meta) {
    }

    /**
     * Does nothing.
     */
    public void endClass(UserClassMeta meta) {
    }

    /**
     * Does nothing.
     */
    public void beginField(FieldMeta meta) {
    }

    /**
     * Does nothing.
     */
    public void endField(FieldMeta meta) {
    }

    /**
     * Does nothing.
     */
    public void writeReference(long id) {
    }

    /**
     * Does nothing.
     */
    public void writeNull() {
    }

    /**
     * Does nothing.
     */
    public void beginEmbedded(ObjectType label) {
    }

    /**
     * Does nothing.
     */
    public void endEmbedded(ObjectType label) {
    }

    /**
     * Does nothing.
     */
    public void beginList(ObjectType nextlabel) {
    }

    /**
     * Does nothing.
     */
    public void endList(ObjectType nextlabel) {
    }

    /**
     * Does nothing.
     */
    public void beginElement(int pos) {
    }

    /**
     * Does nothing.
     */
    public void endElement(int pos) {
    }

    /**
     * Does nothing.
     */
    public void beginMap(ObjectType nextlabel) {
    }

    /**
     * Does nothing.
     */
    public void endMap(ObjectType nextlabel) {
    }

    /**
     * Does nothing.
     */
    public void beginRoot() {
    }

    /**
     * Does nothing.
     */
    public void endRoot() {
    }

    /**
     * Does nothing.
     */
    public void beginKey() {
    }

    /**
     * Does nothing.
     */
    public void endKey() {
    }

    /**
     * Does nothing.
     */
    public void beginValue() {
    }

    /**
     * Does nothing.
     */
    public void endValue() {
    }

    /**
     * Does nothing.
     */
    public void writeBoolean(boolean val) {
    }

    /**
     * Does nothing.
     */
    public void writeByte(byte val) {
    }

    /**
     * Does nothing.
     */
    public void writeShort(int value) {
    }

    /**
     * Does nothing.
     */
    public void writeChar(char val) {
    }

    /**
     * Does nothing.
     */
    public void writeInt(int val) {
    }

    /**
     * Does nothing.
     */
    public void writeLong(long val) {
    }

    /**
     * Does nothing.
     */
    public void writeFloat(float val) {
    }

    /**
     * Does nothing.
     */
    public void writeDouble(double val) {
    }

    /**
     * Does nothing.
     */
    public void writeString(String val) {
    }

    /**
     * Does nothing.
     */
    public void writeDate(Date val, ObjectType label) {
    }

    /**
     * Does nothing.
     */
    public void writeLocale(Locale val) {
    }

    /**
     * Does nothing.
     */
    public void writeBigInteger(BigInteger val) {
    }

    /**
     * Does nothing.
     */
    public void writeBigDecimal(BigDecimal val) {
    }
}
