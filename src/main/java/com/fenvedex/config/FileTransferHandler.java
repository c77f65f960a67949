package com.fenvedex.config;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.files.LocalFileSystem;
import com.fenvedex.jdo.ErrorMgr;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

public final class FileTransferHandler extends CommandHandler
{
  protected void handleCommand(final int code) throws IOException
  {
    switch (code)
    {
      case 66:
      {
        receiveFile();
        break;
      }

      case 67:
      {
        sendFile();
        break;
      }

      default:
      {
        super.handleCommand(code);
      }
    }
  }
  
  private void receiveFile() throws IOException
  {
    PackedBuffer q = buffer;
    String absoluteDirectoryName = q.readString();
    String fileName = q.readString();
    long maxSize = q.readLong();
    
    String dir;
    
    if (absoluteDirectoryName.endsWith("/"))
    {
      dir = absoluteDirectoryName + fileName;
    }
    else
    {
      dir = absoluteDirectoryName;
    }
     
    // Permissions: 
    
    String parentDir = ServerConfig.parentPath(dir);
    Permission p = permissions.findPermission(parentDir);
    
    if (p == null || !p.isCreate()) ErrorMgr.onPermissionError();
    
    // Leases
    
    FileLease lease = fileStore.getLease(dir);
    
    if (lease != null) lease.setRange(0,1,maxSize);
        
    File res = withinRoot(new File(fileStore.getRootDir(), dir));
    
    if (res.isDirectory())
    {
      res = withinRoot(new File(res, fileName));
    }
    
    res = LocalFileSystem.uniqueFile(res);
    
    beginResponse(0);
    
    File dirFile = new File(res.getParent());
    
    if (!dirFile.isDirectory()) dirFile.mkdirs();
    
    FileOutputStream fos = new FileOutputStream(res);    
    FileTransferHandler.this.copyStream(getInput(), fos);
    
    if (lease != null) lease.release();
  }
  
  private void sendFile() throws IOException
  {
    String dir = buffer.readString();
    
    // Permissions:

    Permission p = permissions.findPermission(dir);    
    if (p == null || !p.isRead()) ErrorMgr.onPermissionError();
        
    final File file = withinRoot(new File(fileStore.getRootDir(), dir));
    
    PackedBuffer q = getResponseBuffer(0);
    q.writeLong(file.length());
    flushResponse();
    
    FileInputStream fis = new FileInputStream(file);
    OutputStream fos = getOutput();
    
    FileTransferHandler.this.copyStream(fis, fos);
  }
  
  private File withinRoot(final File f) throws IOException
  {
    java.nio.file.Path root = new File(fileStore.getRootDir(), ".").getAbsoluteFile().toPath().normalize();
    java.nio.file.Path target = f.getAbsoluteFile().toPath().normalize();
    
    if (!target.startsWith(root))
    {
      ErrorMgr.onPermissionError();
      throw new IOException("Access denied: " + f.getPath());
    }
    
    return f;
  }
  
  private void copyStream(final InputStream is, final OutputStream os) throws IOException
  {
    byte[] buf = new byte[4096];
    int n, counter = 0;
    
    try
    {
      while (true)
      {
        try
        {
          if ((n = is.read(buf)) == -1) break;
          
          os.write(buf, 0, n);
          os.flush();
         
          if (cancelled) throw new EOFException();

          if (n == 0 || ++counter % 10 == 0)
          {          
            try
            {
              Thread.sleep(0, n == 0 ? 100000 : 1); // let other threads run
            }
            catch (InterruptedException ie)
            {
            }
          }
        }
        catch (InterruptedIOException eof)
        {
          // TIMEOUT - keep copying
        }
      }      
    }
    catch (SocketException eof)
    {
      // SOCKET DISCONNECTED
    }    
    finally
    {
      try
      {
        is.close();
      }
      catch (IOException ignored) { }

      try
      {
        os.close();
      }
      catch (IOException ignored) { }
    }
  }
  
}
