/*
 * Gives every opcode value from 0 through 201 a named byte constant, and pairs each value with one
 * instruction entry in the OPCODES array. The constants are worked out by counting up from the
 * INT_CODE seeds. The array lists its entries in ascending unsigned byte order, so an entry's
 * position is the unsigned value of its byte. The array's type is BaseInsn[], so every element is
 * a BaseInsn or a subclass of it. Most elements are plain BaseInsn objects, and four take no
 * constructor arguments at all. All members are interface constants: the table exists once and is
 * only read by the code that uses it.
 */
package com.fenvedex.classfile.insn;

/**
 * Defines constants and holds a table of definitions for the opcodes defined in the Java VM specifications.
 */
public interface OpcodeTable {
    /**
     * Interface fields are implicitly public, static and final, and each one here is a
     * compile-time constant. Code elsewhere that names one gets the value copied in when it
     * compiles, so a change here needs that code recompiled. INT_CODE_1 to INT_CODE_3 feed only
     * BYTE_CODE_0 to BYTE_CODE_2. INT_CODE_4 feeds every constant from BYTE_CODE_3 on, so changing
     * it would shift nearly all of them.
     */
    int INT_CODE_1 = 0x01;
    int INT_CODE_2 = 0x02;
    int INT_CODE_3 = 0x03;
    int INT_CODE_4 = 0x04;

