/*
 * Adapts Compose ui's applier for one root LayoutNode to the UiApplier interface. Every call goes
 * unchanged to a single applier that the constructor creates. The composition drives it:
 * onBeginChanges, then down and up to move through the tree, inserts, removes and moves at the
 * current node, then onEndChanges.
 */
package com.norterio.drivosdk;

import androidx.compose.ui.node.LayoutNode;

/** Compose ui's applier of a root layout node, as a {@link UiApplier}. */
public final class NodeApplier implements UiApplier<LayoutNode> {
    /**
     * Fully qualified because it shares its simple name with the UiApplier interface this class
     * implements.
     */
    private final androidx.compose.ui.node.UiApplier applier;

    public NodeApplier(LayoutNode root) {
        // The root is the current node until down moves the applier lower in the tree.
        applier = new androidx.compose.ui.node.UiApplier(root);
    }

    @Override
    public LayoutNode getCurrent() {
        return applier.getCurrent();
    }

    @Override
    public void onBeginChanges() {
        applier.onBeginChanges();
    }

    @Override
    public void onEndChanges() {
        applier.onEndChanges();
    }

    @Override
    public void down(LayoutNode node) {
        applier.down(node);
    }

    @Override
    public void up() {
        applier.up();
    }

    @Override
    public void insertTopDown(int index, LayoutNode instance) {
        applier.insertTopDown(index, instance);
    }

    @Override
    public void insertBottomUp(int index, LayoutNode instance) {
        applier.insertBottomUp(index, instance);
    }

    @Override
    public void remove(int index, int count) {
        // Removes count children of the current node, starting at index.
        applier.remove(index, count);
    }

    @Override
    public void move(int from, int to, int count) {
        applier.move(from, to, count);
    }

    @Override
    public void clear() {
        applier.clear();
    }
}
