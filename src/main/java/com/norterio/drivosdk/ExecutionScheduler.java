/*
 * Listens for WorkManager execution-finished events and, for each one, queues a RescheduleTask on
 * the given executor, carrying the scheduler list, configuration, database and the finished work's
 * generational id.
 */
package com.norterio.drivosdk;

import androidx.work.Configuration;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import java.util.List;
import java.util.concurrent.Executor;

public final class ExecutionScheduler implements ExecutionListener {
    public final Executor executor;
    public final List schedulers;
    public final Configuration configuration;
    public final WorkDatabase workDatabase;

    public ExecutionScheduler(Executor executor, List schedulers, Configuration configuration, WorkDatabase workDatabase) {
        this.executor = executor;
        this.schedulers = schedulers;
        this.configuration = configuration;
        this.workDatabase = workDatabase;
    }

    @Override
    public final void onExecuted(WorkGenerationalId workId, boolean z) {
        // The boolean passed to onExecuted is not forwarded to the task.
        this.executor.execute(new RescheduleTask(this.schedulers, workId, this.configuration, this.workDatabase, 1));
    }
}
