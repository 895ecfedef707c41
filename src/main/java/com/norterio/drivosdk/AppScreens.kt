/*
 * Builds the app's Compose screens and their view models. SdkScreens.DashboardContent is the
 * entry: signed out it shows the sign-in, on screen 1 the registration pager, otherwise the
 * dashboard. OverviewModel turns the tracker's beacon, Bluetooth and upload flows into state
 * streams created on first use. It checks the contract and deactivates the beacon in its
 * viewModelScope, and it owns the support sheet and the navigation. SupportFormState merges three
 * message channels into one notification and blocks a second send while one runs. The render
 * objects wrap their content in Restartable, so a CaseContinuation can recompose each one alone.
 */
package com.norterio.drivosdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ExplicitGroupsComposable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// The app's screens and their state.

/** The app's colors: errors, and other text. */
class ColorSet(@JvmField val errorColor: Long, @JvmField val defaultColor: Long)

/**
 * Holds the small text style; TextStyleLocal's default builds it at 12 sp.
 */
class TextStyles(@JvmField val smallText: TextStyle)

/**
 * Supplies the colour set to readers that have no provider above them; being static, a provided
 * change recomposes the whole subtree under the provider.
 */
object PaletteLocal {
    /**
     * Color.value is a packed ULong; toLong keeps its bits, and ContentContainer turns a stored
     * colour back with toULong.
     */
    @JvmField
    val current = LocalKey(staticCompositionLocalOf { ColorSet(Color(0xFFB00020).value.toLong(), Color(0xFF212121).value.toLong()) })
}

/**
 * Supplies the default text styles to readers without a provider.
 */
object TextStyleLocal {
    @JvmField
    val current = LocalKey(staticCompositionLocalOf { TextStyles(TextStyle(fontSize = 12.sp)) })
}

/** A value state flow as the compiled screens collect it. */
class StateStream(flow: StateFlow<Any?>) : StateFlow<Any?> by flow

/** Called with a value: a text field's new text, or the density that an offset is computed in. */
interface ValueCallback : (Any?) -> Any?

@Composable
fun textOf(text: Text) = when (text) {
    is Text.Resource -> stringResource(text.id)
    is Text.Plain -> text.text
}

/** Where a row's action leads: outside the app (the system settings, a browser). */
enum class ActionType { EXTERNAL }

/** A row: the [status] icon, the [item] with its [subtitle], and a mark of where [onClick] leads. */
@Composable
fun StatusRow(item: String, subtitle: String?, status: Int, actionType: ActionType, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // status must be a drawable resource id, since painterResource loads it; null content
    // description.
    Image(painterResource(status), null, Modifier.size(24.dp))
    // weight(1f) gives the text column all the width the icon and arrow leave.
    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
        BasicText(item)
        // A null subtitle leaves the item as the only line.
        subtitle?.let { BasicText(it) }
    }
    // ActionType has only EXTERNAL, so every row shows the arrow.
    if (actionType == ActionType.EXTERNAL) BasicText("↗")
}

/** The app's message field and list button. */
object AppComposables {
    /** A text field for [value] under its [label], showing [placeholder] while it is empty. */
    @JvmStatic
    fun messageField(value: String, onValueChange: ValueCallback, label: String, modifier: Modifier?, placeholder: String, composer: UiComposer, changed: Int) =
        composer.composer.compose {
            // A null modifier falls back to the empty Modifier.
            Column(modifier ?: Modifier) {
                BasicText(label)
                // The field always shows value; each edit only goes to onValueChange, so the
                // caller must write the new text back or typing changes nothing.
                BasicTextField(value, { onValueChange(it) }, Modifier.fillMaxWidth().border(1.dp, Color.Gray).padding(8.dp)) { field ->
                    if (value.isEmpty()) BasicText(placeholder, style = TextStyle(color = Color.Gray))
                    // The inner field must be called exactly once in the decoration lambda, or the
                    // editable text is not shown.
                    field()
                }
            }
        }

    /**
     * Wraps StatusRow; the value onClick returns is dropped.
     */
    @JvmStatic
    fun listButton(text: String, subtitle: String?, icon: Int, kind: ActionType, onClick: () -> Any?, composer: UiComposer, changed: Int) =
        composer.composer.compose { StatusRow(text, subtitle, icon, kind) { onClick() } }
}

