/*
 * Handles two file transfer request codes and passes all others to CommandHandler. Code 66 accepts
 * an upload: it checks create permission on the parent path, charges any quota lease up front,
 * picks a unique target, replies with success, then copies the raw connection stream into the
 * file. The copy is capped at the declared size when a lease applies. Code 67 checks read
 * permission, replies with the file length and streams the bytes back. Both directions keep paths
 * under the data directory through withinRoot and move data through copyStream, which closes both
 * streams.
 */
package com.fenvedex.config;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.files.LocalFileSystem;
import com.fenvedex.jdo.ErrorMgr;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

public final class FileTransferHandler extends CommandHandler
{
  protected void handleRequest(final int code) throws IOException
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
        super.handleRequest(code);
      }
    }
  }
  
  private void receiveFile() throws IOException
  {
    PackedBuffer q = receiveBuffer;
    String absoluteDirectoryName = q.readString();
    String fileName = q.readString();
    long maxSize = q.readLong();
    
    String path;
    
    // With a trailing slash the name is appended, as in "docs/" plus "a.txt" giving "docs/a.txt";
    // otherwise the first string is the whole target, and fileName is used only if that target is
    // an existing directory.
    if (absoluteDirectoryName.endsWith("/"))
    {
      path = absoluteDirectoryName + fileName;
    }
    else
    {
      path = absoluteDirectoryName;
    }
     
    // Permissions: 
    
    String parentDir = ServerConfig.parentPath(path);
    Permission p = currentUser.findPermission(parentDir);
    
    if (p == null || !p.isCreate()) ErrorMgr.onPermissionError();
    
    // Leases
    
    FileLease lease = userStore.getQuota(path);
    
    // The lease is charged with 1 and maxSize before any bytes arrive; the catch below reverses it
    // with the negated values.
    if (lease != null) lease.add(0,1,maxSize);
        
    File res = withinRoot(new File(userStore.getDataDir(), path));
    
    if (res.isDirectory())
    {
      res = withinRoot(new File(res, fileName));
    }
    
    res = LocalFileSystem.uniqueFile(res);
    
    // Success is sent before the file bytes are read, so the client receives the acknowledgement
    // before it starts streaming.
    sendSuccess();
    
    File dirFile = new File(res.getParent());
    
    if (!dirFile.isDirectory()) dirFile.mkdirs();
    
    InputStream in = getInputStream();
    if (lease != null) in = limited(in, maxSize);
    
    FileOutputStream fos = new FileOutputStream(res);    
    try
    {
      FileTransferHandler.this.copyStream(in, fos);
    }
    catch (IOException e)
    {
      // On a copy failure the partial file is deleted and the quota charge undone before
      // rethrowing.
      res.delete();
      if (lease != null) lease.add(0,-1,-maxSize);
      throw e;
    }
    
    if (lease != null) lease.checkpoint();
  }
  
  private void sendFile() throws IOException
  {
    String dir = receiveBuffer.readString();
    
    // Permissions:

    Permission p = currentUser.findPermission(dir);    
    if (p == null || !p.isRead()) ErrorMgr.onPermissionError();
        
    final File file = withinRoot(new File(userStore.getDataDir(), dir));
    
    // The reply carries only the length; the file bytes follow as a raw stream outside the packed
    // message.
    PackedBuffer q = beginMessage(0);
    q.writeLong(file.length());
    send();
    
    FileInputStream fis = new FileInputStream(file);
    OutputStream fos = getOutputStream();
    
    FileTransferHandler.this.copyStream(fis, fos);
  }
  
  private static InputStream limited(final InputStream in, final long max)
  {
    return new FilterInputStream(in)
    {
      private long count;

      public int read() throws IOException
      {
        int b = super.read();
        // Example: with max 100, a read of 60 then one of 50 brings the count to 110 and throws on
        // the second read.
        if (b != -1 && ++count > max) throw new IOException("Size limit exceeded");
        return b;
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        int n = super.read(b, off, len);
        if (n > 0 && (count += n) > max) throw new IOException("Size limit exceeded");
        return n;
      }
    };
  }
  
  private File withinRoot(final File f) throws IOException
  {
    // normalize resolves "." and ".." lexically: with data directory /d, "../etc/x" becomes
    // /etc/x, which does not start with /d. startsWith compares whole path elements, so /d2 does
    // not match /d.
    java.nio.file.Path root = new File(userStore.getDataDir(), ".").getAbsoluteFile().toPath().normalize();
    java.nio.file.Path target = f.getAbsoluteFile().toPath().normalize();
    
    if (!target.startsWith(root))
    {
      ErrorMgr.onPermissionError();
      // Whatever onPermissionError does, the method never returns f for a path outside the root.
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
         
          // The aborted flag is checked only after a chunk is written, so at most one more
          // 4096-byte chunk goes out after an abort.
          if (aborted) throw new EOFException();

          if (n == 0 || ++counter % 10 == 0)
          {          
            try
            {
              // A zero-length read yields for 100000 ns; otherwise every tenth chunk yields for 1
              // ns.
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
      throw eof;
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
