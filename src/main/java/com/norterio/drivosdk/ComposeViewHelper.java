/*
 * Puts composable content into a host view, reusing a root view found as its first child or adding
 * a new one, and reusing the wrapper cached in that root view's tag. The call that first flips
 * SnapshotManager.started also launches a snapshot-apply task on the main dispatcher, fed by a
 * channel, and registers a write observer.
 */
package com.norterio.drivosdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import ch.mobiliar.cleverDrive.R;

public abstract class ComposeViewHelper {
    public static final ViewGroup.LayoutParams LAYOUT_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    public static final CompositionWrapper setContent(ComposeHostView setContent, CompositionParent parent, ComposableContent content) {
        AtomicBoolean ensureInit = SnapshotManager.started;
        // Only the caller that flips the flag from false runs this setup, even under concurrent
        // calls.
        if (ensureInit.compareAndSet(false, true)) {
            LogSink channel = ChannelFactory.create(1, 6, null);
            CoroutineLauncher.launch(ChannelUtils.createScope(UiDispatchers.main.getValue()), null, null, new SnapshotApplyTask(channel, null), 3);
            SnapshotWriteObserver observer = new SnapshotWriteObserver(17, channel);
            // Reading and reassigning writeObservers under SnapshotState.lock keeps concurrent
            // registrations from overwriting each other.
            synchronized (SnapshotState.lock) {
                SnapshotState.writeObservers = ListUtils.plus(SnapshotState.writeObservers, observer);
            }
            SnapshotState.advance();
        }
        ComposeRootView rootView = null;
        if (setContent.getChildCount() > 0) {
            View childAt = setContent.getChildAt(0);
            if (childAt instanceof ComposeRootView) {
                rootView = (ComposeRootView) childAt;
            }
        } else {
            setContent.removeAllViews();
        }
        if (rootView == null) {
            rootView = new ComposeRootView(setContent.getContext(), parent.effectContext());
            setContent.addView(rootView.getView(), LAYOUT_PARAMS);
        }
        NodeApplier applier = new NodeApplier(rootView.getRoot());
        RootComposition composition = new RootComposition(parent, applier);
        // Repeat calls on the same root view find this tag and only replace the wrapper's content.
        Object tag = rootView.getView().getTag(R.id.wrapped_composition_tag);
        CompositionWrapper wrapper = tag instanceof CompositionWrapper ? (CompositionWrapper) tag : null;
        if (wrapper == null) {
            wrapper = new CompositionWrapper(rootView, composition);
            rootView.getView().setTag(R.id.wrapped_composition_tag, wrapper);
        }
        wrapper.setContent(content);
        return wrapper;
    }
}
