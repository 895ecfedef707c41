package com.norterio.drivosdk;

import androidx.compose.ui.node.ComposeUiNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Sets a layout node's compound key hash. */
public final class KeySetter implements Function2<ComposeUiNode, Integer, Unit> {
    private final Function2<ComposeUiNode, Integer, Unit> setter;

    public KeySetter(Function2<ComposeUiNode, Integer, Unit> setter) {
        this.setter = setter;
    }

    @Override
    public Unit invoke(ComposeUiNode node, Integer hash) {
        return setter.invoke(node, hash);
    }
}
