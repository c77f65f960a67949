/*
 * Opens a separate event session to the server on its own thread, which the constructor starts,
 * and copies each event line it receives into the inherited output list. The nested worker
 * connects and logs in, sends the open request with the path, location and file names, then loops
 * on readEvent until the server ends the session. Status goes from 1 to 2 on a normal end, to 3 on
 * interruption and to -1 on failure with error set. The worker, if it was created, is then closed,
 * and completion and refresh run. requestStop sends an abort request to the server rather than
 * interrupting the thread.
 */
package com.fenvedex.protocol.client;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.export.ToolStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * ConnectionThread gets event notifications from the server on a separated connection.
 */
public class ConnectionThread extends ToolThread implements ToolStatus {
	
	/* Fields */
	private ClientConnection connection;
	private String pathName;
	private boolean secure;
	private String location;
	private String[] files;
	private SessionWorker worker;
	
	/* Constructors */  
	ConnectionThread(final ClientConnection connection, final String location, final String[] files, final boolean secure) {
		this.connection = connection;
		this.pathName = connection.path;
		this.location = location;
		this.secure = secure;
		// A null file list becomes an empty array, so openSession always writes a real array.
		this.files = files != null ? files : new String[0];
		// The thread starts inside the constructor, so every field must be assigned before this
		// call.
		start();
	}
	
	/* ToolThread Fields */
	public void run() {
		try {
			// Creating the worker connects and logs in; if that throws, the worker stays null and
			// the finally block skips close.
			worker = new SessionWorker(connection, secure);
			status = 1;
			worker.openSession(pathName, location, files);
			// Locals shadow the fields for the event loop, which runs until the session ends.
			SessionWorker worker = this.worker;
			ArrayList output = this.output;
			Runnable refresh = this.refresh;
			// readEvent returns true for each event line and false when the session ends; errors
			// and interruption arrive as exceptions.
			while (worker.readEvent(output, refresh)) {}
		} catch (InterruptedException e) {
			status = 3;
		} catch (WrappedException e) {
			status = -1;
			error = e.getWrappedException();
		} catch (Throwable t) {
			status = -1;
			error = t;
		} finally {
			if (worker != null) {
				worker.close();
			}
			// Status 1 at this point means no exception was caught, so the run counts as finished.
			if (status == 1) {
				status = 2;
			}
			if (completion != null) {
				completion.run();
			}
			if (refresh != null) {
				refresh.run();
			}	
		}
	}
	
	public void requestStop() {
		// If run has not created the worker yet, nothing is sent and the stop request has no
		// effect.
		if (worker != null) {
			worker.abort();
		}
	}
	
	public String toString() {
		return "<" + id + "> " + location;
	}
	
	/**
	 * Connection that reads the events of one session.
	 */
	private static final class SessionWorker extends RemoteConnection {
		
		/* Fields */
		protected long startTime;
		
		/* Constructors */
	    public SessionWorker(final ClientConnection source, final boolean secure) {
			super(source.getUserName(), source.getPassword());
			// Header 3 selects an event session; the SSL configuration comes from the source
			// connection only when secure is set.
			connect(3, source.getHost(), source.getPort(), secure ? source.getSslConfig() : null); // event session
			version = 50;
		}
	    
		/* Database */
		/**
		 * Opens an event session for the specific database on this connection.
		 */
	    synchronized void openSession(String pathName, String location, String[] files) {
	        PackedBuffer buffer = beginMessage(64);
	        buffer.writeString(pathName);
	        buffer.writeString(location);
	        buffer.writeObjects(files);
	        send();
	        readResponse();
	    }
	    
	    public synchronized void abort() {
	    	sendOperation(65);
	    }
	    
		/**
		 * Retrieve the next event from this session.
		 */
	    boolean readEvent(final List output, final Runnable refresh) throws InterruptedException {
	    	// Negative codes have already been thrown by readResponse; codes 2 and up carry a
	    	// line, 1 means interrupted, 0 means end of session, and anything else is an internal
	    	// error.
	    	int response = readResponse();	
			if (response >= 2) {
				// The output list is locked because other threads read it while events arrive.
				synchronized (output) {
					// For example, with output [a, b], a code 3 carrying "c" yields [a, c], while
					// a code 2 would yield [a, b, c].
					if (response == 3) { // replaces the last line
						int size = output.size();
						if (size > 0) {
							output.remove(size - 1);
						}
					}
					output.add(receiveBuffer.readString());
				}
				if (refresh != null) {
					refresh.run();
				}
				return true;
			} else if (response == 1) {
				throw new InterruptedException();
			} else if (response == 0) {
				return false; // end of session
			} else {
				throw ErrorMgr.newInternalException();
			}
	    }
	    
	    
	}
}
