package com.fenvedex;

import com.fenvedex.config.DbServer;
import com.fenvedex.config.ServerConfig;
import com.fenvedex.io.SupportUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts a database server, or stops or restarts a running one:
 * <pre>
 * java com.fenvedex.Server [-conf &lt;file&gt;] [-port &lt;n&gt;] [-silent] [start|stop|restart]
 * </pre>
 * Without -conf the configuration is server/server.xml or server/default.xml in the home folder.
 * Without -port the port of the configuration is used.
 */
public class Server {

    private boolean silent;

    public static void main(String[] args) throws Throwable {
        String conf = null;
        String command = "start";
        int port = -1; // negative: the port of the configuration
        boolean silent = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-conf") && i + 1 < args.length) conf = args[++i];
            else if (args[i].equals("-port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("-silent")) silent = true;
            else command = args[i];
        }

        // Locate the server configuration as the Explorer does:
        File file = conf != null ? new File(conf) : SupportUtils.firstExistingFile(new String[] {
            "/server/server.xml",
            "/server/default.xml",
        });
        if (file == null) {
            System.err.println("Server configuration file not found");
            System.exit(1);
        }
        ServerConfig config = new ServerConfig(file);

        if (command.equals("start")) {
            // Runs until a stop request (key 11 or 12) arrives:
            Server listener = new Server();
            listener.silent = silent;
            new DbServer(config, port, listener, silent).run();
        }
        else if (command.equals("stop") || command.equals("restart")) {
            // The control requests of DbServer (logged): 11 stops, 13 restarts
            int p = port >= 0 ? port : config.getPort();
            try {
                Socket s = new Socket("localhost", p);
                try {
                    s.getOutputStream().write(command.equals("stop") ? 11 : 13);
                    s.getOutputStream().flush();
                    if (s.getInputStream().read() != 0) throw new IOException("Request refused");
                }
                finally {
                    s.close();
                }
                if (!silent) System.out.println("Server on port " + p + (command.equals("stop") ? " stopped" : " restarted"));
            }
            catch (IOException e) {
                System.err.println("No server on port " + p + ": " + e.getMessage());
                System.exit(1);
            }
        }
        else {
            System.err.println("Usage: java com.fenvedex.Server [-conf <file>] [-port <n>] [-silent] [start|stop|restart]");
            System.exit(1);
        }
    }

    /**
     * Called by DbServer whenever it (re)loads the configuration.
     */
    public void onConfigurationReload() {
        // nothing to refresh: DbServer takes the port and logs from the configuration itself
    }

    /**
     * Called by DbServer when it listens, with null, or with the reason it cannot.
     */
    public void onStart(String error) {
        // DbServer prints the start line or the error itself
    }

    /**
     * Called by DbServer when it stops listening (also before a restart).
     */
    public void onStop() {
        if (!silent) System.out.println("Server stopped");
    }
}
