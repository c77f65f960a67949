import java.io.FileInputStream;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import pmq.PmqQueue;

/**
Class to create a PMQ instance.
Takes 2 args <dbname><qname>, where <dbname> is the database file name URL.
Ex: myqueues.dbo and <qname> is the Logical name of the PMQ
*/
public abstract class PMQInit
{
    public static void main(String[] args)
    {
        try
        {
            if (args.length != 2)
            {
                System.out.println("usage: PMQInit <dbname> <qname>");
                System.out.println("example: PMQInit myqueue.dbo q");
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
            // The first argument replaces any connection URL given in pmq.properties.
            properties.setProperty("javax.jdo.option.ConnectionURL", args[0]);

            PersistenceManager pm;
            pm = JDOHelper.getPersistenceManagerFactory(properties).getPersistenceManager();
            System.out.println("PersistenceManager created.");

            Transaction tx = pm.currentTransaction();
            tx.begin();

            //make the new PmqQueue persistent
            pm.makePersistent(new PmqQueue(args[1]));
            // This prints before the commit. The later message confirms the queue is stored.
            System.out.println(args[1] + " created.");
            tx.commit();
            System.out.println("Transaction committed.");
        }
        catch (Exception e)
        {
            // Any failure, including a missing pmq.properties, exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }

    }
}
