/*
 * Runs a listening server task: each accepted socket sends one leading byte, and that byte either
 * hands the socket to a new handler thread or acts as a stop or restart command. Every so many
 * accept cycles the server compares the config file's modification time with a stored snapshot and
 * reloads when it differs. A reload recomputes the port, notifies the optional Server listener,
 * reopens the access and error logs, and pushes the config to every live handler. The connections
 * list is shared with handler threads through removeConnection and is guarded by synchronizing on
 * the list itself. open builds a server from a config file path and runs it on a TaskThread.
 */
package com.fenvedex.config;

import com.fenvedex.Server;
import com.fenvedex.export.Task;
import com.fenvedex.export.TaskThread;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.protocol.ProtocolConstants;
import com.fenvedex.protocol.SslConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

public final class DbServer extends Task implements ProtocolConstants
{
  private Server listener;
  private boolean silent;
  
  private ServerConfig config;
  private long configModified;
  
  /**
   * A negative value means the port comes from the config on every reload; a value of zero or more
   * pins the port and disables rebinding.
   */
  private int fixedPort = -1;
  /**
   * Port the server should listen on, recomputed by reload; it is compared with the bound socket's
   * port to decide when to rebind.
   */
  private int port;

  private PrintWriter errorLog;   
  private PrintWriter accessLog;

  /**
   * Live CommandHandler instances, also used as the lock for every access to this list.
   */
  ArrayList connections = new ArrayList(16);
  
  public static ToolThread open(final String dbfile) throws IOException, ConfigException
  {
    TaskThread ht = new TaskThread();
    
    ServerConfig config = new ServerConfig(new File(dbfile));
    DbServer server = new DbServer(config, -1, null, false);
    
    ht.runTask(server);
    
    return ht;
  }    
  
  /**
   * reload runs last, so port and the log writers are set before execute can start accepting.
   */
  public DbServer(final ServerConfig c, final int port2, final Server listen, final boolean silent2) throws IOException, ConfigException
  {
    // note: a negative port2 indicates not fixed port but determined by the configuration
    fixedPort   = port2;
    config      = c;
    listener    = listen;
    silent      = silent2;

    // Load the config:
    reload();
  }
  
  public void reload() throws IOException
  {
    // The timestamp is taken before anything else, so a file change during this reload is still
    // detected at the next check.
    configModified = config.getConfigFile().lastModified();
    port = fixedPort >= 0 ? fixedPort : config.getPort();
    
    // Notify the listener
    if (listener != null) listener.onConfigurationReload();

    // Reopen the log files
    openLogs();
    
    synchronized (connections)
    {
      // Reload all open connections
      for (CommandHandler c : (ArrayList<CommandHandler>) connections)
      {
        // Existing handlers switch to the reloaded config in place; they are not reconnected.
        c.setUserStore(config);
      }
    }
  }
  
  public int getPort()
  {
    if (fixedPort >= 0)
    {
      return fixedPort;
    }
    else
    {
      // Reads the config live, so after a config edit this can differ from the port actually bound
      // until the next reload.
      return config.getPort();
    }
  }
  
  public void close()
  {
    closeLogs();
  }
  
  protected void finalize()
  {
    close();
  }
  
  private void openLogs() throws IOException
  {
    // Appending keeps earlier entries across reloads and restarts.
    closeLogs(); // close open logs in case of a dynamic configuration reload

    File dir = config.getLogDir();
        
    File access = new File(dir,"access.log");
    accessLog = new PrintWriter(new FileWriter(access, true));
    
    File error = new File(dir,"error.log");
    errorLog = new PrintWriter(new FileWriter(error, true));    
  }
                                      
  private void closeLogs()
  {
    if (errorLog != null)
    {
      errorLog.close();
      errorLog = null;
    }
            
    if (accessLog != null)
    {
      accessLog.close();
      accessLog = null;
    }    
  }
  
  public PrintWriter getErrorLog()
  {
    return errorLog;
  }
  
  public PrintWriter getAccessLog()
  {
    return accessLog;
  }
  
