/*
 * Immutable value for one selection handle: which handle it is, its packed position, an anchor
 * code and visibility. equals compares all four fields, with position compared through
 * Offset.equalsImpl. hashCode chains the same fields with multiplier 31, and toString renders
 * position through Offset and the anchor as a name.
 */
package com.norterio.drivosdk;

public final class SelectionHandleInfo {
    public final Handle handle;
    /**
     * A long that packs an Offset, so it is compared and printed through the Offset helpers rather
     * than as a plain number.
     */
    public final long position;
    public final boolean visible;
    // 1 = Left, 2 = Middle, 3 = Right
    public final int anchor;

    public SelectionHandleInfo(final Handle handle, final long position, final int anchor, final boolean visible) {
        this.handle = handle;
        this.position = position;
        this.anchor = anchor;
        this.visible = visible;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SelectionHandleInfo)) {
            return false;
        }
        final SelectionHandleInfo selectionHandleInfo = (SelectionHandleInfo)o;
        // handle is compared by identity with !=, not with equals.
        if (this.handle != selectionHandleInfo.handle) {
            return false;
        }
        if (!Offset.equalsImpl(this.position, selectionHandleInfo.position)) {
            return false;
        }
        if (this.anchor != selectionHandleInfo.anchor) {
            return false;
        }
        return this.visible == selectionHandleInfo.visible;
    }

    @Override
    public final int hashCode() {
        // Chain: h is the handle's hash, position is mixed by longHash with h*31, the anchor hash
        // is added and the sum multiplied by 31, and the hash of visible is added last.
        final int hashCode = this.handle.hashCode();
        return Boolean.hashCode(this.visible) + ((HashUtils.enumHash(this.anchor) + HashCombiner.longHash(this.position, hashCode * 31, 31)) * 31);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("SelectionHandleInfo(handle=");
        sb.append(this.handle);
        sb.append(", position=");
        sb.append(Offset.toStringImpl(this.position));
        sb.append(", anchor=");
        final int m = this.anchor;
        String s;
        // Example: anchor 2 prints Middle, and any value outside 1 to 3 prints the text null.
        if (m != 1) {
            if (m != 2) {
                if (m != 3) {
                    s = "null";
                }
                else {
                    s = "Right";
                }
            }
            else {
                s = "Middle";
            }
        }
        else {
            s = "Left";
        }
        sb.append(s);
        sb.append(", visible=");
        sb.append(this.visible);
        sb.append(')');
        return sb.toString();
    }
}
