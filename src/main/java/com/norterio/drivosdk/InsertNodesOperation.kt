/*
 * Moves the slot writer forward from its current group to the group marked by an anchor, and on
 * the way calls down on the applier for each node group that encloses the anchor. It also computes
 * where, among its sibling nodes, an insertion at that anchor falls. Slot 0 holds the IntHolder
 * that receives this index, and slot 1 holds the anchor. The index is found in two passes over the
 * writer. The first counts the nodes from the nearest enclosing node group up to the current
 * group, and the second walks from there to the anchor.
 */
package com.norterio.drivosdk

import androidx.compose.runtime.Applier

internal class InsertNodesOperation(base: Int, size: Int, offset: Int) :
    Operation(base, size, offset) {
    /**
     * Gives names to the two object slots read in apply, and any other index falls back to the
     * base class.
     */
    override fun getParameterName(i: Int): String {
        return when (i) {
            0 -> "effectiveNodeIndexOut"
            1 -> "anchor"
            else -> super.getParameterName(i)
        }
    }

    override fun apply(
        frame: OperationArgs,
        parameters: Applier<*>,
        snapshotTable: SlotWriter,
        compositionContext: OperationContext
    ) {
        val effectiveNodeIndexOut = frame.getObject(0) as IntHolder
        val anchor = frame.getObject(1) as Anchor
        @Suppress("UNCHECKED_CAST")
        val applier = parameters as Applier<Any?>

        val anchorLocation = snapshotTable.anchorIndex(anchor)
        // Only forward movement is supported, so the anchor must resolve to a group strictly after
        // the current one.
        runtimeCheck(snapshotTable.currentGroup < anchorLocation)
        positionToParentOf(snapshotTable, applier, anchorLocation)

        // Count the nodes from the nearest enclosing node group up to the current group.
        var effectiveNodeIndex = 0
        // Climbs the parents until it reaches a node group or -1 at the root, and the scan then
        // starts at the first group after it.
        var current = snapshotTable.parent
        while (current >= 0) {
            if (isNode(snapshotTable.groups, snapshotTable.groupIndexToAddress(current))) break
            current = snapshotTable.parent(snapshotTable.groups, current)
        }
        var nodeIndex = current + 1
        val currentNode = snapshotTable.currentGroup
        while (nodeIndex < currentNode) {
            if (snapshotTable.indexInGroup(currentNode, nodeIndex)) {
                // This group encloses the current group - descend into it.
                if (isNode(snapshotTable.groups, snapshotTable.groupIndexToAddress(nodeIndex)))
                    // Nodes inside a newly entered node are counted from zero.
                    effectiveNodeIndex = 0
                nodeIndex++
            } else {
                // This group lies before the current group - add its nodes and skip it.
                effectiveNodeIndex +=
                    if (isNode(snapshotTable.groups, snapshotTable.groupIndexToAddress(nodeIndex)))
                        // A node group counts as one node, while any other group adds the nodes it
                        // contains, so a plain group with nodeCount 3 adds 3.
                        1
                    else
                        nodeCount(snapshotTable.groups, snapshotTable.groupIndexToAddress(nodeIndex))
                // Jumps past the whole subtree, so at nodeIndex 5 with groupSize 4 the next group
                // checked is 9.
                nodeIndex += snapshotTable.groupSize(nodeIndex)
            }
        }
        // Move forward to the anchor, entering node groups on the applier along the way.
        while (snapshotTable.currentGroup < anchorLocation) {
            if (snapshotTable.indexInGroup(anchorLocation, snapshotTable.currentGroup)) {
                val insertIndex = snapshotTable.currentGroup
                if (insertIndex < snapshotTable.currentGroupEnd &&
                    isNode(snapshotTable.groups, snapshotTable.groupIndexToAddress(insertIndex))
                ) {
                    applier.down(snapshotTable.node(snapshotTable.currentGroup))
                    effectiveNodeIndex = 0
                }
                snapshotTable.startGroup()
            } else {
                // skipGroup returns a count that is added to the index, just as the first pass
                // adds the node count of each skipped group.
                effectiveNodeIndex += snapshotTable.skipGroup()
            }
        }
        // Landing anywhere but exactly on the anchor means the anchor is not the start of a group
        // on this path.
        runtimeCheck(snapshotTable.currentGroup == anchorLocation)

        effectiveNodeIndexOut.value = effectiveNodeIndex
    }

    companion object {
        val DEFAULT = InsertNodesOperation(base = 0, size = 2, offset = 1)
    }
}
