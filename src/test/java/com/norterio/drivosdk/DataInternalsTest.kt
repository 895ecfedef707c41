/*
 * Checks lower-level data helpers under Robolectric: a Retrofit call adapter that yields
 * CompletableFutures, Gson constructors for enum collections, a lazy number adapter, reflective
 * type implementations, PrefixVariant, multimap views that keep a running total, and small
 * read-only lists, iterators, entries and wrappers. Many checks compare against a standard
 * counterpart: JDK reflective types taken from a generic field, a plain listOf, or a map entry.
 * ObjectConstructors and PrefixVariant each behave differently depending on their first integer
 * argument, so every check picks its behaviour by that number.
 */
package com.norterio.drivosdk

import com.google.gson.GsonBuilder
import com.google.gson.internal.LazilyParsedNumber
import com.google.gson.reflect.TypeToken
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.lang.reflect.ParameterizedType
import java.lang.reflect.WildcardType
import java.util.EnumMap
import java.util.EnumSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

@RunWith(RobolectricTestRunner::class)
class DataInternalsTest {
    /**
     * A one-constant enum gives EnumSet and EnumMap a concrete element type to construct with.
     */
    enum class Color { RED }

    /** A call that answers [response] when it is enqueued, unless it was cancelled. */
    private class AnsweredCall(private val response: Response<Any?>) : Call<Any?> {
        var cancelled = false

        /**
         * enqueue answers on the caller's thread, so an adapted future is already complete when
         * the adapter returns it.
         */
        override fun enqueue(callback: Callback<Any?>) = callback.onResponse(this, response)
        override fun cancel() { cancelled = true }
        override fun isCanceled() = cancelled
        override fun execute() = response
        override fun isExecuted() = false
        override fun clone() = this
        override fun request() = Request.Builder().url("http://localhost/").build()
        override fun timeout() = Timeout.NONE
    }

    /**
     * Never read as a value; the test takes its generic type by reflection to get JDK instances of
     * GenericArrayType for Array<List<String>> and WildcardType for in Number, that is ? super
     * Number.
     */
    @Suppress("unused")
    private val generic: Map<Array<List<String>>, MutableList<in Number>>? = null

    @Test
    fun callAdapterAndConstructorsOfEnumCollections() {
        val ok = AnsweredCall(Response.success("body"))
        // With 0 the future completes with the body; with 1 it completes with the whole Response.
        assertEquals("body", (ObjectConstructors(0, String::class.java).adapt(ok) as CompletableFuture<*>).get())
        assertEquals("body", ((ObjectConstructors(1, String::class.java).adapt(ok) as CompletableFuture<*>).get() as Response<*>).body())
        // An error response fails the future, with an HttpException as its cause.
        val failed = AnsweredCall(Response.error(503, "down".toResponseBody()))
        val error = assertThrows(ExecutionException::class.java) { (ObjectConstructors(0, String::class.java).adapt(failed) as CompletableFuture<*>).get() }
        assertTrue(error.cause is HttpException)
        // A call that never answers, so the only way the future ends is cancel(true), which must
        // cancel the underlying call.
        val waiting = object : Call<Any?> by AnsweredCall(Response.success(null)) {
            var cancelled = false
            override fun enqueue(callback: Callback<Any?>) {}
            override fun cancel() { cancelled = true }
        }
        (ObjectConstructors(0, String::class.java).adapt(waiting) as CompletableFuture<*>).cancel(true)
        assertTrue(waiting.cancelled)
        // With 1 the adapter reports the given type as its response type.
        assertSame(String::class.java, ObjectConstructors(1, String::class.java).responseType())

        val setType = object : TypeToken<EnumSet<Color>>() {}.type
        val mapType = object : TypeToken<EnumMap<Color, String>>() {}.type
        // With 2 and 3, an empty EnumSet or EnumMap is built from a parameterized type; a raw
        // class with no element type throws JsonIOException naming that class.
        assertEquals(EnumSet.noneOf(Color::class.java), ObjectConstructors(2, setType).construct())
        assertEquals(EnumMap<Color, String>(Color::class.java), ObjectConstructors(3, mapType).construct())
        assertEquals("Invalid EnumSet type: class java.util.EnumSet", assertThrows(com.google.gson.JsonIOException::class.java) { ObjectConstructors(2, EnumSet::class.java).construct() }.message)
        assertEquals("Invalid EnumMap type: class java.util.EnumMap", assertThrows(com.google.gson.JsonIOException::class.java) { ObjectConstructors(3, EnumMap::class.java).construct() }.message)
    }

