/*
 * Stores the SDK's Config in a Jetpack DataStore file named drivo_config.json, written and read as
 * JSON through ConfigSerializer. DataStore calls readFrom when it loads the file and writeTo when
 * it saves an update. A decoding error becomes a CorruptionException, so DataStore reports a
 * corrupt file rather than a plain serialization error. ApiManager only passes the server config
 * call on to DrivoPersistenceManager.
 */
package com.norterio.drivosdk

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer
import androidx.datastore.dataStore
import com.norterio.drivosdk.data.model.local.config.Config
import com.norterio.drivosdk.data.model.remote.config.SDKConfig
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

/** The stored SDK config, as JSON. */
object ConfigSerializer : Serializer<Config> {
    /**
     * Config's generated serializer, cast to KSerializer<Config>; the suppression covers that
     * unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    private val serializer = Config.`$serializer`.INSTANCE as KSerializer<Config>

    /**
     * What DataStore gives before any file has been written: a Config holding null.
     */
    override val defaultValue = Config(null)

    override suspend fun readFrom(input: InputStream): Config = try {
        // Reads the whole stream into one UTF-8 string, then decodes it with the Json that
        // JsonFactory makes from the default configuration.
        JsonFactory.create(Json.Default).decodeFromString(serializer, input.readBytes().decodeToString())
    } catch (e: SerializationException) {
        throw CorruptionException("Cannot read the stored SDK config.", e)
    }

    /**
     * Writes the whole encoded text as UTF-8 bytes in one call.
     */
    override suspend fun writeTo(t: Config, output: OutputStream) =
        output.write(JsonFactory.create(Json.Default).encodeToString(serializer, t).encodeToByteArray())
}

/** The SDK config that setupBeacon stored last. */
val Context.configDataStore: DataStore<Config> by dataStore("drivo_config.json", ConfigSerializer)

/** The SDK config from the server. */
object ApiManager {
    suspend fun getSdkConfig(): SDKConfig = DrivoPersistenceManager.syncSdkConfig()
}
