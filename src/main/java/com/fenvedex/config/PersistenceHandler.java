/*
 * Serves a client's object-database session. Op 2 opens the database named in the request and must
 * come first, since it sets databasePath, pm and objectManager, which later requests rely on.
 * Record lookups, queries and key updates go to the opened database; lookups and query execution
 * hold the server lock and reuse one result buffer. Query results are streamed in chunks through
 * cursors kept in a table under increasing ids until the client closes them.
 */
package com.fenvedex.config;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.cache.PersistentStates;
import com.fenvedex.result.EmptyIterator;
import com.fenvedex.result.ResultCollection;
import com.fenvedex.result.ResultIterator;
import com.fenvedex.index.journal.JournalWriter;
import com.fenvedex.index.journal.NamedEntryList;
import com.fenvedex.index.journal.StringLog;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.collections.IntHashTable;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ExtentImpl;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.QueryImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public final class PersistenceHandler extends CommandHandler implements PersistentStates {

	private PMImpl pm;
	private ObjectSession objectManager;

	/**
	 * Starts at 1 because an id of 0 in a reply means no cursor was stored.
	 */
	private int nextCursorId = 1;
	private IntHashTable cursors = new IntHashTable(19, 0.5f);
	/**
	 * Size limit passed to ResultIterator.writeEntries for each chunk of a cursor.
	 */
	private int chunkSize = 4096;

	/**
	 * Reused by every record lookup; sendResult writes it into the reply before the next lookup
	 * can overwrite it.
	 */
	private LocatedRecord resultBuffer = new LocatedRecord();

	/**
	 * These three are reused decoding targets for op 11 and are emptied in the finally block of
	 * applyChanges.
	 */
	private StringLog changeLog = new StringLog();
	private JournalWriter changeCache = new JournalWriter(new PackedBuffer(4096), changeLog);
	private NamedEntryList changeTracker = new NamedEntryList();
	private LocatedRecord scratchBuffer = new LocatedRecord();

    @Override
	protected void handleRequest(int op) throws IOException {
		switch (op) {
		case 2:
			openSession();
			return;
		case 3:
			commit();
			return;
		case 4:
			sendSuccess();
			return;

		case 5:
			fetchObject();
			return;
		case 6:
			fetchByName();
			return;
		case 7:
			lookupOid();
			return;
		case 8:
			queryObjects();
			return;
		case 9:
			fetchRelated();
			return;
		case 10:
			fetchRange();
			return;

		case 11:
			applyChanges();
			return;
		case 12:
			openCursor();
			return;
		case 13:
			advanceCursor();
			return;
		case 14:
			cloneCursor();
			return;
		case 15:
			closeCursor();
			return;
		case 16:
			executeQuery();
			return;

		case 17:
			evictObject();
			return;
		case 18:
			evictObjects();
			return;
		case 19:
			loadObjects();
			return;
		case 20:
			evictAll();
			return;
		case 21:
			verifyObject();
			return;
		case 22:
			removeObject();
			return;

		case 32:
			sendStatus();
			return;
		case 33:
			sendCounter();
			return;
		case 34:
			sendConfig();
			return;
		case 42:
			enableTckMode();
			return;
		}
		super.handleRequest(op);
	}

	/**
	 * Needs read permission on the path; the database may be created only if the user also has
	 * create permission. The single boolean in the reply is the negation of write permission.
	 */
	private void openSession() throws IOException {
		PackedBuffer buf = receiveBuffer;
		databasePath = buf.readString();
		boolean readsOnly = buf.readBoolean();

		Permission p = currentUser.findPermission(databasePath);
		if (p == null || !p.isRead())
			ErrorMgr.onPermissionError();
		openDatabase(databasePath, p.isCreate(), readsOnly);

		pm = database.getPersistenceManager();
		objectManager = pm.getObjectManager();

		buf = beginMessage(0);
		buf.writeBoolean(!p.isWrite());
		send();
	}

	/**
	 * The database is closed before the acknowledgement, so success is reported only after the
	 * close has returned.
	 */
	private void commit() throws IOException {
		closeDatabase();
		sendSuccess();
	}

	private void fetchObject() throws IOException {
		synchronized (server) {
			LocatedRecord record = database.getNodeAt(receiveBuffer.readPackedInt(), resultBuffer);
			sendResult(record);
		}
	}

	private void fetchByName() throws IOException {
		synchronized (server) {
			LocatedRecord record = database.getNodeByName(receiveBuffer.readString(), resultBuffer);
			sendResult(record);
		}
	}

	private void lookupOid() throws IOException {
		synchronized (server) {
			int id = database.getIdByName(receiveBuffer.readString());
			beginMessage(0).writePackedInt(id);
			send();
		}
	}

	private void queryObjects() throws IOException {
		synchronized (server) {
			long oid = receiveBuffer.readPackedLong();
			int clone = receiveBuffer.readPackedInt();
			LocatedRecord record = database.addLongKey(oid, clone, this, resultBuffer);
			sendResult(record);
		}
	}

	private void fetchRelated() throws IOException {
		synchronized (server) {
			String href = receiveBuffer.readString();
			int vclass = receiveBuffer.readPackedInt();
			LocatedRecord record = database.addStringKey(href, vclass, this, resultBuffer);
			sendResult(record);
		}
	}

	private void fetchRange() throws IOException {
		synchronized (server) {
			LocatedRecord record = database.addRefKey(receiveBuffer.readReference(), receiveBuffer.readPackedInt(), this, resultBuffer);
			sendResult(record);
		}
	}

	/**
	 * A null record gives a failure reply. Otherwise the reply holds the reference, then
	 * record.tag, then the bytes from record.position, with the same tag passed to writeBytesRange
	 * to bound them.
	 */
	private void sendResult(LocatedRecord record) throws IOException {
		if (record == null) {
			sendFailure();
			return;
		}

		PackedBuffer buf = beginMessage(0);
		buf.writeReference(record);
		buf.writePackedInt(record.tag);
		buf.writeBytesRange(record.bytes, record.position, record.tag);
		send();
	}

	/**
	 * Write permission is checked on the path stored by openSession. The three structures are read
	 * in this fixed order, which must match how the client packed them, and the database is
	 * updated before the reply echoes the log and cache entries. The finally block empties the
	 * reused structures even when decoding or the update fails, so no entries carry over into the
	 * next change set.
	 */
	private void applyChanges() throws IOException {
		Permission p = currentUser.findPermission(databasePath);
		if (p == null || !p.isWrite())
			ErrorMgr.onPermissionError();

		try {
			PackedBuffer buf = receiveBuffer;
			changeLog.read(buf);
			changeCache.read(buf);
			changeTracker.read(buf);

			database.updateIndexEntry(changeLog, changeCache, changeTracker, this);
			writeChanges(changeLog, changeCache, changeTracker);
		} finally {
			changeLog.reset();
			changeCache.reset();
			changeTracker.clear();
		}
	}

	private void writeChanges(StringLog changeLog, JournalWriter changeCache, NamedEntryList changeTracker) {
		PackedBuffer buf = beginMessage(0);
		changeLog.writeEntries(buf);
		changeCache.writeEntries(buf);
		send();
	}

	private void openCursor() throws IOException {
		PackedBuffer buf = receiveBuffer;
		String hql = buf.readString();
		boolean wait = buf.readBoolean();
		ResultIterator cursor = database.openQuery(hql, wait);
		registerCursor(cursor);
	}

	/**
	 * The reply holds the total count, a 4-byte cursor id, then the first chunk. The id is written
	 * as a fixed-width int rather than packed, so it can be overwritten in place after the entries
	 * that follow it. When writeEntries reports nothing left, the id stays 0 and the cursor is not
	 * kept; otherwise it is stored under the next id, 1, then 2.
	 */
	private void registerCursor(ResultIterator cursor) {
		PackedBuffer buf = beginMessage(0);
		buf.writePackedInt(cursor.getCount());
		int patch = buf.position;

		// Placeholder for the cursor id, filled in only if entries remain
		buf.writeInt(0);
		if (cursor.writeEntries(buf, chunkSize)) {
			int id = nextCursorId++;
			PackedBuffer.putInt(buf.bytes, patch, id);
			cursors.put(id, cursor);
		}
		send();
	}

	/**
	 * Applies the client's skip value, then sends the next chunk and whether more remain. The
	 * cursor stays registered until op 15, even once exhausted.
	 */
	private void advanceCursor() throws IOException {
		PackedBuffer buf = receiveBuffer;
		int id = buf.readPackedInt();
		ResultIterator cursor = (ResultIterator) cursors.get(id);
		cursor.skip(buf.readPackedLong());

		buf = beginMessage(0);
		buf.writeBoolean(cursor.writeEntries(buf, chunkSize));
		send();
	}

	/**
	 * The copy is registered under a new id and the original stays registered under its own.
	 */
	private void cloneCursor() throws IOException {
		ResultIterator cursor = (ResultIterator) cursors.get(receiveBuffer.readPackedInt());
		cursor = cursor.copy();
		registerCursor(cursor);
	}

	private void closeCursor() throws IOException {
		cursors.remove(receiveBuffer.readPackedInt());
		sendSuccess();
	}

	/**
	 * Reads the query fields in message order: candidate class name, imports, parameters,
	 * variables, filter, ordering, the ignore-cache flag, the parameter object and a final
	 * boolean.
	 */
	private void executeQuery() throws IOException {
		synchronized (server) {
			QueryImpl q = (QueryImpl) pm.newQuery();

			PackedBuffer buf = receiveBuffer;
			String c = buf.readString();
			q.setCandidates(new ExtentImpl(null, objectManager, null, c, true));

			q.declareImports(buf.readString());
			q.declareParameters(buf.readString());
			q.declareVariables(buf.readString());
			q.setFilter(buf.readString());
			q.setOrdering(buf.readString());
			q.setIgnoreCache(buf.readBoolean());

			Object param = buf.readObject(pm);
			buf.readBoolean();

			Collection items = database.findAll(objectManager, q, param);
			ResultIterator cursor;
			// An empty result is recognized by identity with Collections.EMPTY_LIST; any other
			// result must be a ResultCollection whose iterator is a ResultIterator.
			if (items == Collections.EMPTY_LIST)
				cursor = new EmptyIterator();
			else
				cursor = (ResultIterator) ((ResultCollection) items).iterator();

			objectManager.flush();
			registerCursor(cursor);
		}
	}

	/**
	 * Class id 0 means setKeyValue on the oid alone; any other id removes the oid under that
	 * class.
	 */
	private void evictObject() throws IOException {
		int vclass = receiveBuffer.readPackedInt();
		long oid = receiveBuffer.readPackedLong();
		if (vclass != 0)
			database.removeLongKey(oid, vclass, this);
		else
			database.setKeyValue(oid, this);
		sendSuccess();
	}

	/**
	 * The oids belong to one nonzero class and are read until the read position reaches the
	 * message length, so their count comes from the message size.
	 */
	private void evictObjects() throws IOException {
		int vclass = receiveBuffer.readPackedInt();
		if (vclass == 0)
			throw ErrorMgr.newInternalException();

		int limit = getMessageLength();
		while (receiveBuffer.position < limit) {
			long oid = receiveBuffer.readPackedLong();
			database.removeLongKey(oid, vclass, this);
		}
		sendSuccess();
	}

	/**
	 * A count comes first, then that many packed longs, and both are passed to addKeys.
	 */
	private void loadObjects() throws IOException {
		int count = receiveBuffer.readPackedInt();
		long[] entries = receiveBuffer.readPackedLongsBuffer(null, count);
		database.addKeys(entries, count, this);
		sendSuccess();
	}

	private void evictAll() throws IOException {
		database.removeValue(this);
		sendSuccess();
	}

	private void verifyObject() throws IOException {
		PackedBuffer buf = receiveBuffer;
		String ref = buf.readString();
		boolean exists = buf.readBoolean();
		if (database.updateName(ref, exists, this))
			sendSuccess();
		else
			sendFailure();
	}

	private void removeObject() throws IOException {
		String ref = receiveBuffer.readString();
		database.removeName(ref, this);
		sendSuccess();
	}

	/**
	 * This and the next two status requests answer with failure while no database is open.
	 */
	private void sendStatus() throws IOException {
		if (database == null) {
			sendFailure();
			return;
		}
		beginMessage(0).writeObjects(database.getKeyNames());
		send();
	}

	private void sendCounter() throws IOException {
		if (database == null) {
			sendFailure();
			return;
		}
		beginMessage(0).writeObjects(database.getIndexNames());
		send();
	}

	private void sendConfig() throws IOException {
		if (database == null) {
			sendFailure();
			return;
		}
		database.getStatistics().writeTo(beginMessage(0));
		send();
	}

	/**
	 * Sets a static flag on PMF, so it applies to the whole process and not just this session.
	 */
	private void enableTckMode() throws IOException {
		PMF.ms_isInJDOTCK = true;
		sendSuccess();
	}

	/**
	 * Reads an oid and passes it to setKeyValue, the same call evictObject makes for class 0.
	 */
	private void releaseLock() throws IOException {
		long oid = receiveBuffer.readPackedLong();
		database.setKeyValue(oid, this);
		sendSuccess();
	}
	
}
