/*
 * Starts the server from a generated config, then launches sample programs as child JVMs and
 * checks their output and the stored data. Startup sets conf, url and pm before any test runs.
 * newQueue, queues and count work on the store through pm, while start, run, runUntil and read
 * drive the child processes. Teardown closes pm, then stops the server with the same config.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvedex.Server;
import com.fenvedex.config.DbServer;
import com.fenvedex.config.ServerConfig;
import com.fenvedex.jdo.PMF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pmq.Message;
import pmq.PMQ;
import pmq.PmqQueue;
import pmq.SimpleMessage;

/**
 * Runs each sample's main in its own JVM, as the README runs it (working folder with
 * pmq.properties), against an in-process DbServer on a free loopback port. The test keeps its own
 * PersistenceManager open on the database, so the server keeps the store open between samples.
 */
public class SamplesTest {

    /** The URL scheme of a remote database: the first word of the vendor name */
    private static final String SCHEME =
        PMF.getObjectDBProperties().getProperty("VendorName").split(" ")[0].toLowerCase();

    /**
     * Set once by startup and read by every test and helper, so all tests share one server,
     * database file and connection.
     */
    private static File conf;
    private static String url;
    private static PersistenceManager pm;

    @BeforeClass
    public static void startServerAndOpenDatabase() throws Exception {
        File home = Files.createTempDirectory("samples").toFile();
        // The OS picks an unused port, and the same number goes into the config, the server and
        // the URL.
        int port = freePort();
        conf = new File(home, "server.xml");
        FileWriter w = new FileWriter(conf);
        // the samples connect without a user name, i.e. as the anonymous user
        w.write("<fenvedex.com><server port='" + port + "'><connections max='50' user-max='0' timeout='0'/>"
            + "<data path='" + home.getPath() + "'/><log path='" + home.getPath() + "'/></server><users>"
            + "<user name='anonymous' password='anonymous' address='127.0.0.1'><dir path='/'>"
            + "<permissions access='+' modify='+' create='+' delete='+'/></dir></user></users></fenvedex.com>");
        w.close();
        Thread server = new Thread(new DbServer(new ServerConfig(conf), port, null, true));
        // A daemon thread cannot keep the test JVM running after the tests end.
        server.setDaemon(true);
        server.start();
        // Every sample gets this URL as its first argument, so the samples and the test all use
        // one database file.
        url = SCHEME + "://localhost:" + port + "/queues.odb";
        Properties p = new Properties();
        // Read from the working folder; only the connection URL is replaced, and the other JDO
        // settings stay as the samples use them.
        p.load(new FileInputStream("pmq.properties"));
        p.setProperty("javax.jdo.option.ConnectionURL", url);
        // The server starts asynchronously, so early connects may throw; this makes 101 attempts
        // 50 ms apart, then rethrows the last failure.
        for (int i = 0; pm == null; i++) {
            try {
                pm = JDOHelper.getPersistenceManagerFactory(p).getPersistenceManager();
            }
            catch (RuntimeException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stop() throws Throwable {
        // The connection is closed first; then the server is stopped through its command-line
        // entry, using the same config file.
        pm.close();
        Server.main(new String[] { "-conf", conf.getPath(), "-silent", "stop" });
    }

    @Test
    public void initCreatesQueue() throws Exception {
        String out = run("PMQInit", url, "qi");
        // The output is passed as the assertion message, so a failure shows what the sample
        // printed.
        assertTrue(out, out.contains("qi created.\nTransaction committed."));
        assertEquals(1, queues("qi").size());
    }

    @Test
    public void destroyDeletesQueueAndReportsMissingOne() throws Exception {
        newQueue("qd", new int[0]);
        assertTrue(run("PMQDestroy", url, "qd").contains("qd destroyed.\nTransaction committed."));
        assertEquals(0, queues("qd").size());
        // Destroying the same name again finds nothing; the expected text keeps the sample's two
        // spaces.
        assertTrue(run("PMQDestroy", url, "qd").contains("Queue named 'qd'  not found."));
    }

    @Test
    public void producerSendsMessages() throws Exception {
        long id = newQueue("qp", new int[0]).getId();
        // Reading stops after the third 'added.' line, but the producer may commit more before it
        // is killed, hence at least 3 below.
        String out = runUntil("added.", 3, "MessageProducer", url, "qp", "ann", "bob", "4");
        assertTrue(out, out.startsWith("Simple Message id " + id + " added.\n"));
        assertTrue(count("qp", 4) >= 3);
    }

    @Test
    public void threadProducerCreatesQueueAndSends() throws Exception {
        // Queue qt does not exist yet, so the sample must create it before sending.
        String out = runUntil("Total no of messages", 2, "MessageProducerThread", url, "qt", "bob", "2", "true", "300");
        assertTrue(out, out.startsWith("New PMQ named 'qt' created.\n"));
        assertTrue(count("qt", 1) > 0);
    }

    @Test
    public void consumerReceivesHighestPriorityFirstAndDeletes() throws Exception {
        newQueue("qc", new int[] { 1, 5 });
        // Priorities 1 then 5 were stored; the pattern needs 5 first, then 1, then the empty
        // notice, and (?s) lets it span lines.
        String out = runUntil("no message available.", 1, "FatMessageConsumer", url, "qc");
        assertTrue(out, out.matches("(?s)Message from a to b \\(queue \\d+, priority 5\\): t\n"
            + "Message from a to b \\(queue \\d+, priority 1\\): t\nno message available.\n"));
        // Both messages must be gone from the store after the consumer received them.
        assertEquals(0, count("qc", 1) + count("qc", 5));
    }

    @Test
    public void selectorFindsQueueByNameOrIdAndSelectsByPriority() throws Exception {
        // Priorities 2, 3, 2 give two messages of priority 2 and one of priority 3.
        long id = newQueue("qs", new int[] { 2, 3, 2 }).getId();
        String out = run("FatMessageSelector", url, "qs", "2");
        assertTrue(out, out.contains("Queue name: qs"));
        assertTrue(out, out.contains("Total number of message objects in pmq: 2"));
        assertTrue(out, out.contains("Total number of message objects: 2"));
        out = run("FatMessageSelector", url, "" + id, "3");
        assertTrue(out, out.contains("Queue '" + id + "'  found.\nObject ID : " + id + "\nQueue name: qs"));
        assertTrue(out, out.contains("Total number of message objects: 1"));
        assertTrue(run("FatMessageSelector", url, "nosuch", "3").contains("Queue named 'nosuch'  not found."));
    }

    @Test
    public void wrongArgumentCountGivesUsage() throws Exception {
        String[] samples = { "PMQInit", "PMQDestroy", "MessageProducer", "MessageProducerThread",
            "FatMessageConsumer", "FatMessageSelector" };
        for (int i = 0; i < samples.length; i++) {
            // Only the URL is passed, which is a wrong argument count for every sample, so each
            // must print usage and exit with status 1.
            Process p = start(samples[i], url);
            String out = read(p, null, 0);
            assertTrue(out, out.startsWith("usage: "));
            assertEquals(1, p.waitFor());
        }
    }

    /** Stores a queue holding one message per priority, through the test's own connection. */
    private static PmqQueue newQueue(String name, int[] priorities) {
        // The queue is committed alone first, because getId needs its datastore object id, which
        // the messages then carry as qid.
        pm.currentTransaction().begin();
        PmqQueue q = new PmqQueue(name);
        pm.makePersistent(q);
        pm.currentTransaction().commit();
        pm.currentTransaction().begin();
        for (int i = 0; i < priorities.length; i++) {
            q.send(new SimpleMessage(q.getId(), "a", "b", priorities[i], "t"));
        }
        pm.currentTransaction().commit();
        return q;
    }

    private static Collection queues(String name) {
        return (Collection) pm.newQuery(PMQ.class, "qname == \"" + name + "\"").execute();
    }

    /** The number of stored messages of the named queue with the given priority. */
    private static int count(String queue, int priority) {
        pm.currentTransaction().begin();
        try {
            javax.jdo.Query q = pm.newQuery(Message.class, "priority == p_prio && pmq == p_pmq");
            q.declareParameters("int p_prio, PMQ p_pmq");
            // Takes the first queue with that name; if there is none, next() throws
            // NoSuchElementException.
            Object pmq = queues(queue).iterator().next();
            return ((Collection) q.execute(new Integer(priority), pmq)).size();
        }
        finally {
            pm.currentTransaction().commit();
        }
    }

    private static Process start(String main, String... args) throws IOException {
        // Uses the same java binary and class path as the test JVM, so the sample classes and pmq
        // are found.
        List cmd = new ArrayList(Arrays.asList(new String[] {
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), main }));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Runs a sample that ends by itself and returns its output. */
    private static String run(String main, String... args) throws Exception {
        Process p = start(main, args);
        String out = read(p, null, 0);
        // read has already reached the end of the stream; the assertion fails if the process has
        // not ended within 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    /**
     * Runs an endless sample until it has printed count lines containing the text, then stops
     * it; returns the output without the "PersistenceManager created." line.
     */
    private static String runUntil(String text, int count, String main, String... args) throws Exception {
        Process p = start(main, args);
        try {
            return read(p, text, count);
        }
        finally {
            // Runs even when read throws, and waitFor makes sure the child is gone before the next
            // test.
            p.destroy();
            p.waitFor();
        }
    }

    private static String read(Process p, String text, int count) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder out = new StringBuilder();
        // With text null this reads to the end of the stream; otherwise, with count 3, it returns
        // right after the third matching line.
        for (String line; (text == null || count > 0) && (line = in.readLine()) != null; ) {
            if (!line.equals("PersistenceManager created.")) out.append(line).append('\n');
            if (text != null && line.contains(text)) count--;
        }
        return out.toString();
    }

    private static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port; the socket is closed in finally, so only the
        // number is kept.
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        }
        finally {
            s.close();
        }
    }

    @Test
    public void threadProducerReportsIntervalWithoutSends() throws Exception {
        // With third argument 0, the periodic report must show zero messages and n/a performance.
        String out = runUntil("Total no of messages", 2, "MessageProducerThread", url, "qz", "bob", "0", "true", "100");
        assertTrue(out, out.contains("Total no of messages in queue: 0. Overall performance : n/a msecs/message\n"));
    }
}