object ButtonComposables {
    /**
     * Forwards to Button with all four arguments given explicitly.
     */
    @JvmStatic
    fun button(text: String, modifier: Modifier, enabled: Boolean, onClick: () -> Any?, composer: UiComposer, changed: Int, defaults: Int) =
        composer.composer.compose { Button(text, modifier, enabled, onClick) }
}

/** A button: white on blue when [enabled], else grey on light grey and not clickable. */
@Composable
fun Button(text: String, modifier: Modifier = Modifier.padding(4.dp), enabled: Boolean = true, onClick: () -> Any?) = BasicText(
    text,
    modifier.clickable(enabled) { onClick() }
        .background(if (enabled) Color(0xFF1565C0) else Color(0xFFE0E0E0), RoundedCornerShape(8.dp))
        .padding(12.dp),
    TextStyle(color = if (enabled) Color.White else Color(0xFF616161)),
)

/** Opens [url] in a browser. */
class OpenLinkLambda(private val activity: Activity, kind: Int, private val url: String) : () -> Unit {
    // An ACTION_VIEW intent, so the system picks the handler for the URL's scheme.
    override fun invoke() = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** The support request form: the message, its length against [maxLength], and the request's messages in [notification]. */
class SupportFormState(sessionManager: SessionManager, logManager: LogManager) : ScreenViewModel() {
    /**
     * Unlimited, so the submitter's sends never suspend; each channel has its own collector in
     * init.
     */
    private val errors = Channel<Text>(Channel.UNLIMITED)
    private val successes = Channel<Text>(Channel.UNLIMITED)
    /**
     * Progress texts may be null; the collector skips them, so the last notification stays shown.
     */
    private val progress = Channel<Text?>(Channel.UNLIMITED)
    /**
     * The submitter reports through the three channels, and its boolean result says whether the
     * request went out.
     */
    private val submitter = SupportRequestSubmitter(sessionManager, logManager, errors, successes, progress)
    /**
     * Compose state, so isSendEnabled is recomputed when a request starts and ends.
     */
    private var sending by mutableStateOf(false)

    var message by mutableStateOf("")
    /**
     * Measured with String.length: 501 characters make isTooLong true and disable sending, while
     * 500 still send.
     */
    val maxLength = 500
    val messageLength get() = message.length
    val isTooLong get() = messageLength > maxLength
    /**
     * All three must hold: "   " is blank and stays disabled, and even a valid message is disabled
     * while sending.
     */
    val isSendEnabled get() = message.isNotBlank() && !isTooLong && !sending
    /**
     * The last non-null text from any of the three channels, in arrival order, so a later error
     * replaces an earlier success.
     */
    var notification by mutableStateOf<Text?>(null)
        private set

    init {
        // Each collector runs until viewModelScope is cancelled when the view model is cleared.
        listOf(errors, successes, progress).forEach { channel ->
            viewModelScope.launch { for (text in channel) if (text != null) notification = text }
        }
    }

    /** Sends the message to support; it is cleared when it went out. */
    override suspend fun submit(): Boolean {
        // Set before suspending, so the send button stays disabled for the whole request.
        sending = true
        return submitter.submitSupportRequest(message).also {
            // Only a sent message is cleared; after a failure it stays for another try.
            if (it) message = ""
            sending = false
        }
    }
}

/** The sheet that the support form shows in. */
class FeedbackSheet(val form: SupportFormState) {
    /**
     * Compose state, so the dashboard's AnimatedVisibility follows it; only show and dismiss
     * change it.
     */
    var visible by mutableStateOf(false)
        private set

    fun show() {
        visible = true
    }

    fun dismiss() {
        visible = false
    }
}

/** Dismisses a sheet. */
class BackLambda(kind: Int, private val sheet: FeedbackSheet) : () -> Unit {
    override fun invoke() = sheet.dismiss()
}

/** Moves a sheet by a drag's delta, no higher than where it rests. */
class DragLambda(sheet: FeedbackSheet, kind: Int, private val offset: FloatHolder) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        // Clamped at 0: offset 10 and delta -25 give 0, so upward drags stop where the sheet
        // rests, while downward drags keep adding.
        offset.floatValue = (offset.floatValue + delta).coerceAtLeast(0f)
    }
}

/** A sheet's content: the support form. */
class SheetContentLambda(kind: Int, private val sheet: FeedbackSheet) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // A new ComposableContentLambda for the form is built on each call, with the changed flags
        // passed through.
        ComposableContentLambda(sheet.form, changed, 0).invoke(composer, changed)
    }
}

