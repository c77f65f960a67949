/*
 * Numeric codes used by both ends of the protocol: status values returned by receive, access
 * modes, lock kinds, value type tags, and the operation codes written into bytes 4–7 of each
 * message header. These numbers travel on the wire, so any change has to be made on the peer as
 * well.
 */
package com.fenvedex.protocol;

/**
 * Protocol constants.
 */
public interface ProtocolConstants {

  /* Result values. */
  
   static final int STATUS_OK = 0;
   /**
    * ClientConnection treats this status as no result: readResult then returns null and updateName
    * returns false.
    */
   static final int RESULT_NONE = 1;
   static final int RESULT_ERROR = -1;
   static final int RESULT_FATAL = -2;
  
  /* Modes. */

   static final int MODE_READ = 1;
   static final int MODE_WRITE = 2;
   static final int MODE_EXECUTE = 3;
  
  /* Lock types. */

   static final int LOCK_SHARED = 1;
   static final int LOCK_EXCLUSIVE = 2;
   static final int LOCK_UPGRADE = 3;
   static final int LOCK_NONE = 4;
  
  /* Types. */

   static final int TYPE_DATE = 11;
   static final int TYPE_TIME = 11;
   static final int TYPE_TIMESTAMP = 12;
   static final int TYPE_DECIMAL = 13;
   static final int TYPE_BLOB = 14;
  
  // Operations.

   static final short OP_OPEN = 1;
   /**
    * The first message after connect; ClientConnection puts the database path and the auto-create
    * flag in it.
    */
   static final short OP_HANDSHAKE = 2;
   static final short OP_CLOSE = 3;
   static final short OP_PING = 4;
   static final short OP_FETCH_BY_ID = 5;
   static final short OP_FETCH_BY_NAME = 6;
   static final short OP_COUNT = 7;
   static final short OP_FETCH_BY_UID = 8;
   static final short OP_FETCH_BY_KEY = 9;
   static final short OP_FETCH_BY_REF = 10;
   static final short OP_UPDATE = 11;
   static final short OP_OPEN_CURSOR = 12;
   static final short OP_READ_CHUNK = 13;
   static final short OP_FETCH_NEXT = 14;
   static final short OP_UNLOCK = 15;
   static final short OP_QUERY = 16;
   static final short OP_DELETE = 17;
   static final short OP_HINT = 18;
   static final short OP_LOCK = 19;
   static final short OP_RELEASE = 20;
   static final short OP_COMMIT = 21;
   static final short OP_CANCEL = 22;
   static final short OP_CLASS_NAMES = 32;
   static final short OP_INDEX_NAMES = 33;
   static final short OP_STATISTICS = 34;
   static final short OP_INFO = 35;
   static final short OP_CHECK_VERSION = 42;
   static final short OP_REFRESH = 43;
   static final short OP_ENUM_FIELDS = 48;
   static final short OP_SET_PROPERTY = 49;
   static final short OP_BATCH = 50;
   static final short OP_FLUSH = 51;
   static final short OP_RESET = 52;
   static final short OP_SYNC = 53;
   static final short OP_ROLLBACK = 54;
   static final short OP_SAVEPOINT = 55;
   static final short OP_RESTORE = 56;
   static final short OP_EXPORT = 57;
   static final short OP_IMPORT = 58;
   static final short OP_BACKUP = 64;
   static final short OP_VALIDATE = 65;
   static final short OP_INDEX_BUILD = 66;
   static final short OP_RESERVED = 67;
}
