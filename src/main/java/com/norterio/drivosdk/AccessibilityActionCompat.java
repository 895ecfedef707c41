/*
 * Wraps an Android AccessibilityNodeInfo.AccessibilityAction together with an integer action id.
 * The static initializer builds an instance for each standard action and keeps some of them in
 * public constants. Equality and hashing depend only on the wrapped platform object, not on
 * actionId. toString looks up a symbolic name from the id through ActionSymbols and falls back to
 * the action's label when that name is "ACTION_UNKNOWN".
 */
package com.norterio.drivosdk;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityViewCommand.MoveAtGranularityArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.MoveHtmlArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.MoveWindowArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.ScrollToPositionArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.SetProgressArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.SetSelectionArguments;
import androidx.core.view.accessibility.AccessibilityViewCommand.SetTextArguments;

public final class AccessibilityActionCompat {

    /**
     * Built from id 64 with no label, so the constructor creates its platform action.
     */
    public static final AccessibilityActionCompat ACTION_ACCESSIBILITY_FOCUS;

    /**
     * Built from id 128 with no label.
     */
    public static final AccessibilityActionCompat ACTION_CLEAR_ACCESSIBILITY_FOCUS;

    /**
     * Built from id 4096; ACTION_SCROLL_BACKWARD below uses 8192 in the same way.
     */
    public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;

    public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;

    /**
     * This constant and the next three wrap the platform's predefined scroll actions directly
     * rather than building new ones.
     */
    public static final AccessibilityActionCompat ACTION_SCROLL_UP;
    public static final AccessibilityActionCompat ACTION_SCROLL_LEFT;
    public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
    public static final AccessibilityActionCompat ACTION_SCROLL_RIGHT;

