/*
 * Serves the index service on the client side by turning each store call into a request message
 * and decoding the server's reply from the receive buffer. The constructor parses the URL,
 * connects and runs the handshake. Synchronized request methods hold the lock from send until the
 * reply is read, so requests from different threads do not mix in the shared buffers. When a write
 * fails, reconnect reopens the socket, repeats the handshake and restores the pending message so
 * send can retry it. Result-set replies give a count that becomes a RemoteCursor, or an
 * EmptyIterator when there are no results.
 */
package com.fenvedex.protocol.client;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.result.EmptyIterator;
import com.fenvedex.result.ResultCollection;
import com.fenvedex.result.ResultIterator;
import com.fenvedex.index.CounterState;
import com.fenvedex.index.IndexService;
import com.fenvedex.index.journal.JournalWriter;
import com.fenvedex.index.journal.NamedEntryList;
import com.fenvedex.index.journal.StringLog;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.protocol.SslConfig;

import java.io.IOException;
import java.util.Collection;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;

public final class ClientConnection extends RemoteConnection implements IndexService {

  String host2;
  String port2;
  String path;
  private boolean autoCreate;
  private SslConfig sslConfig;
  private boolean transactional;
  private LocatedRecord pendingResult;
  private int mode = MODE_READ;
  private String url;
  private CounterState serverInfo;
  private String[] cachedClassNames;
  private String[] cachedIndexNames;

  public ClientConnection(String url, String username, String password, PMF options) {
    super(null, null);
    autoCreate = options.isAutoDatabaseCreationEnabled();
    this.userName = username;
    this.password = password;
    // The stored URL joins the original URL, the user name and the password with spaces, and
    // getDatabaseName returns this combined string.
    this.url = buildUrl(url, username, password);
    String filePart;
    if (url.startsWith("objectdb://")) {
      filePart = url.substring("objectdb://".length());
    }
    else if (url.startsWith("objectdbs://")) {
      filePart = url.substring("objectdbs://".length());
      sslConfig = options.getSSLManager();
    }
    else {
      throw new IllegalArgumentException("Unsupported protocol");
    }
    // For example, host:7000/db.odb splits into host "host", port "7000" and path "/db.odb";
    // without a colon the port defaults to 6136. A slash at index 0, or no slash at all, means an
    // empty host or a missing path and is rejected.
    int p2 = filePart.indexOf('/');
    if (p2 <= 0) {
      throw new IllegalArgumentException("Missing host or path");
    }
    String remote = filePart.substring(0, p2);
    path = filePart.substring(p2);
    int m = remote.indexOf(':');
    if (m >= 0) {
      port2 = remote.substring(m + 1);
      host2 = remote.substring(0, m);
    }
    else {
      host2 = remote;
      port2 = "6136";
    }
    connect(MODE_READ, host2, port2, sslConfig);
    handshake();
  }

  private void handshake() {
    PackedBuffer buf = beginMessage(OP_HANDSHAKE);
    buf.writeString(path);
    buf.writeBoolean(autoCreate);
    send();
    readResponse();
    // The handshake reply carries a single boolean, stored in transactional and returned by
    // isReadOnly.
    transactional = receiveBuffer.readBoolean();
    if (PMF.ms_isInJDOTCK) {
      checkVersion();
    }
  }

  protected boolean reconnect() {
    try {
      // save the pending message, reconnect and restore it
      int len = sendLength;
      byte[] savedBuf = new byte[len];
      System.arraycopy(sendBuffer.bytes, 0, savedBuf, 0, len);
      connect(MODE_READ, host2, port2, sslConfig);
      handshake();
      sendLength = len;
      System.arraycopy(savedBuf, 0, sendBuffer.bytes, 0, len); // restore continuing command sequence
      return true;
    }
    catch (JDOException e) {
      // Only a JDOException counts as a failed reconnect; send then throws its fatal error.
      return false;
    }
  }

  /**
   * Sends a ping and reports any runtime failure as false, including a failed reconnect.
   */
  public synchronized boolean checkConnection() {
    try {
      sendOperation(OP_PING);
      readResponse();
      return true;
    }
    catch (RuntimeException e) {
      return false;
    }
  }

  public int getPageSize() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public String getDatabaseName() {
    return url;
  }

  public static String buildUrl(String info, String username, String password) {
    return info + " " + username + " " + password;
  }

  public synchronized void commit() {
    try {
      // Sends a close request only while a socket is open. The socket is closed even if the reply
      // fails, and a data store error from the exchange is ignored.
      if (socket != null) {
        try {
          sendOperation(OP_CLOSE);
          readResponse();
        }
        finally {
          close();
        }
      }
    }
    catch (JDODataStoreException e) {
    }
  }