  public void log(String msg)
  {
    if (!silent) System.out.println(msg);
    // The message is always recorded through logMessage; only the console echo depends on silent.
    logMessage(msg);
  }
  
  public String getTaskName()
  {
    return "Database Server";    
  }
    
  public void execute() throws Throwable
  {
    while (acceptOnce()) { }
  }
  
  /**
   * Returns true only for a restart request, which makes execute call this again and rebind; every
   * other exit returns false and ends execute.
   */
  private boolean acceptOnce() throws Throwable
  {     
    // Open a server socket and listen until stopped or interrupted:
    
    ServerSocket server = null;      
    
    try
    {
      try
      {
        SslConfig ssl = config.getSsl();
        int backlog = config.getMaxConnections(); // the connection limit serves as backlog
        
        if (ssl != null)
        {
          server = ssl.createServerSocket2(port, backlog);          
          log("ObjectDB Server (SSL) started on port " + port);
        }
        else
        {
          server = new ServerSocket(port, backlog);
          log("ObjectDB Server started on port " + port);
        }
        
        // accept then throws a SocketTimeoutException, which is an InterruptedIOException, every
        // second, so the loop regularly reaches the interruption and reload checks even without
        // clients.
        server.setSoTimeout(1000); // allow interruption while "virtually" blocking
      }
      catch (BindException e)
      {
        if (!silent)
        {
          String msg = "Port " + port + " is already in use";
          if (listener != null) listener.onStart(msg);
          log(msg);
        }
        
        // A busy port ends the task without retrying; when silent, it ends without any report.
        return false;
      }

      if (listener != null) listener.onStart(null);     
      
      int countDown = config.getReload();
      
      while (true)
      {
        try
        {
          Socket s = server.accept();
          
          InputStream is = s.getInputStream();
          OutputStream os = s.getOutputStream();
        
          // read returns -1 at end of stream, and 0 is not a handler key, so both fall to the
          // default error branch.
          int key = is.read();
                    
          // For keys 1 to 4 the socket is not closed here; the new handler owns it.
          if (key > 0 && key < 5)
          {
            // Allocate a new connection handler
            
            dispatch(key, s, is, os);
          }
          else
          {
            try
            {
              switch (key)
              {
                // Stop the server:
                case 11: { logMessage("ObjectDB Server stopped"); }
                // Case 11 only adds a log line and falls through into 12; both acknowledge with
                // byte 0, and the return still runs the finally blocks that close this socket,
                // shut down all handlers and close the server socket.
                case 12: { setState(3); os.write(0); os.flush(); return false; }
                
                // Restart the server:
                case 13: { logMessage("ObjectDB Server stopped"); }
                // Restart follows the same fall-through pattern as stop; the outer finally still
                // shuts down handlers and closes the listener before execute rebinds.
                case 14: { os.write(0); os.flush(); return true; }
                                
                default:
                { 
                  logMessage("Connection Error");
                  os.write(1); 
                  // continue skips the interruption check and the reload countdown for this
                  // iteration; the finally still closes the socket.
                  continue;
                }                
              }
            }
            finally
            {
              try
              {
                os.flush();
                s.close();
              }
              catch (IOException ignored) { }
            }
          }
        }
        catch (InterruptedIOException wakeup)
        {
          // accept timed out, allows checking for interruption
        }
        catch (SSLException ssle) 
        { 
          log("SSL Error: " + ssle.getMessage());
            
          if (ssle.getMessage() != null)
          {
            if (ssle.getMessage().indexOf("No available certificate") >= 0)
            {
              // Only a missing-certificate failure stops the server; other SSL errors are logged
              // and accepting continues.
              return false;
            }
          }
        }
        
        // Test if the thread has been interrupted meanwhile:
        
        checkpoint();
        
        // Test if it's time to re-read the config:
        
        if (--countDown > 0) continue;
        
        // The countdown is measured in loop iterations, each either a handled connection or a
        // one-second timeout: with getReload() returning 10, the file is checked roughly every 10
        // idle seconds. A value of 1 or less makes it check on every iteration.
        countDown = config.getReload();
        
        if (config.getConfigFile().lastModified() != configModified)
        {
          try
          {
            config.reset();            
            reload();
          }
          catch (Throwable ex)
          {
            // A failed reload leaves the server running on whatever state was already set.
            log("Configuration reload failed: " + ex.getMessage());
          }
        }
        
        // Close and reopen the socket if the configured port has changed. 
        // This is not done for a fixed port.
        
        if (fixedPort < 0 && port != server.getLocalPort())
        {
          try
          {
            SslConfig ssl = config.getSsl();
            // The new socket is opened before the old one is closed, so a failure leaves the old
            // listener in place.
            ServerSocket next = ssl != null ? ssl.createServerSocket2(port, config.getMaxConnections()) : new ServerSocket(port, config.getMaxConnections());
            next.setSoTimeout(1000);

            try
            {
              server.close();
            }
            catch (IOException ignored) { }

            server = next;
          }
          catch (Exception ex)
          {
            // Setting port back to the bound port stops further rebind attempts until a later
            // reload changes it again.
            port = server.getLocalPort();
          }
        }
      } 
    }
    catch (InterruptedException ie)
    {
      setState(3);
      logMessage("ObjectDB Server stopped");
    }
    catch (Throwable ex)
    {
      log(ex.getMessage());
      fail(ex);
    }
    finally
    {
      synchronized (connections)
      {
        // shutdown removes the handler from connections, so a copy is iterated
        for (CommandHandler c : (ArrayList<CommandHandler>) connections.clone())
        {
          // Because shutdown removes the handler from the list, the loop runs over a copy; the
          // lock is reentrant, so removeConnection can take it again from this thread.
          c.shutdown();
        }
      }
      
      if (server != null)
      {
        try
        {
          server.close();
        }
        catch (IOException ignored) { }
      }

      // Called on every exit, including restarts and a failed bind that follows onStart.
      if (listener != null) listener.onStop();
    }
    
    return false;
  }
  
