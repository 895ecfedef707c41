/*
 * Names the four transmit power levels a configuration can hold, from LOWEST to HIGH.
 * Companion.serializer() returns their kotlinx.serialization serializer, creating it lazily once.
 * Reordering the constants changes their ordinal() values.
 */
package com.norterio.drivosdk.data.model.remote.config;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import com.norterio.drivosdk.SerializerSupplier;
import kotlinx.serialization.Serializable;

@Serializable
public enum TxPower {
    LOWEST,
    LOW,
    MEDIUM,
    HIGH;

    public static final Companion Companion = new Companion(null);
    /**
     * With LazyThreadSafetyMode.PUBLICATION, concurrent first calls may each build a serializer
     * through SerializerSupplier, but all callers see the one value published first.
     */
    public static final Lazy serializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new SerializerSupplier(10));

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }

            public final KSerializer serializer() {
                return (KSerializer)TxPower.serializerDelegate.getValue();
            }
        }
    }
