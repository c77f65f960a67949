/*
 * Copies one file between the local disk and the server over a dedicated connection opened with
 * header 4, on a thread the constructor starts. For downloads, the local target moves inside the
 * given directory if one is given, then passes through LocalFileSystem.uniqueFile. run sends an
 * upload request carrying the remote path, name and size, or a download request whose response
 * carries the size. It then pumps bytes through transfer, which keeps the last output line updated
 * with progress and checks the stop flag after each chunk. Status ends as 2 on success, 3 on stop
 * or -1 on failure, and the connection is closed before the callbacks run.
 */
package com.fenvedex.protocol.client;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.files.LocalFileSystem;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.protocol.ProtocolConstants;
import com.fenvedex.export.ToolStatus;
import com.fenvedex.settings.DisplaySettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The File Transfer Thread handles files upload/download of a remote file system connection.
 */
public class FileTransferThread extends ToolThread implements ProtocolConstants, ToolStatus {
    
	/* Fields */
    private ClientConnection handler;  
    private RemoteConnection client;
	private File file;
    private String remotePath;
    private boolean upload;
    private long fileSize;
    /**
     * Volatile because requestStop sets it from another thread while the transfer loop reads it.
     */
    private volatile boolean stopRequested;
    /**
     * One buffer is reused for each progress line; only the transfer thread formats progress.
     */
    private StringBuffer progressBuffer = new StringBuffer();
    
    /* Constructors */
	public FileTransferThread(String host, String port, String user, String password, String localPath, String remotePath, boolean upload, boolean secure) {
		client = new RemoteConnection(user, password);
		// Connecting happens in the constructor, so a login or socket failure throws to the caller
		// and the thread never starts.
		client.connect(4, host, port, secure ? DisplaySettings.getInstance().createStorage() : null); // file transfer session
		file = new File(localPath);
		if (!upload) {
			// A directory target takes the remote file's name, for example local /tmp and remote
			// /data/a.db give /tmp/a.db.
			if (file.isDirectory()) {
				file = new File(file, new File(remotePath).getName());
			}
        	file = LocalFileSystem.uniqueFile(file);		
		}
		this.remotePath = remotePath;
		this.upload = upload;
		start();
	}
	
	/* Run */
	public void run() {
		try {
			status = 1;
			synchronized (output) {
				// Two header lines are written: the thread description and the start time.
				output.add(toString());
				output.add(getOperationName() + " Start: " + new Date());
			}
			if (upload) {
				fileSize = file.length();
				PackedBuffer buffer = client.beginMessage(66); // upload request
				buffer.writeString(remotePath);
				buffer.writeString(file.getName());
				// The declared size goes to the server before any file bytes are streamed.
				buffer.writeLong(fileSize);
				client.send();
				client.readResponse();
				uploadFile();
			} else {
				client.sendStringRequest(67, remotePath); // download request
				client.readResponse();
				// For a download, the size comes from the response and is later compared with the
				// bytes received.
				fileSize = client.getReceiveBuffer().readLong();
				downloadFile();
			}
		} catch (InterruptedException ie) {
			status = 3;
		} catch (WrappedException we) {
			status = -1;
			error = we.getWrappedException();
		} catch (Throwable t) {
			status = -1;
			error = t;
			// Only unexpected throwables are reported; a wrapped server error is just stored in
			// error.
			reportError(t);
		} finally {
			synchronized (output) {
				output.add(getOperationName() + " End: " + new Date());
			}
			if (status == 1) {
				status = 2;
			}
			// The connection is closed before the callbacks, so they see the finished state with
			// the socket released.
			client.close();
			if (completion != null) {
				completion.run();
			}
	        if (refresh != null) {
	            refresh.run();
	        }
		}
	}
	
	public void requestStop() {
		// This only sets a flag; the loop sees it after the next chunk is written, so a read that
		// blocks delays the stop.
		stopRequested = true;
	}
	
	private String getOperationName() {
		return upload ? "Upload" : "Download";
	}
	
	public String toString() {
		return "<" + id + "> " + (upload ? 
                "Uploading " + file.getName() : 
                "Downloading " + remotePath);
	}
	
	/* File Transmission */
	private void uploadFile() throws IOException, InterruptedException {
	   transfer(new FileInputStream(file), client.getOutputStream(), fileSize);
	}
	
	private void downloadFile() throws IOException, InterruptedException {
       transfer(client.getInputStream(), new FileOutputStream(file), fileSize);
	}
	
	private void transfer(InputStream in, OutputStream out, long size) throws IOException, InterruptedException {
		try {
	        // Data moves in chunks of up to 4096 bytes.
	        byte[] buffer = new byte[4096];
	        int counter = 0;
	        long size2 = 0;
	        long start = System.currentTimeMillis();
	        synchronized (output) {
	        	// A progress line is added first so the loop can keep overwriting the last entry.
	        	output.add(formatProgress(0, size, start));
	        }
	        int read;
	        while ((read = in.read(buffer)) != -1) {
	            size2 += read;
	            out.write(buffer, 0, read);
	            // The stop check comes after the write, so the current chunk has already been
	            // written.
	            if (stopRequested) {
	            	throw new InterruptedException();
	            }
	            // The thread pauses briefly after an empty read or every tenth chunk; an interrupt
	            // during the pause is ignored.
	            if (read == 0 || ++counter % 10 == 0) {
	                try {
	                	// avoid busy loop
	                	Thread.sleep(0, read == 0 ? 100000 : 1);
	                } catch (InterruptedException ie) {
	                }
	            }
	            String message = formatProgress(size2, size, start);
	            synchronized (output) {
	            	// This replaces the last line, which is the progress line only while nothing
	            	// else has been appended.
	            	output.set(output.size() - 1, message);
	            }
	            if (refresh != null) {
	                refresh.run();
	            }
	        }
	        // Any mismatch fails the transfer, for example 8192 bytes received when 10000 were
	        // expected.
	        if (size2 != size) {
	        	throw new IOException("File transfer failed");
	        }
		} finally {
			// Both streams are closed, including the socket stream, and any close error is
			// ignored.
			try {
				in.close();
			} catch (Exception e) {}
			try {
				out.close();
			} catch (Exception e) {}
		}
	}
	
	private String formatProgress(long size2, long size, long start) {
    	StringBuffer buffer = progressBuffer;
        buffer.setLength(0);
        buffer.append("Transferred ");
        buffer.append(size2 / 1024);
        buffer.append("kb / ");
        buffer.append(size / 1024);
        buffer.append("kb (");
        long time = System.currentTimeMillis() - start;
        // The rate is kilobytes per second, guarded against zero elapsed time; for example,
        // 2048000 bytes in 500 ms gives 1000*2048000/1024/500 = 4000.
        buffer.append(time == 0 ? 0 : 1000 * size2 / 1024 / time);
        buffer.append("kb / sec)");
        return buffer.toString();
	}

}
