package com.fenvedex.export;

import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ToolThread;

import java.util.Date;

/**
 * Task thread.
 * 
 */
public
class TaskThread extends ToolThread implements ToolStatus {

    /** The task */
    protected Task task;

    /** The elapsed time */
    protected long elapsed;

    /**
     * Runs task.
     * @param task The task
     */
    public void runTask(Task task) {

        /* associate tool and task */
        synchronized (task) {
            // Locking the task ensures that two threads cannot both attach it; a second attempt
            // reports a failure instead.
            if (task.getTool() != null) {
                fail(ErrorMgr.newUserException("Tool is already running"));
            } else {
                task.setTool(this);
                this.task = task;
                /* start running the task */
                status = RUNNING;
            }
        }

        // start() runs run() on the new thread, which returns at once unless the state is still
        // RUNNING.
        start();
    }

    /**
     * Executes a task and manages task events.
     */
    public void run() {
        try {

            /* mark that task started */
            if (status != RUNNING) { return; }
            addMessage("Thread Started: " + new Date());

            // Task.run() handles its own exceptions, so the catch below sees only what escapes it.
            task.run();

        } catch (Throwable exc) {
            fail(exc);
        } finally {

            /* mark that task ended */
            addMessage("Thread Ended: " + new Date());

            /* disconnect the task */
            if (task != null) { task.setTool(null); }
            // Only a run still marked RUNNING becomes FINISHED; a FAILED or STOPPED state is kept.
            if (status == RUNNING) { status = FINISHED; }

            /* execute associated state notification */
            if (refresh != null) { refresh.run(); }
            // The callbacks run after the state is final and the task has been detached.
            if (completion != null) { completion.run(); }
        }
    }

    /**
     * Requests task cancellation.
     */
    public final void requestStop() {
        // Stopping is cooperative: the task ends at its next checkpoint.
        task.cancel();
    }

    /**
     * Logs a message
     * @param message The message
     */
    public void addMessage(String message) {
        super.addMessage(message);
    }

    /**
     * Replaces last logged message.
     * @param message The message
     */
    public void replaceLastMessage(String message) {
        // On an empty log the message is simply appended.
        synchronized (output) {
            int size = output.size();
            if (size > 0) {
                output.remove(size - 1);
            }
        }
        addMessage(message);
    }

    /**
     * Changes tool state.
     * @param state The state
     */
    public final void setState(int state) {
        this.status = state;
    }

    /**
     * Reports failure event.
     * @param cause The failure cause
     */
    public final void fail(Throwable cause) {
        // The state is set before reportError so that handlers see FAILED.
        status = FAILED;
        error = cause;
        reportError(cause);
    }

    /**
     * @return Tool name
     */
    public String toString() {
        return "<" + id + "> " + task.toString();
    }
}
