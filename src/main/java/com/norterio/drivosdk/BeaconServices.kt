package com.norterio.drivosdk

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import ch.mobiliar.cleverDrive.R
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import java.io.File
import java.io.IOException
import java.util.Locale

/** A message for the app's screens: a string resource or plain text. */
sealed class Text {
    data class Resource(@StringRes val id: Int) : Text()

    data class Plain(val text: String) : Text()
}

/** The text that the app's screens show for a failed request. */
val BeaconException.text: Text
    get() = when (this) {
        BeaconException.NoConnection, GvwException.NoConnection -> Text.Resource(R.string.error_no_connection)
        is GvwException.Api -> Text.Plain(error)
        else -> Text.Resource(R.string.error_unknown)
    }

/** The errors of the beacon service's requests. */
sealed class GvwException(message: String) : BeaconException(message) {
    object NoConnection : GvwException("No connection.")

    object SessionExpired : GvwException("The session has expired.")

    object ServerError : GvwException("The server failed.")

    object UnexpectedResponse : GvwException("The response was unexpected.")

    class Api(val error: String) : GvwException(error)
}

/** A server's answer: the raw response and, when it failed, its error body. */
class ApiResponse(val raw: okhttp3.Response, val errorBody: ResponseBody?)

/** A request that the server answered with a status other than 2xx. */
class HttpStatusException(val response: ApiResponse?) : Exception("HTTP ${response?.raw?.code}")

/** The server's answer as an ApiResponse; one other than 2xx raises HttpStatusException. */
fun Response<*>.checked(): ApiResponse {
    val answer = ApiResponse(raw(), errorBody())
    if (!isSuccessful) throw HttpStatusException(answer)
    return answer
}

/** The error body of the app's servers. */
class ErrorResponse(val message: String?)

class JsonReadException(cause: Throwable?) : Exception(cause)

/** Reads the app servers' JSON bodies. */
class JsonSerializer {
    fun deserialize(type: Class<*>, json: String): Any = try {
        Gson().fromJson(json, type) ?: throw JsonReadException(null)
    } catch (e: JsonParseException) {
        throw JsonReadException(e)
    }
}

class ActivationBody(val secret: String)

/** The beacon service's API. */
interface GvwApi {
    @POST("gvw/beacons/{id}/activation")
    suspend fun activate(@Path("id") id: String, @Body body: ActivationBody): Response<Unit>

    @DELETE("gvw/beacons/{id}/activation")
    suspend fun deactivate(@Path("id") id: String): Response<Unit>

    @GET("gvw/beacons/{id}/contract")
    suspend fun checkContract(@Path("id") id: String): Response<Unit>
}

/** Where the beacon service is and who calls it: its API, signed with the session's token, in the user's language. */
class GvwManager(private val baseUrl: String, private val sessionManager: SessionManager) {
    fun createApi(context: Context, languages: Array<String>): GvwApi {
        val language = context.resources.configuration.locales[0].language.takeIf { it in languages } ?: languages[0]
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            // A failed renewal fails the call with an IOException, which OkHttp hands to the caller, rather than ending OkHttp's thread.
            val authorization = try { runBlocking { sessionManager.getAuthHeader() } } catch (e: DrivoException) { throw IOException(e) }
            chain.proceed(chain.request().newBuilder().header("Authorization", authorization).header("Accept-Language", language).build())
        }.build()
        return Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create()).build()
            .create(GvwApi::class.java)
    }
}

/** Activates a beacon with its secret. */
class ActivateBeaconRequest(
    private val service: GvwBeaconService,
    private val id: String,
    private val secret: String,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = service.apiLazy.value.activate(id, ActivationBody(secret)).checked()
}

/** A beacon request of kind 1 (check the contract) or 2 (deactivate). */
class PrefsUpdateCoroutine(
    private val service: GvwBeaconService,
    private val id: String,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    private val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = with(service.apiLazy.value) {
        if (kind == 1) checkContract(id) else deactivate(id)
    }.checked()
}

