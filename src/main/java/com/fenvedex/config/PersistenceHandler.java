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

	private int nextCursorId = 1;
	private IntHashTable cursors = new IntHashTable(19, 0.5f);
	private int chunkSize = 4096;

	private LocatedRecord resultBuffer = new LocatedRecord();

	private StringLog changeLog = new StringLog();
	private JournalWriter changeCache = new JournalWriter(new PackedBuffer(4096), changeLog);
	private NamedEntryList changeTracker = new NamedEntryList();
	private LocatedRecord scratchBuffer = new LocatedRecord();

    @Override
	protected void dispatch(int op) throws IOException {
		switch (op) {
		case 2:
			openSession();
			return;
		case 3:
			commit();
			return;
		case 4:
			sendOk();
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
		super.dispatch(op);
	}

	private void openSession() throws IOException {
		PackedBuffer buf = inputBuffer;
		userName = buf.readString();
		boolean readsOnly = buf.readBoolean();

		Permission p = accessRegistry.findPermission(userName);
		if (p == null || !p.isRead())
			ErrorMgr.onPermissionError();
		beginSession(userName, p.isCreate(), readsOnly);

		pm = server.openPersistenceManager();
		objectManager = pm.getObjectManager();

		buf = getBuffer(0);
		buf.writeBoolean(!p.isWrite());
		endReply();
	}

	private void commit() throws IOException {
		flushChanges();
		sendOk();
	}

	private void fetchObject() throws IOException {
		synchronized (server) {
			LocatedRecord record = server.fetchObject(inputBuffer.readPackedInt(), resultBuffer);
			sendResult(record);
		}
	}

	private void fetchByName() throws IOException {
		synchronized (server) {
			LocatedRecord record = server.fetchByName(inputBuffer.readString(), resultBuffer);
			sendResult(record);
		}
	}

	private void lookupOid() throws IOException {
		synchronized (server) {
			long oid = server.lookupOid(inputBuffer.readString());
			sendObject(0, oid);
		}
	}

	private void queryObjects() throws IOException {
		synchronized (server) {
			long oid = inputBuffer.readPackedLong();
			int clone = inputBuffer.readPackedInt();
			LocatedRecord record = server.queryObjects(oid, clone, this, resultBuffer);
			sendResult(record);
		}
	}

	private void fetchRelated() throws IOException {
		synchronized (server) {
			String href = inputBuffer.readString();
			int vclass = inputBuffer.readPackedInt();
			LocatedRecord record = server.fetchRelated(href, vclass, this, resultBuffer);
			sendResult(record);
		}
	}

	private void fetchRange() throws IOException {
		synchronized (server) {
			LocatedRecord record = server.fetchRange(inputBuffer.readReference(), inputBuffer.readPackedInt(), this, resultBuffer);
			sendResult(record);
		}
	}

	private void sendResult(LocatedRecord record) throws IOException {
		if (record == null) {
			sendError();
			return;
		}

		PackedBuffer buf = getBuffer(0);
		buf.writeReference(record);
		buf.writePackedInt(record.tag);
		buf.writeBytesRange(record.bytes, record.position, record.tag);
		endReply();
	}

	private void applyChanges() throws IOException {
		Permission p = accessRegistry.findPermission(userName);
		if (p == null || !p.isWrite())
			ErrorMgr.onPermissionError();

		try {
			PackedBuffer buf = inputBuffer;
			changeLog.read(buf);
			changeCache.read(buf);
			changeTracker.read(buf);

			server.applyChanges(changeLog, changeCache, changeTracker, this);
			writeChanges(changeLog, changeCache, changeTracker);
		} finally {
			changeLog.reset();
			changeCache.reset();
			changeTracker.clear();
		}
	}

	private void writeChanges(StringLog changeLog, JournalWriter changeCache, NamedEntryList changeTracker) {
		PackedBuffer buf = getBuffer(0);
		changeLog.writeNames(buf);
		changeCache.writeEntries(buf);
		endReply();
	}

	private void openCursor() throws IOException {
		PackedBuffer buf = inputBuffer;
		String hql = buf.readString();
		boolean wait = buf.readBoolean();
		ResultIterator cursor = server.openCursor(hql, wait);
		registerCursor(cursor);
	}

	private void registerCursor(ResultIterator cursor) {
		PackedBuffer buf = getBuffer(0);
		buf.writePackedInt(cursor.getCount());
		int patch = buf.position;

		// Placeholder for the cursor id, filled in only if entries remain
		buf.writeInt(0);
		if (cursor.writeEntries(buf, chunkSize)) {
			int id = nextCursorId++;
			PackedBuffer.putInt(buf.bytes, patch, id);
			cursors.put(id, cursor);
		}
		endReply();
	}

	private void advanceCursor() throws IOException {
		PackedBuffer buf = inputBuffer;
		int id = buf.readPackedInt();
		ResultIterator cursor = (ResultIterator) cursors.get(id);
		cursor.skip(buf.readPackedLong());

		buf = getBuffer(0);
		buf.writeBoolean(cursor.writeEntries(buf, chunkSize));
		endReply();
	}

	private void cloneCursor() throws IOException {
		ResultIterator cursor = (ResultIterator) cursors.get(inputBuffer.readPackedInt());
		cursor = cursor.copy();
		registerCursor(cursor);
	}

	private void closeCursor() throws IOException {
		cursors.remove(inputBuffer.readPackedInt());
		sendOk();
	}

	private void executeQuery() throws IOException {
		synchronized (server) {
			QueryImpl q = (QueryImpl) pm.newQuery();

			PackedBuffer buf = inputBuffer;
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

			Collection items = server.executeQuery(objectManager, q, param);
			ResultIterator cursor;
			if (items == Collections.EMPTY_LIST)
				cursor = new EmptyIterator();
			else
				cursor = (ResultIterator) ((ResultCollection) items).iterator();

			objectManager.flush();
			registerCursor(cursor);
		}
	}

	private void evictObject() throws IOException {
		int vclass = inputBuffer.readPackedInt();
		long oid = inputBuffer.readPackedLong();
		if (vclass != 0)
			server.evictOids(oid, vclass, this);
		else
			server.evictOid(oid, this);
		sendOk();
	}

	private void evictObjects() throws IOException {
		int vclass = inputBuffer.readPackedInt();
		if (vclass == 0)
			throw ErrorMgr.newInternalException();

		int limit = getLimit();
		while (inputBuffer.position < limit) {
			long oid = inputBuffer.readPackedLong();
			server.evictOids(oid, vclass, this);
		}
		sendOk();
	}

	private void loadObjects() throws IOException {
		int count = inputBuffer.readPackedInt();
		long[] entries = inputBuffer.readPackedLongsBuffer(null, count);
		server.loadObjects(entries, count, this);
		sendOk();
	}

	private void evictAll() throws IOException {
		server.evictAll(this);
		sendOk();
	}

	private void verifyObject() throws IOException {
		PackedBuffer buf = inputBuffer;
		String ref = buf.readString();
		boolean exists = buf.readBoolean();
		if (server.verifyObject(ref, exists, this))
			sendOk();
		else
			sendError();
	}

	private void removeObject() throws IOException {
		String ref = inputBuffer.readString();
		server.removeObject(ref, this);
		sendOk();
	}

	private void sendStatus() throws IOException {
		if (server == null)
			sendError();
		sendValue(0, server.getStatus());
	}

	private void sendCounter() throws IOException {
		if (server == null)
			sendError();
		sendValue(0, server.getCounter());
	}

	private void sendConfig() throws IOException {
		if (server == null)
			sendError();
		server.getConfigSender().write(getBuffer(0));
		endReply();
	}

	private void enableTckMode() throws IOException {
		server.prepareTck();
		PMF.ms_isInJDOTCK = true;
		sendOk();
	}

	private void releaseLock() throws IOException {
		long oid = inputBuffer.readPackedLong();
		server.releaseLock(oid);
		sendOk();
	}
	
}
