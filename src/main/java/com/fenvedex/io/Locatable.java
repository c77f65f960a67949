/*
 * Declares the long position and int size accessors that Location and LocatedRecord both
 * implement, so Location.copyFrom can read either one.
 */
package com.fenvedex.io;

public interface Locatable {

    /*--------------------------------------------------------------------------
    | Accessors
    --------------------------------------------------------------------------*/

    public void setPosition(long position);
    
    public long getPosition();
    
    public void setSize(int size);
    
    public int getSize();
}