/** A support request's log bundle: the names its two uploads go under. */
class LogBundle(@SerializedName("zip_name") val zipName: String, @SerializedName("report_name") val reportName: String)

class LogBundleRequest(val description: String)

/** The log bundles that support requests send. */
interface LogApiService {
    @POST("logbundles")
    suspend fun createLogBundle(@Header("Authorization") authorization: String, @Body request: LogBundleRequest): LogBundle

    @PUT("logs/{name}")
    suspend fun uploadLogs(@Header("Authorization") authorization: String, @Path("name") name: String, @Body file: RequestBody): Response<Unit>
}

/** Sends support requests' logs, signed with the session's token. */
class LogApi(private val service: LogApiService, private val sessionManager: SessionManager) {
    suspend fun createLogBundle(description: String): LogBundle = request {
        service.createLogBundle(sessionManager.getAuthHeader(), LogBundleRequest(description))
    }

    suspend fun uploadLogs(name: String, file: File) {
        request { service.uploadLogs(sessionManager.getAuthHeader(), name, file.asRequestBody()).checked() }
    }

    private suspend fun <T> request(call: suspend () -> T): T = try {
        call()
    } catch (e: java.io.IOException) {
        throw BeaconException.NoConnection
    } catch (e: retrofit2.HttpException) {
        throw BeaconException.HttpError
    } catch (e: HttpStatusException) {
        throw BeaconException.HttpError
    }
}

/** The base of the app's session-bound services: the beacon service and the log API of the session. */
abstract class SessionBase(private val sessionManager: SessionManager) {
    fun gvwService(): GvwBeaconService = sessionManager.get<SessionEntryPoint>().gvwServiceProvider.get()

    val logApi: LogApi get() = sessionManager.get<SessionEntryPoint>().logApiProvider.get()
}

/** The onboarding screen's state. */
data class OnboardingState(val onboarding: Boolean = false)

/** The onboarding's view model: it connects the beacon and keeps the beacon id in the session. */
internal class ViewModelHolder(val connector: BeaconConnector, val beaconStore: SessionManager) : ViewModel() {
    private val state = MutableStateFlow(OnboardingState())
    val onboardingVisible = MutableStateFlow(true)
    val messages = Channel<Text>(Channel.UNLIMITED)

    fun currentState() = state.value

    fun updateState(newState: OnboardingState) {
        state.value = newState
    }
}

/** The remote files' API. */
interface RemoteService {
    @POST("files/get")
    suspend fun get(@Header("Authorization") authorization: String, @Body name: RequestBody): ResponseBody

    @PUT("files/{name}")
    suspend fun upload(@Path("name") name: String, @Body file: RequestBody): Response<Unit>

    @POST("files")
    suspend fun post(@Header("Authorization") authorization: String, @Body content: RequestBody): Response<ResponseBody>
}

/** A text request body. */
class TextPayload(val text: String)

/** Content to post. */
class RequestPayload(val content: String)

/** A file as a request body. */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun FileBody(contentType: MediaType?, file: File, kind: Int): RequestBody = file.asRequestBody(contentType)

/** The remote files: a file's text by its name, file uploads and posted content. */
class RemoteApi(private val service: RemoteService) {
    suspend fun get(authorization: String, payload: TextPayload): Any? = service.get(authorization, payload.text.toRequestBody()).string()

    suspend fun upload(name: String, file: RequestBody) = service.upload(name, file).checked()

    suspend fun post(authorization: String, payload: RequestPayload): Any = service.post(authorization, payload.content.toRequestBody()).let { ApiResponse(it.raw(), it.errorBody()) }
}

/** Gives the session's authorization header. */
fun interface TokenProvider {
    suspend fun token(): Any?
}

/** The remote files of the session. */
class RemoteSession(val api: RemoteApi, val tokenProvider: TokenProvider)
