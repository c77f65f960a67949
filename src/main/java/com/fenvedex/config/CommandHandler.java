package com.fenvedex.config;

import com.fenvedex.index.ObjectSession;
import com.fenvedex.index.StoreFactory;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.protocol.ProtocolConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * An abstract handler used as endpoint for one client session
 */
public abstract class CommandHandler extends ProtocolConnection implements Runnable {

	/** the server */
	protected DbServer server;

	/** accounts and other configuration */
	protected ServerConfig userStore;

	/** connected user (after authentication) */
	protected UserAccount currentUser;

	/** time (msec) of last activity received from the client */
	private long lastActivity;

	/** current state */
	public int state;

	/** opened database */
	protected ObjectSession database;

	/** database relative path */
	protected String databasePath;

	/**
	 * Initializes a command handler object when it created
	 */
	public final void attach(DbServer server, Socket socket, InputStream in, OutputStream out) throws java.io.IOException {
		this.server = server;
		this.socket = socket;
		input = new BufferedInputStream(in);
		output = new BufferedOutputStream(out);
		// Requests and replies are short messages, so Nagle batching is turned off and each reply
		// goes out at once.
		socket.setTcpNoDelay(true);
		// With linger off, closing the socket returns at once instead of waiting for unsent data
		// to be delivered.
		socket.setSoLinger(false, 0);
		// one second read timeout
		socket.setSoTimeout(1000);
		version = 50;
		// The idle clock starts at attach time, so a client that never sends a request still has a
		// valid timestamp.
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Notifies the connection that the configuration has been changed.
	 */
	public final void setUserStore(ServerConfig config) {
		userStore = config;
		// refresh the current user from the new configuration (if it still exists)
		if(currentUser != null) {
			// If the user was removed from the new configuration, the previous account object is
			// kept for this session.
			UserAccount user = userStore.getUser(currentUser.getName());
			if(user != null) {
				currentUser = user;
			}
		}
		// update the quota of the open database
		if(database != null) {
			// Uses the path recorded by openDatabase, so the quota follows the database that is
			// currently open.
			database.getStorage2().setFileLock(userStore.getQuota(databasePath));
		}
	}

	/**
	 * Returns the timestamp of the last request received from the client.
	 */
	public long getLastActivity() {
		return lastActivity;
	}

	/**
	 * Starts the shutdown process of this connection.
	 */
	public void shutdown() {
		// removeConnection is also called in run's finally block, so it can be invoked twice for
		// one connection.
		server.removeConnection(this);
		aborted = true;
	}

	/**
	 * Repeatedly handles requests until an I/O error ends the connection.
	 * Other errors are logged and reported to the client.
	 */
	public void run() {
		try {
			while(true) {
				try {
					// Any IOException, including end of stream and socket errors, ends the loop.
					// Other throwables are logged and sent to the client, and the loop goes on.
					handleRequest(receive());
				} catch(SocketException e) {
					break;
				} catch(EOFException e) {
					break;
				} catch(IOException e) {
					break;
				} catch(Throwable t) {
					PrintWriter log = server.getErrorLog();
					t.printStackTrace(log);
					log.flush();
					// The error reply uses operation code -1 and carries the throwable itself as
					// its payload.
					beginMessage(-1).writeObject(t);
					send();
				}
			}
		} finally {
			// Balances the acquire done at login. A login refused for too many connections
			// releases its own count before it fails.
			if(currentUser != null) {
				currentUser.release();
			}
			server.removeConnection(this);
			close();
			closeDatabase();
		}
	}

	/**
	 * Handles an incoming request from the client.
	 */
	protected void handleRequest(int op) throws IOException {
		// Every request counts as activity, including one that later fails.
		lastActivity = System.currentTimeMillis();
		switch(op) {
			case 1: {
				// A client request to open a connection

				// Test the current number of connections (this one included) and refuse this
				// client if the limit is exceeded:
				int maxcons = userStore.getMaxConnections();
				if(maxcons != 0 && server.connections.size() > maxcons) {
					// the error reply is still sent, then the connection ends
					shutdown();
					throw ErrorMgr.newDataStoreException("Connection limit exceeded");
				}
				String username = receiveBuffer.readString();
				String password = receiveBuffer.readString();

				// use anonymous login if empty user name is used
				if(username == null || username.length() == 0) {
					// An empty or missing user name logs in as the anonymous account, and any
					// supplied password is ignored.
					username = "anonymous";
					password = "anonymous";
				}
				// Prevent connection using a virtual user name
				else if(username.startsWith("$")) {
					// Names beginning with '$' are never accepted from a client.
					throw new RuntimeException("Cannot connect using a virtual user");
				}
				// identify the user using the configuration
				UserAccount user = userStore.getUser(username);
				// A null password never matches. The comparison is exact and case sensitive.
				if(user == null || password == null || !password.equals(user.getPassword())) {
					throw new RuntimeException("User identification failed.");
				}
				// check that the IP of the connection is allowed
				InetAddress ip = socket.getInetAddress();
				if(!user.allowsAddress(ip)) {
					throw new RuntimeException("Connection refused: unauthorized IP address");
				}
				// increment connection counter
				if(currentUser != null) {
					currentUser.release();
					currentUser = null;
				}
				int cc = user.acquire();

				// check number of connections per user
				int mc = userStore.getUserMaxConnections();
				// A limit of zero or less means unlimited. With mc = 3, the fourth concurrent
				// login gets cc = 4 and is refused.
				if(mc > 0 && cc > mc) {
					user.release();
					throw ErrorMgr.newDataStoreException("Too many connections for this user");
				}
				currentUser = user;
				sendSuccess();
				break;
			}
			default: {

				throw new RuntimeException("Unsupported Request");
			}
		}
	}

	/**
	 * Opens a new connection to a given database.
	 * @param path database path relative to data directory
	 * @param existing if false, the file must already exist
	 * @param readOnly true if the physical/external file should be opened in Read-Only mode
	 */
	protected final void openDatabase(String path, boolean existing, boolean readOnly) {
		// prevent potential security hole: allows only local files
		if(path.indexOf("..") >= 0) {
			// Rejects any path containing '..', including names such as 'a..b'.
			throw new RuntimeException("Bad connection path");
		}
		// The previous database is released before the new one is acquired, so a failure below
		// leaves no database open.
		closeDatabase();
		File file = new File(userStore.getDataDir(), path);
		if(!existing && !file.exists()) {
			ErrorMgr.onPermissionError();
		}
		// open the database file
		database = StoreFactory.getInstance().acquireStore(file.getPath(), path, null, readOnly, true);
		databasePath = path;
		// The storage quota is set only when one is configured for this path.
		FileLease quota = userStore.getQuota(path);
		if(quota != null) {
			database.getStorage2().setFileLock(quota);
		}
	}

	/**
	 * Closes the current database if exist.
	 */
	protected void closeDatabase() {
		if(database != null) {
			// Detaches this handler from the session before the store is released.
			database.removeValue(this);
			StoreFactory.getInstance().releaseStore(database);
			database = null;
		}
	}

	/**
	 * Sends a successful reply to the client.
	 */
	protected final void sendSuccess() {
		// Reply codes: 0 is success, 1 is failure, and run sends -1 for errors.
		sendOperation(0);
	}

	/**
	 * Reports a failed operation to the client.
	 */
	protected final void sendFailure() {
		sendOperation(1);
	}
}
