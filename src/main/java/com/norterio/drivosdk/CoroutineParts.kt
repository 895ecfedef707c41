package com.norterio.drivosdk

// kotlinx.coroutines' small types under the names that the compiled coroutine pieces use.

/** The mode of a task that the coroutine scheduler runs: [blocking] or not, see [TaskContextDefaults]. */
class TaskContext(@JvmField val blocking: Boolean)

/** A job's state while it has not completed. */
interface IncompleteState

/** A channel operation's failed result. */
open class FailedResult

/** An entry of a linked queue. */
interface QueueEntry

/** What reports a result to a [ResultCallback]. */
interface ResultSource

/** A value that [SingleValueWrapper] holds. */
interface WrappedValue

/** A node of a channel's waiting receivers. */
interface ChannelNode

/** A receiver's registration on a channel. */
interface ReceiverHandle

/** A session's contract with its owner. */
interface SessionContract

/** A handle on a running session. */
interface SessionHandle

