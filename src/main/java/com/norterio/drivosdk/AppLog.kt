package com.norterio.drivosdk

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import java.io.File
import java.time.Instant

/**
 * A channel of [capacity]: the SDK log's entries wait in one until the log task (SdkTaskRunner's
 * last variant) takes them; ComposeViewHelper's tells of snapshot writes.
 */
class LogSink internal constructor(capacity: Int = Channel.UNLIMITED) : Channel<Any> by Channel(capacity)

/** A line for the log file. */
class LogMessage(val message: String)

/** Asks the log task for the log file's text. */
class LogRequest(val result: CompletableDeferred<String>)

/**
 * The SDK log. Lines go through [sink] to the log task, which writes them to the log file in the
 * app's files directory once the tracker is configured.
 */
object AppLog {
    @JvmField
    val sink = LogSink()

    val messages: Channel<Any> get() = sink

    @JvmStatic
    fun log(tag: String, method: String, message: String) {
        sink.trySend(LogMessage("${Instant.now()} $tag|$method: $message"))
    }

    fun write(message: String) {
        logFile()?.appendText(message + "\n")
    }

    fun readLog(): String = logFile()?.takeIf { it.exists() }?.readText() ?: ""

    suspend fun getLogs(): String {
        val result = CompletableDeferred<String>()
        sink.send(LogRequest(result))
        return result.await()
    }

    private fun logFile(): File? = ConnectionState.contextRef?.get()?.let { File(it.filesDir, "drivo_sdk.log") }
}
