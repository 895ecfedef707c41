package com.norterio.drivosdk;

import androidx.work.impl.WorkDatabase;

import java.util.List;
import java.util.concurrent.Executor;

public final class ExecutionScheduler implements ExecutionCallback {
    public final Executor executor;
    public final List schedulers;
    public final ExecutionConfig processor;
    public final WorkDatabase workDatabase;

    public ExecutionScheduler(Executor executor, List schedulers, ExecutionConfig processor, WorkDatabase workDatabase) {
        this.executor = executor;
        this.schedulers = schedulers;
        this.processor = processor;
        this.workDatabase = workDatabase;
    }

    /**
     * The boolean argument is unused, and rescheduling is posted to the executor rather than done
     * here.
     */
    @Override
    public final void onExecuted(WorkId workId, boolean z) {
        this.executor.execute(new RescheduleTask(this.schedulers, workId, this.processor, this.workDatabase, 1));
    }
}
