/*
 * Runs a named tool task against a database for the client and streams its progress back. Op 64
 * checks write permission on the database path, opens the database, acknowledges and hands the
 * task to a new TaskRunner; op 65 asks the current runner to stop. The runner forwards each output
 * line as a type 2 message and each replacement of the last line as type 3. When it ends,
 * finishTask reports the final status.
 */
package com.fenvedex.config;

import com.fenvedex.export.Task;
import com.fenvedex.export.TaskThread;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.io.IOException;

public final class TaskHandler extends CommandHandler {

    private TaskRunner runner;

    @Override
    protected void handleRequest(int op) throws IOException {
        switch (op) {
            case 64:
                startTask();
                return;
            case 65:
                // A stop request before any task has started is ignored and gets no reply.
                if (runner != null) {
                    runner.requestStop();
                }
                return;
        }
        super.handleRequest(op);
    }

    private void startTask() throws IOException {
        PackedBuffer buf = receiveBuffer;
        String path = buf.readString();
        String name = buf.readString();
        String[] args = buf.readStrings();

        Permission p = currentUser.findPermission(path);
        if (p != null && p.isWrite()) {
            openDatabase(path, false, false);

            Task task = database.createToolTask(name, args);
            runner = new TaskRunner(this);

            // acknowledged before the task sends its first line
            sendSuccess();
            runner.runTask(task);
            return;
        }

        // Reached when the path has no permission entry or that entry lacks write.
        throw ErrorMgr.newUserException("User has no permission for this operation");
    }

    /**
     * Status 2 and 3 become operation codes 0 and 1, and -1 sends the error; any other status, or
     * a null socket, sends nothing.
     */
    void finishTask(int result, Throwable errorToSend) {
        if (socket != null) {
            switch (result) {
                case 2:
                    sendOperation(0);
                    break;
                case -1:
                    // the client rethrows the serialized throwable
                    beginMessage(-1).writeObject(errorToSend);
                    send();
                    break;
                case 3:
                    sendOperation(1);
                    break;
            }
        }
    }

    void sendOutputLine(String line) {
        beginMessage(2).writeString(line);
        send();
    }

    void sendReplacementLine(String line) {
        beginMessage(3).writeString(line);
        send();
    }

    private static class TaskRunner extends TaskThread {

        private TaskHandler owner;

        TaskRunner(TaskHandler owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            try {
                super.run();
            }
            finally {
                // Placed in finally so the outcome is reported even when the task's run throws;
                // status and error are inherited from TaskThread.
                owner.finishTask(status, error);
            }
        }

        @Override
        public void addMessage(String line) {
            owner.sendOutputLine(line);
        }

        @Override
        public void replaceLastMessage(String line) {
            owner.sendReplacementLine(line);
        }
    }

}
