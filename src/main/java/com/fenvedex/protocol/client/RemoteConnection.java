/*
 * Base for client sessions. connect opens a plain or SSL socket, writes a one-byte session header,
 * then logs in with the user name and password, and records the host and port only after login
 * succeeds. Responses are read through readResponseWithRetry, which on an I/O error reconnects,
 * resends the last buffer and reads once more before raising a fatal data store error. Negative
 * response codes carry a serialized throwable, which throwServerError reads and rethrows, throwing
 * runtime exceptions as they are and wrapping others. commit and finalize both just close the
 * connection.
 */
package com.fenvedex.protocol.client;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.protocol.ProtocolConnection;
import com.fenvedex.protocol.SslConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client connection to a server that logs in with a user name and a password.
 */
public class RemoteConnection extends ProtocolConnection {

	/* Fields */
	private String host, port;
    protected String userName, password; 
    
    /* Constructors */
	protected RemoteConnection(final String userName, final String password) {
		this.userName = userName;
		this.password = password; 
	}

    /* Public Commands */
	public void commit() {
		close();
	}
    
    @Override
	protected void finalize() {
		close();
	}
    
    /* Public API */
    public String getUserName() {
        return userName;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getHost() {
    	return host;
    }
    
    public String getPort() {
    	return port;
    }
    
    /* Connection */
    protected final void connect(final int header, final String host, final String port, final SslConfig ssl) {
		// Blank or whitespace-only values are rejected before any socket is opened.
		if (host == null || host.trim().length() == 0) {
			throw new IllegalArgumentException("Host is missing");
		} else if (port == null || port.trim().length() == 0) {
			throw new IllegalArgumentException("Port is missing");
		} else {
			boolean loggedIn = false;
	        try {
            	int p = Integer.parseInt(port);
            	// The SslConfig supplies the socket when one is given; otherwise a plain socket is
            	// used.
            	socket = ssl != null  ? ssl.createSocket2(host, p) : new Socket(host, p);
            	// Socket reads that block longer than 10 seconds throw a timeout, which is an
            	// IOException.
            	socket.setSoTimeout(10000);
            	input = new BufferedInputStream(socket.getInputStream());
            	output = new BufferedOutputStream(socket.getOutputStream());
            	// The header byte tells the server the session kind; this package uses 2 for the
            	// file system, 3 for events and 4 for file transfer.
            	output.write(header);
            	PackedBuffer buffer = beginMessage(1); // login
		        buffer.writeString(userName);
		        buffer.writeString(password);
		        send();
		        // A rejected login throws here, leaving loggedIn false so the finally block closes
		        // the socket.
		        readResponse();
		        this.host = host;
		        this.port = port;
		        loggedIn = true;
			} catch (GeneralSecurityException se) {
				throw new IllegalArgumentException("Security error: " + se.getMessage());
			} catch (NumberFormatException ne) {
				throw new IllegalArgumentException("Illegal port specified '" + port + "'");
	        } catch (IOException e) {
	        	// Socket I/O errors are converted by throwDataStoreException rather than
	        	// propagated as IOException.
	        	throwDataStoreException(e);
	        } finally {
	        	// Every path that fails before login completes closes the partly opened
	        	// connection.
	        	if (!loggedIn) {
	        		close();
	        	}
	        }
		}
	}
    
    private Socket createSslSocket(String host, int port, String keystorePath, String password) throws IOException, GeneralSecurityException {
    	// setup X509 key store (trust server certificate)
     	KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    	char[] passphrase = password.toCharArray();
    	InputStream keyInput = new FileInputStream(keystorePath);
    	try {
    		keyStore.load(keyInput, passphrase);
    	} finally {
    		try {
    			keyInput.close();
    		} catch (IOException ie) {}
    	}
     	
    	// create SSLContext
    	TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    	factory.init(keyStore);
    	
    	SSLContext context = SSLContext.getInstance("SSL");
    	context.init(null, factory.getTrustManagers(), null);
    	
		SocketFactory socketFactory = context.getSocketFactory();
    	return socketFactory.createSocket(host, port);
     }
    
    public final int readResponse() {
    	// Passing true allows exactly one reconnect and resend attempt.
    	return readResponseWithRetry(true); // retry only once
    }
    
    public final int readResponseWithRetry(boolean retry) {
    	try {
        	int response = receive();
    		// A negative code means the server sent an error object instead of a result.
    		if (response < 0) {
    			throwServerError(response);
    		}
        	return response;
        } catch (IOException e) {
    		// Reconnect and resend must both succeed; the retry passes false, so if the first
    		// receive throws, reconnect and resend work, and the second receive also throws, the
    		// result is "Connection failed".
    		if (retry && reconnect() && writeBuffer()) {
    			return readResponseWithRetry(false);
    		}
    		throw ErrorMgr.newFatalDataStoreException("Connection failed");
        }
    }
    
    /**
     * Reads the error sent by the server and rethrows it.
     */
    public final void throwServerError(int response) {
    	// Code -2 calls the permission hook before the error is rethrown.
    	if (response == -2) { // permission error
    		ErrorMgr.onPermissionError();
    	}
    	// The error object follows the code in the receive buffer.
    	Throwable throwable = (Throwable) receiveBuffer.readObject(null);
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        throw new WrappedException(throwable);
    }
    
}
