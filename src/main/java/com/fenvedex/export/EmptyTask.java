package com.fenvedex.export;

/**
 * The empty task implementation.
 * 
 */
public final
class EmptyTask extends Task { 

    /**
     * Does nothing.
     */
    public void execute() throws Throwable {      
    }
}
