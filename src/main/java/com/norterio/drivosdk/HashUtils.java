package com.norterio.drivosdk;

import androidx.compose.ui.node.ComposeUiNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The small string and hash steps that the compiled data classes share in toString and hashCode,
 * and the layout node steps that the compiled screens share.
 */
public final class HashUtils {
    private HashUtils() {
    }

    public static String appendAndBuild(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String appendSuffix(StringBuilder sb, String value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    /** Appends value and the closing character, and gives the text. */
    public static String appendEnd(StringBuilder sb, int value, char end) {
        return sb.append(value).append(end).toString();
    }

    /** The hash of an enum constant's compiled int form. */
    public static int enumHash(int value) {
        return Integer.hashCode(value);
    }

    /** Adds value's hash to the running hash and multiplies by the factor. */
    public static int floatHash(float value, int hash, int factor) {
        return (hash + Float.hashCode(value)) * factor;
    }

    /** Adds value's hash to the running hash and multiplies by the factor. */
    public static int addIntHash(int value, int hash, int factor) {
        return (hash + Integer.hashCode(value)) * factor;
    }

    /** Remembers a layout node's compound key hash and sets it on the node. */
    public static void updateKeyHash(int hash, UiComposer composer, int value, Function2<ComposeUiNode, Integer, Unit> setter) {
        composer.composer.updateRememberedValue(hash);
        composer.composer.apply(value, setter);
    }

    /** Sets a layout node's modifier, then opens the group of the node's content under key. */
    public static void beginContent(int changed, SkippableContent materializer, UpdaterScope updater, UiComposer composer, int key) {
        materializer.invoke(updater, changed);
        composer.startGroup(key);
    }

    /** Ends four groups in turn, each a node when its flag is true. */
    public static void closeNodes(UiComposer composer, boolean first, boolean second, boolean third, boolean fourth) {
        composer.end(first);
        composer.end(second);
        composer.end(third);
        composer.end(fourth);
    }
}
