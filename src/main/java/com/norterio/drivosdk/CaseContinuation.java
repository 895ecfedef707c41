/*
 * Replays one of ten composable render calls with two captured arguments, acting as a Function2
 * that takes a Composer and an Integer. The caseIndex fixed at construction picks the target. Each
 * branch casts capturedA and capturedB to that target's types and checks the required ones with
 * KotlinChecks.requireNonNullArgument. It then forwards the composer, plus flags with the lowest
 * bit set, through Preconditions.changedFlags. Every branch returns Unit.INSTANCE.
 */
package com.norterio.drivosdk;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CaseContinuation implements Function2<Object, Object, Object> {
    /**
     * Selects the branch in invoke: 0 through 8 have their own cases, and any other value,
     * negative ones included, goes to the default ModelContent branch.
     */
    public final int caseIndex;
    /**
     * The meaning of capturedA and capturedB depends on caseIndex; a value of the wrong type for
     * its case fails with ClassCastException only when invoke runs, not at construction.
     */
    public final Object capturedA;
    public final Object capturedB;
    /**
     * Stored unchanged; each branch sets bit 0 of it before passing it to
     * Preconditions.changedFlags.
     */
    public final int flags;

    /**
     * Argument order differs from field order: the third argument becomes flags and the fourth
     * caseIndex.
     */
    public CaseContinuation(Object obj, Object obj2, int i, int i2) {
        this.caseIndex = i2;
        this.capturedA = obj;
        this.capturedB = obj2;
        this.flags = i;
    }

    /**
     * The first argument must be a Composer and the second an Integer whose value is
     * ignored.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both casts run before the switch, so a non-Composer first argument or a non-Integer
        // second fails for every caseIndex.
        Composer composer = (Composer) obj;
        Integer num = (Integer) obj2;
        switch (this.caseIndex) {
            case 0: {
                // The result is discarded; the call only dereferences num, so a null second
                // argument throws NullPointerException before anything renders, as the getClass
                // calls in other cases also do.
                num.intValue();
                RegistrationState registrationState = (RegistrationState) this.capturedA;
                KotlinChecks.requireNonNullArgument(registrationState, "$state");
                RegistrationInterface registrationInterface = (RegistrationInterface) this.capturedB;
                KotlinChecks.requireNonNullArgument(registrationInterface, "$registrationInterface");
                // For example, flags 6 becomes 7 before changedFlags sees it, while an odd value
                // stays as is.
                RegistrationScreen.render(registrationState, registrationInterface, composer, Preconditions.changedFlags(this.flags | 1));
                return Unit.INSTANCE;
            }
            case 1: {
                num.intValue();
                StateCopy copy = (StateCopy) this.capturedA;
                KotlinChecks.requireNonNullArgument(copy, "$state");
                BeaconSelectInterface beaconSelectInterface = (BeaconSelectInterface) this.capturedB;
                KotlinChecks.requireNonNullArgument(beaconSelectInterface, "$beaconSelectInterface");
                BeaconSelectScreen.render(copy, beaconSelectInterface, composer, Preconditions.changedFlags(this.flags | 1));
                return Unit.INSTANCE;
            }
            case 2: {
                num.getClass();
                // Here the order is reversed: capturedA holds the LayoutModifier and capturedB the
                // state, and only the state is checked, so the modifier may be null.
                ScreenState screenState = (ScreenState) this.capturedB;
                KotlinChecks.requireNonNullArgument(screenState, "$state");
                int changed = Preconditions.changedFlags(this.flags | 1);
                StateScreen.render((LayoutModifier) this.capturedA, screenState, composer, changed);
                return Unit.INSTANCE;
            }
            case 3: {
                num.intValue();
                ContractState contractState = (ContractState) this.capturedA;
                KotlinChecks.requireNonNullArgument(contractState, "$state");
                ContractInterface contractInterface = (ContractInterface) this.capturedB;
                KotlinChecks.requireNonNullArgument(contractInterface, "$contractInterface");
                CoroutineScopes.contractScreen(contractState, contractInterface, composer, Preconditions.changedFlags(this.flags | 1));
                return Unit.INSTANCE;
            }
            case 4: {
                num.getClass();
                Function2 content = (Function2) this.capturedB;
                KotlinChecks.requireNonNullArgument(content, "$content");
                int changed = Preconditions.changedFlags(this.flags | 1);
                // capturedA is cast to ContainerStyle without a check, while the content is
                // checked under its Function2 type before the ComposableContent cast.
                ContentContainer.render((ContainerStyle) this.capturedA, (ComposableContent) content, composer, changed);
                return Unit.INSTANCE;
            }
            case 5: {
                num.getClass();
                Callback toProfile = (Callback) this.capturedB;
                KotlinChecks.requireNonNullArgument(toProfile, "$toProfile");
                int changed = Preconditions.changedFlags(this.flags | 1);
                // Only the callback is checked; the ProfileState in capturedA passes through
                // unchecked.
                CoroutineLauncher.profileScreen((ProfileState) this.capturedA, (ProfileAction) toProfile, composer, changed);
                return Unit.INSTANCE;
            }
            case 6: {
                num.getClass();
                Function2 setupLogin = (Function2) this.capturedA;
                KotlinChecks.requireNonNullArgument(setupLogin, "$setupLogin");
                Callback login = (Callback) this.capturedB;
                KotlinChecks.requireNonNullArgument(login, "$login");
                int changed = Preconditions.changedFlags(this.flags | 1);
                KotlinChecks.loginContent((ComposableContent) setupLogin, (LoginAction) login, composer, changed);
                return Unit.INSTANCE;
            }
            case 7: {
                num.getClass();
                AuthorizationRequester authorizationRequester = (AuthorizationRequester) this.capturedA;
                KotlinChecks.requireNonNullArgument(authorizationRequester, "$tmp0_rcvr");
                Callback onSuccess = (Callback) this.capturedB;
                KotlinChecks.requireNonNullArgument(onSuccess, "$onSuccess");
                int changed = Preconditions.changedFlags(this.flags | 1);
                // Unlike the other cases, the call is made on the captured receiver itself, with
                // the callback as its first argument.
                authorizationRequester.requestAuthorization((AuthCallback) onSuccess, composer, changed);
                return Unit.INSTANCE;
            }
            case 8: {
                num.intValue();
                SessionManager sessionManager = (SessionManager) this.capturedA;
                KotlinChecks.requireNonNullArgument(sessionManager, "$sessionManager");
                LogManager logManager = (LogManager) this.capturedB;
                KotlinChecks.requireNonNullArgument(logManager, "$logManager");
                SessionScreen.render(sessionManager, logManager, composer, Preconditions.changedFlags(this.flags | 1));
                return Unit.INSTANCE;
            }
            // Catches every caseIndex not listed above; the LayoutModifier in capturedB is not
            // checked.
            default: {
                num.getClass();
                ScreenModel model = (ScreenModel) this.capturedA;
                KotlinChecks.requireNonNullArgument(model, "$model");
                int changed = Preconditions.changedFlags(this.flags | 1);
                ModelContent.render(model, (LayoutModifier) this.capturedB, composer, changed);
                return Unit.INSTANCE;
            }
        }
    }
}