    @Test
    fun numberAdapterReadsLazilyReadsNullAndRejectsOtherTokens() {
        val gson = GsonBuilder().registerTypeAdapterFactory(NumberTypeAdapter.FACTORY).create()
        // A JSON number comes back as a LazilyParsedNumber that keeps its text, so 12.50 keeps its
        // trailing zero.
        val number = gson.fromJson("12.50", Number::class.java)
        assertTrue(number is LazilyParsedNumber)
        assertEquals("12.50", number.toString())
        // A numeric string is accepted too, and JSON null reads as null.
        assertEquals(3, gson.fromJson("\"3\"", Number::class.java).toInt())
        assertNull(gson.fromJson("null", Number::class.java))
        val list = object : TypeToken<List<Number>>() {}.type
        // A boolean where a number is expected fails with the token kind and the JSON path of that
        // element.
        val error = assertThrows(com.google.gson.JsonParseException::class.java) { gson.fromJson<List<Number>>("[1, true]", list) }
        assertEquals("Expecting number, got: BOOLEAN; at path $[1]", error.message)
        assertEquals("7", gson.toJson(7, Number::class.java))
    }

    @Test
    fun typeImplementationsCompareHashAndPrintLikeTheJdks() {
        // The JDK's own reflective types from the generic field are the reference for equals,
        // hashCode and toString.
        val mapType = DataInternalsTest::class.java.getDeclaredField("generic").genericType as ParameterizedType
        val jdkArray = mapType.actualTypeArguments[0] as java.lang.reflect.GenericArrayType
        val jdkWildcard = (mapType.actualTypeArguments[1] as ParameterizedType).actualTypeArguments[0] as WildcardType
        val array = GenericArrayTypeImpl(jdkArray.genericComponentType)
        assertEquals(array, jdkArray)
        assertEquals(jdkArray.hashCode(), array.hashCode())
        assertEquals("java.util.List<java.lang.String>[]", array.toString())

        // Upper bound Object with lower bound Number is ? super Number; an upper bound alone
        // prints as ? extends, and Object alone prints as ?.
        val superOfNumber = WildcardTypeImpl(arrayOf(Any::class.java), arrayOf(Number::class.java))
        assertEquals(superOfNumber, jdkWildcard)
        assertEquals(jdkWildcard.hashCode(), superOfNumber.hashCode())
        assertEquals("? super java.lang.Number", superOfNumber.toString())
        assertEquals("? extends java.lang.Number", WildcardTypeImpl(arrayOf(Number::class.java), arrayOf()).toString())
        assertEquals("?", WildcardTypeImpl(arrayOf(Any::class.java), arrayOf()).toString())
        // A primitive upper bound is rejected, and so is an upper bound of Number paired with a
        // lower bound.
        assertThrows(IllegalArgumentException::class.java) { WildcardTypeImpl(arrayOf(Int::class.javaPrimitiveType), arrayOf()) }
        assertThrows(IllegalArgumentException::class.java) { WildcardTypeImpl(arrayOf(Number::class.java), arrayOf(Int::class.java)) }
    }

    @Test
    fun prefixVariantMatchesSocketsNamesAndBuildsAdapters() {
        // The platform's default SSL socket, so matching is tried on a real socket class.
        val socket = SSLContext.getDefault().socketFactory.createSocket() as SSLSocket
        // With 9 and the socket class's package name the socket matches; the same name with one
        // extra character does not.
        val factory = PrefixVariant(9, socket.javaClass.name.substringBeforeLast('.'), false)
        assertTrue(factory.matchesSocket(socket))
        assertFalse(PrefixVariant(9, socket.javaClass.name.substringBeforeLast('.') + "x", false).matchesSocket(socket))
        // The outcome of create depends on whether the socket's class has an ancestor named
        // OpenSSLSocketImpl: if so, an adapter that matches the socket, otherwise an
        // AssertionError.
        if (generateSequence(socket.javaClass as Class<*>?) { it.superclass }.any { it.simpleName == "OpenSSLSocketImpl" }) {
            assertTrue(factory.create(socket).matchesSocket(socket))
        } else {
            assertThrows(AssertionError::class.java) { factory.create(socket) }
        }

        assertEquals("TINK", PrefixVariant.TINK_0.toString())
        // With 18, toString wraps the text in angle brackets.
        assertEquals("<b>", PrefixVariant(18, "b", false).toString())
        // fromBytes reads from a ByteReader and gives a named variant for one input and null for
        // the other.
        assertEquals("dvhe.05.06", PrefixVariant.fromBytes(ByteReader(byteArrayOf(0, 0, 0x0A, 0x30))).name)
        assertNull(PrefixVariant.fromBytes(ByteReader(byteArrayOf(0, 0, 0x02, 0x30))))
        // With 19 the text joins the iterator's items as a separator.
        assertEquals("a, b", StringBuilder().also { PrefixVariant(19, ", ", false).appendTo(it, listOf("a", "b").iterator()) }.toString())
        // With 20, handleMatch over 4..6 returns false and turns the flags from 0b1011 into 0b111,
        // while over 0..3 it returns true.
        val state = SpanState(0b1011)
        assertFalse(PrefixVariant(20, "hi", false).handleMatch("say hi", 4, 6, state))
        assertEquals(0b111, state.flags)
        assertTrue(PrefixVariant(20, "hi", false).handleMatch("say hi", 0, 3, state))
        // With 10, construct throws a JsonIOException whose message is exactly the text.
        assertEquals("KEY", assertThrows(com.google.gson.JsonIOException::class.java) { PrefixVariant(10, "KEY", false).construct() }.message)
        // A null first argument to the two-argument constructor throws NullPointerException.
        assertThrows(NullPointerException::class.java) { PrefixVariant(null, 16) }
    }

