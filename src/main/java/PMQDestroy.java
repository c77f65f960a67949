/*
 * Deletes one named queue from the database given on the command line. It loads pmq.properties and
 * overrides the connection URL with the first argument. Then, in one transaction, it queries the
 * queue by name, deletes the first match and commits. A missing queue or any other exception is
 * reported by printing only its string form, and the commit is skipped.
 */
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import pmq.PmqQueue;

/**
Class to destroy a PMQ instance. Takes 2 args <dbname><qname>
*/
public abstract class PMQDestroy
{
    public static void main(String[] args)
    {
        try
        {
            if (args.length != 2)
            {
                System.out.println("usage: PMQDestroy <dbname> <qname>");
                System.out.println("example: PMQDestroy myqueue.dbo q");
                // Exits before touching any file unless exactly two arguments are given.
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

            PersistenceManager pm;
            pm = JDOHelper.getPersistenceManagerFactory(properties).getPersistenceManager();
            System.out.println("PersistenceManager created.");

            Transaction tx = pm.currentTransaction();
            tx.begin();

            //read the queue
            Extent e = pm.getExtent(classFor("pmq.PMQ"), true);
            // The query runs over the class extent, subclasses included, filtered by the bound
            // queue name.
            Query q = pm.newQuery();
            q.setCandidates(e);
            q.setClass(classFor("pmq.PMQ"));
            q.setFilter("qname == p_qname");
            q.declareParameters("String p_qname");

            Collection results = (Collection)q.execute(args[1]);
            Iterator it = results.iterator();

            if (!it.hasNext())
            {
                throw new JDOFatalUserException("Queue named '" + args[1] + "'  not found.");
            }

            // If several queues share the name, only the first match is deleted, and the deletion
            // takes effect at the commit below.
            pm.deletePersistent((PmqQueue)it.next());
            System.out.println(args[1] + " destroyed.");

            tx.commit();
            System.out.println("Transaction committed.");
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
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
