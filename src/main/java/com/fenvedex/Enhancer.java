package com.fenvedex;

import com.fenvedex.enhancer.Enhancer2;

/**
 * Command line launcher of the JDO enhancer (see the usage text of Enhancer2).
 */
public class Enhancer {

    public static void main(String[] args) {
        Enhancer2.main(args);
    }
}