    @Test
    fun multimapViewsIterateRemoveThroughAndSizeTheirMap() {
        // Three keys holding five values in all; totalSize must follow every change made through
        // the map view and its per-key lists.
        val core = ListMultimapCore(linkedMapOf("a" to mutableListOf<Any?>(1, 2), "b" to mutableListOf<Any?>(3), "c" to mutableListOf<Any?>(4, 5)))
        val map = WrappedMultimapMap(core, core.backingMap)
        assertEquals(3, map.size)
        assertEquals(listOf("a", "b", "c"), map.entries.map { (it as Map.Entry<*, *>).key })
        // The list for a is live: adding to it raises totalSize from 5 to 6.
        val a = map["a"] as MutableList<Any?>
        a.add(6)
        assertEquals(6, core.totalSize)
        assertEquals(listOf(1, 2, 6), map["a"])
        // Removing b returns its list and subtracts its one value, taking the total from 6 to 5.
        assertEquals(listOf<Any?>(3), map.remove("b"))
        assertEquals(5, core.totalSize)
        assertFalse(map.containsKey("b"))

        // Entry removal matches on key and value list, so removing c drops two more values to
        // reach 3; an object that is not an entry is ignored.
        assertTrue(map.entries.remove(KeyValuePair("c", listOf(4, 5))))
        assertFalse(map.entries.remove("not an entry"))
        assertEquals(3, core.totalSize)
        assertEquals(listOf(listOf(1, 2, 6)), map.values.toList())

        // The value iterator flattens every list in key order; removing after each next also
        // shrinks the lists and drops keys once they are empty.
        val values = MultiValueMapIterator(core)
        assertEquals(listOf<Any?>(1, 2, 6), values.asSequence().toList())
        val removing = MultiValueMapIterator(core)
        repeat(3) { removing.next(); removing.remove() }
        assertTrue(core.backingMap.isEmpty())
        assertEquals(0, core.totalSize)

        val more = ListMultimapCore(linkedMapOf("x" to mutableListOf<Any?>(1), "y" to mutableListOf<Any?>(2, 3)))
        val moreMap = WrappedMultimapMap(more, more.backingMap)
        // Removing a key through keys subtracts its two values, and clear brings the total to
        // zero.
        moreMap.keys.remove("y")
        assertEquals(1, more.totalSize)
        moreMap.clear()
        assertEquals(0, more.totalSize)
    }

    /**
     * Gives only size and get; the checks below show that equality, hashing, search, sublists and
     * iterators come from ReadOnlyList, and that set and add throw UnsupportedOperationException.
     */
    private class Letters : ReadOnlyList() {
        override val size get() = 3

        override fun get(index: Int) = "abc"[index].toString()
    }

    /** Values that count their copies. */
    private class Counter(val copies: Int = 0) : Container {
        /**
         * Returns a new Counter one copy higher and leaves this one unchanged.
         */
        override fun copy() = Counter(copies + 1)
    }

    @Test
    fun readOnlyListsIteratorsEntriesAndWrappersFollowTheirContracts() {
        val letters = Letters()
        assertEquals(listOf("a", "b", "c"), letters)
        assertEquals(listOf("a", "b", "c").hashCode(), letters.hashCode())
        assertEquals(2, letters.lastIndexOf("c"))
        assertEquals(-1, letters.indexOf("z"))
        assertEquals(listOf("b", "c"), letters.subList(1, 3))
        // listIterator(2).previous yields the element just before index 2.
        assertEquals("b", letters.listIterator(2).previous())
        assertThrows(UnsupportedOperationException::class.java) { letters.set(0, "z") }
        assertThrows(UnsupportedOperationException::class.java) { letters.add("z") }

        // Yields its one element once even when it is null, then throws NoSuchElementException;
        // remove is unsupported.
        val once = SingletonIterator(null)
        assertTrue(once.hasNext())
        assertNull(once.next())
        assertFalse(once.hasNext())
        assertThrows(NoSuchElementException::class.java) { once.next() }
        assertThrows(UnsupportedOperationException::class.java) { once.remove() }

        // KeyValuePair equals a standard map entry with the same key and value, and is
        // Serializable.
        assertEquals(mapOf("k" to 1).entries.single(), KeyValuePair("k", 1))
        assertTrue(KeyValuePair("k", 1) is java.io.Serializable)

        // clone copies the held container once, while getContainer returns it without copying.
        val wrapper = CloneableWrapper(Counter())
        assertEquals(1, (wrapper.clone() as Counter).copies)
        assertEquals(0, ((wrapper as ContainerProvider).getContainer() as Counter).copies)

        // isIntegral is true for whole values including 0.0, and false for fractions and NaN.
        assertTrue(DoubleUtils.isIntegral(6.0))
        assertFalse(DoubleUtils.isIntegral(2.5))
        assertFalse(DoubleUtils.isIntegral(Double.NaN))
        assertTrue(DoubleUtils.isIntegral(0.0))
    }
}
