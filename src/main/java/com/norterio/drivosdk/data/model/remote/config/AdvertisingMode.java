/*
 * Serializable enum with two advertising modes, Primary and Interrupt; its Companion hands out one
 * shared KSerializer that SDKConfigBeacon uses for its advertising_mode element.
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
public enum AdvertisingMode {
    Primary,
    Interrupt;

    public static final Companion Companion = new Companion(null);

    /**
     * Provides the serializer for the AdvertisingMode enum.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer serializer() {
            return (KSerializer) serializerDelegate.getValue();
        }
    }

    /**
     * PUBLICATION mode lets concurrent first calls each run the SerializerSupplier, but only the
     * first result is stored and returned by later calls to Companion.serializer().
     */
    public static final Lazy serializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new SerializerSupplier(0));
}
