/*
 * Runs beacon and contract requests against a lazily created api, logs each attempt and turns
 * failures into GvwException cases. Each public method logs a start entry, then passes
 * executeRequest a suspending request built around this service. executeRequest logs the outcome
 * under the same tag. An IOException becomes NoConnection. An HttpStatusException is sorted by
 * status code and, for other codes, by the message in its JSON error body.
 */
package com.norterio.drivosdk

import android.content.Context
import java.io.IOException

class GvwBeaconService(
    val gvwManager: GvwManager,
    val logManager: LogManager,
    context: Context,
) {

    val languages = arrayOf("de", "fr", "it")
    /**
     * The api is built on first access only, using the three language codes above.
     */
    val apiLazy = lazy { gvwManager.createApi(context, languages) }

    suspend fun activateBeacon(id: String, secret: String) {
        logManager.log(LogEntry(0, "GVW | Activate beacon", "Activating beacon with id $id"))
        executeRequest("GVW | Activate beacon", ActivateBeaconRequest(this, id, secret, null))
    }

    suspend fun deactivateBeacon(id: String) {
        logManager.log(LogEntry(0, "GVW | Deactivate beacon", "Deactivating beacon with id $id"))
        executeRequest("GVW | Deactivate beacon", PrefsUpdateCoroutine(this, id, null, 2))
    }

    suspend fun checkContract(id: String) {
        logManager.log(LogEntry(0, "GVW | Check contract", "Checking contract id $id"))
        executeRequest("GVW | Check contract", PrefsUpdateCoroutine(this, id, null, 1))
    }

    /**
     * Returns the request's result on success. Every IOException or HttpStatusException is logged
     * and rethrown as a GvwException, so neither reaches the caller.
     */
    suspend fun executeRequest(tag: String, request: suspend () -> Any?): Any? {
        try {
            val u = request()
            logManager.log(LogEntry(1, tag, "Success"))
            return u
        } catch (e: IOException) {
            logManager.log(LogEntry(1, tag, "Failure - No connection"))
            throw GvwException.NoConnection
        } catch (e: HttpStatusException) {
            val response = e.response ?: run {
                logManager.log(LogEntry(1, tag, "Failure - Missing response"))
                throw GvwException.UnexpectedResponse
            }
            // For example, 404 falls through to the error-body branch, while 503 becomes
            // ServerError.
            when (response.raw.code) {
                401 -> {
                    logManager.log(LogEntry(1, tag, "Failure - User session expired"))
                    throw GvwException.SessionExpired
                }

                in 500..599 -> {
                    logManager.log(LogEntry(1, tag, "Failure - Server error"))
                    throw GvwException.ServerError
                }

                else -> {
                    val errorBody = response.errorBody ?: run {
                        logManager.log(LogEntry(1, tag, "Failure - No error response"))
                        throw GvwException.UnexpectedResponse
                    }
                    // The body is read as text once here, then parsed into ErrorResponse.
                    val s = errorBody.string()
                    val td: ErrorResponse
                    try {
                        td = JsonSerializer().deserialize(ErrorResponse::class.java, s) as ErrorResponse
                    } catch (ol: JsonReadException) {
                        logManager.log(LogEntry(1, tag, "Failure - Unable to deserialize error response"))
                        throw GvwException.UnexpectedResponse
                    }
                    val error: String? = td.message
                    // Only a parsed body with a message becomes GvwException.Api carrying that
                    // message. A null message counts as unexpected.
                    if (error == null) {
                        logManager.log(LogEntry(1, tag, "Failure - Empty error message"))
                        throw GvwException.UnexpectedResponse
                    } else {
                        logManager.log(LogEntry(1, tag, "Failure. Error response: ${error}"))
                        throw GvwException.Api(error)
                    }
                }
            }
        }
    }
}
