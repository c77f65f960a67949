package com.fenvedex.export;

/**
 * Tool threads statuses.
 * 
 */
public
interface ToolStatus {

    /** Tool failed */
    int FAILED = -1;

    /** Tool running */
    int RUNNING = 1;

    /** Tool finished */
    int FINISHED = 2;

    /** Tool stopped */
    int STOPPED = 3;
}
