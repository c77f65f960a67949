/*
 * Starts one shared server for the class in a temporary home folder with a data folder and a
 * generated XML config, then drives it through JDO clients, remote file system sessions, file
 * transfer threads and a server-side tool, and checks the results as files on disk. Tests that
 * need other limits start their own server on another free port with their own config, and stop it
 * with a "stop" command sent through Server.main with that same config. The start helper blocks
 * until a session opens. The connect helper retries, so a test can call it right after a start, a
 * restart or a closed session.
 */
package com.fenvedex.config;

import static org.junit.Assert.*;

import com.fenvedex.Server;
import com.fenvedex.Utilities;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.protocol.ProtocolConnection;
import com.fenvedex.protocol.client.FileTransferThread;
import com.fenvedex.protocol.client.RemoteFile;
import com.fenvedex.protocol.client.RemoteFileSystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testpc.RemotePoint;

/**
 * The four kinds of server session and the server's rules, against a server started by
 * com.fenvedex.Server on a free loopback port.
 */
public class ServerTest {

    /** The URL scheme of a remote database: the first word of the vendor name */
    private static final String SCHEME =
        new PMF().getProperties().getProperty("VendorName").split(" ")[0].toLowerCase();

    /**
     * home holds the config files, the server log and the local transfer files; dataDir is the
     * server's data path, so a remote path like "/points.odb" appears as dataDir/points.odb.
     */
    private static File home, dataDir, conf;
    private static int port;
    private static Thread server;

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("server").toFile();
        dataDir = new File(home, "data");
        dataDir.mkdir();
        // freePort closes its probe socket before returning, so the port is free when the server
        // binds it but is not reserved for it.
        port = freePort();
        // 100 connections in all and user-max 0; the tests on limits write their own configs with
        // other values.
        conf = writeConfig(port, 100, 0);
        server = start(conf, port);
    }

    @AfterClass
    public static void stopServer() throws Throwable {
        // The same config lets this second main call reach the running server; join gives it at
        // most 5 seconds so a server that does not end cannot hang the build.
        Server.main(new String[] { "-conf", conf.getPath(), "-silent", "stop" });
        server.join(5000);
    }

    @Test
    public void jdoClientStoresAndQueriesThroughServer() {
        PersistenceManager pm = newPm("/points.odb");
        try {
            pm.currentTransaction().begin();
            pm.makePersistent(new RemotePoint("a", 1));
            pm.makePersistent(new RemotePoint("b", 2));
            pm.makePersistent(new RemotePoint("c", 3));
            pm.currentTransaction().commit();

            // The filter keeps value >= 2, so of the values 1, 2 and 3 only b and c match; the
            // TreeSet sorts the names so the string compare does not depend on result order.
            Collection result = (Collection) pm.newQuery(RemotePoint.class, "value >= 2").execute();
            TreeSet names = new TreeSet();
            for (Iterator i = result.iterator(); i.hasNext();) {
                names.add(((RemotePoint) i.next()).getName());
            }
            assertEquals("[b, c]", names.toString());
        }
        finally {
            pm.close();
        }
        // Checked after close: the remote database was written as a non-empty file in the server's
        // data folder.
        assertTrue(new File(dataDir, "points.odb").length() > 0);
    }

    @Test
    public void remoteFileSystemListsCreatesRenamesDeletes() throws Exception {
        RemoteFileSystem fs = connect(port, "admin", "admin");
        try {
            // createFolder chooses the folder's name, so the test reads it from the returned file.
            File folder = fs.createFolder(fs.getRoot());
            assertTrue(new File(dataDir, folder.getName()).isDirectory());
            File renamed = fs.renameFile(folder, "fsTest");
            assertTrue(new File(dataDir, "fsTest").isDirectory());
            File db = fs.createDatabaseFile(renamed);
            assertTrue(new File(dataDir, "fsTest/" + db.getName()).isFile());

            // The listing comes from a new getRoot call, so it reflects the server's state after
            // the rename and create.
            RemoteFile listed = find(fs.getRoot().getDirectories(), "fsTest");
            assertNotNull(find(listed.getFiles(), db.getName()));

            fs.deleteFiles(new File[] { renamed });
            assertFalse(new File(dataDir, "fsTest").exists());
        }
        finally {
            // commit sits in finally so it runs whether or not an assertion failed.
            fs.commit();
        }
    }

    @Test
    public void fileInARenamedFolderCanBeDeleted() throws Exception {
        RemoteFileSystem fs = connect(port, "admin", "admin");
        try {
            File folder = fs.createFolder(fs.getRoot());
            fs.createDatabaseFile(folder);
            RemoteFile renamed = (RemoteFile) fs.renameFile(folder, "renamedTest");
            // The handle returned by renameFile carries the new path, and the files it lists are
            // deleted through it; the folder must then be empty on disk.
            assertEquals("/renamedTest", renamed.getAbsolutePath());
            fs.deleteFiles(renamed.getFiles());
            assertEquals(0, new File(dataDir, "renamedTest").list().length);
        }
        finally {
            fs.commit();
        }
    }

    @Test
    public void fileGoesUpAndComesBackTheSame() throws Exception {
        // Seed 7 makes the 100000 random bytes the same on every run.
        byte[] bytes = new byte[100000];
        new Random(7).nextBytes(bytes);
        File local = new File(home, "up.bin");
        Files.write(local.toPath(), bytes);

        // Arguments are host, port as a string, user, password, local path, remote folder "/",
        // then true here and false in the download below, which choose the direction; join waits
        // at most 10 seconds.
        new FileTransferThread("localhost", "" + port, "admin", "admin", local.getPath(), "/", true, false).join(10000);
        File uploaded = new File(dataDir, "up.bin");
        // Polls up to 100 times at 50 ms, about 5 seconds, until the uploaded file reaches the
        // full 100000 bytes.
        for (int i = 0; i < 100 && uploaded.length() < bytes.length; i++) Thread.sleep(50); // server side may still write
        assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));

        File back = new File(home, "back");
        back.mkdir();
        // The local folder back is the target and "/up.bin" the remote source, so the file comes
        // back as back/up.bin.
        new FileTransferThread("localhost", "" + port, "admin", "admin", back.getPath(), "/up.bin", false, false).join(10000);
        assertArrayEquals(bytes, Files.readAllBytes(new File(back, "up.bin").toPath()));
    }

    @Test
    public void toolRunsOnServerWithItsLog() throws Exception {
        PersistenceManager pm = newPm("/tool.odb");
        try {
            pm.currentTransaction().begin();
            pm.makePersistent(new RemotePoint("t", 1));
            pm.currentTransaction().commit();

            // The extent builder runs on the server as a ToolThread; join waits at most 20 seconds
            // for it.
            ToolThread tool = (ToolThread) Utilities.startExtentBuilder(pm, RemotePoint.class.getName());
            tool.join(20000);
            List log = tool.getLog();
            assertFalse(tool.isRunning());
            // The whole log is the failure message, so a failed check shows every line the tool
            // wrote.
            assertTrue(log.toString(), ((String) log.get(0)).startsWith("Thread Started"));
            assertTrue(log.toString(), log.contains("Database scanning completed"));
            // status 3 replaced the line before it:
            assertFalse(log.toString(), log.contains("Starting scanning the database"));
            assertTrue(log.toString(), ((String) log.get(log.size() - 1)).startsWith("Thread Ended"));
            // the tool's own connection is closed once it ends
            java.lang.reflect.Field worker = tool.getClass().getDeclaredField("worker");
            worker.setAccessible(true);
            assertNull(((ProtocolConnection) worker.get(tool)).getInputStream());
        }
        finally {
            pm.close();
        }
    }

    @Test
    public void wrongPasswordAndMissingPermissionAreRefused() throws Exception {
        try {
            // The constructor reports the server's refusal of a wrong password as a
            // RuntimeException carrying the server's message.
            new RemoteFileSystem("localhost", "" + port, "admin", "wrong", null);
            fail();
        }
        catch (RuntimeException e) {
            assertEquals("User identification failed.", e.getMessage());
        }
        // In writeConfig reader has only the access permission on "/", so creating a folder is
        // refused with JDOUserException.
        RemoteFileSystem fs = connect(port, "reader", "reader");
        try {
            fs.createFolder(fs.getRoot());
            fail();
        }
        catch (JDOUserException e) {
            assertEquals("User has no permission for this operation", e.getMessage());
        }
        finally {
            fs.commit();
        }
    }

    @Test
    public void connectionLimitRefusesOneClientAndStopRequestEndsServer() throws Throwable {
        // A second server with max 1, so a second client is over the connection limit.
        int port2 = freePort();
        File conf2 = writeConfig(port2, 1, 0);
        Thread server2 = start(conf2, port2);

        RemoteFileSystem first = connect(port2, "admin", "admin");
        try {
            // Called directly rather than through connect, which would retry; the refusal is seen
            // at once.
            new RemoteFileSystem("localhost", "" + port2, "admin", "admin", null);
            fail();
        }
        catch (RuntimeException e) {
            assertEquals("Connection limit exceeded", e.getMessage());
        }
        assertNotNull(first.getRoot()); // the server goes on
        first.close();

        // After "restart" the connect below retries until the server answers on port2 again.
        Server.main(new String[] { "-conf", conf2.getPath(), "-silent", "restart" });
        connect(port2, "admin", "admin").commit();

        Server.main(new String[] { "-conf", conf2.getPath(), "-silent", "stop" });
        server2.join(5000);
        // The stop must have ended the server's main within the 5 seconds of join.
        assertFalse(server2.isAlive());
    }

    @Test
    public void failedLoginsLeaveTheUserLimitInForce() throws Throwable {
        int port3 = freePort();
        // user-max 2 lets one user hold at most two sessions at once.
        File conf3 = writeConfig(port3, 100, 2);
        Thread server3 = start(conf3, port3);
        try {
            // Three refused logins for reader, one more than the user limit; they must not count
            // against it.
            for (int i = 0; i < 3; i++) {
                try {
                    new RemoteFileSystem("localhost", "" + port3, "reader", "wrong", null);
                    fail();
                }
                catch (RuntimeException e) {
                    assertEquals("User identification failed.", e.getMessage());
                }
            }
            // a refused client closes its socket at once; the server then ends its session
            Thread.sleep(500);
            // Both sessions stay open, so the third login below makes three for reader and must be
            // refused.
            connect(port3, "reader", "reader");
            connect(port3, "reader", "reader");
            try {
                new RemoteFileSystem("localhost", "" + port3, "reader", "reader", null);
                fail();
            }
            catch (RuntimeException e) {
                assertEquals("Too many connections for this user", e.getMessage());
            }
        }
        finally {
            Server.main(new String[] { "-conf", conf3.getPath(), "-silent", "stop" });
            server3.join(5000);
        }
    }

    @Test
    public void clientThatSendsNothingLeavesTheServerRunning() throws Throwable {
        int port4 = freePort();
        File conf4 = writeConfig(port4, 100, 0);
        Thread server4 = start(conf4, port4);
        try {
            // A client that connects and closes at once without sending anything; the admin
            // session after it shows the server still answers.
            new Socket("localhost", port4).close();
            connect(port4, "admin", "admin").commit();
        }
        finally {
            // Sends stop only while the server thread is alive.
            if (server4.isAlive()) Server.main(new String[] { "-conf", conf4.getPath(), "-silent", "stop" });
            server4.join(5000);
        }
    }

    @Test
    public void quotaOnTheRootFolderIsAccepted() throws Exception {
        // Written by hand because writeConfig writes no quota element.
        File f = new File(home, "quota.xml");
        FileWriter w = new FileWriter(f);
        w.write("<fenvedex.com><server port='" + port + "'><connections max='10' user-max='0' timeout='0'/>"
            + "<data path='" + dataDir.getPath() + "'/><log path='" + home.getPath() + "'/></server><users>"
            + "<user name='admin' password='admin'><dir path='/'><permissions access='+'/>"
            + "<quota subdirs='10' files='10' diskspace='1000000'/></dir></user></users></fenvedex.com>");
        w.close();
        // A file path under "/" is covered by the root dir's quota, so getQuota must return it.
        assertNotNull(new ServerConfig(f).getQuota("/a.odb"));
    }

    private static PersistenceManager newPm(String path) {
        Properties p = new Properties();
        p.setProperty("javax.jdo.PersistenceManagerFactoryClass", PMF.class.getName());
        p.setProperty("javax.jdo.option.ConnectionURL", SCHEME + "://localhost:" + port + path);
        p.setProperty("javax.jdo.option.ConnectionUserName", "admin");
        p.setProperty("javax.jdo.option.ConnectionPassword", "admin");
        return JDOHelper.getPersistenceManagerFactory(p).getPersistenceManager();
    }

    /**
     * Linear search by name; returns null when none matches, and the cast relies on the remote
     * file system listing RemoteFile entries.
     */
    private static RemoteFile find(File[] files, String name) {
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals(name)) return (RemoteFile) files[i];
        }
        return null;
    }

    /**
     * Port 0 lets the operating system pick a free port.
     */
    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        }
        finally {
            s.close();
        }
    }

    private static File writeConfig(int port, int max, int userMax) throws IOException {
        File f = new File(home, "server" + port + ".xml");
        FileWriter w = new FileWriter(f);
        w.write("<fenvedex.com><server port='" + port + "'>"
            + "<connections max='" + max + "' user-max='" + userMax + "' timeout='0'/>"
            + "<data path='" + dataDir.getPath() + "'/><log path='" + home.getPath() + "'/></server><users>"
            + "<user name='admin' password='admin' address='127.0.0.1'><dir path='/'>"
            + "<permissions access='+' modify='+' create='+' delete='+'/></dir></user>"
            + "<user name='reader' password='reader'><dir path='/'><permissions access='+'/></dir></user>"
            + "</users></fenvedex.com>");
        w.close();
        return f;
    }

    /** Runs the server's main on its own thread and waits until it answers. */
    private static Thread start(final File conf, int port) throws Exception {
        // Server.main blocks while the server runs, hence its own thread; any Throwable is printed
        // and the thread ends.
        Thread t = new Thread() {
            public void run() {
                try {
                    Server.main(new String[] { "-conf", conf.getPath(), "-silent" });
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        // Returns only once a session has opened and committed, so callers can use the server at
        // once.
        connect(port, "admin", "admin").commit();
        return t;
    }

    /** Opens a file system session, retried while the server starts or drops a closed session. */
    private static RemoteFileSystem connect(int port, String user, String password) throws InterruptedException {
        // Up to 101 attempts 50 ms apart, about 5 seconds; the failure of the last attempt is
        // rethrown.
        for (int i = 0;; i++) {
            try {
                return new RemoteFileSystem("localhost", "" + port, user, password, null);
            }
            catch (RuntimeException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }
}
