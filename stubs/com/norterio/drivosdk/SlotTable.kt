/*
 * Stand-in: the Compose runtime's slot table and its writer, with the members that the compiled
 * runtime operations call. A table's groups lie in depth-first order, each with its key, size,
 * parent, node and node count; an anchor stays with its group when groups move; the writer walks
 * the table forward, entering and skipping groups, and takes groups over from another table.
 */
package com.norterio.drivosdk

import androidx.compose.runtime.Applier

/** The fields of a group in [SlotWriter.groups]: key, size, parent index and info (node flag and node count). */
internal const val GROUP_FIELDS = 4
private const val KEY = 0
private const val SIZE = 1
private const val PARENT = 2
private const val INFO = 3
private const val NODE_BIT = 0x40000000

/** A group: its key, its node when it is a node group, and the groups inside it. */
class Group(val key: Int, val node: Any? = null, children: List<Group> = emptyList()) {
    internal val children = children.toMutableList()
    internal var parent: Group? = null

    init {
        children.forEach { it.parent = this }
    }

    internal val isNode get() = node != null
    internal val size: Int get() = 1 + children.sumOf { it.size }

    /** The nodes that the group's content adds to the nearest node: one for each node group, the node count of the others. */
    internal val nodeCount: Int get() = children.sumOf { if (it.isNode) 1 else it.nodeCount }
}

interface SlotAnchor

/** Where a group is, whichever table holds it and wherever it moves. */
class Anchor internal constructor(internal val group: Group) : SlotAnchor, CompositionAnchor {
    /** The composition that the anchored group belongs to, once attached. */
    var composition: CompositionRef? = null
        private set

    override fun attach(composition: CompositionRef) {
        this.composition = composition
    }
}

interface SlotTableData {
    fun anchorIndex(anchor: SlotAnchor): Int
}

class SlotTable(groups: List<Group>) : SlotTableData {
    private val root = Group(0, null, groups)

    internal val flat: List<Group>
        get() = mutableListOf<Group>().apply {
            fun walk(group: Group) {
                add(group)
                group.children.forEach(::walk)
            }
            root.children.forEach(::walk)
        }

    val size get() = flat.size

    /** The group at [index]; -1 is the table's root, the parent of its top-level groups. */
    internal fun groupAt(index: Int) = if (index < 0) root else flat[index]

    internal fun indexOf(group: Group?) = if (group == null || group === root) -1 else flat.indexOf(group)

    fun anchor(index: Int) = Anchor(groupAt(index))

    /** The group's index in this table, -1 when another table holds it. */
    override fun anchorIndex(anchor: SlotAnchor) = flat.indexOf((anchor as Anchor).group)

    val groups: IntArray
        get() = flat.let { groups ->
            IntArray(groups.size * GROUP_FIELDS).also { fields ->
                groups.forEachIndexed { index, group ->
                    val address = index * GROUP_FIELDS
                    fields[address + KEY] = group.key
                    fields[address + SIZE] = group.size
                    fields[address + PARENT] = groups.indexOf(group.parent)
                    fields[address + INFO] = (if (group.isNode) NODE_BIT else 0) or group.nodeCount
                }
            }
        }
}

interface SlotTableWriter {
    fun beginInsert()

    /** Moves the group at [index] of [table], with its content, to the writer's position. */
    fun moveFrom(table: SlotTableData, index: Int)

    fun endInsert()
}

/** Walks [table] forward from its first group: [currentGroup] is the next group, [parent] the group it is in. */
class SlotWriter(val table: SlotTable) : SlotTableWriter {
    var currentGroup = 0
        private set
    var parent = -1
        private set
    private var inserts = 0

    val currentGroupEnd get() = if (parent < 0) table.size else parent + groupSize(parent)
    val groups get() = table.groups

    fun groupIndexToAddress(index: Int) = index

    fun parent(groups: IntArray, index: Int) = groups[index * GROUP_FIELDS + PARENT]

    fun anchorIndex(anchor: Anchor) = table.anchorIndex(anchor)

    fun groupSize(index: Int) = table.groupAt(index).size

    fun isNode(index: Int) = index >= 0 && table.groupAt(index).isNode

    fun node(index: Int) = table.groupAt(index).node

    fun indexInParent(index: Int) = index > parent && index < currentGroupEnd

    fun indexInGroup(index: Int, group: Int) = index > group && index < group + groupSize(group)

    fun startGroup() {
        runtimeCheck(currentGroup < currentGroupEnd)
        parent = currentGroup++
    }

    /** Skips the current group; gives the nodes it adds to its parent's node. */
    fun skipGroup(): Int {
        val group = table.groupAt(currentGroup)
        currentGroup += group.size
        return if (group.isNode) 1 else group.nodeCount
    }

    fun skipToGroupEnd() {
        currentGroup = currentGroupEnd
    }

    fun endGroup() {
        runtimeCheck(currentGroup == currentGroupEnd)
        currentGroup = currentGroupEnd
        parent = table.indexOf(table.groupAt(parent).parent)
    }

    override fun beginInsert() {
        inserts++
    }

    override fun moveFrom(table: SlotTableData, index: Int) {
        runtimeCheck(inserts > 0)
        val group = (table as SlotTable).groupAt(index)
        group.parent!!.children.remove(group)
        val into = this.table.groupAt(parent)
        val at = if (currentGroup < currentGroupEnd) into.children.indexOf(this.table.groupAt(currentGroup)) else into.children.size
        into.children.add(at, group)
        group.parent = into
        currentGroup += group.size
    }

    override fun endInsert() {
        runtimeCheck(inserts > 0)
        inserts--
    }
}

fun isNode(groups: IntArray, address: Int) = groups[address * GROUP_FIELDS + INFO] and NODE_BIT != 0

fun nodeCount(groups: IntArray, address: Int) = groups[address * GROUP_FIELDS + INFO] and (NODE_BIT - 1)

fun runtimeCheck(value: Boolean) = check(value) { "Check failed" }

/** Ends groups until [index] is in the writer's current group, moving [applier] up out of each node group that ends. */
fun positionToParentOf(slots: SlotWriter, applier: Applier<Any?>, index: Int) {
    while (!slots.indexInParent(index)) {
        slots.skipToGroupEnd()
        if (slots.isNode(slots.parent)) applier.up()
        slots.endGroup()
    }
}
