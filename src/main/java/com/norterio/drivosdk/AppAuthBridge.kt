/*
 * Connects AppAuth's sign-in to the Compose screens. rememberAuthJob registers an activity-result
 * launcher for a result callback and wraps it, and AuthJob.complete launches the browser intent
 * through it. AuthorizationEffect is such a callback. When the activity returns, it reads the
 * AuthorizationResponse, has AuthService exchange the code, stores the tokens in the session, logs
 * the outcome and tells the AuthCallback whether a session exists. The helpers build random state
 * values, join scopes, build a full authorization request in one call and put JSON values.
 */
package com.norterio.drivosdk

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import org.json.JSONObject
import java.security.SecureRandom
import java.util.regex.Pattern

/** What a PKCE code verifier may hold: 43 to 128 unreserved characters. */
object CodeVerifiers {
    /**
     * Anchored at both ends, so the whole string must match: a 42-character verifier, or one with
     * "+" or "/", fails.
     */
    val VALID_CHARS: Pattern = Pattern.compile("^[0-9a-zA-Z\\-._~]{43,128}$")
}

/** A random state or nonce: 16 random bytes, URL-safe base64. */
internal fun generateRandomState(): String =
    ByteArray(16).also { SecureRandom().nextBytes(it) }.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

/**
 * Joins with single spaces, as OAuth scope lists are written; an empty iterable gives an empty
 * string.
 */
internal fun spaceJoined(parts: Iterable<String>): String = parts.joinToString(" ")

/** AppAuth's authorization request, from all its parts in AppAuth's order. */
@Suppress("FunctionName")
internal fun AuthRequest(
    configuration: AuthorizationServiceConfiguration,
    clientId: String,
    responseType: String,
    redirectUri: Uri,
    display: String?,
    loginHint: String?,
    prompt: String?,
    uiLocales: String?,
    scope: String?,
    state: String?,
    nonce: String?,
    codeVerifier: String?,
    codeVerifierChallenge: String?,
    codeVerifierChallengeMethod: String?,
    responseMode: String?,
    claims: JSONObject?,
    claimsLocales: String?,
    additionalParameters: Map<String, String>,
): AuthorizationRequest = AuthorizationRequest.Builder(configuration, clientId, responseType, redirectUri)
    .setDisplay(display)
    .setLoginHint(loginHint)
    .setPrompt(prompt)
    .setUiLocales(uiLocales)
    .setScope(scope)
    .setState(state)
    .setNonce(nonce)
    .setCodeVerifier(codeVerifier, codeVerifierChallenge, codeVerifierChallengeMethod)
    .setResponseMode(responseMode)
    .setClaims(claims)
    .setClaimsLocales(claimsLocales)
    .setAdditionalParameters(additionalParameters)
    .build()

/** Told whether the sign-in ended with a session. */
fun interface AuthCallback : Callback {
    // True only when the code exchange gave tokens; a cancelled sign-in, a returned error and a
    // failed exchange all give false.
    fun onResult(signedIn: Boolean)
}

/** A sign-in waiting to be started: complete starts its intent for the result. */
class AuthJob(private val launcher: ActivityResultLauncher<Intent>) {
    /**
     * Launches through the registered launcher, so the result reaches the callback given to
     * rememberAuthJob.
     */
    fun complete(intent: Intent) = launcher.launch(intent)
}

@Composable
internal fun rememberAuthJob(
    launcher: ActivityResultContract<Intent, ActivityResult>,
    authorization: (ActivityResult) -> Unit,
): AuthJob {
    // Registered for this composition; the launcher and its callback belong to the composable that
    // calls this.
    val resultLauncher = rememberLauncherForActivityResult(launcher, authorization)
    // Keyed on the launcher, so recompositions get the same AuthJob until the launcher instance
    // changes.
    return remember(resultLauncher) { AuthJob(resultLauncher) }
}

/** Ends a sign-in: exchanges the returned code for tokens and stores the session. */
internal class AuthorizationEffect(
    private val requester: AuthorizationRequester,
    @Suppress("UNUSED_PARAMETER") kind: Int,
    private val callback: AuthCallback,
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        // No data, or data without a response, gives null here and leads to the failure branch.
        val response = result.data?.let(AuthorizationResponse::fromIntent)
        if (response == null) {
            // With no AuthorizationException in the intent either, as when the browser was simply
            // closed, the log says "Cancelled".
            val error = result.data?.let(AuthorizationException::fromIntent)
            requester.logManager.log(LogEntry(1, "IDP | Sign in", "Failure - ${error?.errorDescription ?: "Cancelled"}"))
            callback.onResult(false)
            return
        }
        // The exchange completes asynchronously, so the session store, the log entry and the
        // callback all happen after invoke has returned.
        requester.authService.exchangeCode(response) { auth ->
            if (auth != null) requester.sessionManager.storeAuthResponse(auth)
            // Any exchange failure arrives as a null auth; AppAuth's error is not passed on, so
            // the log only says "Token exchange".
            requester.logManager.log(LogEntry(1, "IDP | Sign in", if (auth != null) "Success" else "Failure - Token exchange"))
            callback.onResult(auth != null)
        }
    }
}

/** JSON steps of AppAuth's responses. */
object SharedHelpers {
    /** A composable lambda of [block], remembered in [composer]'s composition under [key]. */
    @JvmStatic
    fun lambdaOf(composer: UiComposer, key: Int, block: Any) = androidx.compose.runtime.internal.composableLambda(composer.composer, key, true, block)

    @JvmStatic
    fun putJson(json: JSONObject, key: String, value: JSONObject) {
        // Always puts, replacing any value already under key.
        json.put(key, value)
    }

    @JvmStatic
    fun putIfNotNull(json: JSONObject, key: String, value: String?) {
        // A null value leaves the object unchanged, including any existing key, whereas
        // JSONObject.put with null would remove that key.
        if (value != null) json.put(key, value)
    }
}
