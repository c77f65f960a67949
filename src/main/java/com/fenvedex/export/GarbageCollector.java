package com.fenvedex.export;

import com.fenvedex.index.ObjectSession;
import com.fenvedex.collections.LongArrayList;
import com.fenvedex.merge.FetchContext;
import com.fenvedex.merge.MergeCombiner;
import com.fenvedex.io.merge.ObjectIdSet;

/**
 * Computes and deletes garbage, which are unreachable and so useless, objects and associated information.
 * The GC uses level by level breadth first search algorithm to find all reachable objects.
 * 
 */
public final class GarbageCollector extends Task {

    /** The database */
    private ObjectSession database;

    /** The unreachable objects */
    private ObjectIdSet unreachable;

    /** The reachable objects */
    private ObjectIdSet reachable;

    /** The visited objects */
    private FetchContext visited;

    /** Running flag */
    private boolean running;

    /**
     * Creates Garbage Collector.
     * @param database The database
     */
    public GarbageCollector(ObjectSession database) {
        // The task does not reach the database until execute() runs.
        this.database = database;
    }

    /**
     * Computes and deletes garbage from database.
     */
    public void execute() throws Throwable {

        /* initialize */
        reachable = new ObjectIdSet(true, false);
        // The unreachable set, the reachable set and the fetch context all live only for one
        // execute() call, and the finally block closes them.
        unreachable = new ObjectIdSet(true, false);
        visited = new FetchContext();

        ObjectIdSet prevLevel = null;
        ObjectIdSet nextLevel = null;

        // This is set before the try so that the finally block always clears it, including on
        // cancel or failure.
        running = true;
        try {
            /* get all reachable objects */
            database.markReachable(this);

            /* scan all level by level starting at first level */
            prevLevel = reachable; // mark for level 0
            // From here on, reachable doubles as the level-0 frontier, so the loop runs zero times
            // when markReachable found nothing.
            logMessage("Starting looking for reachable objects");
            // The search ends when a level adds no object that is not already reachable.
            while (! prevLevel.isEmpty()) {

                /* expand one level */
                nextLevel = scanChildren(prevLevel, visited);

                /* close previous level */
                if (prevLevel != reachable) {
                    // The first frontier is the reachable set itself, which is still needed for
                    // merging, so it is not closed here.
                    prevLevel.close();
                }

                /* remove previously found */
                prevLevel = nextFrontier(nextLevel);
                // nextFrontier copies what it needs into new sets, so the raw child set can be
                // closed now.
                nextLevel.close();
                logProgress("Looking for reachable objects: " + reachable.size() + " found");
            }
            logProgress("Total number of reachable objects: " + reachable.size());

            /* modify the database */
            database.deleteUnreachable(this, unreachable, reachable);
        }

        finally {
            // Everything is closed here so that a cancelled or failed run still releases every set
            // and the context.
            unreachable.close();
            reachable.close();
            visited.close();
            if (prevLevel != null) {
                prevLevel.close();
            }
            if (nextLevel != null) {
                nextLevel.close();
            }
            running = false;
        }
    }

    /**
     * Finds the children of the supplied level objects.
     * @param objsets Input object IDs
     * @param ctx The fetch context
     * @return The output object IDs
     * @throws InterruptedException Thrown on task cancellation
     */
    private ObjectIdSet scanChildren(ObjectIdSet objsets, FetchContext ctx) throws InterruptedException {

        /* initialize input parameters */
        ObjectIdSet outputObjsets = new ObjectIdSet(true, false);
        // This cast requires the context state to be a Batch, and each call to sorter1.next()
        // refills that batch with IDs.
        FetchContext.Batch batch = (FetchContext.Batch) ctx.getState();
        MergeCombiner sorter1 = new MergeCombiner(objsets.cursor(), batch, 2);

        /* read all objects for edges discovering */
        while (sorter1.next() >= 0) {

            // One cancel check per batch keeps the task responsive without checking on every ID.
            checkpoint();
            LongArrayList batchObjsets = batch.getList();
            long[] values = batchObjsets.data;

            /* scan all retrieved by batch values */
            for (int i = batchObjsets.count; i-- > 0;) {

                /* add to output */
                long value = values[i];
                outputObjsets.add(value);
            }
        }

        return outputObjsets;
    }

    /**
     * Merges the found objects with the reachable objects.
     * @param outputObjsets The found object IDs
     * @return The object IDs of the next level
     * @throws InterruptedException Thrown on task cancellation
     */
    private ObjectIdSet nextFrontier(ObjectIdSet outputObjsets) throws InterruptedException {

        /* merge two previous edges outputs to detect already visited objects */
        ObjectIdSet nextLevel = new ObjectIdSet(false, false);
        ObjectIdSet nextReachable = new ObjectIdSet(false, false);
        // This pass keeps only the newly found IDs that need merging against the current reachable
        // set.
        MergeCombiner sorter2 = new MergeCombiner(outputObjsets, reachable, 3);
        while (sorter2.next() >= 0) {

            checkpoint();
            nextLevel.addAll(sorter2);
        }

        /* merge the last edges with absolute reachable objects */
        MergeCombiner sorter3 = new MergeCombiner(nextLevel, reachable, 1);
        // This pass builds the new reachable set from the filtered level and the old reachable
        // set.
        while (sorter3.next() >= 0) {

            checkpoint();
            nextReachable.addAll(sorter3);
        }

        // The reachable field is replaced, so getReachable() returns the set from the latest
        // level.
        ObjectIdSet previousReachable = reachable;
        reachable = nextReachable;
        previousReachable.close();

        /* return the merged level two objects */
        return nextLevel;
    }

    /**
     * Indicates whether the tool is still running.
     * @return True if tool is running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Checks for failure and when okay stops the tool.
     * @throws InterruptedException Thrown on tool failure
     */
    public void stop() throws InterruptedException {
        // error is set only through fail(), so a failed run makes stop() throw instead of clearing
        // the flag.
        if (error != null) {
            throw new InterruptedException();
        } else {
            running = false;
        }
    }

    /**
     * @return The unreachable objects
     */
    public ObjectIdSet getUnreachable() {
        return unreachable;
    }

    public ObjectIdSet getReachable() {
        return reachable;
    }

    /**
     * @return The visited objects
     */
    public FetchContext getVisited() {
        return visited;
    }

    /**
     * @return The tool name
     */
    public String toString() {
        return "Garbage Collector";
    }
}
