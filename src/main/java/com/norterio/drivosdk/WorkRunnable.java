package com.norterio.drivosdk;

import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkerWrapper;
import androidx.work.impl.model.DependencyDao;

import java.util.LinkedList;
import java.util.List;

public abstract class WorkRunnable implements Runnable {
    public final OperationResult future = new OperationResult(1);

    /**
     * Cancels the work and every transitive dependent in storage. Only the given id is recorded,
     * interrupted and cancelled in the schedulers.
     */
    public static void cancelWorkChain(WorkManagerHandle operation, String id) {
        WorkDatabase database = operation.database;
        WorkSpecStore db = new WorkSpecStore(database);
        DependencyDao wakelock = database.dependencyDao();
        LinkedList ids = new LinkedList<>();
        ids.add(id);
        // walk the work and all of its dependents
        while (!ids.isEmpty()) {
            // Breadth-first: ids are taken from the head and dependents are appended to the tail.
            String currentId = (String) ids.remove();
            int state = db.getState(currentId);
            // Entries in state 3 or 4 are left as they are, but their dependents are still queued.
            if (state != 3 && state != 4) {
                WorkDatabase _db = db.database;
                _db.assertNotSuspendingTransaction();
                SharedStatement pre = db.cancelStatement;
                SqlStatement statement = pre.acquire();
                // A null id is bound as SQL NULL.
                if (currentId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(currentId, 1);
                }
                _db.beginTransaction();
                // The transaction is always ended and the statement released, even when the update
                // throws.
                try {
                    statement.executeUpdate();
                    _db.setTransactionSuccessful();
                } finally {
                    _db.endTransaction();
                    pre.release(statement);
                }
            }
            ids.addAll(wakelock.getDependentWorkIds(currentId));
        }
        WorkProcessor processor = operation.processor;
        WorkerWrapper nonFinishedWorker;
        // The id is recorded and the worker removed together under the lock. The interrupt runs
        // after the lock is released.
        synchronized (processor.lock) {
            AuthLog.get().debug(WorkProcessor.TAG, "Processor cancelling " + id);
            processor.cancelledIds.add(id);
            nonFinishedWorker = processor.cleanUpWorker(id);
        }
        WorkProcessor.interrupt(id, nonFinishedWorker, 1);
        for (Scheduler scheduler : (List<Scheduler>) operation.schedulers) {
            scheduler.cancel(id);
        }
    }

    public abstract void execute();

    @Override
    public final void run() {
        // Because Throwable is caught, every run leaves the future set to success or failure, and
        // nothing reaches the executor.
        try {
            execute();
            this.future.setState(OperationResult.SUCCESS);
        } catch (Throwable th) {
            this.future.setState(new FailureState(th));
        }
    }
}
