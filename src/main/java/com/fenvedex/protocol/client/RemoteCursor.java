/*
 * Iterates a query result that the server sends in chunks. The constructor reads the cursor id,
 * the first chunk's length and its bytes from the connection's receive buffer; an id of 0 means
 * the whole result arrived at once. Further chunks come from readChunk, where a negative length
 * marks the last chunk as the bitwise complement of its size. close releases the server cursor
 * through unlockObject.
 */
package com.fenvedex.protocol.client;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.result.BufferedIterator;
import com.fenvedex.result.ResultIterator;

import javax.jdo.JDODataStoreException;

/**
 * A remote cursor for query results. 
 */
public final class RemoteCursor extends BufferedIterator {
	
	/* Fields */
	private ClientConnection connection;
	private int cursorId;
	private int hasMore;
	
	/* Constructors */
	public RemoteCursor(final int count, final ClientConnection connection) {
		this.connection = connection;
		this.count = count;
		PackedBuffer buffer = connection.getReceiveBuffer();
		// The cursor id also serves as the hasMore flag: nonzero means more chunks may follow.
		cursorId = hasMore = buffer.readInt();
		int bufferLimit = buffer.readShort();
		this.buffer.bytes = buffer.readBytesBuffer(null, bufferLimit);
		this.bufferLimit = bufferLimit;
	}
	
	/* Client-side Constructor */
	private RemoteCursor() {}
	
	/* Copy */
	@Override
	public ResultIterator copy() {
		// With a server cursor, copying asks the server through fetchNextChunk instead of
		// duplicating local bytes.
		if (cursorId != 0) { // remote cursor
			ResultIterator it = connection.fetchNextChunk(cursorId);
			it.setSession(session);
			return it;
		} else { // all data has already been received
			RemoteCursor copy = new RemoteCursor();
			copy.count = count;
			copy.bufferLimit = bufferLimit;
			// The copy gets its own byte array, so reading it does not move this cursor's
			// position.
			copy.buffer.bytes = new byte[bufferLimit];
			copy.buffer.writeBytesRange(buffer.bytes, 0, bufferLimit);
			copy.buffer.position = 0;
			copy.setSession(session);
			return copy;			
		}
	}
	
	/* Retrieve */
	@Override
	protected boolean hasMoreChunks() {
		if (hasMore != 0) {
			bufferLimit = connection.readChunk(buffer, cursorId, 0);
			if (bufferLimit == 0) {
				return false;
			} else if (bufferLimit < 0) { // last chunk
				// For example, a length of -101 means a last chunk of 100 bytes.
				bufferLimit = ~bufferLimit;
				hasMore = 0;
			}
			return true;
		}
		return false;
	}
	
	/* Close */
	@Override
	public synchronized void close() {
		try {
			super.close();
			if (connection != null) {
				if (cursorId != 0) { 
					connection.unlockObject(cursorId);
				}
				connection = null;
			}
		} catch (JDODataStoreException pe) {}
	}
	
	protected void finalize() {
		close();
	}
	
	/* Advance */
	protected void advance(long numberOfRows) {
		PackedBuffer b = buffer;
		int bufferLimit = this.bufferLimit;
		// Rows in the current buffer are skipped first; for example, skipping 5 rows with 3 left
		// leaves 2 for the server to skip.
		while (b.position < bufferLimit && numberOfRows-- > 0) {
			b.readReference();
		}
		if (hasMore != 0 && numberOfRows > 0) {
			// skip more records on the server
			this.bufferLimit = connection.readChunk(b, cursorId, numberOfRows);
			if (this.bufferLimit < 0) {
				this.bufferLimit = ~this.bufferLimit;
				hasMore = 0;
			}
		}
	}

}
