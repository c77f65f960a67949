package com.fenvedex.jdo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the threads that run a tool (local task, remote session, file transfer)
 * and keep its log for the thread view.
 */
public abstract class ToolThread extends Thread {

    /** Last assigned display id */
    private static int lastId;

    /** The status (one of export.ToolStatus, 0 before start) */
    protected int status;

    /** The log lines */
    protected ArrayList output = new ArrayList();

    /** Runs on every log change */
    protected Runnable refresh;

    /** Runs when the tool ends */
    protected Runnable completion;

    /** The failure cause */
    protected Throwable error;

    /** The display id */
    protected int id;

    /**
     * Creates a tool thread with the next display id.
     */
    protected ToolThread() {
        synchronized (ToolThread.class) {
            id = ++lastId;
        }
    }

    /**
     * @return true while the tool runs
     */
    public boolean isRunning() {
        return status == 1;
    }

    /**
     * @return the log lines
     */
    public List getLog() {
        synchronized (output) {
            return new ArrayList(output);
        }
    }

    /**
     * Sets the action run on every log change.
     * @param action The action
     */
    public void invokeOnLogChange(Runnable action) {
        refresh = action;
    }

    /**
     * Sets the action run when the tool ends.
     * @param action The action
     */
    public void invokeOnFinish(Runnable action) {
        completion = action;
    }

    /**
     * Requests the tool to stop.
     */
    public abstract void requestStop();

    /**
     * Appends a line to the log.
     * @param message The line
     */
    public void addMessage(String message) {
        synchronized (output) {
            output.add(message);
        }
        if (refresh != null) {
            refresh.run();
        }
    }

    /**
     * Logs a failure.
     * @param cause The failure cause
     */
    public void reportError(Throwable cause) {
        addMessage("Error: " + cause);
    }
}
