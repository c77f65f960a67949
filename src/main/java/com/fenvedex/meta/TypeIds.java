/*
 * Holds integer type identifiers as interface constants, which are implicitly public static final
 * and usable unqualified in any implementing class. The values run without gaps from 0x01 to 0x24,
 * plus 0x40 and 0x040F.
 */
package com.fenvedex.meta;

public interface TypeIds {

    final static int TYPE_CODE_1 = 0x01;
    final static int TYPE_CODE_2 = 0x02;
    final static int TYPE_CODE_3 = 0x03;
    final static int TYPE_CODE_4 = 0x04;
    final static int TYPE_CODE_5 = 0x05;
    final static int TYPE_CODE_6 = 0x06;
    final static int TYPE_CODE_7 = 0x07;
    final static int TYPE_CODE_8 = 0x08;
    final static int TYPE_CODE_9 = 0x09;
    final static int TYPE_CODE_10 = 0x0A;
    final static int TYPE_CODE_11 = 0x0B;
    final static int TYPE_CODE_12 = 0x0C;
    final static int TYPE_CODE_13 = 0x0D;
    final static int TYPE_CODE_14 = 0x0E;
    final static int TYPE_CODE_15 = 0x0F;
    final static int TYPE_CODE_16 = 0x10;
    final static int TYPE_CODE_17 = 0x11;
    final static int TYPE_CODE_18 = 0x12;
    final static int TYPE_CODE_19 = 0x13;
    final static int TYPE_CODE_20 = 0x14;
    final static int TYPE_CODE_21 = 0x15;
    final static int TYPE_CODE_22 = 0x16;
    final static int TYPE_CODE_23 = 0x17;
    final static int TYPE_CODE_24 = 0x18;
    final static int TYPE_CODE_25 = 0x19;
    /**
     * Shares 0x11 with TYPE_CODE_17, so a switch can use only one of the two as a case label.
     */
    final static int TYPE_CODE_17_ALT = 0x11;
    final static int TYPE_CODE_26 = 0x1A;
    final static int TYPE_CODE_27 = 0x1B;
    final static int TYPE_CODE_28 = 0x1C;
    final static int TYPE_CODE_29 = 0x1D;
    final static int TYPE_CODE_30 = 0x1E;
    final static int TYPE_CODE_31 = 0x1F;
    final static int TYPE_CODE_32 = 0x20;
    final static int TYPE_CODE_33 = 0x21;
    final static int TYPE_CODE_34 = 0x22;
    final static int TYPE_CODE_35 = 0x23;
    final static int TYPE_CODE_36 = 0x24;

    final static int TYPE_CODE_64 = 0x0040;
    final static int TYPE_CODE_1039 = 0x040F;
}
