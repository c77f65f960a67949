/*
 * A File that remembers the child name it was built with and a directory flag, either given or
 * read once from the file system; ordering compares only those child names.
 */
package com.fenvedex.config;

import java.io.File;

public class FileItem extends File
{ 

  private String name;
  private boolean directory;
  
  public FileItem(final File parentFile, final String child, final boolean directory)
  {
    super(parentFile, child);
    
    name = child;
    this.directory = directory;
  }
  
  public FileItem(final File parentFile, final String child)
  {
    super(parentFile, child);
    
    name = child;
    directory = super.isDirectory();
  }
  
  public String getChildName()
  {
    return name;
  }
  
  public boolean isDirectory()
  {
    return directory;
  }
  
  public int compareTo(final File o)
  {
    // The argument must be a FileItem; any other File causes a ClassCastException.
    return name.compareTo(((FileItem) o).name);
  }
  
}
