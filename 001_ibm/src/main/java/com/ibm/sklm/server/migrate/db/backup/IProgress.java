/*
 * A progress contract: an object reports which State its work is in.
 */
package com.ibm.sklm.server.migrate.db.backup;

public interface IProgress {
    public static enum State {
        CREATED, INPROGRESS, SUCESSFUL, FAILED
    }

    public State getProgress();
}
