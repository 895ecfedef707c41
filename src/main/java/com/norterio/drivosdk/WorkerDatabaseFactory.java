/*
 * Factory that supplies two scheduler specs, the second built with the given context, and one
 * migration spec built with 1; its int argument goes to FactoryBase.
 */
package com.norterio.drivosdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class WorkerDatabaseFactory extends FactoryBase {
    @Override
    public final List createSchedulers(FactoryContext context) {
        return Arrays.asList(new SchedulerSpec[]{new BasicSchedulerSpec(), new ContextSchedulerSpec(context)});
    }

    @Override
    public final List createMigrations() {
        return Collections.singletonList(new MigrationSpec(1));
    }

    public WorkerDatabaseFactory(int i) {
        super(i);
    }
}
