package com.norterio.drivosdk;

import androidx.compose.runtime.Applier;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocal;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.ScopeUpdateScope;

import kotlin.jvm.functions.Function0;

/**
 * The runtime's composer as the compiled screens use it: its group, node, slot and local calls
 * under their names, and its applier, insert mode and compound key hash as fields, kept current by
 * the calls that change them.
 */
public final class UiComposer {
    public final Composer composer;
    public final Applier<?> applier;
    public boolean inserting;
    public int keyHash;

    public UiComposer(Composer composer) {
        this.composer = composer;
        applier = composer.getApplier();
        sync();
    }

    private void sync() {
        inserting = composer.getInserting();
        keyHash = composer.getCompoundKeyHash();
    }

    public void startGroup(int key) {
        composer.startReplaceableGroup(key);
        sync();
    }

    /** Ends the group that was started last: a node when node is true, else a replaceable group. */
    public void end(boolean node) {
        if (node) {
            composer.endNode();
        } else {
            composer.endReplaceableGroup();
        }
        sync();
    }

    public void startRestartGroup(int key) {
        composer.startRestartGroup(key);
        sync();
    }

    public RestartScope endRestartGroup() {
        ScopeUpdateScope scope = composer.endRestartGroup();
        sync();
        return scope == null ? null : new RestartScope(scope);
    }

    public void startNode() {
        composer.startNode();
        sync();
    }

    public <T> void createNode(Function0<? extends T> factory) {
        composer.createNode(factory);
    }

    public void useNode() {
        composer.useNode();
    }

    public boolean changed(Object value) {
        return composer.changed(value);
    }

    public boolean isSkipping() {
        return composer.getSkipping();
    }

    public void skipToGroupEnd() {
        composer.skipToGroupEnd();
        sync();
    }

    public CompositionLocalMap localMap() {
        return composer.getCurrentCompositionLocalMap();
    }

    /** The next remembered value, or ComposerSentinels.empty when nothing is remembered yet. */
    public Object nextSlot() {
        Object value = composer.rememberedValue();
        return value == Composer.Companion.getEmpty() ? ComposerSentinels.empty : value;
    }

    public void storeSlot(Object value) {
        composer.updateRememberedValue(value);
    }

    public Object readLocal(LocalKey key) {
        return key.read(composer);
    }

    public <T> T consume(CompositionLocal<T> key) {
        return composer.consume(key);
    }

    public Object rememberedValue() {
        return composer.rememberedValue();
    }

    public void updateRememberedValue(Object value) {
        composer.updateRememberedValue(value);
    }

    /** Ends the group that was started last, as end does. */
    public void endGroup(boolean node) {
        end(node);
    }
}
