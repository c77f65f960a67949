package com.fenvedex.export;

import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ToolThread;

/**
 * Base class of the operations run by a tool thread.
 * 
 */
public
abstract class Task implements Runnable {

    /** The tool thread */
    private TaskThread tool;

    /** The cancelled flag */
    private volatile boolean cancelled;

    /** The root cause of failure */
    protected Throwable error;

    /**
     * Creates empty Task.
     */
    protected Task() {        
    }
    
    /**
     * Sets associated tool.
     * @param value The tool
     */
    public final void setTool(TaskThread value) {
        // The cancelled flag is reset here so a task reattached to a thread does not start already
        // cancelled.
        tool = value;
        cancelled = false;
    }
    
    /**
     * @return tool
     */
    public final ToolThread getTool() {
        return tool;
    }
    
    /**
     * Cancels executing task.
     */
    public final void cancel() {
        // This only raises the flag; the task stops at its next checkpoint() or checkCancelled().
        cancelled = true;
    }

    /**
     * @return Task name
     */
    public String getTaskName() {
        return getClass().getName();
    }
        
    /**
     * Executes a task and manages task events.
     */
    public void run() {
        // The task's own execute() ends here, so cancelling never marks the tool as failed.
        try {

            /* execute task */
            execute();

        } catch (InterruptedException intrex) {
            /* swallow cancel */
        } catch (Throwable exc) {
            // Any other throwable is printed and then recorded, which makes the tool state FAILED.
            ErrorMgr.printStackTrace(exc);
            fail(exc);
        }
    }

    /**
     * Executes the task.
     * @throws Throwable Thrown when exception occurs
     */
    public abstract void execute() throws Throwable;

    /**
     * Changes tool state.
     * @param value One of {@link ToolStatus} states
     */
    public final void setState(int value) {
        // A task with no tool keeps running, but its state changes are dropped.
        if (tool != null) {
            tool.setState(value);
        }
    }

    /**
     * Changes tool state with failure.
     * @param cause Failure cause
     */
    public final void fail(Throwable cause) {
        error = cause;
        // error is recorded even when no tool is attached, so stop() can still see the failure.
        if (tool != null) {
            tool.fail(cause);
        }
    }

    /**
     * Adds message to tool log.
     * @param msg The message
     */
    public void logMessage(String msg) {
        // Log output is dropped when the task runs without a tool.
        if (tool != null) {
            tool.addMessage(msg);
        }
    }

    /**
     * Replaces last message in the tool log.
     * @param msg The message
     */
    public final void logProgress(String msg) {
        if (tool != null) {
            tool.replaceLastMessage(msg);
        }
    }

    /**
     * Checks for cancel and when required yields other operations.
     * @throws InterruptedException Thrown on cancelled task
     */
    public final void checkpoint() throws InterruptedException {
        // The cancel check comes before the yield, so a cancelled task throws without yielding.
        if (cancelled) {
            throw new InterruptedException();
        } else if (tool != null) {
            // The thread yields only when the task runs on a tool thread.
            TaskThread.yield();
        }
    }

    /**
     * Throws InterruptedException on cancel.
     * @throws InterruptedException Thrown on cancelled task
     */
    public final void checkCancelled() throws InterruptedException {
        if (cancelled) {
            throw new InterruptedException();
        }
    }

    /**
     * @return Task name
     */
    public String toString() {
        return getTaskName();
    }
}