data class SectionData(val beaconId: String?)

/**
 * A StateFlow drops a value equal to its current one, so a combine result with unchanged flags
 * causes no update.
 */
data class StatusData(val bluetoothOn: Boolean, val connected: Boolean)

object SectionView {
    @JvmStatic
    fun show(data: SectionData, composer: UiComposer, changed: Int) =
        composer.composer.compose { BasicText(data.beaconId?.let { "Beacon $it" } ?: "No beacon set up") }
}

object StatusView {
    @JvmStatic
    fun show(data: StatusData, composer: UiComposer, changed: Int) = composer.composer.compose {
        BasicText("Bluetooth " + (if (data.bluetoothOn) "on" else "off") + ", beacon " + (if (data.connected) "connected" else "not connected"))
    }
}

/**
 * The dashboard's model: the tracker's beacon, Bluetooth and upload setting as state streams, the
 * registration's [peripheralManager], the support [sheet] and the app's [navigation].
 */
internal class OverviewModel(
    val peripheralManager: PeripheralManager,
    form: SupportFormState,
    val authorizationRequester: AuthorizationRequester,
    val navigation: NavigationController = NavigationController(),
) : ScreenViewModel() {
    /**
     * lazy, so nothing is collected until a screen first reads it; then Eagerly keeps collecting
     * until viewModelScope ends. The initial value reads the tracker's current beacon id, so the
     * first frame already shows it.
     */
    @JvmField
    val sectionFlow = lazy { StateStream(DrivoTracker.getBeaconId().map(::SectionData).stateIn(viewModelScope, SharingStarted.Eagerly, SectionData(DrivoTracker.getBeaconId().value))) }

    @JvmField
    val statusFlow = lazy {
        // combine emits only after both sources have emitted, which is why the initial StatusData
        // is built from both flows' current values.
        val status = combine(DrivoTracker.getBluetoothOn(), DrivoTracker.getBluetoothConnected(), ::StatusData)
        StateStream(status.stateIn(viewModelScope, SharingStarted.Eagerly, StatusData(DrivoTracker.getBluetoothOn().value, DrivoTracker.getBluetoothConnected().value)))
    }

    /**
     * The tracker's flow is wrapped as it is, without stateIn.
     */
    @JvmField
    val flagFlow = lazy { StateStream(DrivoTracker.getCellularUploadState()) }

    /**
     * One sheet per model, around the form passed in.
     */
    val sheet = FeedbackSheet(form)
    /**
     * The peripheral manager's session, so the model and the manager read the same one.
     */
    val sessionManager get() = peripheralManager.sessionManager
    /**
     * Null until a check finishes, then true if the request returned and false if it threw.
     */
    var contractValid by mutableStateOf<Boolean?>(null)
        private set

    fun checkContract() = viewModelScope.launch {
        // With no stored beacon id, nothing runs and contractValid keeps its value.
        val beaconId = sessionManager.getBeaconId() ?: return@launch
        // runCatching turns any thrown failure, network errors included, into false.
        contractValid = runCatching { SessionBaseOf(sessionManager).gvwService().checkContract(beaconId) }.isSuccess
    }

    /** Deactivates the beacon at the beacon service and forgets it, then runs [done]. */
    fun deactivateBeacon(done: () -> Unit) = viewModelScope.launch {
        // With no stored beacon id, nothing happens and done is never run.
        val beaconId = sessionManager.getBeaconId() ?: return@launch
        // On failure nothing changes and done is not run, so the dialog stays open.
        runCatching { SessionBaseOf(sessionManager).gvwService().deactivateBeacon(beaconId) }.onSuccess {
            // The tracker forgets the beacon before the manager returns to registration mode and
            // done runs, in that order.
            DrivoTracker.resetBeacon()
            peripheralManager.setRegistrationMode(PeripheralPermission.REGISTRATION)
            done()
        }
    }
}

/**
 * A private subclass through which the model reaches SessionBase's gvwService for this session.
 */
private class SessionBaseOf(sessionManager: SessionManager) : SessionBase(sessionManager)

