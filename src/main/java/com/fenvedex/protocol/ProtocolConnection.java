/*
 * Frames and exchanges binary messages over a socket. Every message is a 12-byte header followed
 * by data: bytes 0–3 hold a fixed four-byte prefix built once in the static initializer, bytes 4–7
 * an opcode or status, and bytes 8–11 the data length. To send, a caller gets the send buffer from
 * beginMessage, writes data into it, then calls send. To receive, a caller calls receive and reads
 * the data from the receive buffer starting at offset 12. Subclasses supply the socket streams and
 * may override reconnect so that a failed write is retried once.
 */
package com.fenvedex.protocol;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.PMF;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

public abstract class ProtocolConnection implements ProtocolConstants {  

  /**
   * Shared by every connection. It is written at the start of each outgoing message and compared
   * with the first four bytes of each incoming one.
   */
  private static byte[] header = new byte[4];
  
  static {                                                    // build header static const array
    try {
      header[0] = (byte)'I';
      header[1] = (byte)(0xD3);
      // Bytes 2 and 3 hold the high and low bytes of the integer in the CS-VN property, so two
      // peers with different values fail the prefix check in receive.
      int serverClientVN = Integer.parseInt(PMF.getObjectDBProperties().getProperty("CS-VN"));
      header[2] = (byte)(serverClientVN >> 8);
      header[3] = (byte)(serverClientVN & 0xFF);
    }
    catch (Throwable e) { // corrupted jar file detection
      System.out.println("Corrupted ObjectDB JAR file");
      e.printStackTrace();
    }
  }
  
  protected Socket socket;
  protected InputStream input;
  protected OutputStream output;
  protected int version = 1;
  /**
   * Volatile, so a flag set by abort on one thread is seen by readFully running on another.
   */
  protected volatile boolean aborted; 

  protected PackedBuffer sendBuffer = new PackedBuffer(4096);
  /**
   * Number of leading bytes of sendBuffer that writeBuffer transmits; set by send and
   * sendOperation.
   */
  protected int sendLength;
  protected PackedBuffer receiveBuffer;
  
  protected ProtocolConnection() {
    // The prefix is copied only once; later messages overwrite bytes from offset 4 onward, so the
    // prefix stays in place.
    System.arraycopy(header, 0, sendBuffer.bytes, 0, header.length);  // header prefix
    receiveBuffer = new PackedBuffer(4096);
  }
  
  public final void close() {
    if (socket != null) {
      // Each resource is closed on its own and close errors are ignored, so one failure does not
      // stop the others from closing. A field is cleared only after its own close succeeds, except
      // socket, which is cleared at the end regardless.
      try {
        socket.close();
        socket = null;
      }
      catch (IOException e) { }
    }
    if (input != null) {
      try {
        input.close();
        input = null;
      }
      catch (IOException e) { }
    }
    if (output != null) {
      try {
        output.close();
        output = null;
      }
      catch (IOException e) { }
    }
    socket = null;
  }
  
  protected static void throwDataStoreException(Exception e) {
    throw ErrorMgr.newDataStoreException(e.getMessage(), e);
  }
  
  public final InputStream getInputStream() {
    return input;
  }
  
  public final OutputStream getOutputStream() {
    return output;
  }

  // Methods for sending messages of multiple types:
  
  public PackedBuffer beginMessage(int messageType) {
    PackedBuffer buf = sendBuffer;
    // Moves the position past the 12-byte header so the caller's writes land in the data area. The
    // length slot is filled in later by send.
    PackedBuffer.putInt(buf.bytes, 4, messageType);
    buf.position = 12;
    return buf;
  }
  
  public final void send() {
    PackedBuffer buf = sendBuffer;
    int totalLength = buf.position;
    // The data length is the buffer position minus the header; for example, position 30 gives 18.
    PackedBuffer.putInt(buf.bytes, 8, totalLength - 12);
    sendLength = totalLength;
    // If the write fails, one reconnect and one retry are attempted. This class's own reconnect
    // returns false, so here the failure is fatal at once.
    if (!writeBuffer()) {
      if (!reconnect() || !writeBuffer()) {
        throw ErrorMgr.newFatalDataStoreException("Connection failed");
      }
    }
  }
  
