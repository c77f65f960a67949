package com.fenvedex.files;

import java.io.File;
import java.io.IOException;

/**
 * File and folder operations; LocalFileSystem implements them on the local disk through
 * java.io.File.
 */
public interface FileSystem {

    // Get file roots. For example: "C:\", "D:\",...on Windows Systems
    File[] getRoots();

    boolean isCaseSensitive();

    // Create a new folder in a given folder
    File createFolder(File folder) throws IOException;

    File createDatabaseFile(File folder) throws IOException;

    void copyFiles(File[] files, File folder) throws IOException;

    void moveFiles(File[] files, File folder) throws IOException;

    void deleteFiles(File[] files) throws IOException;

    File renameFile(File file, String name) throws IOException;

    String getSeparator();

    void release();

}
