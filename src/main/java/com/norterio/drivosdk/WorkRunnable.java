/*
 * Base for runnable work operations: run calls the subclass's execute and records
 * Operation.SUCCESS in the future, or a FAILURE holding whatever was thrown. The static
 * cancelWorkChain walks a work id and its dependents breadth-first and runs cancelStatement on
 * each one in a transaction. It then has the processor and every scheduler cancel the root id.
 */
package com.norterio.drivosdk;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.Logger;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.impl.OperationImpl;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkerWrapper;
import androidx.work.impl.model.DependencyDao;

import java.util.LinkedList;

public abstract class WorkRunnable implements Runnable {
    public final OperationImpl future = new OperationImpl();

    public static void cancelWorkChain(WorkManagerHandle operation, String id) {
        WorkDatabase database = operation.database;
        WorkSpecStore db = new WorkSpecStore(database);
        DependencyDao dependencyDao = database.dependencyDao();
        LinkedList ids = new LinkedList<>();
        ids.add(id);
        // walk the work and all of its dependents
        while (!ids.isEmpty()) {
            String currentId = (String) ids.remove();
            int state = db.getState(currentId);
            // Ids in state 3 or 4 skip the update, yet their dependents are still queued below.
            if (state != 3 && state != 4) {
                WorkDatabase _db = db.database;
                _db.assertNotSuspendingTransaction();
                SharedSQLiteStatement pre = db.cancelStatement;
                SupportSQLiteStatement statement = pre.acquire();
                if (currentId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, currentId);
                }
                // The statement is bound before the transaction opens and released in the finally
                // block, even when the update throws.
                _db.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    _db.setTransactionSuccessful();
                } finally {
                    _db.endTransaction();
                    pre.release(statement);
                }
            }
            // No visited set is kept, so an id reachable through two parents is processed once per
            // path.
            ids.addAll(dependencyDao.getDependentWorkIds(currentId));
        }
        WorkProcessor processor = operation.processor;
        WorkerWrapper nonFinishedWorker;
        // Only the root id reaches the processor and schedulers; the lock covers recording the
        // cancel and removing the worker, and the interrupt runs after the lock is released.
        synchronized (processor.lock) {
            Logger.get().debug(WorkProcessor.TAG, "Processor cancelling " + id);
            processor.cancelledIds.add(id);
            nonFinishedWorker = processor.cleanUpWorker(id);
        }
        WorkProcessor.interrupt(id, nonFinishedWorker, WorkInfo.STOP_REASON_CANCELLED_BY_APP);
        for (Scheduler scheduler : operation.schedulers) {
            scheduler.cancel(id);
        }
    }

    public abstract void execute();

    @Override
    public final void run() {
        try {
            execute();
            this.future.markState(Operation.SUCCESS);
        } catch (Throwable th) {
            this.future.markState(new Operation.State.FAILURE(th));
        }
    }
}
