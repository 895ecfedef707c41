package com.norterio.drivosdk

import java.util.concurrent.Executor

/** The executors that task listeners run on. */
object TaskExecutors {
    /** The served tasks library's main thread executor. */
    @JvmField
    val defaultExecutor: Executor = com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD
}
