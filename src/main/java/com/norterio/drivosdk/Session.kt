package com.norterio.drivosdk

import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.util.Date
import java.util.function.Supplier
import android.util.Base64

/** The signed-in user, as the identity provider's ID token names them. */
data class User(val id: String, val name: String?)

/** The identity provider's token response. */
data class AuthResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("id_token") val idToken: String,
) {
    /** The user that the ID token's claims name: its subject and name. */
    val user: User
        get() {
            val claims = JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            return User(claims.getString("sub"), claims.optString("name").ifEmpty { null })
        }
}

/** The tokens of a session, with the time the access token expires. */
data class AccessToken(val accessToken: String, val refreshToken: String, val expiresAt: Date) {
    constructor(response: AuthResponse) :
        this(response.accessToken, response.refreshToken, Date(System.currentTimeMillis() + response.expiresIn * 1000))
}

/** What the session store keeps of a signed-in session. */
data class StoredSession(
    val token: AccessToken?,
    val user: User,
    val isRefreshed: Boolean = false,
    val beaconId: String? = null,
)

/** The app's configuration from its server: the SDK's token and host. */
data class AppConfig(val token: String, val host: String)

/** What the app's session-scoped objects come from. */
interface SessionEntryPoint {
    val apiClientProvider: Supplier<ApiClient>
    val gvwServiceProvider: Supplier<GvwBeaconService>
    val logApiProvider: Supplier<LogApi>
}

/** The app's component: where its API client, beacon service and log API come from. */
class SdkComponent(
    override val apiClientProvider: Supplier<ApiClient>,
    override val gvwServiceProvider: Supplier<GvwBeaconService>,
    override val logApiProvider: Supplier<LogApi>,
) : SessionEntryPoint

/** Makes the session holders of the app's component. */
class SessionHolderFactory(val parentComponent: Any)

/** One signed-in session under the app's component. */
class SessionHolder(val component: SdkComponent, val data: StoredSession)

/** Something that holds the signed-in session. */
interface SessionSource {
    val session: SessionHolder?
}

/** The entry point [T] of the signed-in session's component. */
inline fun <reified T> SessionSource.get(): T = session?.component as? T ?: throw DrivoException.NotAuthenticated

/** An event of the app's beacon session. */
interface BeaconEvent

/** The errors of the app's session. */
sealed class DrivoException(message: String) : BeaconException(message) {
    object NotAuthenticated : DrivoException("Not signed in.")

    object RequestFailed : DrivoException("The request failed.")

    object InvalidResponse : DrivoException("The response could not be read.")
}

/** The errors of the app's requests to its servers. */
sealed class BeaconException(message: String) : RuntimeException(message) {
    object NoConnection : BeaconException("No connection.")

    object SessionExpired : BeaconException("The session has expired.")

    object HttpError : BeaconException("The server answered with an error.")

    object InvalidRequest : BeaconException("The request was invalid.")

    object InvalidResponse : BeaconException("The response was invalid.")

    object ServerError : BeaconException("The server failed.")
}
