package com.norterio.drivosdk

import com.google.gson.Gson
import com.google.gson.ToNumberPolicy
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.lang.reflect.Type
import java.util.concurrent.CompletableFuture
import com.google.gson.internal.`$Gson$Preconditions` as GsonPreconditions

// Gson's, Retrofit's and OkHttp's pieces under the names that the compiled JSON and HTTP helpers
// call them by.

/** A future of a call's result; cancelling it cancels the call. */
class CallCancelCompletableFuture(private val call: Call<*>) : CompletableFuture<Any?>() {
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        if (mayInterruptIfRunning) call.cancel()
        return super.cancel(mayInterruptIfRunning)
    }
}

/**
 * Completes [future] with a call's outcome: kind 0 with the body of a successful response (an
 * unsuccessful one fails it with an HttpException), any other kind with the response itself.
 */
class CompletableFutureCallback(private val future: CompletableFuture<Any?>, private val kind: Int) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (kind != 0) future.complete(response)
        else if (response.isSuccessful) future.complete(response.body())
        else future.completeExceptionally(HttpException(response))
    }

    override fun onFailure(call: Call<Any?>, t: Throwable) {
        future.completeExceptionally(t)
    }
}

/** Gson's JSON reader, with its token as the JsonToken's ordinal and its path, or the previous one. */
class JsonTokenReader(@JvmField val reader: JsonReader) {
    fun peek() = reader.peek().ordinal

    fun getPath(previous: Boolean): String = if (previous) reader.previousPath else reader.path

    fun nextNull() = reader.nextNull()
}

class JsonTokenWriter(private val writer: JsonWriter) {
    fun value(number: Number?): JsonWriter = writer.value(number)
}

object EnumIndex {
    /** A token's case in the compiled reader's switch: its ordinal. */
    @JvmStatic
    fun ordinal(token: Int) = token
}

object JsonTokenNames {
    @JvmStatic
    fun nameOf(token: Int) = JsonToken.values()[token].name
}

/** How numbers are read: Gson's number policies. */
class NumberStrategy private constructor(private val policy: ToNumberPolicy) {
    fun read(reader: JsonTokenReader): Number = policy.readNumber(reader.reader)

    companion object {
        @JvmField
        val LAZILY_PARSED_NUMBER = NumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
    }
}

/** A Gson type adapter whose reads and writes go through the compiled adapters' reader and writer. */
abstract class TypeAdapterBase : TypeAdapter<Any?>() {
    abstract fun read(reader: JsonTokenReader): Any?

    abstract fun write(writer: JsonTokenWriter, value: Any?)

    final override fun read(reader: JsonReader) = read(JsonTokenReader(reader))

    final override fun write(writer: JsonWriter, value: Any?) = write(JsonTokenWriter(writer), value)
}

/** Gives [adapter] for the type it serves: kind 2 is Number. */
class AdapterFactory(private val kind: Int, private val adapter: TypeAdapter<*>) : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? =
        if (kind == 2 && type.rawType == Number::class.java) adapter as TypeAdapter<T> else null
}

/** The reflection type helpers that Gson's `$Gson$Types` keeps to its package. */
object TypeHelpers {
    @JvmField
    val EMPTY_TYPES = arrayOf<Type>()

    @JvmStatic
    fun checkNotPrimitive(type: Type) = GsonPreconditions.checkArgument(type !is Class<*> || !type.isPrimitive)
}

/** A text span's matching state: its flags. */
class SpanState(@JvmField var flags: Int = 0)

/** Told of each text match; false stops the matching. */
interface TextMatchCallback {
    fun handleMatch(charSequence: CharSequence, start: Int, end: Int, state: SpanState): Boolean

    fun getResult(): Any?
}

/** What an [Attachable] is attached to. */
interface AttachTarget

interface Attachable {
    fun getName(): String

    fun attach(target: AttachTarget)
}

object StringChecks {
    @JvmStatic
    fun contains(text: String, part: String) = text.contains(part)
}

object StringBuilding {
    @JvmStatic
    fun closeWith(builder: StringBuilder, text: String, end: Char) = builder.append(text).append(end).toString()
}