  public HandleRegistry getStorage() {
    return null;
  }

  public SslConfig getSslConfig() {
    return sslConfig;
  }

  public boolean isReadOnly() {
    return transactional;
  }

  public synchronized LocatedRecord getNodeAt(int id, LocatedRecord r) {
    sendIntRequest(OP_FETCH_BY_ID, id);
    return readResult(r);
  }

  public synchronized LocatedRecord getNodeByName(String name, LocatedRecord r) {
    sendStringRequest(OP_FETCH_BY_NAME, name);
    return readResult(r);
  }

  public synchronized int getIdByName(String name) {
    sendStringRequest(OP_COUNT, name); // OP_COUNT: 7
    readResponse();
    return receiveBuffer.readPackedInt();
  }

  public synchronized LocatedRecord addLongKey(long key, int id, Object session, LocatedRecord r) {
    PackedBuffer buf = beginMessage(OP_FETCH_BY_UID);
    buf.writePackedLong(key);
    buf.writePackedInt(id);
    send();
    return readResult(r);
  }

  public synchronized LocatedRecord addStringKey(String key, int id, Object session, LocatedRecord r) {
    PackedBuffer buf = beginMessage(OP_FETCH_BY_KEY);
    buf.writeString(key);
    buf.writePackedInt(id);
    send();
    return readResult(r);
  }

  public synchronized LocatedRecord addRefKey(Locatable key, int id, Object session, LocatedRecord r) {
    PackedBuffer buf = beginMessage(OP_FETCH_BY_REF);
    buf.writeReference(key);
    buf.writePackedInt(id);
    send();
    return readResult(r);
  }

  /**
   * Decodes a record reply into r and returns it, or returns null on RESULT_NONE. The tag is read
   * before the bytes and passed as their length, and the position is reset so the caller reads
   * from the start.
   */
  private LocatedRecord readResult(LocatedRecord r) {
    if (readResponse() != RESULT_NONE) {
      PackedBuffer b = receiveBuffer;
      r.position2 = b.readPackedLong();
      r.size = b.readPackedShort();
      r.tag = b.readPackedInt();
      r.bytes = b.readBytesBuffer(r.bytes, r.tag);
      r.position = 0;
      return r;
    }
    else {
      return null;
    }
  }

  public synchronized ResultIterator openQuery(String q, boolean deep) {
    PackedBuffer buf = beginMessage(OP_OPEN_CURSOR);
    buf.writeString(q);
    buf.writeBoolean(deep);
    send();
    return readResultSet();
  }

  private ResultIterator readResultSet() {
    readResponse();
    // A positive count gives a RemoteCursor bound to this connection; zero or a negative count
    // gives an empty iterator.
    int size = receiveBuffer.readPackedInt();
    if (size > 0) {
      return new RemoteCursor(size, this);
    }
    else {
      return new EmptyIterator();
    }
  }

  public synchronized int readChunk(PackedBuffer buf, int c, long address) {
    PackedBuffer sendBuf = beginMessage(OP_READ_CHUNK);
    sendBuf.writePackedInt(c);
    sendBuf.writePackedLong(address);
    send();
    readResponse();
    int size = receiveBuffer.readShort();
    if (size > 0) {
      buf.bytes = receiveBuffer.readBytesBuffer(buf.bytes, size);
      buf.position = 0;
      // A set trailing flag returns size and a clear one returns ~size (for example, 100 becomes
      // -101), so a caller gets the flag from the sign and the size back with ~.
      return receiveBuffer.readBoolean() ? size : ~size; // sign is used as flag
    }
    else {
      // An empty chunk must come with a clear flag, and a set flag is treated as an internal
      // error. A return of 0 means nothing was read.
      if (receiveBuffer.readBoolean()) {
        throw ErrorMgr.newInternalException();
      }
      return 0;
    }
  }

  public synchronized ResultIterator fetchNextChunk(int tag) {
    sendIntRequest(OP_FETCH_NEXT, tag);
    return readResultSet();
  }

  public synchronized void unlockObject(int position) {
    // Skipped once the output stream is gone, for example after close.
    if (output != null) {
      sendIntRequest(OP_UNLOCK, position);
      readResponseWithRetry(false);
    }
  }

  public synchronized Collection findAll(ObjectSession session, QueryImpl q, Object start) {
    PackedBuffer buf = beginMessage(OP_QUERY);
    writeQueryParams(q, start, buf);
    buf.writeBoolean(false);
    send();
    ResultIterator iter = readResultSet();
    iter.setSession(session);
    Collection coll = new ResultCollection(iter);
    return coll;
  }

