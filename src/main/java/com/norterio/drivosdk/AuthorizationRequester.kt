/*
 * Builds an OAuth authorization-code request with PKCE and turns it into an intent that starts
 * AppAuth's management activity for a result. Content must be composed first, because it stores
 * the job from rememberAuthJob in sessionState. Until that field is set, completeSession does
 * nothing. After that, performAuthorization waits for discovery, generates state, nonce and
 * verifier, derives the challenge, and hands the finished intent to the job.
 */
package com.norterio.drivosdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ExplicitGroupsComposable
import androidx.compose.runtime.NonRestartableComposable
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.CodeVerifierUtil
import net.openid.appauth.Preconditions
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder
import net.openid.appauth.internal.Logger
import java.time.Clock
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Collections
import java.util.HashMap
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * configuration is used only when discovery at discoveryUri gives no configuration;
 * connectionBuilder carries that discovery request.
 */
internal class AuthorizationRequester(
    internal val authService: AuthService,
    internal val discoveryUri: String,
    internal val clientId: String,
    internal val redirectUri: String,
    internal val configuration: AuthorizationServiceConfiguration,
    internal val additionalParams: JSONObject,
    internal val errorChannel: Channel<Text?>,
    internal val sessionManager: SessionManager,
    internal val clock: Clock,
    internal val logManager: LogManager,
    internal val connectionBuilder: ConnectionBuilder = DefaultConnectionBuilder.INSTANCE,
) {

    /**
     * This stays null until the Content body runs; each run replaces it with the latest job.
     */
    internal var sessionState: AuthJob? = null

    private suspend fun performAuthorization(): Intent {
        // Suspends until AppAuth's fetch callback fires. On failure the fetched value is null, so
        // the constructor's configuration is used and the request still goes ahead.
        val serviceConfiguration = suspendCoroutine<AuthorizationServiceConfiguration> { continuation ->
            AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse(discoveryUri), { fetched, _ ->
                continuation.resume(fetched ?: configuration)
            }, connectionBuilder)
        }
        val redirect = Uri.parse(redirectUri)
        val parameters = HashMap<String, String>()
        Preconditions.checkNotNull(serviceConfiguration, "configuration cannot be null")
        Preconditions.checkNotEmpty(clientId, "client ID cannot be null or empty")
        Preconditions.checkNotEmpty("code", "expected response type cannot be null or empty")
        Preconditions.checkNotNull(redirect, "redirect URI cannot be null or empty")
        // state and nonce both come from generateRandomState, and the emptiness checks apply only
        // when it returns non-null.
        val state = generateRandomState()
        if (state != null) {
            Preconditions.checkNotEmpty(state, "state cannot be empty if defined")
        }
        val nonce = generateRandomState()
        if (nonce != null) {
            Preconditions.checkNotEmpty(nonce, "nonce cannot be empty if defined")
        }
        val pattern = CodeVerifiers.VALID_CHARS
        val random = SecureRandom()
        // Unpadded Base64 turns n bytes into ceil(4n/3) characters, for example 32 bytes into 43,
        // the PKCE minimum.
        val bytes = ByteArray(CodeVerifierUtil.DEFAULT_CODE_VERIFIER_ENTROPY)
        random.nextBytes(bytes)
        val codeVerifier: String? = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val codeChallenge: String?
        val challengeMethod: String?
        if (codeVerifier != null) {
            // A verifier outside the length range or the character pattern throws
            // IllegalArgumentException here, before any intent is built.
            Preconditions.checkArgument(CodeVerifierUtil.MIN_CODE_VERIFIER_LENGTH <= codeVerifier.length, "codeVerifier length is shorter than allowed by the PKCE specification")
            Preconditions.checkArgument(codeVerifier.length <= CodeVerifierUtil.MAX_CODE_VERIFIER_LENGTH, "codeVerifier length is longer than allowed by the PKCE specification")
            Preconditions.checkArgument(pattern.matcher(codeVerifier).matches(), "codeVerifier string contains illegal characters")
            // For the S256 challenge, the verifier's single-byte-encoded characters are hashed
            // with SHA-256 and encoded with the same URL-safe, unpadded Base64 as the verifier.
            codeChallenge = try {
                val digest = MessageDigest.getInstance("SHA-256")
                digest.update((codeVerifier as java.lang.String).getBytes("ISO_8859_1"))
                Base64.encodeToString(digest.digest(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            } catch (e: NoSuchAlgorithmException) {
                Logger.getInstance().log(Log.WARN, null, "SHA-256 is not supported on this device! Using plain challenge", e)
                // Without SHA-256 the verifier itself is sent as the challenge, which matches the
                // plain method chosen below.
                codeVerifier
            } catch (e: UnsupportedEncodingException) {
                Logger.getInstance().log(Log.ERROR, null, "ISO-8859-1 encoding not supported on this device!", e)
                // A missing charset cannot be recovered from here, so the whole request fails.
                throw IllegalStateException("ISO-8859-1 encoding not supported", e)
            }
            // Both this probe and the hash above depend on the same SHA-256 lookup, so method
            // agrees with how the challenge was made.
            var method = "plain"
            try {
                MessageDigest.getInstance("SHA-256")
                method = "S256"
            } catch (e: NoSuchAlgorithmException) {
            }
            challengeMethod = method
        } else {
            codeChallenge = null
            challengeMethod = null
        }
        val scope = if (TextUtils.isEmpty("openid offline_access mobiliar.gvw-recappadapter profile")) {
            null
        } else {
            // Splits the scope string on runs of one or more spaces and passes the pieces to
            // spaceJoined.
            spaceJoined("openid offline_access mobiliar.gvw-recappadapter profile".split(Regex(" +")))
        }
        // pack into an authentication request
        val authRequest = AuthRequest(
            serviceConfiguration,
            clientId,
            "code",
            redirect,
            null,
            null,
            null,
            null,
            scope,
            state,
            nonce,
            codeVerifier,
            codeChallenge,
            challengeMethod,
            null,
            additionalParams,
            null,
            Collections.unmodifiableMap(HashMap(parameters)),
        )
        // The browser intent uses authService's custom-tabs settings. The management activity
        // wraps it so that the authorization result comes back through that activity.
        val authIntent = authService.createIntent(
            authRequest,
            authService.customTabs().build()
        )
        return AuthorizationManagementActivity.createStartForResultIntent(
            authService.context as Context,
            authRequest,
            authIntent
        )
    }

    /**
     * Returns early if Content has not stored a job yet. Otherwise the intent from
     * performAuthorization, including its network discovery, goes to the job.
     */
    internal suspend fun completeSession() {
        val sessionState = sessionState ?: return
        sessionState.complete(performAuthorization())
    }

    /**
     * Each run stores a job from rememberAuthJob, wired to a StartActivityForResult launcher and
     * an AuthorizationEffect that holds the callback.
     */
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    @JvmName("requestAuthorization")
    internal fun Content(callback: AuthCallback) = Restartable(0x4175, CaseContinuation(this, callback, 0, 7)) {
        sessionState = rememberAuthJob(
            launcher = ActivityResultContracts.StartActivityForResult(),
            authorization = AuthorizationEffect(this, 3, callback),
        )
    }

}