  /**
   * Idle connections are reaped only here, so reaping happens only when a new client connects.
   */
  private void dispatch(final int key, final Socket s, final InputStream is, final OutputStream os) throws IOException
  {
    // Close a supposedly idle connection if it's time to do:
    
    closeIdle();
    
    // Find the appropriate connection manager implementation:

    CommandHandler ch;

    switch (key)
    {
      case 1: ch = new PersistenceHandler(); break;
      case 2: ch = new FileHandler(); break;
      case 3: ch = new TaskHandler(); break;
      case 4: ch = new FileTransferHandler(); break;
      // Unreachable from acceptOnce, which calls this only for keys 1 to 4.
      default: throw ErrorMgr.newInternalException();
    }      
    
    // Initialize the connection manager and run it in a new thread:
    
    ch.attach(this, s, is, os);
    ch.setUserStore(config);
    
    synchronized (connections)
    {
      // The handler is added before its thread starts, so a removeConnection from that thread
      // always finds it.
      connections.add(ch);
    }
    
    new Thread(ch).start();
  }
  
  void closeIdle()
  {
    long timeout = config.getTimeout();
         
    // A timeout of zero disables idle reaping.
    if (timeout == 0) return;
    
    long now = System.currentTimeMillis();
    
    // Example: with a 60000 ms timeout and now at 1,000,000, handlers whose last activity is
    // before 940,000 are shut down.
    long oldestTransaction = now - timeout;
    
    synchronized (connections)
    {
      // Iterating backwards keeps the remaining indices valid while shutdown removes entries from
      // the list.
      for (int i = connections.size(); 0 < i--; )
      {
        CommandHandler c = (CommandHandler) connections.get(i);
        
        if (c.getLastActivity() < oldestTransaction)
        {
          c.shutdown();
        }
      }
    } 
  }
  
  public void removeConnection(final CommandHandler c)
  {
    synchronized (connections)
    {
      connections.remove(c);
    }
  }
  
}