    static {
        // Passing only an id and a null label leaves the action argument null, so each of these
        // gets a freshly built platform action.
        new AccessibilityActionCompat(1, null);
        new AccessibilityActionCompat(2, null);
        new AccessibilityActionCompat(4, null);
        new AccessibilityActionCompat(8, null);
        new AccessibilityActionCompat(16, null);
        new AccessibilityActionCompat(32, null);
        ACTION_ACCESSIBILITY_FOCUS = new AccessibilityActionCompat(64, null);
        ACTION_CLEAR_ACCESSIBILITY_FOCUS = new AccessibilityActionCompat(128, null);
        // The four-argument form with a null action still builds the platform action from the id;
        // the last argument names the command-arguments type the action expects.
        new AccessibilityActionCompat(null, 256, null, MoveAtGranularityArguments.class);
        new AccessibilityActionCompat(null, 512, null, MoveAtGranularityArguments.class);
        new AccessibilityActionCompat(null, 1024, null, MoveHtmlArguments.class);
        new AccessibilityActionCompat(null, 2048, null, MoveHtmlArguments.class);
        ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(4096, null);
        ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(8192, null);
        new AccessibilityActionCompat(16384, null);
        new AccessibilityActionCompat(32768, null);
        new AccessibilityActionCompat(65536, null);
        new AccessibilityActionCompat(null, 131072, null, SetSelectionArguments.class);
        new AccessibilityActionCompat(262144, null);
        new AccessibilityActionCompat(524288, null);
        new AccessibilityActionCompat(1048576, null);
        new AccessibilityActionCompat(null, 2097152, null, SetTextArguments.class);
        // Read once and reused for the version checks on the drag, text-suggestion and
        // scroll-in-direction actions.
        int sdk = Build.VERSION.SDK_INT;
        // Predefined platform action objects are stored as-is, and the android.R.id resource id
        // becomes actionId.
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN, android.R.id.accessibilityActionShowOnScreen, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION, android.R.id.accessibilityActionScrollToPosition, null, ScrollToPositionArguments.class);
        ACTION_SCROLL_UP = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, android.R.id.accessibilityActionScrollUp, null, null);
        ACTION_SCROLL_LEFT = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, android.R.id.accessibilityActionScrollLeft, null, null);
        ACTION_SCROLL_DOWN = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, android.R.id.accessibilityActionScrollDown, null, null);
        ACTION_SCROLL_RIGHT = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, android.R.id.accessibilityActionScrollRight, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP, android.R.id.accessibilityActionPageUp, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN, android.R.id.accessibilityActionPageDown, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT, android.R.id.accessibilityActionPageLeft, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT, android.R.id.accessibilityActionPageRight, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK, android.R.id.accessibilityActionContextClick, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS, android.R.id.accessibilityActionSetProgress, null, SetProgressArguments.class);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW, android.R.id.accessibilityActionMoveWindow, null, MoveWindowArguments.class);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP, android.R.id.accessibilityActionShowTooltip, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP, android.R.id.accessibilityActionHideTooltip, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD, android.R.id.accessibilityActionPressAndHold, null, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER, android.R.id.accessibilityActionImeEnter, null, null);
        // Below SDK 32 the platform constant is replaced by null, so the constructor builds a new
        // AccessibilityAction from the resource id with a null label instead.
        new AccessibilityActionCompat(sdk >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null, android.R.id.accessibilityActionDragStart, null, null);
        new AccessibilityActionCompat(sdk >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null, android.R.id.accessibilityActionDragDrop, null, null);
        new AccessibilityActionCompat(sdk >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null, android.R.id.accessibilityActionDragCancel, null, null);
        new AccessibilityActionCompat(sdk >= 33 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null, android.R.id.accessibilityActionShowTextSuggestions, null, null);
        // On SDK 34 and later the platform object comes from AccessibilityHelper; on earlier
        // versions one is built from the resource id.
        new AccessibilityActionCompat(sdk >= 34 ? AccessibilityHelper.getScrollInDirectionAction() : null, android.R.id.accessibilityActionScrollInDirection, null, null);
    }

    /**
     * Never null after construction, because a null argument is replaced with a new
     * AccessibilityAction.
     */
    public final Object action;

    /**
     * Kept separately for toString's symbolic-name lookup; equals and hashCode ignore it.
     */
    public final int actionId;

    /**
     * Delegates with a null action, so the platform action is built from actionId and label.
     */
    public AccessibilityActionCompat(int actionId, CharSequence label) {
        this(null, actionId, label, null);
    }

    /**
     * When action is given, it is stored unchanged and actionId is taken as passed, so the caller
     * must keep the two consistent.
     */
    public AccessibilityActionCompat(Object action, int actionId, CharSequence label, Class commandArgumentsClass) {
        this.actionId = actionId;
        if (action == null) {
            this.action = new AccessibilityNodeInfo.AccessibilityAction(actionId, label);
        } else {
            this.action = action;
        }
    }

    /**
     * Two instances are equal when their wrapped actions are equal by action.equals. Two null
     * actions also count as equal.
     */
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof AccessibilityActionCompat)) {
            return false;
        }

        Object downCasted = ((AccessibilityActionCompat) other).action;

        if (this.action == null) {
            if (downCasted != null) {
                return false;
            }

        } else if (!this.action.equals(downCasted)) {
            return false;
        }
        return true;
    }

    /**
     * Matches equals by hashing only the wrapped action, using 0 for null.
     */
    public final int hashCode() {
        return action != null ? action.hashCode() : 0;
    }

    /**
     * For example, an id that ActionSymbols maps to a known name prints that name. An unknown id
     * built with the label "Archive" prints "AccessibilityActionCompat: Archive".
     */
    public final String toString() {
        StringBuilder builder = new StringBuilder("AccessibilityActionCompat: ");

        String actionSymbolicName = ActionSymbols.getActionSymbolicName(actionId);

        // Only when the name is ACTION_UNKNOWN is action cast to AccessibilityAction. An object of
        // another type passed to the four-argument constructor would throw ClassCastException
        // here.
        if (actionSymbolicName.equals("ACTION_UNKNOWN") && ((AccessibilityNodeInfo.AccessibilityAction) action).getLabel() != null) {
            actionSymbolicName = ((AccessibilityNodeInfo.AccessibilityAction) action).getLabel().toString();
        }

        builder.append(actionSymbolicName);

        return builder.toString();
    }
}
