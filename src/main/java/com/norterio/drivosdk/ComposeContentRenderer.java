/*
 * One Function3 class serves as four different composable content lambdas, chosen by kind. Kind 0
 * lays out a support message form in a centered column, and kind 1 draws a vertically draggable
 * feedback sheet inside an AnimatedVisibility scope. Kind 2 adds one list button that opens a
 * link, and any other value shows an overview column fed by three model flows. The three arguments
 * are the lambda's receiver or parameter, the composer and a changed-flags int, and payload holds
 * the captured object that each kind casts to its own type. The group keys passed to startGroup
 * must stay the same across recompositions so that stored slots line up.
 */
package com.norterio.drivosdk;

import android.app.Activity;

import androidx.compose.animation.AnimatedVisibilityScope;
import androidx.compose.foundation.gestures.DraggableElement;
import androidx.compose.foundation.gestures.DraggableState;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.HorizontalAlignElement;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.unit.Density;

import ch.mobiliar.cleverDrive.R;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ComposeContentRenderer implements Function3<Object, Object, Object, Object> {
    /**
     * Selects which branch invoke runs. Any value other than 0, 1 or 2 falls to the default
     * branch.
     */
    public final int kind;
    /**
     * Captured object cast per kind: SupportFormState for 0, FeedbackSheet for 1, Activity for 2
     * and OverviewModel otherwise. A mismatched type fails with ClassCastException at the cast.
     */
    public final Object payload;

    public ComposeContentRenderer(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Modifier.Companion modifierRoot = Modifier.Companion;
        // The marker nextSlot returns while nothing has been stored yet. Comparing against it
        // makes the remembered values below be built only on first composition.
        EmptyMarker emptySlot = ComposerSentinels.empty;
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                InsetValues paddingValues = (InsetValues) obj;
                UiComposer composer = (UiComposer) obj2;
                int number = ((Number) obj3).intValue();
                Intrinsics.checkNotNullParameter(paddingValues, "paddingValues");
                // When bits 1 to 3 (mask 14) carry no change information from the caller, the
                // composer is asked whether paddingValues changed, and 4 is recorded for changed
                // or 2 for same.
                if ((number & 14) == 0) {
                    number |= composer.changed(paddingValues) ? 4 : 2;
                }
                // Content is skipped only when the flags masked with 91 equal 18 and the composer
                // allows skipping. For example, flags of 18 skip, while 4 (changed) or 2 (same)
                // from the step above give 0 and 2 after masking, so the column is emitted.
                if ((number & 91) == 18 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    UiModifier m = androidx.compose.foundation.layout.a.g(androidx.compose.foundation.layout.c.b, paddingValues);
                    LocalKey key = WindowInsetLocals.consumedInsets;
                    InsetsLambda pddValuesMapper = new InsetsLambda(5, paddingValues);
                    UiModifier paddingModifier = UiExtras.withInsets(m, pddValuesMapper);
                    Alignment.Horizontal horizontalAlignment = Alignment.Companion.getCenterHorizontally();
                    composer.startGroup(-483455358);
                    MeasurePolicy columnMeasurePolicy = ColumnLayouts.policy(Arrangement.INSTANCE.getTop(), horizontalAlignment, composer);
                    composer.startGroup(-1323940314);
                    int i = composer.keyHash;
                    CompositionLocalMap compositionLocalMap = composer.localMap();
                    ComposeUiNode.Companion.getClass();
                    Function0<ComposeUiNode> factory = ComposeUiNode.Companion.getConstructor();
                    SkippableContent measureBlocks = LayoutHelpers.materializer(paddingModifier);
                    // The node factory only works with the UI applier, so any other applier aborts
                    // composition here.
                    if (!(composer.applier instanceof UiApplier)) {
                        ComposablesKt.invalidApplier();
                        throw null;
                    }
                    composer.startNode();
                    // On first composition a new layout node is created; on recomposition the
                    // existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(factory);
                    } else {
                        composer.useNode();
                    }
                    NodeUpdater.set(composer, ComposeUiNode.Companion.getSetMeasurePolicy(), columnMeasurePolicy);
                    NodeUpdater.set(composer, ComposeUiNode.Companion.getSetResolvedCompositionLocals(), compositionLocalMap);
                    Function2<ComposeUiNode, Integer, Unit> setCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
                    // The composite key hash is written only when inserting or when the stored
                    // hash differs from keyHash, which avoids a node update when nothing changed.
                    if (composer.inserting || !Intrinsics.areEqual(composer.nextSlot(), Integer.valueOf(i))) {
                        HashUtils.updateKeyHash(i, composer, i, setCompositeKeyHash);
                    }
                    HashUtils.beginContent(0, measureBlocks, new UpdaterScope(composer), composer, 2058660585);
                    SupportFormState supportUiState = (SupportFormState) this.payload;
                    // The message field gets the current text and, as its change handler, a
                    // StateLambda over the form state. Its label and placeholder strings come from
                    // resources.
                    AppComposables.messageField(supportUiState.getMessage(), new StateLambda(2, supportUiState),
                            StringLookup.string(R.string.support_message, composer), null,
                            StringLookup.string(R.string.support_placeholder, composer), composer, 0);
                    composer.startGroup(-1836748422);
                    RichTextBuilder builder = new RichTextBuilder();
                    long fg;
                    // Each color branch opens its own group key so the composer keeps the error
                    // read and the default read apart. The end call that follows closes whichever
                    // group was opened.
                    if (supportUiState.isTooLong()) {
                        composer.startGroup(-1155332235);
                        fg = ((ColorSet) composer.readLocal(PaletteLocal.current)).errorColor;
                    } else {
                        composer.startGroup(-1155331044);
                        fg = ((ColorSet) composer.readLocal(PaletteLocal.current)).defaultColor;
                    }
                    composer.end(false);
                    // Color and weight both follow isTooLong: error color with strong weight when
                    // it is true, default color with regular weight otherwise.
                    Weight weight = supportUiState.isTooLong() ? Weight.strong : Weight.regular;
                    TextSpan span = new TextSpan(fg, 0L, weight, null, null, null, null, 0L, null, null, null, 0L, null, null, 65530);
                    // Push the span style for the counter value
                    StringBuilder text = builder.text;
                    int length = text.length();
                    // The range starts at the current text length and is closed by pop, so only
                    // the digits appended inside the try carry this style.
                    StyleRange range = new StyleRange(span, length, 0, 12);
                    ArrayList styleStack = builder.styleStack;
                    styleStack.add(range);
                    builder.spanStyles.add(range);
                    int styleIndex = styleStack.size() - 1;
                    StringBuilder appended;
                    // finally pops the style even if append throws, which keeps the builder's
                    // style stack balanced.
                    try {
                        appended = text.append(String.valueOf(supportUiState.getMessageLength()));
                    } finally {
                        builder.pop(styleIndex);
                    }
                    // The slash and the maximum are added after pop, so they carry no span. For
                    // example, a length of 130 and a maximum of 120 give "130/120", with only
                    // "130" styled.
                    appended.append("/" + supportUiState.getMaxLength());
                    RichText messageCounterText = builder.build();
                    composer.end(false);
                    UiModifier supportMessageModifier = androidx.compose.foundation.layout.a.k(androidx.compose.foundation.layout.a.k(new HorizontalAlignElement(Alignment.Companion.getEnd()), 0.0f, 10, 0.0f, 0.0f, 13), 0.0f, 0.0f, 20, 0.0f, 11);
                    TextStyles textStyles = (TextStyles) composer.readLocal(TextStyleLocal.current);
                    // The counter is drawn with the smallText style read from the current
                    // text-style local.
                    TextComposables.text(messageCounterText, supportMessageModifier, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, textStyles.smallText, composer, 0, 0);
                    // A weight-1 spacer takes up the column's remaining height and places the
                    // button below it at the bottom.
                    ByteReader.spacer(composer, ColumnArea.weight(modifierRoot, 1.0f));
                    composer.startGroup(773894976);
                    composer.startGroup(-492369756);
                    // The coroutine scope is created once from the composer and kept in a slot, so
                    // every recomposition hands the same scope to the button action.
                    Object cached = composer.nextSlot();
                    if (cached == emptySlot) {
                        TaskScope newScope = new TaskScope(EffectsKt.createCompositionCoroutineScope(EmptyCoroutineContext.INSTANCE, composer.composer));
                        ScopeHolder holder = new ScopeHolder(newScope);
                        composer.storeSlot(holder);
                        cached = holder;
                    }
                    composer.end(false);
                    ScopeBase scope = ((ScopeHolder) cached).scope;
                    composer.end(false);
                    DispatcherOwner dispatcherOwner = DispatcherLocals.current(composer);
                    // The dispatcher is null when no owner is provided, and ActionWrapper receives
                    // it as is.
                    Dispatcher dispatcher = dispatcherOwner != null ? dispatcherOwner.dispatcher() : null;
                    String buttonText = StringLookup.string(R.string.support_button, composer);
                    UiModifier btnModifier = SdkUtils.applyInsets(androidx.compose.foundation.layout.a.k(androidx.compose.foundation.layout.a.i(modifierRoot, 65, 0.0f, 2), 0.0f, 0.0f, 0.0f, 40, 7));
                    // The enabled state is read from the form state on each composition, so the
                    // button follows changes to the form.
                    boolean sendEnabled = supportUiState.isSendEnabled();
                    ActionWrapper actionWrapper = new ActionWrapper(scope, supportUiState, dispatcher, 1);
                    ButtonComposables.button(buttonText, btnModifier, sendEnabled, actionWrapper, composer, 0, 0);
                    HashUtils.closeNodes(composer, false, true, false, false);
                }
                return unit;
            }

            case 1: {
                AnimatedVisibilityScope animatedVisibility = (AnimatedVisibilityScope) obj;
                FeedbackSheet feedbackContainer = (FeedbackSheet) this.payload;
                UiComposer composer = (UiComposer) obj2;
                ((Number) obj3).intValue();
                Intrinsics.checkNotNullParameter(animatedVisibility, "$this$AnimatedVisibility");
                // A back handler is installed with a BackLambda over the sheet container while
                // this content is composed.
                BackHandling.handle(false, new BackLambda(2, feedbackContainer), composer, 0, 1);
                composer.startGroup(-1188727998);
                Object stored = composer.nextSlot();
                // The drag-offset float state is created only on first composition and reused
                // afterwards, so the sheet keeps its offset across recompositions.
                if (stored == emptySlot) {
                    stored = SensorWriter.newFloatState(0.0f);
                    composer.storeSlot(stored);
                }
                FloatHolder offsetPx = (FloatHolder) stored;
                composer.end(false);
                Density screenDensity = (Density) composer.readLocal(DisplayLocals.density);
                // Drag deltas go to a DragLambda that holds the container and the offset state.
                DraggableState dragState = DragHelpers.rememberDragState(new DragLambda(feedbackContainer, 1, offsetPx), composer);
                UiModifier sheetModifier = androidx.compose.foundation.layout.a.k(SdkUtils.fullWidth(modifierRoot), 0.0f, 10, 0.0f, 0.0f, 13);
                composer.startGroup(-1188710985);
                Object remembered = composer.nextSlot();
                // The offset callback is remembered in the same way, so the modifier is given the
                // same instance on every recomposition.
                if (remembered == emptySlot) {
                    remembered = new StateLambda(3, offsetPx);
                    composer.storeSlot(remembered);
                }
                ValueCallback offsetCallback = (ValueCallback) remembered;
                composer.end(false);
                sheetModifier = androidx.compose.foundation.layout.a.f(sheetModifier, offsetCallback);
                // The stop handler receives the density, the container and the offset state, and
                // becomes the drag-stop action below.
                SheetDragHandler stopHandler = new SheetDragHandler(screenDensity, feedbackContainer, offsetPx, null);
                DragAxis axis = DragAxis.Vertical;
                DragStartLambda dgProps = new DragStartLambda(3, null, 0);
                CanDragLambda enabledCheck = new CanDragLambda(false);
                DragStopLambda dragStop = new DragStopLambda(stopHandler, axis, null);
                // Dragging is vertical only. The draggable element, built from the drag state, the
                // start and stop lambdas and the enabled check, is chained after the offset
                // modifier.
                UiModifier dragModifier = sheetModifier.then(new DraggableElement(dragState, DragHelpers.canDrag, axis.getOrientation(), true, null, enabledCheck, dgProps, dragStop, false));
                composer.startGroup(1683783414);
                Shape shape = ShapeFactory.topRounded(2, composer);
                composer.end(false);
                // SheetContentLambda builds the sheet body inside a surface that uses the
                // top-rounded shape and the draggable modifier.
                SurfaceComposables.surface(dragModifier, shape, 0L, 0L, 0.0f, 5, SharedHelpers.lambdaOf(composer, -1351424165, new SheetContentLambda(0, feedbackContainer)), composer, 12779520, 92);

                return unit;
            }

            case 2: {
                ColumnArea listScope = (ColumnArea) obj;
                UiComposer composer2 = (UiComposer) obj2;
                int changedFlags = ((Number) obj3).intValue();
                Intrinsics.checkNotNullParameter(listScope, "$this$BrandList");
                // The button is left out of this recomposition only when the flags masked with 81
                // equal 16 and the composer is skipping.
                if ((changedFlags & 81) == 16 && composer2.isSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    // The URL is resolved here and captured, together with the activity, by
                    // OpenLinkLambda, which the list button runs as its external action.
                    String cockpitUrl = StringLookup.string(R.string.cockpit_url, composer2);
                    AppComposables.listButton(StringLookup.string(R.string.home_button_base_app, composer2), null, R.drawable.icon_gauge, ActionType.EXTERNAL, new OpenLinkLambda((Activity) this.payload, 3, cockpitUrl), composer2, 3072);
                }
                return unit;
            }

            default: {
                InsetValues sPaddingValues = (InsetValues) obj;
                UiComposer fepLLComposer = (UiComposer) obj2;
                int ii = ((Number) obj3).intValue();
                Intrinsics.checkNotNullParameter(sPaddingValues, "paddingValues");
                // Change flags are handled as in kind 0, but this column aligns its children to
                // the start.
                if ((14 & ii) == 0) {
                    ii |= fepLLComposer.changed(sPaddingValues) ? 4 : 2;
                }
                if ((ii & 91) == 18 && fepLLComposer.isSkipping()) {
                    fepLLComposer.skipToGroupEnd();
                } else {
                    UiModifier columnModifier = androidx.compose.foundation.layout.a.g(androidx.compose.foundation.layout.c.b, sPaddingValues);
                    fepLLComposer.startGroup(-483455358);
                    MeasurePolicy colMeasurePolicy = ColumnLayouts.policy(Arrangement.INSTANCE.getTop(), Alignment.Companion.getStart(), fepLLComposer);
                    fepLLComposer.startGroup(-1323940314);
                    int fepLLComposer2 = fepLLComposer.keyHash;
                    CompositionLocalMap fepLLCompLocalProv = fepLLComposer.localMap();
                    Function2<ComposeUiNode, Integer, Unit> playKeyHash2 = ComposeUiNode.Companion.getSetCompositeKeyHash();
                    ComposeUiNode.Companion.getClass();
                    Function0<ComposeUiNode> fepFn = ComposeUiNode.Companion.getConstructor();
                    SkippableContent fepNull = LayoutHelpers.materializer(columnModifier);
                    if (!(fepLLComposer.applier instanceof UiApplier)) {
                        ComposablesKt.invalidApplier();
                        throw null;
                    }
                    fepLLComposer.startNode();
                    if (fepLLComposer.inserting) {
                        fepLLComposer.createNode(fepFn);
                    } else {
                        fepLLComposer.useNode();
                    }
                    NodeUpdater.set(fepLLComposer, ComposeUiNode.Companion.getSetMeasurePolicy(), colMeasurePolicy);
                    NodeUpdater.set(fepLLComposer, ComposeUiNode.Companion.getSetResolvedCompositionLocals(), fepLLCompLocalProv);
                    if (fepLLComposer.inserting || !Intrinsics.areEqual(fepLLComposer.nextSlot(), Integer.valueOf(fepLLComposer2))) {
                        HashUtils.updateKeyHash(fepLLComposer2, fepLLComposer, fepLLComposer2, playKeyHash2);
                    }
                    HashUtils.beginContent(0, fepNull, new UpdaterScope(fepLLComposer), fepLLComposer, 2058660585);
                    OverviewModel model = (OverviewModel) this.payload;
                    // Each of the three model flows is collected into composition state, so a new
                    // value in any of them recomposes the column. Its current value goes to the
                    // section view, the status view and the flag section, in that order.
                    SectionView.show((SectionData) FlowStates.collectState(model.sectionFlow.getValue(), fepLLComposer).getValue(), fepLLComposer, 0);
                    StatusView.show((StatusData) FlowStates.collectState(model.statusFlow.getValue(), fepLLComposer).getValue(), fepLLComposer, 0);
                    UiExtras.flagSection((Boolean) FlowStates.collectState(model.flagFlow.getValue(), fepLLComposer).getValue(), fepLLComposer, 0);
                    // These four end calls balance, in reverse order, the content group, the node
                    // and the two groups opened above.
                    fepLLComposer.end(false);
                    fepLLComposer.end(true);
                    fepLLComposer.end(false);
                    fepLLComposer.end(false);
                }
                return unit;
            }
        }
    }

}
