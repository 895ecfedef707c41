package com.norterio.drivosdk;

import androidx.compose.ui.node.ComposeUiNode;

/** Compose ui's layout node companion. */
public final class UiNodeHolder {
    public static final ComposeUiNode.Companion instance = ComposeUiNode.Companion;

    private UiNodeHolder() {
    }
}
