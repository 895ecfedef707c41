/*
 * Stand-in: the media player engine's media sources as the delegating source (DelegatingBaseState)
 * builds on them: a playback source with its timeline, media entry and period ids, the composite
 * source that prepares child sources, the transfer observer, and the engine's looper handler.
 */
package com.norterio.drivosdk

import android.os.Handler
import android.os.Looper

/** What a source plays, as windows and periods. */
open class PlaybackTimeline

/** The media item that a source plays. */
open class MediaEntry

/** A period of a timeline, as media is asked for. */
open class PeriodId

/** Told of the bytes that a source loads. */
interface TransferObserver

/** A source of media to play; once prepared, it tells its listener each timeline it comes to. */
abstract class PlaybackSource {
    private var listener: ((PlaybackSource, PlaybackTimeline) -> Unit)? = null

    /** The timeline before preparing, if the source knows one. */
    abstract fun initialTimeline(): PlaybackTimeline?

    abstract fun mediaEntry(): MediaEntry

    abstract fun hasSingleWindow(): Boolean

    abstract fun updateMediaEntry(entry: MediaEntry)

    abstract fun prepareInternal(observer: TransferObserver?)

    /** Prepares the source; [listener] gets its timelines. */
    fun prepare(observer: TransferObserver?, listener: (PlaybackSource, PlaybackTimeline) -> Unit) {
        this.listener = listener
        prepareInternal(observer)
    }

    /** Hands a new [timeline] to the listener. */
    protected fun refreshTimeline(timeline: PlaybackTimeline) {
        listener?.invoke(this, timeline)
    }
}

/** A source made of child sources, each under an id. */
abstract class CompositeSource : PlaybackSource() {
    @JvmField
    var transferObserver: TransferObserver? = null

    @JvmField
    var eventHandler: Handler? = null

    /** The child's period id for [periodId] of this source. */
    abstract fun childPeriodId(childId: Any?, periodId: PeriodId): PeriodId?

    abstract fun childMediaTime(timeUs: Long, childId: Any?): Long

    abstract fun childWindowIndex(index: Int, childId: Any?): Int

    /** Child [childId] came to [timeline]. */
    abstract fun onChildTimeline(childId: Any?, source: PlaybackSource, timeline: PlaybackTimeline)

    /** Prepares [source] as child [childId]; its timelines come to [onChildTimeline]. */
    fun prepareChild(childId: Any?, source: PlaybackSource) {
        source.prepare(transferObserver) { child, timeline -> onChildTimeline(childId, child, timeline) }
    }
}

object PlayerUtil {
    /** A handler on the current thread's looper, else on the main looper. */
    @JvmStatic
    fun newLooperHandler(callback: Handler.Callback?) = Handler(Looper.myLooper() ?: Looper.getMainLooper(), callback)
}
