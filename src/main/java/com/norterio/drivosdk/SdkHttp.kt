package com.norterio.drivosdk

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The JSON format that the SDK's requests, workers and files share, built on the given one. */
object JsonFactory {
    @JvmStatic
    fun create(base: Json): Json = Json(base) { ignoreUnknownKeys = true }
}

/**
 * The SDK's HTTP pieces, built lazily: variant 3 is the client against the host that setHost
 * stored, 4 the presigned-URL service on it.
 */
class ValueFactory(private val variant: Int) : () -> Any {
    override fun invoke(): Any = when (variant) {
        3 -> Retrofit.Builder()
            .baseUrl(DrivoPreferenceManager.host ?: throw IllegalStateException("No SDK host set."))
            .addConverterFactory(JsonFactory.create(Json.Default).asConverterFactory("application/json".toMediaType()))
            .build()
        else -> (ValueFactory(3)() as Retrofit).create(PresignedApiService::class.java)
    }
}