    /**
     * These four subtract one from the matching INT_CODE, giving 0 to 3. They need no cast because
     * a constant int expression whose value fits in a byte can be assigned to a byte field
     * directly.
     */
    byte BYTE_CODE_0 = INT_CODE_1 - 1;
    byte BYTE_CODE_1 = INT_CODE_2 - 1;
    byte BYTE_CODE_2 = INT_CODE_3 - 1;
    byte BYTE_CODE_3 = INT_CODE_4 - 1;
    /**
     * From here on, BYTE_CODE_n is INT_CODE_4 plus (n − 4), so it holds n; for example,
     * BYTE_CODE_20 is 4 + 16 = 20. The (byte) cast changes nothing while the sum stays at or below
     * 127, but it is required once the sum goes past that.
     */
    byte BYTE_CODE_4 = (byte) INT_CODE_4;
    byte BYTE_CODE_5 = (byte) (INT_CODE_4 + 1);
    byte BYTE_CODE_6 = (byte) (INT_CODE_4 + 2);
    byte BYTE_CODE_7 = (byte) (INT_CODE_4 + 3);
    byte BYTE_CODE_8 = (byte) (INT_CODE_4 + 4);
    byte BYTE_CODE_9 = (byte) (INT_CODE_4 + 5);
    byte BYTE_CODE_10 = (byte) (INT_CODE_4 + 6);
    byte BYTE_CODE_11 = (byte) (INT_CODE_4 + 7);
    byte BYTE_CODE_12 = (byte) (INT_CODE_4 + 8);
    byte BYTE_CODE_13 = (byte) (INT_CODE_4 + 9);
    byte BYTE_CODE_14 = (byte) (INT_CODE_4 + 10);
    byte BYTE_CODE_15 = (byte) (INT_CODE_4 + 11);
    /**
     * Index 16 in OPCODES starts the first run of entries whose first argument after the code is
     * above 1. Indices 16 to 25 pass 2 or 3 there, and index 26 goes back to 1.
     */
    byte BYTE_CODE_16 = (byte) (INT_CODE_4 + 12);
    byte BYTE_CODE_17 = (byte) (INT_CODE_4 + 13);
    byte BYTE_CODE_18 = (byte) (INT_CODE_4 + 14);
    byte BYTE_CODE_19 = (byte) (INT_CODE_4 + 15);
    byte BYTE_CODE_20 = (byte) (INT_CODE_4 + 16);
    byte BYTE_CODE_21 = (byte) (INT_CODE_4 + 17);
    byte BYTE_CODE_22 = (byte) (INT_CODE_4 + 18);
    byte BYTE_CODE_23 = (byte) (INT_CODE_4 + 19);
    byte BYTE_CODE_24 = (byte) (INT_CODE_4 + 20);
    /**
     * Index 25 holds the first NewInsn entry, built with 2, 0, 1 after the code. The other four
     * NewInsn entries sit at indices 42 to 45 and pass 1, 0, 1.
     */
    byte BYTE_CODE_25 = (byte) (INT_CODE_4 + 21);
    byte BYTE_CODE_26 = (byte) (INT_CODE_4 + 22);
    byte BYTE_CODE_27 = (byte) (INT_CODE_4 + 23);
    byte BYTE_CODE_28 = (byte) (INT_CODE_4 + 24);
    byte BYTE_CODE_29 = (byte) (INT_CODE_4 + 25);
    byte BYTE_CODE_30 = (byte) (INT_CODE_4 + 26);
    byte BYTE_CODE_31 = (byte) (INT_CODE_4 + 27);
    byte BYTE_CODE_32 = (byte) (INT_CODE_4 + 28);
    byte BYTE_CODE_33 = (byte) (INT_CODE_4 + 29);
    byte BYTE_CODE_34 = (byte) (INT_CODE_4 + 30);
    byte BYTE_CODE_35 = (byte) (INT_CODE_4 + 31);
    byte BYTE_CODE_36 = (byte) (INT_CODE_4 + 32);
    byte BYTE_CODE_37 = (byte) (INT_CODE_4 + 33);
    byte BYTE_CODE_38 = (byte) (INT_CODE_4 + 34);
    byte BYTE_CODE_39 = (byte) (INT_CODE_4 + 35);
    byte BYTE_CODE_40 = (byte) (INT_CODE_4 + 36);
    byte BYTE_CODE_41 = (byte) (INT_CODE_4 + 37);
    byte BYTE_CODE_42 = (byte) (INT_CODE_4 + 38);
    byte BYTE_CODE_43 = (byte) (INT_CODE_4 + 39);
    byte BYTE_CODE_44 = (byte) (INT_CODE_4 + 40);
    byte BYTE_CODE_45 = (byte) (INT_CODE_4 + 41);
    /**
     * Indices 46 to 53 hold IntOperandInsn entries built with 1, then 2, then 1 or 2. A second run
     * of eight IntOperandInsn entries starts at index 79.
     */
    byte BYTE_CODE_46 = (byte) (INT_CODE_4 + 42);
    byte BYTE_CODE_47 = (byte) (INT_CODE_4 + 43);
    byte BYTE_CODE_48 = (byte) (INT_CODE_4 + 44);
    byte BYTE_CODE_49 = (byte) (INT_CODE_4 + 45);
    byte BYTE_CODE_50 = (byte) (INT_CODE_4 + 46);
    byte BYTE_CODE_51 = (byte) (INT_CODE_4 + 47);
    byte BYTE_CODE_52 = (byte) (INT_CODE_4 + 48);
    byte BYTE_CODE_53 = (byte) (INT_CODE_4 + 49);
    /**
     * Indices 54 to 58 pass 2, then 1 or 2, then 0. Index 58 is a FlaggedInsn, the first of five;
     * the other four are at indices 75 to 78.
     */
    byte BYTE_CODE_54 = (byte) (INT_CODE_4 + 50);
    byte BYTE_CODE_55 = (byte) (INT_CODE_4 + 51);
    byte BYTE_CODE_56 = (byte) (INT_CODE_4 + 52);
    byte BYTE_CODE_57 = (byte) (INT_CODE_4 + 53);
    byte BYTE_CODE_58 = (byte) (INT_CODE_4 + 54);
    byte BYTE_CODE_59 = (byte) (INT_CODE_4 + 55);
    byte BYTE_CODE_60 = (byte) (INT_CODE_4 + 56);
    byte BYTE_CODE_61 = (byte) (INT_CODE_4 + 57);
    byte BYTE_CODE_62 = (byte) (INT_CODE_4 + 58);
    byte BYTE_CODE_63 = (byte) (INT_CODE_4 + 59);
    byte BYTE_CODE_64 = (byte) (INT_CODE_4 + 60);
    byte BYTE_CODE_65 = (byte) (INT_CODE_4 + 61);
    byte BYTE_CODE_66 = (byte) (INT_CODE_4 + 62);
    byte BYTE_CODE_67 = (byte) (INT_CODE_4 + 63);
    byte BYTE_CODE_68 = (byte) (INT_CODE_4 + 64);
    byte BYTE_CODE_69 = (byte) (INT_CODE_4 + 65);
    byte BYTE_CODE_70 = (byte) (INT_CODE_4 + 66);
    byte BYTE_CODE_71 = (byte) (INT_CODE_4 + 67);
    byte BYTE_CODE_72 = (byte) (INT_CODE_4 + 68);
    byte BYTE_CODE_73 = (byte) (INT_CODE_4 + 69);
    byte BYTE_CODE_74 = (byte) (INT_CODE_4 + 70);
    byte BYTE_CODE_75 = (byte) (INT_CODE_4 + 71);
    byte BYTE_CODE_76 = (byte) (INT_CODE_4 + 72);
    byte BYTE_CODE_77 = (byte) (INT_CODE_4 + 73);
    byte BYTE_CODE_78 = (byte) (INT_CODE_4 + 74);
    /**
     * The second IntOperandInsn run covers indices 79 to 86, built with 1, then 3 or 4, then 0.
     */
    byte BYTE_CODE_79 = (byte) (INT_CODE_4 + 75);
    byte BYTE_CODE_80 = (byte) (INT_CODE_4 + 76);
    byte BYTE_CODE_81 = (byte) (INT_CODE_4 + 77);
    byte BYTE_CODE_82 = (byte) (INT_CODE_4 + 78);
    byte BYTE_CODE_83 = (byte) (INT_CODE_4 + 79);
    byte BYTE_CODE_84 = (byte) (INT_CODE_4 + 80);
    byte BYTE_CODE_85 = (byte) (INT_CODE_4 + 81);
    byte BYTE_CODE_86 = (byte) (INT_CODE_4 + 82);
    byte BYTE_CODE_87 = (byte) (INT_CODE_4 + 83);
    byte BYTE_CODE_88 = (byte) (INT_CODE_4 + 84);
    byte BYTE_CODE_89 = (byte) (INT_CODE_4 + 85);
    byte BYTE_CODE_90 = (byte) (INT_CODE_4 + 86);
    byte BYTE_CODE_91 = (byte) (INT_CODE_4 + 87);
    byte BYTE_CODE_92 = (byte) (INT_CODE_4 + 88);
    byte BYTE_CODE_93 = (byte) (INT_CODE_4 + 89);
    byte BYTE_CODE_94 = (byte) (INT_CODE_4 + 90);
    byte BYTE_CODE_95 = (byte) (INT_CODE_4 + 91);
    byte BYTE_CODE_96 = (byte) (INT_CODE_4 + 92);
    byte BYTE_CODE_97 = (byte) (INT_CODE_4 + 93);
    byte BYTE_CODE_98 = (byte) (INT_CODE_4 + 94);
    byte BYTE_CODE_99 = (byte) (INT_CODE_4 + 95);
    byte BYTE_CODE_100 = (byte) (INT_CODE_4 + 96);
    byte BYTE_CODE_101 = (byte) (INT_CODE_4 + 97);
    byte BYTE_CODE_102 = (byte) (INT_CODE_4 + 98);
    byte BYTE_CODE_103 = (byte) (INT_CODE_4 + 99);
    byte BYTE_CODE_104 = (byte) (INT_CODE_4 + 100);
    byte BYTE_CODE_105 = (byte) (INT_CODE_4 + 101);
    byte BYTE_CODE_106 = (byte) (INT_CODE_4 + 102);
    byte BYTE_CODE_107 = (byte) (INT_CODE_4 + 103);
    byte BYTE_CODE_108 = (byte) (INT_CODE_4 + 104);
    byte BYTE_CODE_109 = (byte) (INT_CODE_4 + 105);
    byte BYTE_CODE_110 = (byte) (INT_CODE_4 + 106);
    byte BYTE_CODE_111 = (byte) (INT_CODE_4 + 107);
    byte BYTE_CODE_112 = (byte) (INT_CODE_4 + 108);
    byte BYTE_CODE_113 = (byte) (INT_CODE_4 + 109);
    byte BYTE_CODE_114 = (byte) (INT_CODE_4 + 110);
    byte BYTE_CODE_115 = (byte) (INT_CODE_4 + 111);
    byte BYTE_CODE_116 = (byte) (INT_CODE_4 + 112);
    byte BYTE_CODE_117 = (byte) (INT_CODE_4 + 113);
    byte BYTE_CODE_118 = (byte) (INT_CODE_4 + 114);
    byte BYTE_CODE_119 = (byte) (INT_CODE_4 + 115);
    byte BYTE_CODE_120 = (byte) (INT_CODE_4 + 116);
    byte BYTE_CODE_121 = (byte) (INT_CODE_4 + 117);
    byte BYTE_CODE_122 = (byte) (INT_CODE_4 + 118);
    byte BYTE_CODE_123 = (byte) (INT_CODE_4 + 119);
    byte BYTE_CODE_124 = (byte) (INT_CODE_4 + 120);
    byte BYTE_CODE_125 = (byte) (INT_CODE_4 + 121);
    byte BYTE_CODE_126 = (byte) (INT_CODE_4 + 122);
    /**
     * 4 + 123 = 127, the largest value a signed byte holds. The next sum no longer fits.
     */
    byte BYTE_CODE_127 = (byte) (INT_CODE_4 + 123);
    /**
     * 4 + 124 = 128 lies outside the byte range, so the cast keeps the low eight bits and gives
     * −128; the NEG_ names spell out that signed result. For each following constant, the unsigned
     * value is 256 minus the number in its name. For example, NEG_100 is 4 + 152 = 156, stored as
     * 156 − 256 = −100. Masking with 0xFF turns these back into 128 through 201.
     */
    byte BYTE_CODE_NEG_128 = (byte) (INT_CODE_4 + 124);
    byte BYTE_CODE_NEG_127 = (byte) (INT_CODE_4 + 125);
    byte BYTE_CODE_NEG_126 = (byte) (INT_CODE_4 + 126);
    byte BYTE_CODE_NEG_125 = (byte) (INT_CODE_4 + 127);
    /**
     * Index 132 is a BaseInsn built with 3, 0, 0. It is the only entry from index 89 to 152 whose
     * first argument after the code is not 1.
     */
    byte BYTE_CODE_NEG_124 = (byte) (INT_CODE_4 + 128);
    byte BYTE_CODE_NEG_123 = (byte) (INT_CODE_4 + 129);
    byte BYTE_CODE_NEG_122 = (byte) (INT_CODE_4 + 130);
    byte BYTE_CODE_NEG_121 = (byte) (INT_CODE_4 + 131);
    byte BYTE_CODE_NEG_120 = (byte) (INT_CODE_4 + 132);
    byte BYTE_CODE_NEG_119 = (byte) (INT_CODE_4 + 133);
    byte BYTE_CODE_NEG_118 = (byte) (INT_CODE_4 + 134);
    byte BYTE_CODE_NEG_117 = (byte) (INT_CODE_4 + 135);
    byte BYTE_CODE_NEG_116 = (byte) (INT_CODE_4 + 136);
    byte BYTE_CODE_NEG_115 = (byte) (INT_CODE_4 + 137);
    byte BYTE_CODE_NEG_114 = (byte) (INT_CODE_4 + 138);
    byte BYTE_CODE_NEG_113 = (byte) (INT_CODE_4 + 139);
    byte BYTE_CODE_NEG_112 = (byte) (INT_CODE_4 + 140);
    byte BYTE_CODE_NEG_111 = (byte) (INT_CODE_4 + 141);
    byte BYTE_CODE_NEG_110 = (byte) (INT_CODE_4 + 142);
    byte BYTE_CODE_NEG_109 = (byte) (INT_CODE_4 + 143);
    byte BYTE_CODE_NEG_108 = (byte) (INT_CODE_4 + 144);
    byte BYTE_CODE_NEG_107 = (byte) (INT_CODE_4 + 145);
    byte BYTE_CODE_NEG_106 = (byte) (INT_CODE_4 + 146);
    byte BYTE_CODE_NEG_105 = (byte) (INT_CODE_4 + 147);
    byte BYTE_CODE_NEG_104 = (byte) (INT_CODE_4 + 148);
    /**
     * From here through NEG_90, fourteen entries in a row (indices 153 to 166) are CondJumpInsn.
     * The first six are built with 3, 1, 0 and the next eight with 3, 2, 0. Two more CondJumpInsn
     * entries with 3, 1, 0 sit at indices 198 and 199.
     */
    byte BYTE_CODE_NEG_103 = (byte) (INT_CODE_4 + 149);
    byte BYTE_CODE_NEG_102 = (byte) (INT_CODE_4 + 150);
    byte BYTE_CODE_NEG_101 = (byte) (INT_CODE_4 + 151);
    byte BYTE_CODE_NEG_100 = (byte) (INT_CODE_4 + 152);
    byte BYTE_CODE_NEG_99 = (byte) (INT_CODE_4 + 153);
    byte BYTE_CODE_NEG_98 = (byte) (INT_CODE_4 + 154);
    byte BYTE_CODE_NEG_97 = (byte) (INT_CODE_4 + 155);
    byte BYTE_CODE_NEG_96 = (byte) (INT_CODE_4 + 156);
    byte BYTE_CODE_NEG_95 = (byte) (INT_CODE_4 + 157);
    byte BYTE_CODE_NEG_94 = (byte) (INT_CODE_4 + 158);
    byte BYTE_CODE_NEG_93 = (byte) (INT_CODE_4 + 159);
    byte BYTE_CODE_NEG_92 = (byte) (INT_CODE_4 + 160);
    byte BYTE_CODE_NEG_91 = (byte) (INT_CODE_4 + 161);
    byte BYTE_CODE_NEG_90 = (byte) (INT_CODE_4 + 162);
    /**
     * Indices 167 and 168 are ShortJumpInsn entries built with 3, 0, 0 and 3, 0, 1. Index 169 is
     * the first of eight ReturnInsn entries; the other seven are at indices 172 to 177 and 191.
     */
    byte BYTE_CODE_NEG_89 = (byte) (INT_CODE_4 + 163);
    byte BYTE_CODE_NEG_88 = (byte) (INT_CODE_4 + 164);
    byte BYTE_CODE_NEG_87 = (byte) (INT_CODE_4 + 165);
    /**
     * Indices 170 and 171 hold a TableSwitchInsn and a LookupSwitchInsn, each built with no
     * arguments. This value and the next are therefore tied to those entries only by their
     * position in the array.
     */
    byte BYTE_CODE_NEG_86 = (byte) (INT_CODE_4 + 166);
    byte BYTE_CODE_NEG_85 = (byte) (INT_CODE_4 + 167);
    byte BYTE_CODE_NEG_84 = (byte) (INT_CODE_4 + 168);
    byte BYTE_CODE_NEG_83 = (byte) (INT_CODE_4 + 169);
    byte BYTE_CODE_NEG_82 = (byte) (INT_CODE_4 + 170);
    byte BYTE_CODE_NEG_81 = (byte) (INT_CODE_4 + 171);
    byte BYTE_CODE_NEG_80 = (byte) (INT_CODE_4 + 172);
    byte BYTE_CODE_NEG_79 = (byte) (INT_CODE_4 + 173);
    /**
     * The four FieldInsn entries at indices 178 to 181 are the only ones built with five
     * arguments: the code, 3, and three further values that differ from entry to entry.
     */
    byte BYTE_CODE_NEG_78 = (byte) (INT_CODE_4 + 174);
    byte BYTE_CODE_NEG_77 = (byte) (INT_CODE_4 + 175);
    byte BYTE_CODE_NEG_76 = (byte) (INT_CODE_4 + 176);
    byte BYTE_CODE_NEG_75 = (byte) (INT_CODE_4 + 177);
    /**
     * Indices 182 to 185 hold InvokeInsn entries built with just the code and one int. That int is
     * 3 for the first three and 5 for the NEG_71 entry.
     */
    byte BYTE_CODE_NEG_74 = (byte) (INT_CODE_4 + 178);
    byte BYTE_CODE_NEG_73 = (byte) (INT_CODE_4 + 179);
    byte BYTE_CODE_NEG_72 = (byte) (INT_CODE_4 + 180);
    byte BYTE_CODE_NEG_71 = (byte) (INT_CODE_4 + 181);
    byte BYTE_CODE_NEG_70 = (byte) (INT_CODE_4 + 182);
    byte BYTE_CODE_NEG_69 = (byte) (INT_CODE_4 + 183);
    byte BYTE_CODE_NEG_68 = (byte) (INT_CODE_4 + 184);
    byte BYTE_CODE_NEG_67 = (byte) (INT_CODE_4 + 185);
    byte BYTE_CODE_NEG_66 = (byte) (INT_CODE_4 + 186);
    byte BYTE_CODE_NEG_65 = (byte) (INT_CODE_4 + 187);
    byte BYTE_CODE_NEG_64 = (byte) (INT_CODE_4 + 188);
    byte BYTE_CODE_NEG_63 = (byte) (INT_CODE_4 + 189);
    byte BYTE_CODE_NEG_62 = (byte) (INT_CODE_4 + 190);
    byte BYTE_CODE_NEG_61 = (byte) (INT_CODE_4 + 191);
    /**
     * Indices 196 and 197 hold a WideInsn and a MultiANewArrayInsn, both built with no arguments.
     * Like NEG_86 and NEG_85, these two values match their entries only by position.
     */
    byte BYTE_CODE_NEG_60 = (byte) (INT_CODE_4 + 192);
    byte BYTE_CODE_NEG_59 = (byte) (INT_CODE_4 + 193);
    byte BYTE_CODE_NEG_58 = (byte) (INT_CODE_4 + 194);
    byte BYTE_CODE_NEG_57 = (byte) (INT_CODE_4 + 195);
    /**
     * The last two entries, at indices 200 and 201, are WideJumpInsn built with 5, 0 and then 0 or
     * 1.
     */
    byte BYTE_CODE_NEG_56 = (byte) (INT_CODE_4 + 196);
    /**
     * The last constant is 4 + 197 = 201, stored as −55. No constant covers the unsigned values
     * 202 through 255.
     */
    byte BYTE_CODE_NEG_55 = (byte) (INT_CODE_4 + 197);

