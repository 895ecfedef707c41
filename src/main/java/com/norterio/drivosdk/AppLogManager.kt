package com.norterio.drivosdk

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.time.Instant

/** One entry of the app's log: 0 for a step started, 1 for its outcome. */
data class LogEntry(val level: Int, val message: String, val subtitle: String)

/** The app's log: its entries in order, also kept in a file for support requests. */
class LogManager(private val context: Context) {
    private val file = File(context.filesDir, "app.log")
    private val entryFlow = MutableStateFlow<List<LogEntry>>(emptyList())

    val entries: StateFlow<List<LogEntry>> = entryFlow

    fun log(entry: LogEntry) {
        entryFlow.update { it + entry }
        synchronized(file) { file.appendText("${Instant.now()} [${entry.level}] ${entry.message}: ${entry.subtitle}\n") }
    }

    /** The log for a support request: a temporary file that names the user and the beacon, then the entries. */
    fun exportLogs(user: User?, beaconId: String?): File = File.createTempFile("app", ".log", context.cacheDir).apply {
        writeText("user: ${user?.id}\nbeacon: $beaconId\n")
        synchronized(file) { if (file.exists()) appendText(file.readText()) }
    }
}