/** Composes [renderer]'s content for [scope]: it is invoked with the scope, a [UiComposer] and the changed flags. */
@Composable
fun Render(renderer: (Any?, Any?, Any?) -> Any?, scope: Any) {
    /**
     * A new UiComposer wraps the current composer on every composition, and changed is always 0.
     */
    renderer.invoke(scope, UiComposer(currentComposer), 0)
}

/** Composable [content] as the compiled screens take it. */
@Suppress("UNCHECKED_CAST")
class ContentOf(private val content: @Composable () -> Unit) : ComposableContent {
    /**
     * Calls the content through the (Composer, Int) function type a composable lambda takes; any
     * other argument types throw ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = (content as (Composer, Int) -> Unit)(composer as Composer, changed as Int)
}

object SdkScreens {
    /** The app's screen: the sign-in, else the beacon registration or the dashboard, as the navigation says. */
    @JvmStatic
    @Composable
    fun DashboardContent(viewModel: ScreenViewModel) {
        // Any other ScreenViewModel throws ClassCastException, so this entry only fits an
        // OverviewModel.
        val model = viewModel as OverviewModel
        // The composition's context must itself be an Activity, not a wrapper around one.
        val activity = LocalContext.current as Activity
        if (!model.sessionManager.isLoggedIn.value) {
            // The requester's own content is composed first, with an empty lambda.
            model.authorizationRequester.Content {}
            val scope = rememberCoroutineScope()
            // The early return skips everything below, so its remembered values start fresh once
            // signed in; the button's launched Job is what login returns.
            return LoginContent(ContentOf { BasicText("Sign in to set up your beacon.") }, LoginAction { scope.launch { model.authorizationRequester.completeSession() } })
        }
        val screen by model.navigation.screen.collectAsState()
        // Screen 1 replaces the whole dashboard with the pager; screens 0 and 2 both show the
        // dashboard.
        if (screen == 1) return Onboarding(model, activity)
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Render(ComposeContentRenderer(3, model), InsetValues(PaddingValues(16.dp)))
                showLocationStatus(model.peripheralManager.locationState)
                // The renderer gets the activity and the shared ColumnArea instance.
                Column { Render(ComposeContentRenderer(2, activity), ColumnArea.instance) }
                val pm = model.peripheralManager
                StateScreen.render(UiModifier(Modifier.padding(8.dp)), ScreenState(if (pm.isActive) "Recording trips" else "Not recording"))
                ContentContainer.render(ContainerStyle(8.dp, Color(0xFFF5F5F5).value.toLong()), ContentOf {
                    // check is the model's checkContract, whose launched Job is the value
                    // returned.
                    CoroutineScopes.contractScreen(ContractState(model.contractValid), ContractInterface(model::checkContract))
                })
                // The profile's action opens screen 2, which keeps the dashboard and adds the
                // session screen below.
                CoroutineLauncher.profileScreen(ProfileState(model.sessionManager.userInfo?.name), ProfileAction { model.navigation.navigate(2) })
                // Only on screen 2: the user, the beacon and the app log's entries.
                if (screen == 2) SessionScreen.render(model.sessionManager, pm.logManager)
                val beacon by DrivoTracker.getBeaconId().collectAsState()
                // Collected from the tracker directly, not from sectionFlow: no beacon offers
                // registration on screen 1, else the deactivation dialog.
                if (beacon == null) Button("Set up a beacon") { model.navigation.navigate(1) } else BeaconDialog(model)
                Button("Contact support") { model.sheet.show() }
                // The peripheral manager's own content comes last in the column.
                pm.Content(0, UiComposer(currentComposer))
            }
            // Overlaps the scrolling column at the bottom and animates in and out with the sheet's
            // visible state.
            AnimatedVisibility(model.sheet.visible, Modifier.align(Alignment.BottomCenter)) { Render(ComposeContentRenderer(1, model.sheet), this) }
        }
    }

    /** The support request: the form and its messages. */
    @JvmStatic
    @Composable
    fun NotificationTransactionContent(viewModel: ScreenViewModel) = Column {
        val form = viewModel as SupportFormState
        // Shown above the form; nothing here clears it, so it stays until another message replaces
        // it.
        form.notification?.let { BasicText(textOf(it), Modifier.padding(16.dp)) }
        Render(ComposeContentRenderer(0, form), InsetValues(PaddingValues(16.dp)))
    }
}

