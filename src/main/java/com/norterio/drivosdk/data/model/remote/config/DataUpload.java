/*
 * Serializable enum of three upload settings (WIFI_ONLY, CELLULAR, APP_SETTING); SDKConfigBeacon
 * and SDKConfigBeaconOnly both read and write their data_upload element through the serializer its
 * Companion returns.
 */
package com.norterio.drivosdk.data.model.remote.config;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlin.LazyThreadSafetyMode;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlinx.serialization.Serializable;
import com.norterio.drivosdk.SerializerSupplier;

@Serializable
public enum DataUpload {
    WIFI_ONLY,
    CELLULAR,
    APP_SETTING;

    public static final Companion Companion = new Companion(null);

    /**
     * Provides the serializer for the DataUpload enum.
     */
    public static final class Companion {
        public final KSerializer serializer() {
            return (KSerializer) serializerDelegate.getValue();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Built on first use; under PUBLICATION mode only the first initialized value is kept and
     * shared.
     */
    public static final Lazy serializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new SerializerSupplier(5));
}
