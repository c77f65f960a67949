/*
 * Runs an endless consumer loop against one named message queue stored through JDO. Each pass
 * opens a transaction and finds the queue by name. If the queue holds a message, the pass receives
 * it, acknowledges it, deletes its stored object, commits, and then prints it. Retryable JDO
 * failures roll the pass back and the loop goes on, while any other exception, including a missing
 * queue, ends the program in the outer handler. The one Transaction from the PersistenceManager is
 * reused for every pass, so each pass must end in commit or rollback before the next begin.
 */
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDOCanRetryException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import pmq.PmqMessage;
import pmq.PmqQueue;

/**
This demo program continuously receives messages from a PMQ instance and deletes them.
*/
public abstract class FatMessageConsumer
{
    /**
    The main method.
    */
    public static void main(String[] args)
    {
        PersistenceManager pm = null;
        Transaction tx = null;

        try
        {
            if (args.length != 2)
            {
                System.out.println("usage: FatMessageConsumer <dbname> <qname>");
                // Exits before any file or database access unless exactly two arguments are given.
                System.exit(1);
            }

            Properties properties = new Properties();
            FileInputStream in = new FileInputStream("pmq.properties");
            try
            {
                properties.load(in);
            }
            finally
            {
                in.close();
            }
            // The first argument replaces any connection URL in pmq.properties, so one property
            // file serves any database.
            properties.setProperty("javax.jdo.option.ConnectionURL", args[0]);

            pm = JDOHelper.getPersistenceManagerFactory(properties).getPersistenceManager();
            tx = pm.currentTransaction();

            // Each pass is a complete transaction, and the random pause of up to 100 ms at its end
            // lets concurrent producers and consumers interleave.
            while (true)
            {
                try
                {
                    tx.begin();

                    //read the queue
                    Extent e = pm.getExtent(classFor("pmq.PMQ"), true);
                    Query q = pm.newQuery();
                    q.setCandidates(e);
                    q.setClass(classFor("pmq.PMQ"));
                    q.setFilter("qname == p_qname");
                    q.declareParameters("String p_qname");

                    Collection results = (Collection)q.execute(args[1]);
                    Iterator it = results.iterator();

                    if (!it.hasNext())
                    {
                        // JDOFatalUserException is not a JDOCanRetryException, so it skips the
                        // inner handler and stops the loop.
                        throw new JDOFatalUserException("Queue named '" + args[1] + "'  not found.");
                    }

                    PmqQueue queue = (PmqQueue)it.next();

                    if (!queue.isEmpty())
                    {
                        PmqMessage msg = queue.receive();
                        Thread.sleep((long)(Math.random() * 100));                                                        //simulate other work
                        // Receive, acknowledge and delete all happen inside the same transaction,
                        // so a retryable failure before the commit has all three undone together
                        // by the rollback below.
                        queue.acknowledge(msg);
                        pm.deletePersistent(msg);
                        tx.commit();

                        // Printing waits until after the commit, so only messages whose removal
                        // was committed are reported.
                        if (msg != null)
                        {
                            System.out.println(msg.toString());
                        }
                    }
                    else
                    {
                        tx.commit();
                        System.out.println("no message available.");
                    }
                }
                catch (JDOCanRetryException ex)
                {
                    try
                    {
                        // A failing rollback is ignored so the loop can still begin a fresh
                        // transaction on the next pass.
                        tx.rollback();
                    }
                    catch (Exception ex1)
                    {
                    }

                    System.out.println("JDORetryException: " + ex.toString());
                }

                Thread.sleep((long)(Math.random() * 100));                                                                      //simulate other work
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a class by name for the queries; a missing class becomes an Error, which the catch
     * of Exception in main does not handle, so it ends the program.
     */
    static Class classFor(String cls)
    {
        try
        {
            return Class.forName(cls);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
