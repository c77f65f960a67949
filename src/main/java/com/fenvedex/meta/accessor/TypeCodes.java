/*
 * Integer codes for value kinds: the numeric primitives from 1 to 7, BOOLEAN at 12, common library
 * types, plain objects, and the container kinds.
 */
package com.fenvedex.meta.accessor;

public interface TypeCodes {
    int BYTE       = 0x01;
    int CHAR       = 0x02;
    int SHORT      = 0x03;
    int INT        = 0x04;
    int LONG       = 0x05;
    int FLOAT      = 0x06;
    int DOUBLE     = 0x07;
    int BIG_INTEGER= 0x08;
    int BIG_DECIMAL= 0x09;
    int STRING     = 0x0A;
    int DATE       = 0x0B;
    int BOOLEAN    = 0x0C;
    int OBJECT     = 0x0D;

    int ARRAY      = 0x0E;
    int COLLECTION = 0x0F;
    int MAP        = 0x10;
}
