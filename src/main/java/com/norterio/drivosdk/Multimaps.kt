package com.norterio.drivosdk

import java.util.RandomAccess

// Guava's map-based list multimap and its views, and Kotlin's read-only list pieces, under the
// names that the compiled collection helpers call them by.

/**
 * A list multimap over [backingMap]: each key's values in a list, and [totalSize] the number of
 * values of all keys, which the views keep in step.
 */
class ListMultimapCore(@JvmField val backingMap: MutableMap<Any?, MutableCollection<Any?>>) {
    @JvmField
    var totalSize = backingMap.values.sumOf { it.size }

    @JvmField
    var keySetCache: MutableSet<Any?>? = null

    fun createCollection(): MutableCollection<Any?> = ArrayList()

    fun clearAll() {
        backingMap.values.forEach { it.clear() }
        backingMap.clear()
        totalSize = 0
    }

    /** The keys; removing one removes its values. */
    fun createKeySet(): MutableSet<Any?> = object : AbstractMutableSet<Any?>() {
        override val size get() = backingMap.size

        override fun add(element: Any?) = throw UnsupportedOperationException()

        override fun iterator() = object : MutableIterator<Any?> {
            private val entries = backingMap.entries.iterator()
            private var current: MutableCollection<Any?>? = null

            override fun hasNext() = entries.hasNext()

            override fun next() = entries.next().also { current = it.value }.key

            override fun remove() {
                entries.remove()
                totalSize -= current!!.size
                current!!.clear()
            }
        }
    }
}

/** A key's values as a list that writes through to [multimap], dropping the key when its last value goes. */
open class WrappedList(
    private val multimap: ListMultimapCore,
    private val key: Any?,
    private val delegate: MutableList<Any?>,
    ancestor: WrappedList?,
) : AbstractMutableList<Any?>() {
    override val size get() = delegate.size

    override fun get(index: Int) = delegate[index]

    override fun set(index: Int, element: Any?) = delegate.set(index, element)

    override fun add(index: Int, element: Any?) {
        val wasEmpty = delegate.isEmpty()
        delegate.add(index, element)
        multimap.totalSize++
        if (wasEmpty) multimap.backingMap[key] = delegate
    }

    override fun removeAt(index: Int) = delegate.removeAt(index).also {
        multimap.totalSize--
        if (delegate.isEmpty()) multimap.backingMap.remove(key)
    }
}

class RandomAccessWrappedList(multimap: ListMultimapCore, key: Any?, delegate: MutableList<Any?>, ancestor: WrappedList?) :
    WrappedList(multimap, key, delegate, ancestor), RandomAccess

/** Walks a multimap's map view: each entry's values as a wrapped list; remove removes the key with its values. */
class EntryIterator(private val owner: WrappedMultimapMap) : MutableIterator<Any?> {
    @Suppress("UNCHECKED_CAST")
    private val entries = (owner.wrappedMap as MutableMap<Any?, Any?>).entries.iterator()
    private var current: MutableCollection<*>? = null

    override fun hasNext() = entries.hasNext()

    override fun next(): Any? = entries.next().let {
        current = it.value as MutableCollection<*>
        owner.wrapEntry(it)
    }

    override fun remove() {
        entries.remove()
        owner.multimap.totalSize -= current!!.size
        current!!.clear()
    }
}

/** A multimap map view's values: each key's wrapped list. */
class ValuesView(private val map: WrappedMultimapMap) : AbstractMutableCollection<Any?>() {
    override val size get() = map.size

    override fun add(element: Any?) = throw UnsupportedOperationException()

    override fun iterator() = object : MutableIterator<Any?> {
        private val entries = map.entries.iterator()

        override fun hasNext() = entries.hasNext()

        override fun next() = (entries.next() as Map.Entry<*, *>).value

        override fun remove() = entries.remove()
    }
}

/** A map entry, as the multimap views make them. */
interface KeyValue : Map.Entry<Any?, Any?>

object EmptyIterator : Iterator<Any?> {
    override fun hasNext() = false

    override fun next() = throw NoSuchElementException()
}

/** Walks a list from [index] by position. */
open class ReadOnlyIterator(protected var index: Int, protected val list: List<*>) : Iterator<Any?> {
    override fun hasNext() = index < list.size

    override fun next(): Any? = if (hasNext()) list[index++] else throw NoSuchElementException()
}

class ReadOnlyListIterator(list: List<*>, index: Int) : ReadOnlyIterator(index, list), ListIterator<Any?> {
    init {
        if (index < 0 || index > list.size) throw IndexOutOfBoundsException("index: $index, size: ${list.size}")
    }

    override fun hasPrevious() = index > 0

    override fun previous(): Any? = if (hasPrevious()) list[--index] else throw NoSuchElementException()

    override fun nextIndex() = index

    override fun previousIndex() = index - 1
}

/** Values that a builder holds and copies. */
interface Container {
    fun copy(): Container
}

fun interface ContainerProvider {
    fun getContainer(): Container
}

/** A builder of [container]'s values; [copy] gives a copy of them. */
abstract class BuilderBase(@JvmField protected val container: Container) {
    fun copy(): Any = container.copy()
}