/** The beacon's dialog: deactivating it leads to the registration. */
@Composable
internal fun BeaconDialog(model: OverviewModel) {
    // Remembered without a key: the open state lasts while BeaconDialog stays composed and resets
    // once it leaves, as when the beacon becomes null.
    val showBeaconDialog = remember { mutableStateOf(false) }
    // Closed, only the button shows; tapping it sets the state, and the next composition shows the
    // confirmation.
    if (!showBeaconDialog.value) return Button("Deactivate beacon") { showBeaconDialog.value = true }
    Column(Modifier.border(1.dp, Color.Gray).padding(8.dp)) {
        BasicText("Deactivate the beacon? It then has to be set up again.")
        // ActionWrapper gets the deactivation call, the navigation, the dialog's state and 4.
        Button("Deactivate", onClick = ActionWrapper({ done: () -> Unit -> model.deactivateBeacon(done) }, model.navigation, showBeaconDialog, 4))
    }
}

/** The registration: an introduction page, then the beacon list and the location step; at the end the battery dialog. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Onboarding(model: OverviewModel, activity: Activity) {
    val pm = model.peripheralManager
    // Two pages: 0 the introduction and 1 the beacon list or location step; the lambda gives the
    // page count.
    val pagerState = rememberPagerState { 2 }
    val scope = rememberCoroutineScope()
    // Starts true, so the battery prompt shows as soon as the manager is active on page 1.
    val showBatteryDialog = remember { mutableStateOf(true) }
    HorizontalPager(pagerState) { page ->
        if (page == 0) Column {
            BasicText("Set up the beacon: keep it near the phone.")
            // ActionWrapper gets the scope, the scan listener and the pager state, so the search
            // can also move the pager on.
            Button("Search beacons", onClick = ActionWrapper(scope, pm.scanListener, pagerState, 2))
        } else Column {
            // registrationMode's value is cast to PeripheralPermission, so another type throws
            // ClassCastException; the beacons are getStateCopy's copy at this composition.
            RegistrationScreen.render(
                RegistrationState(pm.registrationMode.value as PeripheralPermission, pm.getStateCopy(), pm.locationState),
                RegistrationInterface(BeaconSelectInterface(pm.scanListener, pm.callback)),
            )
            pm.Content(0, UiComposer(currentComposer))
            if (pm.isActive && showBatteryDialog.value) {
                BasicText("Allow the app to run in the background, so that trips are recorded.")
                // ActionWrapper gets the activity, a holder that navigates back to screen 0, the
                // prompt's state and 3.
                Button("Allow", onClick = ActionWrapper(activity, CoroutineScopeHolder { model.navigation.navigate(0) }, showBatteryDialog, 3))
            }
        }
    }
}

/** Runs [content] in a restart group that [restart], a compiled screen's CaseContinuation, recomposes. */
@Composable
@ExplicitGroupsComposable
@Suppress("UNCHECKED_CAST")
inline fun Restartable(key: Int, noinline restart: (Any?, Any?) -> Any?, content: @Composable () -> Unit) {
    // startRestartGroup and endRestartGroup must pair around content, or the composition's group
    // structure breaks.
    currentComposer.startRestartGroup(key)
    content()
    // endRestartGroup gives null when the group read no state, and then nothing is registered;
    // otherwise recomposition calls restart, which must therefore accept (Composer, Int).
    currentComposer.endRestartGroup()?.updateScope(restart as (Composer, Int) -> Unit)
}

/**
 * The registration renders only from this snapshot of mode, beacons and location.
 */
data class RegistrationState(val mode: PeripheralPermission, val beacons: StateCopy, val location: LocationState)

class RegistrationInterface(val beaconSelect: BeaconSelectInterface)

/**
 * onScan's return value is ignored by the button.
 */
class BeaconSelectInterface(val onScan: () -> Any?, val onSelect: (DrivoPeripheral) -> Unit)

data class ScreenState(val message: String)

data class ContractState(val valid: Boolean?)

fun interface ContractInterface {
    /**
     * Returns Any, so a method reference that gives a launched Job fits.
     */
    fun check(): Any
}

/**
 * color holds Color.value's bits as a Long, as ContentContainer reads them.
 */
data class ContainerStyle(val padding: Dp, val color: Long)

data class ProfileState(val name: String?)

/** A screen's action. */
interface Callback

fun interface ProfileAction : Callback {
    fun openProfile()
}

fun interface LoginAction : Callback {
    /**
     * Returns Any, so a lambda ending in launch, whose value is a Job, fits.
     */
    fun login(): Any
}