  // Sends a command (with no data)
  
  public final void sendOperation(int opcode) {
    byte[] buf = sendBuffer.bytes;
    PackedBuffer.putInt(buf, 4, opcode); // operation
    // Writes a data length of zero and ignores the buffer position, so only the 12 header bytes
    // are sent.
    PackedBuffer.putInt(buf, 8, 0); // length of command data
    sendLength = 12;
    if (!writeBuffer()) {
      if (!reconnect() || !writeBuffer()) {
        throw ErrorMgr.newFatalDataStoreException("Connection to the server failed");
      }
    }
  }
  
  protected boolean writeBuffer() {
    try {
      output.write(sendBuffer.bytes, 0, sendLength);
      output.flush();
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }
  
  /**
   * A subclass returns true only when the connection is restored and sendBuffer and sendLength
   * again hold the message to resend.
   */
  protected boolean reconnect() {
    return false;
  }
  
  // Sends a request message with an integer argument
  
  public final void sendIntRequest(int opcode, int arg) {
    beginMessage(opcode).writePackedInt(arg);
    send();
  }

  // Sends a request message with a string argument
  
  public final void sendStringRequest(int opcode, String arg) {
    beginMessage(opcode).writeString(arg);
    send();
  }
  
  public final void sendStringArrayRequest(int opcode, String[] arg) {
    beginMessage(opcode).writeObjects(arg);
    send();
  }

  public PackedBuffer getSendBuffer() {
    return sendBuffer;
  }
  
  /**
   * Receives a new message from the server.
   * 
   * Exception: EOFException if the connection is closed or aborted while reading.
   */
  public final int receive() throws IOException {
    PackedBuffer buf = receiveBuffer;
    byte[] bytes = buf.bytes;
    readFully(bytes, 0, 12);                                  // read header bytes
    byte[] magic = header;
    // Counts i from 3 down to 0 and compares each byte with the fixed prefix.
    for (int i = 4; i --> 0;) {
      if (bytes[i] != magic[i]) throw ErrorMgr.newDataStoreException("Client and server ObjectDB jar files mismatch");
    }
    int dataLength = PackedBuffer.getInt(bytes, 8);
    if (dataLength < 0) {
      throw ErrorMgr.newDataStoreException("Invalid message length");
    }
    // Reads the data in chunks of at most max(read, 4096), so capacity grows about as fast as data
    // arrives; for 10000 bytes the chunks are 4096, 4096 and 1808.
    for (int read = 0; read < dataLength; ) {                 // grow capacity as data arrives
      int chunk = Math.min(dataLength - read, Math.max(read, 4096));
      // Sets the position to the end of the bytes already read so the buffer grows from there. The
      // array is fetched again because growing may replace it.
      buf.position = 12 + read;
      buf.ensureCapacity(chunk);
      bytes = buf.bytes;
      readFully(bytes, 12 + read, chunk);
      read += chunk;
    }
    // Leaves the position at the start of the data for the caller's reads.
    buf.position = 12;
    return PackedBuffer.getInt(bytes, 4);                     // return status
  }
  
  public int getMessageLength() {
    return 12 + PackedBuffer.getInt(receiveBuffer.bytes, 8);
  }
  
  public final void readFully(byte[] bytes, int offset, int length) throws IOException {
    for (int read = 0; read < length; ) {                     // loop until all data has been received
      try {
        // A timeout surfaces as InterruptedIOException and the read is retried. The aborted flag
        // is checked after every attempt, so abort takes effect within one read or one timeout.
        int r = input.read(bytes, offset + read, length - read);
        // If the stream ends before length bytes have arrived, EOFException is thrown.
        if (r < 0) {
          throw new EOFException();
        }
        else {
          read += r;
        }
      }
      catch (InterruptedIOException e) {
        // timeout: retry
      }
      if (aborted) {
        throw new EOFException();                             // aborted
      }
    }
  } 

  public PackedBuffer getReceiveBuffer() {
    return receiveBuffer;
  }
  
  public void abort() {
    aborted = true;
  }
}
