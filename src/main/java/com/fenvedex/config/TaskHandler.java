package com.fenvedex.config;

import com.fenvedex.export.Task;
import com.fenvedex.export.TaskThread;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;

import java.io.IOException;

public final class TaskHandler extends CommandHandler {

    private TaskRunner runner;

    @Override
    protected void dispatch(int op) throws IOException {
        switch (op) {
            case 64:
                startTask();
                return;
            case 65:
                runner.requestStop();
                return;
        }
        super.dispatch(op);
    }

    private void startTask() throws IOException {
        PackedBuffer buf = inputBuffer;
        userName = buf.readString();
        String name = buf.readString();
        String[] args = buf.readStrings();

        Permission p = accessRegistry.findPermission(userName);
        if (p != null && p.isWrite()) {
            beginSession(userName, false, false);

            Task task = server.createTask(name, args);
            runner = new TaskRunner(this);
            runner.runTask(task);

            setStatus(0);
            return;
        }

        throw ErrorMgr.newUserException("User has no permission for this operation");
    }

    void finishTask(int result, Throwable errorToSend) {
        if (peer != null) {
            switch (result) {
                case 2:
                    setStatus(0);
                    break;
                case -1:
                    setStatus(-1);
                    PackedBuffer buf = this.outputBuffer;
                    if (errorToSend != null) {
                        buf.writeString(errorToSend.getClass().getName());
                        buf.writeString(errorToSend.getMessage());
                    }
                    else {
                        buf.writeString("");
                        buf.writeString("");
                    }
                    break;
                case 3:
                    setStatus(1);
                    break;
            }
        }
        finished = true;
    }

    void sendOutputLine(String line) {
        getBuffer(2).writeString(line);
        endReply();
    }

    void sendErrorLine(String line) {
        getBuffer(3).writeString(line);
        endReply();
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
                owner.finishTask(status, getException());
            }
        }

        @Override
        public void logOutput(String line) {
            owner.sendOutputLine(line);
        }

        @Override
        public void replaceLastMessage(String line) {
            owner.sendErrorLine(line);
        }
    }

}
