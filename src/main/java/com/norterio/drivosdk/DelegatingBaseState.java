/*
 * Base for a media source that wraps exactly one child source and passes most queries to it.
 * prepareInternal stores the observer, creates a looper handler and calls start(), whose default
 * runs launchDelegate to prepare the delegate as the only child, under a null id. Child timelines
 * arrive through onChildTimeline and are forwarded to the abstract onDelegateResult. Media times
 * and window indices pass through unchanged, while period ids go through the overridable
 * transformResult.
 */
package com.norterio.drivosdk;

public abstract class DelegatingBaseState extends CompositeSource {
    public final PlaybackSource delegate;

    public DelegatingBaseState(PlaybackSource delegate) {
        this.delegate = delegate;
    }

    /**
     * Overridable hook; by default the delegate is prepared at once.
     */
    public void start() {
        launchDelegate();
    }

    @Override
    public final PlaybackTimeline initialTimeline() {
        return delegate.initialTimeline();
    }

    @Override
    public final MediaEntry mediaEntry() {
        return delegate.mediaEntry();
    }

    @Override
    public final boolean hasSingleWindow() {
        return delegate.hasSingleWindow();
    }

    @Override
    public final void prepareInternal(TransferObserver observer) {
        this.transferObserver = observer;
        // The observer and handler are assigned before start() runs, so both are set when the
        // child is prepared.
        this.eventHandler = PlayerUtil.newLooperHandler(null);
        start();
    }

    @Override
    public void updateMediaEntry(MediaEntry entry) {
        this.delegate.updateMediaEntry(entry);
    }

    @Override
    public final PeriodId childPeriodId(Object childId, PeriodId periodId) {
        return transformResult(periodId);
    }

    @Override
    public final long childMediaTime(long j, Object childId) {
        return j;
    }

    @Override
    public final int childWindowIndex(int i, Object childId) {
        return i;
    }

    @Override
    public final void onChildTimeline(Object childId, PlaybackSource source, PlaybackTimeline timeline) {
        onDelegateResult(timeline);
    }

    public PeriodId transformResult(PeriodId periodId) {
        return periodId;
    }

    public abstract void onDelegateResult(PlaybackTimeline result);

    public final void launchDelegate() {
        prepareChild(null, this.delegate);
    }
}
