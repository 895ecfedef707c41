/*
 * Exchanges a refresh token for a new AuthResponse through authApi, sending the optional clientId
 * and the refresh_token grant type. Transport and HTTP failures are logged and then rethrown as
 * BeaconException values.
 */
package com.norterio.drivosdk

import java.io.IOException
import retrofit2.HttpException

public class TokenRenewer internal constructor(
    private val authApi: AuthApi,
    private val clientId: String?,
    private val logManager: LogManager
) {
    @Throws(
        BeaconException.NoConnection::class,
        BeaconException.SessionExpired::class,
        BeaconException.HttpError::class
    )
    /**
     * Failures map to three errors, each logged first: IOException becomes NoConnection, a 401
     * becomes SessionExpired, and any other HttpException becomes HttpError.
     */
    public suspend fun renewToken(drivoToken: String): AuthResponse {
        try {
            // A null clientId is passed to requestToken unchanged.
            return authApi.requestToken(
                refreshToken = drivoToken,
                clientId = clientId,
                grantType = "refresh_token"
            )
        } catch (e: IOException) {
            logManager.log(
                LogEntry(
                    message = "IDP | Renew token",
                    subtitle = "Failure - No connection",
                    level = 1
                )
            )
            throw BeaconException.NoConnection
        } catch (e: HttpException) {
            // The 401 check reads the raw response code, so an exception with no attached response
            // falls through to HttpError.
            if (e.response()?.raw()?.code == 401) {
                logManager.log(
                    LogEntry(
                        message = "IDP | Renew token",
                        subtitle = "Failure - User session expired",
                        level = 1
                    )
                )
                throw BeaconException.SessionExpired
            }
            logManager.log(
                LogEntry(
                    message = "IDP | Renew token",
                    subtitle = "Failure - Http exception with code ${e.code()}",
                    level = 1
                )
            )
            throw BeaconException.HttpError
        }
    }
}