    /**
     * Entry i covers the unsigned byte value i. BYTE_CODE_0 to BYTE_CODE_127 sit at indices 0 to
     * 127 and BYTE_CODE_NEG_k at index 256 − k, ending at 201, which gives 202 elements. Only the
     * order creates this pairing, so inserting, removing or swapping one entry misaligns every
     * entry after it. An index above 201, or a negative byte used without masking, throws
     * ArrayIndexOutOfBoundsException. The array is filled once, when the interface is initialized,
     * and every reader shares those same instances.
     */
    BaseInsn[] OPCODES = {
            new BaseInsn(BYTE_CODE_0, 1, 0, 0),
            new BaseInsn(BYTE_CODE_1, 1, 0, 1),
            new BaseInsn(BYTE_CODE_2, 1, 0, 1),
            new BaseInsn(BYTE_CODE_3, 1, 0, 1),
            new BaseInsn(BYTE_CODE_4, 1, 0, 1),
            new BaseInsn(BYTE_CODE_5, 1, 0, 1),
            new BaseInsn(BYTE_CODE_6, 1, 0, 1),
            new BaseInsn(BYTE_CODE_7, 1, 0, 1),
            new BaseInsn(BYTE_CODE_8, 1, 0, 1),
            new BaseInsn(BYTE_CODE_9, 1, 0, 2),
            new BaseInsn(BYTE_CODE_10, 1, 0, 2),
            new BaseInsn(BYTE_CODE_11, 1, 0, 1),
            new BaseInsn(BYTE_CODE_12, 1, 0, 1),
            new BaseInsn(BYTE_CODE_13, 1, 0, 1),
            new BaseInsn(BYTE_CODE_14, 1, 0, 2),
            new BaseInsn(BYTE_CODE_15, 1, 0, 2),
            new BaseInsn(BYTE_CODE_16, 2, 0, 1),
            new BaseInsn(BYTE_CODE_17, 3, 0, 1),
            new BaseInsn(BYTE_CODE_18, 2, 0, 1),
            new BaseInsn(BYTE_CODE_19, 3, 0, 1),
            new BaseInsn(BYTE_CODE_20, 3, 0, 2),
            new BaseInsn(BYTE_CODE_21, 2, 0, 1),
            new BaseInsn(BYTE_CODE_22, 2, 0, 2),
            new BaseInsn(BYTE_CODE_23, 2, 0, 1),
            new BaseInsn(BYTE_CODE_24, 2, 0, 2),
            new NewInsn(BYTE_CODE_25, 2, 0, 1),
            new BaseInsn(BYTE_CODE_26, 1, 0, 1),
            new BaseInsn(BYTE_CODE_27, 1, 0, 1),
            new BaseInsn(BYTE_CODE_28, 1, 0, 1),
            new BaseInsn(BYTE_CODE_29, 1, 0, 1),
            new BaseInsn(BYTE_CODE_30, 1, 0, 2),
            new BaseInsn(BYTE_CODE_31, 1, 0, 2),
            new BaseInsn(BYTE_CODE_32, 1, 0, 2),
            new BaseInsn(BYTE_CODE_33, 1, 0, 2),
            new BaseInsn(BYTE_CODE_34, 1, 0, 1),
            new BaseInsn(BYTE_CODE_35, 1, 0, 1),
            new BaseInsn(BYTE_CODE_36, 1, 0, 1),
            new BaseInsn(BYTE_CODE_37, 1, 0, 1),
            new BaseInsn(BYTE_CODE_38, 1, 0, 2),
            new BaseInsn(BYTE_CODE_39, 1, 0, 2),
            new BaseInsn(BYTE_CODE_40, 1, 0, 2),
            new BaseInsn(BYTE_CODE_41, 1, 0, 2),
            new NewInsn(BYTE_CODE_42, 1, 0, 1),
            new NewInsn(BYTE_CODE_43, 1, 0, 1),
            new NewInsn(BYTE_CODE_44, 1, 0, 1),
            new NewInsn(BYTE_CODE_45, 1, 0, 1),
            new IntOperandInsn(BYTE_CODE_46, 1, 2, 1),
            new IntOperandInsn(BYTE_CODE_47, 1, 2, 2),
            new IntOperandInsn(BYTE_CODE_48, 1, 2, 1),
            new IntOperandInsn(BYTE_CODE_49, 1, 2, 2),
            new IntOperandInsn(BYTE_CODE_50, 1, 2, 1),
            new IntOperandInsn(BYTE_CODE_51, 1, 2, 1),
            new IntOperandInsn(BYTE_CODE_52, 1, 2, 1),
            new IntOperandInsn(BYTE_CODE_53, 1, 2, 1),
            new BaseInsn(BYTE_CODE_54, 2, 1, 0),
            new BaseInsn(BYTE_CODE_55, 2, 2, 0),
            new BaseInsn(BYTE_CODE_56, 2, 1, 0),
            new BaseInsn(BYTE_CODE_57, 2, 2, 0),
            new FlaggedInsn(BYTE_CODE_58, 2, 1, 0),
            new BaseInsn(BYTE_CODE_59, 1, 1, 0),
            new BaseInsn(BYTE_CODE_60, 1, 1, 0),
            new BaseInsn(BYTE_CODE_61, 1, 1, 0),
            new BaseInsn(BYTE_CODE_62, 1, 1, 0),
            new BaseInsn(BYTE_CODE_63, 1, 2, 0),
            new BaseInsn(BYTE_CODE_64, 1, 2, 0),
            new BaseInsn(BYTE_CODE_65, 1, 2, 0),
            new BaseInsn(BYTE_CODE_66, 1, 2, 0),
            new BaseInsn(BYTE_CODE_67, 1, 1, 0),
            new BaseInsn(BYTE_CODE_68, 1, 1, 0),
            new BaseInsn(BYTE_CODE_69, 1, 1, 0),
            new BaseInsn(BYTE_CODE_70, 1, 1, 0),
            new BaseInsn(BYTE_CODE_71, 1, 2, 0),
            new BaseInsn(BYTE_CODE_72, 1, 2, 0),
            new BaseInsn(BYTE_CODE_73, 1, 2, 0),
            new BaseInsn(BYTE_CODE_74, 1, 2, 0),
            new FlaggedInsn(BYTE_CODE_75, 1, 1, 0),
            new FlaggedInsn(BYTE_CODE_76, 1, 1, 0),
            new FlaggedInsn(BYTE_CODE_77, 1, 1, 0),
            new FlaggedInsn(BYTE_CODE_78, 1, 1, 0),
            new IntOperandInsn(BYTE_CODE_79, 1, 3, 0),
            new IntOperandInsn(BYTE_CODE_80, 1, 4, 0),
            new IntOperandInsn(BYTE_CODE_81, 1, 3, 0),
            new IntOperandInsn(BYTE_CODE_82, 1, 4, 0),
            new IntOperandInsn(BYTE_CODE_83, 1, 3, 0),
            new IntOperandInsn(BYTE_CODE_84, 1, 3, 0),
            new IntOperandInsn(BYTE_CODE_85, 1, 3, 0),
            new IntOperandInsn(BYTE_CODE_86, 1, 3, 0),
            new BaseInsn(BYTE_CODE_87, 1, 1, 0),
            new BaseInsn(BYTE_CODE_88, 1, 2, 0),
            new BaseInsn(BYTE_CODE_89, 1, 0, 1),
            new BaseInsn(BYTE_CODE_90, 1, 2, 3),
            new BaseInsn(BYTE_CODE_91, 1, 3, 4),
            new BaseInsn(BYTE_CODE_92, 1, 0, 2),
            new BaseInsn(BYTE_CODE_93, 1, 3, 5),
            new BaseInsn(BYTE_CODE_94, 1, 4, 6),
            new BaseInsn(BYTE_CODE_95, 1, 2, 2),
            new BaseInsn(BYTE_CODE_96, 1, 2, 1),
            new BaseInsn(BYTE_CODE_97, 1, 4, 2),
            new BaseInsn(BYTE_CODE_98, 1, 2, 1),
            new BaseInsn(BYTE_CODE_99, 1, 4, 2),
            new BaseInsn(BYTE_CODE_100, 1, 2, 1),
            new BaseInsn(BYTE_CODE_101, 1, 4, 2),
            new BaseInsn(BYTE_CODE_102, 1, 2, 1),
            new BaseInsn(BYTE_CODE_103, 1, 4, 2),
            new BaseInsn(BYTE_CODE_104, 1, 2, 1),
            new BaseInsn(BYTE_CODE_105, 1, 4, 2),
            new BaseInsn(BYTE_CODE_106, 1, 2, 1),
            new BaseInsn(BYTE_CODE_107, 1, 4, 2),
            new BaseInsn(BYTE_CODE_108, 1, 2, 1),
            new BaseInsn(BYTE_CODE_109, 1, 4, 2),
            new BaseInsn(BYTE_CODE_110, 1, 2, 1),
            new BaseInsn(BYTE_CODE_111, 1, 4, 2),
            new BaseInsn(BYTE_CODE_112, 1, 2, 1),
            new BaseInsn(BYTE_CODE_113, 1, 4, 2),
            new BaseInsn(BYTE_CODE_114, 1, 2, 1),
            new BaseInsn(BYTE_CODE_115, 1, 4, 2),
            new BaseInsn(BYTE_CODE_116, 1, 1, 1),
            new BaseInsn(BYTE_CODE_117, 1, 2, 2),
            new BaseInsn(BYTE_CODE_118, 1, 1, 1),
            new BaseInsn(BYTE_CODE_119, 1, 2, 2),
            new BaseInsn(BYTE_CODE_120, 1, 2, 1),
            new BaseInsn(BYTE_CODE_121, 1, 3, 2),
            new BaseInsn(BYTE_CODE_122, 1, 2, 1),
            new BaseInsn(BYTE_CODE_123, 1, 3, 2),
            new BaseInsn(BYTE_CODE_124, 1, 2, 1),
            new BaseInsn(BYTE_CODE_125, 1, 3, 2),
            new BaseInsn(BYTE_CODE_126, 1, 2, 1),
            new BaseInsn(BYTE_CODE_127, 1, 4, 2),
            new BaseInsn(BYTE_CODE_NEG_128, 1, 2, 1),
            new BaseInsn(BYTE_CODE_NEG_127, 1, 4, 2),
            new BaseInsn(BYTE_CODE_NEG_126, 1, 2, 1),
            new BaseInsn(BYTE_CODE_NEG_125, 1, 4, 2),
            new BaseInsn(BYTE_CODE_NEG_124, 3, 0, 0),
            new BaseInsn(BYTE_CODE_NEG_123, 1, 1, 2),
            new BaseInsn(BYTE_CODE_NEG_122, 1, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_121, 1, 1, 2),
            new BaseInsn(BYTE_CODE_NEG_120, 1, 2, 1),
            new BaseInsn(BYTE_CODE_NEG_119, 1, 2, 1),
            new BaseInsn(BYTE_CODE_NEG_118, 1, 2, 2),
            new BaseInsn(BYTE_CODE_NEG_117, 1, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_116, 1, 1, 2),
            new BaseInsn(BYTE_CODE_NEG_115, 1, 1, 2),
            new BaseInsn(BYTE_CODE_NEG_114, 1, 2, 1),
            new BaseInsn(BYTE_CODE_NEG_113, 1, 2, 2),
            new BaseInsn(BYTE_CODE_NEG_112, 1, 2, 1),
            new BaseInsn(BYTE_CODE_NEG_111, 1, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_110, 1, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_109, 1, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_108, 1, 4, 1),
            new BaseInsn(BYTE_CODE_NEG_107, 1, 2, 1),
            new BaseInsn(BYTE_CODE_NEG_106, 1, 2, 1),
            new BaseInsn(BYTE_CODE_NEG_105, 1, 4, 1),
            new BaseInsn(BYTE_CODE_NEG_104, 1, 4, 1),
            new CondJumpInsn(BYTE_CODE_NEG_103, 3, 1, 0),
            new CondJumpInsn(BYTE_CODE_NEG_102, 3, 1, 0),
            new CondJumpInsn(BYTE_CODE_NEG_101, 3, 1, 0),
            new CondJumpInsn(BYTE_CODE_NEG_100, 3, 1, 0),
            new CondJumpInsn(BYTE_CODE_NEG_99, 3, 1, 0),
            new CondJumpInsn(BYTE_CODE_NEG_98, 3, 1, 0),
            new CondJumpInsn(BYTE_CODE_NEG_97, 3, 2, 0),
            new CondJumpInsn(BYTE_CODE_NEG_96, 3, 2, 0),
            new CondJumpInsn(BYTE_CODE_NEG_95, 3, 2, 0),
            new CondJumpInsn(BYTE_CODE_NEG_94, 3, 2, 0),
            new CondJumpInsn(BYTE_CODE_NEG_93, 3, 2, 0),
            new CondJumpInsn(BYTE_CODE_NEG_92, 3, 2, 0),
            new CondJumpInsn(BYTE_CODE_NEG_91, 3, 2, 0),
            new CondJumpInsn(BYTE_CODE_NEG_90, 3, 2, 0),
            new ShortJumpInsn(BYTE_CODE_NEG_89, 3, 0, 0),
            new ShortJumpInsn(BYTE_CODE_NEG_88, 3, 0, 1),
            new ReturnInsn(BYTE_CODE_NEG_87, 2, 0, 0),
            new TableSwitchInsn(),
            new LookupSwitchInsn(),
            new ReturnInsn(BYTE_CODE_NEG_84, 1, 1, 0),
            new ReturnInsn(BYTE_CODE_NEG_83, 1, 2, 0),
            new ReturnInsn(BYTE_CODE_NEG_82, 1, 1, 0),
            new ReturnInsn(BYTE_CODE_NEG_81, 1, 2, 0),
            new ReturnInsn(BYTE_CODE_NEG_80, 1, 1, 0),
            new ReturnInsn(BYTE_CODE_NEG_79, 1, 0, 0),
            new FieldInsn(BYTE_CODE_NEG_78, 3, 0, 1, 0),
            new FieldInsn(BYTE_CODE_NEG_77, 3, 1, 0, 0),
            new FieldInsn(BYTE_CODE_NEG_76, 3, 1, 1, 1),
            new FieldInsn(BYTE_CODE_NEG_75, 3, 2, 0, 2),
            new InvokeInsn(BYTE_CODE_NEG_74, 3),
            new InvokeInsn(BYTE_CODE_NEG_73, 3),
            new InvokeInsn(BYTE_CODE_NEG_72, 3),
            new InvokeInsn(BYTE_CODE_NEG_71, 5),
            new BaseInsn(BYTE_CODE_NEG_70, 1, 0, 0),
            new BaseInsn(BYTE_CODE_NEG_69, 3, 0, 1),
            new BaseInsn(BYTE_CODE_NEG_68, 2, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_67, 3, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_66, 1, 1, 1),
            new ReturnInsn(BYTE_CODE_NEG_65, 1, 1, 0),
            new BaseInsn(BYTE_CODE_NEG_64, 3, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_63, 3, 1, 1),
            new BaseInsn(BYTE_CODE_NEG_62, 1, 1, 0),
            new BaseInsn(BYTE_CODE_NEG_61, 1, 1, 0),
            new WideInsn(),
            new MultiANewArrayInsn(),
            new CondJumpInsn(BYTE_CODE_NEG_58, 3, 1, 0),
            new CondJumpInsn(BYTE_CODE_NEG_57, 3, 1, 0),
            new WideJumpInsn(BYTE_CODE_NEG_56, 5, 0, 0),
            new WideJumpInsn(BYTE_CODE_NEG_55, 5, 0, 1),
    };
}
