/*
 * Holds the signed-in session as JSON under the "session" key in the given preferences, and
 * mirrors it into Compose state and a SessionHolder. Each change follows the same order: load,
 * copy, save, rebuild the holder, then update the state fields, so storage and memory stay in
 * step. getValidSession reads storage on every call and refreshes the token shortly before it
 * expires. App config is fetched once and kept in memory.
 */
package com.norterio.drivosdk

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.google.gson.Gson
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import java.util.Calendar

class SessionManager(private val sessionFactory: SessionHolderFactory, private val encryptedSharedPreferences: SharedPreferences, private val authService: AuthService, private val appId: String): SessionSource {
    /**
     * Null until a session is loaded in init or stored later, and replaced by rebuildSession after
     * every write.
     */
    override var session: SessionHolder? = null
        private set
    val isLoggedIn = mutableStateOf(false)
    private val events = Channel<BeaconEvent>()
    /**
     * receiveAsFlow delivers each event to only one collector.
     */
    val eventFlow = events.receiveAsFlow()
    var userInfo by mutableStateOf<User?>(null)
        private set
    var isRefreshed by mutableStateOf(false)
        private set
    private var storedBeaconId by mutableStateOf<String?>(null)
    private var cachedConfig: AppConfig? = null

    init {
        // Restores the state of an earlier login at construction, and with nothing stored every
        // field keeps its default.
        loadSession()?.let {
            rebuildSession(it)
            isLoggedIn.value = true
            userInfo = it.user
            isRefreshed = it.isRefreshed
            storedBeaconId = it.beaconId
        }
    }

    suspend fun fetchAppConfig(): AppConfig {
        // The cache is set only in also after a successful call, so a failed fetch is retried on
        // the next call.
        cachedConfig?.let { return it }
        val client = get<SessionEntryPoint>().apiClientProvider.get()
        client.logger.log(LogEntry(0, "Drivo | Get app config", "Fetching app config"))
        return client.execute("Drivo | Get app config") { client.getAppConfig() }.also {
            DrivoTracker.setToken(it.token)
            DrivoTracker.setHost(it.host)
            cachedConfig = it
        }
    }

    /**
     * Calls refresh token if access token is expired
     */
    suspend fun getValidSession(): String {
        val s = loadSession() ?: throw DrivoException.NotAuthenticated
        val token = s.token ?: throw DrivoException.NotAuthenticated
        val date = token.expiresAt
        // Leaves a one-minute margin, so at 11:59:45 a token expiring at 12:00:30 gets refreshed,
        // because 12:00:45 is already past its expiry.
        val calendar = Calendar.getInstance().apply {
            add(Calendar.MINUTE, 1)
        }
        return if (date > calendar.time) {
            token.accessToken
        } else {
            refreshSession(token.refreshToken)
            // Reads storage again, where refreshSession has written the new token.
            getValidSession()
        }
    }

    suspend fun getAuthHeader(): String {
        return "Bearer " + getValidSession()
    }
    fun rebuildSession(data: StoredSession) {
        // The cast throws ClassCastException if parentComponent is not an SdkComponent.
        session = SessionHolder(sessionFactory.parentComponent as SdkComponent, data)
    }

    fun getBeaconId(): String? = storedBeaconId

    fun loadSession(): StoredSession? =
        encryptedSharedPreferences.getString("session", null)?.let { Gson().fromJson(it, StoredSession::class.java) }

    /**
     * Passing null removes the stored entry.
     */
    fun saveSession(session: StoredSession?) =
        encryptedSharedPreferences.edit {
            if (session != null) {
                putString("session", Gson().toJson(session)) ?: remove("session")
            } else {
                remove("session")
            }
        }

    fun storeAuthResponse(authResponse: AuthResponse) {
        // Built new rather than copied from any stored session, so fields not set here take the
        // constructor defaults.
        val session = StoredSession(
            token = AccessToken(authResponse),
            user = authResponse.user
        )
        saveSession(session)
        rebuildSession(session)
        isLoggedIn.value = true
        userInfo = session.user
        isRefreshed = session.isRefreshed
        storedBeaconId = session.beaconId
        // When the user id equals appId, the session is saved and rebuilt a second time with
        // isRefreshed set.
        if (authResponse.user.id == appId) {
            loadSession()?.let {
                it.copy(isRefreshed = true).also {
                    saveSession(it)
                    rebuildSession(it)
                    isRefreshed = true
                }
            }
        }
    }

    fun setBeaconId(beaconId: String) {
        // Does nothing when no session is stored, so a beacon id set before login is not kept.
        loadSession()?.let {
            it.copy(beaconId = beaconId).also {
                saveSession(it)
                rebuildSession(it)
                storedBeaconId = beaconId
            }
        }
    }

    @Throws(DrivoException.RequestFailed::class, DrivoException.NotAuthenticated::class, DrivoException.InvalidResponse::class)
    suspend fun refreshSession(token: String) {
        // Errors from renewToken propagate before storage is touched, and the new token is dropped
        // if no session is stored.
        val response = authService.renewToken(token)
        loadSession()?.let {
            val session = it.copy(token = AccessToken(response))
            saveSession(session)
            rebuildSession(session)
        }
    }
}
