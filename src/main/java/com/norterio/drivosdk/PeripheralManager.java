/*
 * View model that wires session, scanning, beacon connection, API client and overlay to four event
 * channels and a log manager. It keeps its UI state in mutable state holders read and written
 * through typed getters and setters. The constructor launches InitTask first, then creates the
 * state holders, callbacks and the derived active flag. Content draws only the overlay.
 */
package com.norterio.drivosdk;

public final class PeripheralManager extends ViewModelBase {
    public final SessionManager sessionManager;
    public final Settings settings;
    public final ScanBeaconUseCase scanBeaconUseCase;
    public final BeaconConnector beaconConnector;
    public final ApiClient repository;
    public final Overlay overlay;
    public final EventChannel progressChannel;
    public final EventChannel successChannel;
    public final EventChannel infoChannel;
    public final EventChannel errorChannel;
    public final LogManager logManager;
    public final MutableValue visible;
    public final MutableValue registrationMode;
    public final MutableValue enabled;
    public final ScanListener scanListener;
    public final MutableValue pendingState;
    public final SelectPeripheralCallback callback;
    public final MutableValue stateCopy;
    public final LauncherCallback launcher;
    public final DerivedValue activeFlag;

    public PeripheralManager(SessionManager sessionManager, Settings preferences, ScanBeaconUseCase scanBeaconUseCase, BeaconConnector beaconConnector, ApiClient apiClient, Overlay audioPlayer, EventChannel progressChannel, EventChannel successChannel, EventChannel infoChannel, EventChannel errorChannel, LogManager logManager) {
        super();
        // Seven of the eleven parameters are null-checked, each failure naming its parameter.
        KotlinChecks.checkNotNullParameter(sessionManager, "sessionManager");
        KotlinChecks.checkNotNullParameter(scanBeaconUseCase, "scanBeaconUseCase");
        KotlinChecks.checkNotNullParameter(progressChannel, "progressChannel");
        KotlinChecks.checkNotNullParameter(successChannel, "successChannel");
        KotlinChecks.checkNotNullParameter(infoChannel, "infoChannel");
        KotlinChecks.checkNotNullParameter(errorChannel, "errorChannel");
        KotlinChecks.checkNotNullParameter(logManager, "logManager");
        this.sessionManager = sessionManager;
        this.settings = preferences;
        this.scanBeaconUseCase = scanBeaconUseCase;
        this.beaconConnector = beaconConnector;
        this.repository = apiClient;
        this.overlay = audioPlayer;
        this.progressChannel = progressChannel;
        this.successChannel = successChannel;
        this.infoChannel = infoChannel;
        this.errorChannel = errorChannel;
        this.logManager = logManager;

        // InitTask receives this manager and is launched after the dependency fields are assigned
        // but before the state holders below are created.
        CoroutineLauncher.launch(CoroutineScopes.scopeOf(this), null, null, new InitTask(this, null), 3);

        // Starting values: registration mode REGISTRATION, enabled state false, and later visible
        // false; each holder uses the default state policy.
        this.registrationMode = StateFactory.mutableState(PeripheralPermission.REGISTRATION, StatePolicy.DEFAULT);
        this.enabled = StateFactory.mutableState(new EnabledState(false), StatePolicy.DEFAULT);

        this.scanListener = new ScanListener(this);

        this.pendingState = StateFactory.mutableState(new PendingState(), StatePolicy.DEFAULT);
        this.callback = new SelectPeripheralCallback(this);
        this.stateCopy = StateFactory.mutableState(new StateCopy(), StatePolicy.DEFAULT);

        this.launcher = new LauncherCallback(this, 1);
        // activeFlag is computed by StateLambda from this manager rather than set directly;
        // isActive reads it.
        this.activeFlag = StateFactory.derivedState(new StateLambda(4, this));

        this.visible = StateFactory.mutableState(Boolean.FALSE, StatePolicy.DEFAULT);
    }

    public static final void setVisible(PeripheralManager manager, boolean z) {
        manager.visible.setValue(z);
    }

    /**
     * Renders the overlay inside a restart group; when the composer returns a restart scope, a
     * RestartLambda carrying i and this manager becomes its updater.
     */
    public final void Content(int i, UiComposer composer) {
        composer.startRestartGroup(-545194842);
        this.overlay.render(8, composer);
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.updater = new RestartLambda(i, 5, this);
        }
    }

    public final StateCopy getStateCopy() {
        // Getters cast the holder's current value, so a holder holding another type fails here
        // with ClassCastException.
        return (StateCopy) stateCopy.getValue();
    }

    public final PendingState getPendingState() {
        return (PendingState) pendingState.getValue();
    }

    public final boolean isActive() {
        // Unboxing throws NullPointerException if the derived value is null.
        return (Boolean) activeFlag.getValue();
    }

    public final void setStateCopy(StateCopy copy) {
        stateCopy.setValue(copy);
    }

    public final void setPendingState(PendingState state) {
        pendingState.setValue(state);
    }

    public final void setRegistrationMode(PeripheralPermission mode) {
        registrationMode.setValue(mode);
    }
}
