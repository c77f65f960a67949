/*
 * Runs an endless producer loop that adds one message per transaction to a named queue. Each pass
 * begins the PersistenceManager's current transaction and finds the queue by name. It then builds
 * a message from the sender, receiver and priority arguments, sends it and commits. Retryable JDO
 * failures are reported and rolled back and the loop goes on, while any other failure, such as an
 * unknown queue or a non-numeric priority, ends the program.
 */
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDOCanRetryException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import pmq.PmqQueue;
import pmq.SimpleMessage;

/**
This demo program inserts an object that represents a message
into an PMQ instance. 
*/
public abstract class MessageProducer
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
            if (args.length != 5)
            {
                System.out.println("usage: MessageProducer <dbname> <qname> <sender> <receiver> <priority>");
                // Exits unless exactly five arguments are given.
                System.exit(1);
            }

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

            while (true)
            {
                try
                {
                    // The current transaction is fetched each pass and must be inactive here,
                    // which the commit or rollback of the previous pass ensures.
                    tx = pm.currentTransaction();
                    tx.begin();

                    //read the queue
                    Query q = pm.newQuery(classFor("pmq.PMQ"), "qname == p_qname");
                    q.declareParameters("String p_qname");

                    Collection results = (Collection)q.execute(args[1]);
                    Iterator it = results.iterator();

                    if (!it.hasNext())
                    {
                        throw new JDOFatalUserException("Queue named '" + args[1] + "'  not found.");
                    }

                    PmqQueue queue = (PmqQueue)it.next();
                    // The queue's id is the message's first constructor argument and is also the
                    // id printed after commit. The priority is parsed on every pass, and an
                    // invalid value throws NumberFormatException, which is not retryable and so
                    // ends the loop.
                    long qid = queue.getId();

                    //create new simple message
                    SimpleMessage smsg = new SimpleMessage(qid, args[2], args[3], Integer.parseInt(args[4]), "I am a simple message");
                    Thread.sleep((long)(Math.random() * 100));                                                        //simulate other work
                    // Send and commit form one unit, so a retryable failure before commit has the
                    // send undone by the rollback below.
                    queue.send(smsg);
                    tx.commit();
                    System.out.println("Simple Message id " + qid + " added.");

                }
                catch (JDOCanRetryException ex)
                {
                    System.out.println("JDORetryException: " + ex.toString());

                    try
                    {
                        // Rollback errors are swallowed so the next pass can still begin.
                        tx.rollback();
                    }
                    catch (Exception ex1)
                    {
                    }
                }

                Thread.sleep((long)(Math.random() * 100));                                                                                //simulate other work
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a class by name; a missing class becomes NoClassDefFoundError, which the catch of
     * Exception in main does not handle.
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
