package com.norterio.drivosdk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import java.io.IOException

/** The identity provider's token endpoint. */
interface AuthApi {
    @FormUrlEncoded
    @POST("token")
    suspend fun requestToken(
        @Field("refresh_token") refreshToken: String,
        @Field("client_id") clientId: String?,
        @Field("grant_type") grantType: String,
    ): AuthResponse
}

/** The app server's API. */
interface AppApi {
    @GET("appconfig")
    suspend fun getAppConfig(@Header("Authorization") authorization: String): AppConfig
}

/** A Retrofit service of [T] against [baseUrl], reading JSON with Gson. */
inline fun <reified T> service(baseUrl: String): T =
    Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build().create(T::class.java)

/** The app's client of its server: requests signed with the session's token, logged under a label. */
class ApiClient(val logger: LogManager, private val api: AppApi, private val sessionManager: SessionManager) {
    suspend fun getAppConfig(): AppConfig = api.getAppConfig(sessionManager.getAuthHeader())

    /** Runs [request], logging its outcome under [label]; a failed request throws RequestFailed. */
    suspend fun <T> execute(label: String, request: suspend () -> T): T {
        val failure = try {
            return request().also { logger.log(LogEntry(1, label, "Success")) }
        } catch (e: IOException) {
            "Failure - No connection"
        } catch (e: HttpException) {
            "Failure - Http exception with code ${e.code()}"
        }
        logger.log(LogEntry(1, label, failure))
        throw DrivoException.RequestFailed
    }
}

/** The app's sign-in: AppAuth's authorization service and the token renewal. */
class AuthService(val context: Context, private val authorization: AuthorizationService, private val renewer: TokenRenewer) {
    /** Renews the token; the renewer's failures become the errors that SessionManager.refreshSession declares. */
    suspend fun renewToken(refreshToken: String): AuthResponse = try {
        renewer.renewToken(refreshToken)
    } catch (e: BeaconException) {
        throw when (e) {
            BeaconException.NoConnection -> DrivoException.RequestFailed
            BeaconException.SessionExpired -> DrivoException.NotAuthenticated
            else -> DrivoException.InvalidResponse
        }
    }

    fun customTabs(): CustomTabsIntent.Builder = authorization.createCustomTabsIntentBuilder()

    /** The intent that opens the request's URI in the browser that AppAuth chose. */
    fun createIntent(request: AuthorizationRequest, customTabs: CustomTabsIntent): Intent {
        val browser = authorization.browserDescriptor ?: throw ActivityNotFoundException("No browser for the sign-in.")
        return customTabs.intent.setPackage(browser.packageName).setData(request.toUri())
    }

    /** Exchanges the code of [response] for tokens, as AuthResponse, or gives null. */
    fun exchangeCode(response: net.openid.appauth.AuthorizationResponse, done: (AuthResponse?) -> Unit) =
        authorization.performTokenRequest(response.createTokenExchangeRequest()) { token, _ ->
            done(token?.let { AuthResponse(it.accessToken ?: "", it.refreshToken ?: "", ((it.accessTokenExpirationTime ?: 0L) - System.currentTimeMillis()) / 1000, it.idToken ?: "") })
        }
}