  public synchronized Collection findMatching(ObjectSession session, QueryImpl q, Object start, StringLog s, JournalWriter journal,
      NamedEntryList toAdd) {
    throw ErrorMgr.newInternalException();
  }

  private void writeQueryParams(QueryImpl q, Object start, PackedBuffer buf) {
    // The field order is part of the message format: candidates, imports, parameters, variables,
    // filter, ordering, the ignore-cache flag, then the start object.
    buf.writeString((String) q.getCandidates());
    buf.writeString(q.getImports());
    buf.writeString(q.getParameters());
    buf.writeString(q.getVariables());
    buf.writeString(q.getFilter());
    buf.writeString(q.getOrdering());
    buf.writeBoolean(q.getIgnoreCache());
    buf.writeObject(start);
  }

  public synchronized void updateIndexEntry(StringLog s, JournalWriter j, NamedEntryList f, Object session) {
    PackedBuffer buf = beginMessage(OP_UPDATE);
    s.write(buf);
    j.write(buf);
    f.write(buf);
    send();
    readResponse();
    // The reply is read back into s and then j; f receives nothing from the reply.
    s.readEntries(receiveBuffer);
    j.readEntries(receiveBuffer);
  }

  public synchronized void removeLongKey(long key, int size, Object session) {
    PackedBuffer buf = beginMessage(OP_DELETE);
    buf.writePackedInt(size);
    buf.writePackedLong(key);
    send();
    readResponseWithRetry(false);
  }

  /**
   * removeIntKey, removeKey and clearAll build one message together. The first starts an OP_HINT
   * message holding one int, each removeKey appends a packed long, and clearAll sends the message
   * and reads the reply. None of them is synchronized, so the caller has to keep the sequence from
   * mixing with other requests.
   */
  public void removeIntKey(int key, Object session) {
    beginMessage(OP_HINT).writePackedInt(key);
  }

  public void removeKey(long key) {
    sendBuffer.writePackedLong(key);
  }

  public void clearAll() {
    send();
    readResponse();
  }

  /**
   * Implemented as a delete request with size 0.
   */
  public synchronized void setKeyValue(long key, Object session) {
    removeLongKey(key, 0, session);
  }

  public synchronized void addKeys(long[] keys, int size, Object session) {
    PackedBuffer buf = beginMessage(OP_LOCK);
    buf.writePackedInt(size);
    buf.writePackedLongs(keys, size);
    send();
    readResponse();
  }

  public synchronized void removeValue(Object session) {
    sendOperation(OP_RELEASE);
    readResponse();
  }

  public synchronized boolean updateName(String name, boolean add, Object session) {
    PackedBuffer buf = beginMessage(OP_COMMIT);
    buf.writeString(name);
    buf.writeBoolean(add);
    send();
    // True unless the server answered RESULT_NONE.
    return readResponse() != RESULT_NONE;
  }

  public synchronized void removeName(String name, Object session) {
    sendStringRequest(OP_CANCEL, name);
    readResponse();
  }

  public synchronized ToolThread startTool(String name, String[] args) {
    // The last argument tells the tool thread whether SSL settings are present.
    return new ConnectionThread(this, name, args, sslConfig != null);
  }

  public synchronized void backup(String destinationFile) throws IOException {
  }

  public synchronized String[] getKeyNames() {
    // A cached array is handed out once and then cleared, so the next call asks the server again.
    if (cachedClassNames != null) {
      String[] resp = cachedClassNames; // only one call can use it
      cachedClassNames = null;
      return resp;
    }
    sendOperation(OP_CLASS_NAMES);
    readResponse();
    return receiveBuffer.readStrings();
  }

  public synchronized String[] getIndexNames() {
    if (cachedIndexNames != null) {
      String[] resp = cachedIndexNames; // only one call can use it
      cachedIndexNames = null;
      return resp;
    }
    sendOperation(OP_INDEX_NAMES);
    readResponse();
    return receiveBuffer.readStrings();
  }

  public synchronized CounterState getStatistics() {
    // The same one-time cache rule as for the class and index name lists.
    if (serverInfo != null) {
      CounterState info = serverInfo;
      serverInfo = null;
      return info;
    }
    sendOperation(OP_STATISTICS);
    readResponse();
    return new CounterState(receiveBuffer);
  }

  public synchronized void checkVersion() {
    sendOperation(OP_CHECK_VERSION);
    readResponse();
  }

}
