/*
 * Looks up one queue and lists its messages whose priority equals the third argument, all inside a
 * single transaction. The queue is found by numeric object id or, if the argument is not an int,
 * by name. The listing runs twice: first over the candidate collection the queue supplies, then
 * over the whole message extent filtered on the message's queue field, each followed by a count.
 * Any exception is printed and the program ends without committing.
 */
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import pmq.PmqMessage;
import pmq.PmqQueue;

/**
Lists the messages of a PMQ instance that have a given priority.
*/
public abstract class FatMessageSelector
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
            if (args.length != 3)
            {
                System.out.println("usage: FatMessageSelector <dbname> <queue name or queue oid> <prio>");
                // Exits unless exactly three arguments are given.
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
            properties.setProperty("javax.jdo.option.ConnectionURL", args[0]);

            pm = JDOHelper.getPersistenceManagerFactory(properties).getPersistenceManager();
            tx = pm.currentTransaction();
            // One transaction covers the lookup and both queries, and it is committed only after
            // both listings succeed.
            tx.begin();

            PmqQueue queue = null;

            // The parse result is discarded because it only picks the route. "42" goes on to the
            // object-id lookup, while "q1" or a value past the int range such as "99999999999"
            // throws NumberFormatException and falls through to the name query below.
            try
            {
                //attempt to locate the queue by id
                Integer.parseInt(args[1]);
                Object oid = pm.newObjectIdInstance(classFor("pmq.PMQ"), args[1]);

                try
                {
                    // A store failure means no object has this id, and a failed cast means the
                    // object is not a queue; both become fatal user errors that skip the name
                    // lookup and end in the outer handler.
                    queue = (PmqQueue)pm.getObjectById(oid, true);
                }
                catch (JDODataStoreException x)
                {
                    throw new JDOFatalUserException("Queue with id '" + args[1] + "'  not found.");
                }
                catch (ClassCastException x)
                {
                    throw new JDOFatalUserException("Object with id '" + args[1] + "' is not a PMQ Object.");
                }
            }
            catch (java.lang.NumberFormatException x)
            {
                //queue is not oid, so locate queue by name
                Query q = pm.newQuery(classFor("pmq.PMQ"), "qname == p_qname");
                q.declareParameters("String p_qname");
                Collection results = (Collection)q.execute(args[1]);
                Iterator it = results.iterator();

                if (!it.hasNext())
                {
                    throw new JDOFatalUserException("Queue named '" + args[1] + "'  not found.");
                }

                // If several queues share the name, only the first result is used.
                queue = (PmqQueue)it.next();
            }

            System.out.println("Queue '" + args[1] + "'  found.");
            System.out.println("Object ID : " + pm.getObjectId(queue).toString());
            System.out.println("Queue name: " + queue.getName());

            //read the messages in queue
            int prio;
            prio = 0;
            Query qm = pm.newQuery(classFor("pmq.Message"), "priority == p_prio");
            // Restricting the candidates to what the queue returns limits this first query to that
            // queue's messages instead of the full extent.
            qm.setCandidates(queue.getCandidates());
            qm.declareParameters("int p_prio");

            // The priority is converted with new Integer outside the inner handler, so a
            // non-numeric third argument ends the program here instead of changing the queue
            // lookup.
            Collection results = (Collection)qm.execute(new Integer(args[2]));
            Iterator it = results.iterator();

            System.out.println("\nMessages in pmq ---------------------- ");
            PmqMessage pmqmsg;
            int cnt = 0;

            while (it.hasNext())
            {

                pmqmsg = (PmqMessage)it.next();
                System.out.println(pmqmsg.toString());
                cnt++;
            }
            System.out.println("Total number of message objects in pmq: " + cnt);

            // select the messages where p_pmq=somepmq && prio=prio
            Query qm2 = pm.newQuery(pm.getExtent(classFor("pmq.Message"), true), "priority == p_prio && pmq == p_pmq ");
            // The second query searches every stored message and matches the queue by reference
            // through the p_pmq parameter, giving a second count to set beside the first.
            qm2.declareParameters("int p_prio, PMQ p_pmq");

            Collection results2 = (Collection)qm2.execute(new Integer(args[2]), queue);
            Iterator it2 = results2.iterator();

            System.out.println("\nTotal message objects (class extent) ---------------------- ");
            PmqMessage pmqmsg2;
            int cnt2 = 0;

            while (it2.hasNext())
            {

                pmqmsg2 = (PmqMessage)it2.next();
                System.out.println(pmqmsg2.toString());
                cnt2++;
            }

            System.out.println("Total number of message objects: " + cnt2);

            // Ends the read transaction; it is reached only if the lookup and both listings threw
            // nothing.
            tx.commit();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a class by name; a missing class is rethrown as NoClassDefFoundError, which the
     * catch of Exception in main does not handle.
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
