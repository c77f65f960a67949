/*
 * Creates a new named queue, then starts several producer threads that keep sending messages into
 * it. Meanwhile the main thread reports the queue size and average milliseconds per message at
 * each interval. All threads share one Transaction and serialize on it, so every send, commit and
 * begin happens inside synchronized (tx). With autocommit true each producer commits after every
 * message; otherwise the producers only send and the main loop commits the whole batch every
 * sleeptime milliseconds. A throwable in any thread prints its stack trace and exits the process.
 */
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import pmq.PmqQueue;
import pmq.SimpleMessage;

/**
Demo program to show  ObjectDB Persistent Message Queuing multi threaded access 
*/
public class MessageProducerThread extends Thread
{
    /**
     * Queue and transaction are shared by all producer threads, and the transaction doubles as the
     * lock that every thread and the main loop synchronize on.
     */
    protected PmqQueue queue;
    protected Transaction transaction;
    protected String sender, receiver;
    /**
     * When true this thread commits after each send; when false commits are left to the main loop.
     */
    protected boolean autoCommit;

    public MessageProducerThread(PmqQueue queue, Transaction tx, String sender, String receiver, int prio, boolean autoCom)
    {
        super();
        this.queue = queue;
        transaction = tx;
        this.sender = sender;
        this.receiver = receiver;
        this.autoCommit = autoCom;
        // The Java thread priority is also the message priority sent in run; Thread.setPriority
        // rejects values outside 1 to 10 with IllegalArgumentException.
        this.setPriority(prio);
    }

    public void run()
    {
        try
        {
            //continously produces some simple messages.
            while (true)
            {
                // Holding the shared transaction's lock keeps a send from overlapping another
                // thread's commit and begin or the main loop's commit.
                synchronized (transaction)
                {

                    //create new simple message
                    SimpleMessage smsg = new SimpleMessage(queue.getId(), sender, receiver, this.getPriority(), "I am a simple message");
                    queue.send(smsg);

                    if (this.autoCommit)
                    {
                        transaction.commit();
                        // A new transaction begins right after the commit, so the next send by any
                        // thread runs inside an active transaction.
                        transaction.begin(); //for each message send a commit is performed. performance is bad
                    }
                }

            }

        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // Exiting the whole process also stops the other producers and the reporting loop.
            System.exit(1);
        }

    }

    public static void main(String[] args)
    {
        PersistenceManager pm = null;
        Transaction tx = null;

        try
        {
            if (args.length != 6)
            {
                System.out.println("usage: MTSTMessageProducer <dbname> <qname> <receiver> <numthreads> <autocommit true|false> <sleeptime(ms)>");
                System.out.println("example: MTSTMessageProducer objectdb://localhost/myQueues.odb q1 du 3 true 100");
                System.out.println("example: MTSTMessageProducer objectdb://localhost/myQueues.odb q1 du 3 false 10");
                System.exit(1);
            }

            String dbname = args[0]; //"objectdb://localhost/myQueues.odb"
            String qname = args[1];  //MTST q
            String receiver = args[2]; //du
            int threads = Integer.parseInt(args[3]);
            // Boolean.valueOf yields true only for "true" in any letter case, and any other text
            // selects batch commits.
            boolean autoCommit = Boolean.valueOf(args[4]);
            // Serves both as the sleep between reports and, without autocommit, as the commit
            // interval.
            int commitMs = Integer.parseInt(args[5]);

            Properties properties = new Properties();
            FileInputStream propertiesIn = new FileInputStream("pmq.properties");
            try
            {
                properties.load(propertiesIn);
            }
            finally
            {
                propertiesIn.close();
            }
            properties.setProperty("javax.jdo.option.ConnectionURL", args[0]);

            pm = JDOHelper.getPersistenceManagerFactory(properties).getPersistenceManager();
            tx = pm.currentTransaction();
            tx.begin();
            // The queue is created and committed before any thread starts, so producers always
            // send into a stored queue.
            PmqQueue p = new PmqQueue(qname);
            pm.makePersistent(p);
            tx.commit();
            System.out.println("New PMQ named '" + qname + "' created.");

            // This transaction stays open for the threads, and every later commit is followed by a
            // begin under the same lock.
            tx.begin(); // begin new transaction

            for (int j = 0; j < threads; j++)
            {

                // Every thread gets priority 1, Thread.MIN_PRIORITY, so its messages carry
                // priority 1.
                Thread thrd = new MessageProducerThread(p, tx, "Thread No " + j, receiver, 1, autoCommit);
                thrd.start();
                System.out.println("Thread no " + j + " launched.");
            }

            long startTime = System.currentTimeMillis();
            long cmTimeSum = 0;
            int cmSize, cmCount;
            int lastSize = 0;
            cmCount = 0;
            while (true)
            {

                Thread.sleep(commitMs);
                if (!autoCommit)
                {
                    synchronized (tx)
                    {
                        System.out.print("main: commit after " + commitMs + " msecs.");
                        tx.commit();
                        cmSize = p.size();
                        long endTime = System.currentTimeMillis();
                        // Milliseconds per message over the last interval. For example, 100 ms
                        // elapsed while the size grew from 50 to 250 gives 100 / 200 = 0.5,
                        // printed as 0.500 after HALF_UP rounding to three places. An unchanged
                        // size prints n/a instead of dividing by zero.
                        String overallMps = (cmSize == lastSize) ? "n/a" : new BigDecimal((double)(endTime - startTime) / (cmSize - lastSize)).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
                        System.out.println("Total no of messages in queue: " + cmSize + ". Overall performance : " + overallMps + " msecs/message");
                        lastSize = cmSize;
                        startTime = System.currentTimeMillis();
                        // The next batch begins before the lock is released, so producers waiting
                        // on it find an active transaction.
                        tx.begin(); //for each message send a commit is performed. performance is bad
                    }
                }
                else
                {
                    synchronized (tx)
                    {
                        // With autocommit the main loop only reads and reports the size, since the
                        // producers do their own commits.
                        cmSize = p.size();
                        long endTime = System.currentTimeMillis();
                        String overallMps = (cmSize == lastSize) ? "n/a" : new BigDecimal((double)(endTime - startTime) / (cmSize - lastSize)).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
                        System.out.println("Total no of messages in queue: " + cmSize + ". Overall performance : " + overallMps + " msecs/message");
                        lastSize = cmSize;
                        startTime = System.currentTimeMillis();
                    }
                }
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

}