data class ScreenModel(val title: String, val lines: List<String>)

object RegistrationScreen {
    /** The beacon list while a beacon is picked, then the location step. */
    @JvmStatic
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    fun render(state: RegistrationState, registrationInterface: RegistrationInterface) = Restartable(0x5265, CaseContinuation(state, registrationInterface, 0, 0)) {
        // REGISTRATION mode shows the beacon list; any other mode shows the location status.
        if (state.mode == PeripheralPermission.REGISTRATION) BeaconSelectScreen.render(state.beacons, registrationInterface.beaconSelect)
        else showLocationStatus(state.location)
    }
}

object BeaconSelectScreen {
    /** The beacons found, each connected when it is tapped, and a button that searches again. */
    @JvmStatic
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    fun render(state: StateCopy, beaconSelectInterface: BeaconSelectInterface) = Restartable(0x4265, CaseContinuation(state, beaconSelectInterface, 0, 1)) {
        Column {
            Button("Search again") { beaconSelectInterface.onScan() }
            // While connecting, a notice shows and the rows below stop taking taps; the search
            // button stays active.
            if (state.isConnecting) BasicText("Connecting…")
            // Tapping a row hands that beacon to onSelect.
            state.beacons.forEach { beacon ->
                BasicText(beacon.name, Modifier.fillMaxWidth().clickable(!state.isConnecting) { beaconSelectInterface.onSelect(beacon) }.padding(12.dp))
            }
        }
    }
}

object StateScreen {
    @JvmStatic
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    fun render(modifier: LayoutModifier?, state: ScreenState) = Restartable(0x5374, CaseContinuation(modifier, state, 0, 2)) {
        // A null modifier falls back to the empty Modifier.
        BasicText(state.message, modifier ?: Modifier)
    }
}

object ContentContainer {
    /** [content] on a [style] colored box with its padding. */
    @JvmStatic
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    fun render(style: ContainerStyle?, content: ComposableContent) = Restartable(0x436f, CaseContinuation(style, content, 0, 4)) {
        // The stored Long goes back to ULong to rebuild the Color; a null style gives 0 for the
        // colour and no padding.
        Box(Modifier.fillMaxWidth().background(Color((style?.color ?: 0L).toULong())).padding(style?.padding ?: 0.dp)) { content.invoke(currentComposer, 0) }
    }
}

/** The sign-in: [setupLogin]'s explanation and the button that signs in. */
@Composable
@NonRestartableComposable
@ExplicitGroupsComposable
fun LoginContent(setupLogin: ComposableContent, login: LoginAction) = Restartable(0x4c6f, CaseContinuation(setupLogin, login, 0, 6)) {
    Column(Modifier.padding(16.dp)) {
        setupLogin.invoke(currentComposer, 0)
        // The returned value of login is dropped.
        Button("Sign in") { login.login() }
    }
}

object SessionScreen {
    /** The signed-in user, the beacon and the app log's entries. */
    @JvmStatic
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    fun render(sessionManager: SessionManager, logManager: LogManager) = Restartable(0x5365, CaseContinuation(sessionManager, logManager, 0, 8)) {
        // Each log call emits a new list, so every entry written recomposes this screen.
        val entries by logManager.entries.collectAsState()
        // The title joins the name and the beacon id: no user and no beacon give "Signed out,
        // beacon none". Each entry becomes "message: subtitle".
        ModelContent.render(
            ScreenModel("${sessionManager.userInfo?.name ?: "Signed out"}, beacon ${sessionManager.getBeaconId() ?: "none"}", entries.map { "${it.message}: ${it.subtitle}" }),
            UiModifier(Modifier.padding(8.dp)),
        )
    }
}

object ModelContent {
    /** [model]'s title over its lines. */
    @JvmStatic
    @Composable
    @NonRestartableComposable
    @ExplicitGroupsComposable
    fun render(model: ScreenModel, modifier: LayoutModifier?) = Restartable(0x4d6f, CaseContinuation(model, modifier, 0, 9)) {
        // A null modifier falls back to the empty Modifier.
        Column(modifier ?: Modifier) {
            BasicText(model.title)
            // Each line in 12 sp under the title, in the list's order.
            model.lines.forEach { BasicText(it, style = TextStyle(fontSize = 12.sp)) }
        }
    }
}
