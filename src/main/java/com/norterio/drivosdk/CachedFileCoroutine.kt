/*
 * Sends requests through the session's api. The get and post calls carry the session token, but
 * the upload call does not.
 */
package com.norterio.drivosdk

import java.io.File

suspend fun cachedFileByText(owner: RemoteSession, payload: String): Any? {
    val api: RemoteApi = owner.api
    val string = owner.tokenProvider.token() as String
    return api.get(string, TextPayload(payload))
}

suspend fun cachedFileFromFile(owner: RemoteSession, payload: String, file: File) {
    val api: RemoteApi = owner.api
    val kb = FileBody(null, file, 0)
    api.upload(payload, kb)
}

suspend fun cachedFileByContent(owner: RemoteSession, payload: RequestPayload): ApiResponse {
    val api: RemoteApi = owner.api
    val string = owner.tokenProvider.token() as String
    val response = api.post(string, payload) as ApiResponse
    // Any response that is not successful is thrown as HttpStatusException, so this function
    // returns only successful responses.
    if (!response.raw.isSuccessful) {
        throw HttpStatusException(response)
    }
    return response
}
