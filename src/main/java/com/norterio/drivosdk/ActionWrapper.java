/*
 * An action object whose invoke runs one of five behaviours chosen by type, using the captured
 * objects first, second and third, whose meaning depends on that type. Type 0 starts a Bluetooth
 * characteristic write on a DrivoPeripheral. Types 1 and 2 launch coroutines in a given scope,
 * type 3 opens the system battery-optimisation request screen, and any other type deactivates a
 * beacon. Each branch casts and null-checks the objects it needs, then returns Unit.INSTANCE.
 */
package com.norterio.drivosdk;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.norterio.drivosdk.bluetooth.DrivoPeripheral;

import java.lang.ref.Reference;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.MutableState;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class ActionWrapper implements CoroutineScopeHolder {
    /**
     * Selects the branch in invoke. Values 0 to 3 pick specific cases, and every other value falls
     * to the default branch.
     */
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public ActionWrapper(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // com.norterio.drivosdk.CoroutineScopeHolder
    public final Object invoke() {
        switch (this.type) {
            case 0: {
                DrivoPeripheral drivoPeripheral = (DrivoPeripheral) this.first;
                Intrinsics.checkNotNullParameter(drivoPeripheral, "this$0");
                BluetoothGattCharacteristic bluetoothGattCharacteristic = (BluetoothGattCharacteristic) this.second;
                Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "$characteristic");
                byte[] value = (byte[]) this.third;
                Intrinsics.checkNotNullParameter(value, "$value");
                // The Context comes from a java.lang.ref.Reference in ConnectionState. If that
                // reference is unset or cleared, no write is attempted and the failure path below
                // runs.
                Reference contextReference = ConnectionState.contextRef;
                Context context = contextReference != null ? (Context) contextReference.get() : null;
                boolean written = false;
                // A write needs a Context and either the BLUETOOTH_CONNECT permission or a device
                // below Android S, where that runtime permission does not exist. The value is set
                // on the characteristic before the gatt write is requested.
                if (context != null && (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
                    bluetoothGattCharacteristic.setValue(value);
                    BluetoothGatt bluetoothGatt = drivoPeripheral.gatt;
                    if (bluetoothGatt != null) {
                        written = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                    }
                }
                // written stays false when there is no context, no permission or no gatt, or when
                // writeCharacteristic returns false. Each of these cases is logged and reported
                // through onWriteFailed if a callback is set.
                if (!written) {
                    AppLog.log("DrivoPeripheral", "writeValue", "Failure on starting write");
                }
                if (!written) {
                    PeripheralCallback peripheralCallback = drivoPeripheral.getCallback();
                    if (peripheralCallback != null) {
                        peripheralCallback.onWriteFailed(drivoPeripheral);
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                CoroutineScope coroutineScope = (CoroutineScope) this.first;
                Intrinsics.checkNotNullParameter(coroutineScope, "$scope");
                ScreenViewModel viewModel = (ScreenViewModel) this.second;
                Intrinsics.checkNotNullParameter(viewModel, "$viewModel");
                // third is cast to NavigationController without a null check and handed, with the
                // view model, to the launched block. invoke does not wait for that coroutine.
                CoroutineLauncher.launch(coroutineScope, null, null, new ViewModelNavigationBlock(viewModel, (NavigationController) this.third, null), 3);
                return Unit.INSTANCE;
            }
            case 2: {
                CoroutineScope coroutineScope2 = (CoroutineScope) this.first;
                Intrinsics.checkNotNullParameter(coroutineScope2, "$scope");
                CoroutineScopeHolder coroutineScopeHolder = (CoroutineScopeHolder) this.second;
                Intrinsics.checkNotNullParameter(coroutineScopeHolder, "$onBeaconScanClicked");
                PagerState pagerState = (PagerState) this.third;
                Intrinsics.checkNotNullParameter(pagerState, "$pagerState");
                // The pager scroll is launched, not awaited. The beacon-scan callback therefore
                // runs right after the launch call, possibly before the scroll finishes.
                CoroutineLauncher.launch(coroutineScope2, null, null, new PagerScrollBlock(pagerState, null), 3);
                coroutineScopeHolder.invoke();
                return Unit.INSTANCE;
            }
            case 3: {
                Activity activity = (Activity) this.first;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                CoroutineScopeHolder coroutineScopeHolder2 = (CoroutineScopeHolder) this.second;
                Intrinsics.checkNotNullParameter(coroutineScopeHolder2, "$onFinished");
                MutableState collectorFactory = (MutableState) this.third;
                Intrinsics.checkNotNullParameter(collectorFactory, "$showBatteryDialog$delegate");
                // The request URI is "package:" followed by the activity's package name. After
                // starting it, the branch calls onFinished and then sets the dialog state to
                // false.
                Intent intent = new Intent().setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").setData(Uri.parse("package:" + activity.getPackageName()));
                Intrinsics.checkNotNullExpressionValue(intent, "setData(...)");
                activity.startActivity(intent);
                coroutineScopeHolder2.invoke();
                collectorFactory.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            }
            default: {
                Function1 deactivateBeacon = (Function1) this.first;
                Intrinsics.checkNotNullParameter(deactivateBeacon, "$deactivateBeacon");
                MutableState collectorFactory2 = (MutableState) this.third;
                Intrinsics.checkNotNullParameter(collectorFactory2, "$showBeaconDialog$delegate");
                // second is the NavigationController. It is wrapped in a type-1 NavigationAction
                // and passed to deactivateBeacon before the beacon dialog state is set to false.
                deactivateBeacon.invoke(new NavigationAction((NavigationController) this.second, 1));
                collectorFactory2.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            }
        }
    }
}
