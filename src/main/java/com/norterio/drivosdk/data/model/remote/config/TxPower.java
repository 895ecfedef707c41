package com.norterio.drivosdk.data.model.remote.config;

import com.norterio.drivosdk.DefaultConstructorMarker;
import com.norterio.drivosdk.KSerializer;
import com.norterio.drivosdk.Lazy;
import com.norterio.drivosdk.LazyKt;
import com.norterio.drivosdk.LazyThreadSafetyMode;
import com.norterio.drivosdk.SerializerSupplier;
import com.norterio.drivosdk.Serializable;

@Serializable
public enum TxPower {
    LOWEST,
    LOW,
    MEDIUM,
    HIGH;

    public static final Companion Companion = new Companion(null);
    /**
     * The serializer is built on the first serializer() call and then reused. PUBLICATION lets
     * racing first calls each build one, but every caller then receives the single published
     * value.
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
