/*
 * Stand-in: the Compose runtime's change list operations, with the argument frame that they read
 * and the names their compiled forms give them (Operation, ComposeOperation, SlotOperation).
 */
package com.norterio.drivosdk

import androidx.compose.runtime.Applier

/** An operation's arguments: its ints and its objects, by parameter index. */
class OperationArgs(private val ints: IntArray, private val objects: Array<Any?>) {
    fun getInt(index: Int) = ints[index]

    fun getObject(index: Int) = objects[index]

    fun argAt(index: Int) = getObject(index)
}

/** What tracks the values that an operation remembers and forgets. */
interface RememberTracker

typealias OperationContext = RememberTracker

/** An operation on a slot table with [ints] int and [objects] object parameters; [defaults] is the compiled default mask. */
abstract class Operation(val ints: Int, val objects: Int, defaults: Int) {
    open fun getParameterName(i: Int) = "object $i"

    abstract fun apply(frame: OperationArgs, parameters: Applier<*>, snapshotTable: SlotWriter, compositionContext: OperationContext)
}

abstract class ComposeOperation(val ints: Int, val objects: Int, defaults: Int) {
    open fun getArgumentName(parameterIndex: Int) = "object $parameterIndex"

    abstract fun execute(context: OperationArgs, applier: NodeApplier?, slots: SlotWriter, rememberTracker: RememberTracker?)
}

abstract class SlotOperation(val ints: Int, val objects: Int, defaults: Int) {
    open fun paramName(i: Int) = "object $i"

    abstract fun execute(args: OperationArgs, applier: UiApplier<*>?, writer: SlotTableWriter, tracker: RememberTracker?)
}

/** An int holder that an operation writes its result in. */
class IntHolder(var value: Int = 0)

/** A composition that anchors are attached to. */
interface CompositionRef

interface CompositionAnchor {
    fun attach(composition: CompositionRef)
}

object ParameterIndex {
    @JvmStatic
    fun isSame(first: Int, second: Int) = first == second
}

object ParamKeys {
    @JvmStatic
    fun matches(first: Int, second: Int) = ParameterIndex.isSame(first, second)
}
