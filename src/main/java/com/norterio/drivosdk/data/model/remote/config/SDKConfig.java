/*
 * Top-level configuration object holding four required sections (beacon, beacon_only, smartphone,
 * trip), each read and written by that section's own $serializer. Deserialization walks the keys
 * the decoder reports, stores each section and sets one bit per element index in a mask. The
 * mask-taking constructor then refuses to build the object unless all four bits are set.
 * Serialization writes the four sections in descriptor order 0–3. equals, hashCode and toString
 * cover the same four fields, so configs with equal sections compare and hash alike.
 */
package com.norterio.drivosdk.data.model.remote.config;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import com.norterio.drivosdk.PluginExceptions;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;

@Serializable
public final class SDKConfig {
    public static final Companion Companion = new Companion(null);
    public final SDKConfigBeacon beacon;
    public final SDKConfigBeaconOnly beaconOnly;
    public final SDKConfigSmartphone smartphone;
    public final SDKConfigTrip trip;

    /**
     * Takes the presence mask built by deserialize: bit 0 beacon, bit 1 beaconOnly, bit 2
     * smartphone, bit 3 trip, so 15 means all four. Example: a payload without trip yields mask 7,
     * and 7 & 15 = 7 ≠ 15, so the missing-field exception is raised with the mask, the expected 15
     * and the descriptor, before any field is assigned.
     */
    public SDKConfig(int i, SDKConfigBeacon beacon, SDKConfigBeaconOnly beaconOnly, SDKConfigSmartphone smartphone, SDKConfigTrip trip) {
        if (15 != (i & 15)) {
            PluginExceptions.throwMissingFieldException(i, 15, SDKConfig.$serializer.INSTANCE.getDescriptor());
            // not reached: the call above always throws
            throw null;
        }
        this.beacon = beacon;
        this.beaconOnly = beaconOnly;
        this.smartphone = smartphone;
        this.trip = trip;
    }

    /**
     * Singleton serializer; INSTANCE and the static descriptor are shared by every SDKConfig
     * encode and decode, and Companion.serializer() returns this same INSTANCE.
     */
    public static final class $serializer implements GeneratedSerializer {
        public static final $serializer INSTANCE = new $serializer();

        public static final PluginGeneratedSerialDescriptor descriptor;

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Entries follow element indices 0–3 of the descriptor, one nested $serializer per
            // section.
            return new KSerializer[]{SDKConfigBeacon.$serializer.INSTANCE, SDKConfigBeaconOnly.$serializer.INSTANCE, SDKConfigSmartphone.$serializer.INSTANCE, SDKConfigTrip.$serializer.INSTANCE};
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor descriptor2 = descriptor;
            CompositeDecoder beginStructure = decoder.beginStructure(descriptor2);
            boolean running = true;
            int mask = 0;
            SDKConfigBeacon beacon2 = null;
            SDKConfigBeaconOnly beaconOnly2 = null;
            SDKConfigSmartphone smartphone2 = null;
            SDKConfigTrip trip2 = null;
            // Loops until the decoder reports DECODE_DONE; keys may arrive in any order because
            // the reported index, not the position, picks the branch. A repeated key decodes
            // against the earlier value passed back in and sets the same bit again.
            while (running) {
                int decodeElementIndex = beginStructure.decodeElementIndex(descriptor2);
                if (decodeElementIndex == CompositeDecoder.DECODE_DONE) {
                    running = false;
                } else if (decodeElementIndex == 0) {
                    beacon2 = (SDKConfigBeacon) beginStructure.decodeSerializableElement(descriptor2, 0, SDKConfigBeacon.$serializer.INSTANCE, beacon2);
                    mask |= 1;
                } else if (decodeElementIndex == 1) {
                    beaconOnly2 = (SDKConfigBeaconOnly) beginStructure.decodeSerializableElement(descriptor2, 1, SDKConfigBeaconOnly.$serializer.INSTANCE, beaconOnly2);
                    mask |= 2;
                } else if (decodeElementIndex == 2) {
                    smartphone2 = (SDKConfigSmartphone) beginStructure.decodeSerializableElement(descriptor2, 2, SDKConfigSmartphone.$serializer.INSTANCE, smartphone2);
                    mask |= 4;
                } else if (decodeElementIndex == 3) {
                    trip2 = (SDKConfigTrip) beginStructure.decodeSerializableElement(descriptor2, 3, SDKConfigTrip.$serializer.INSTANCE, trip2);
                    mask |= 8;
                } else {
                    // Any index other than 0–3 stops decoding with UnknownFieldException rather
                    // than being skipped.
                    throw new UnknownFieldException(decodeElementIndex);
                }
            }
            // The completeness check does not happen here; it happens in the constructor call that
            // follows, which inspects the mask.
            beginStructure.endStructure(descriptor2);
            return new SDKConfig(mask, beacon2, beaconOnly2, smartphone2, trip2);
        }

        @Override
        public final void serialize(Encoder encoder, Object obj) {
            SDKConfig config = (SDKConfig) obj;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(config, "value");
            PluginGeneratedSerialDescriptor descriptor2 = descriptor;
            CompositeEncoder beginStructure = encoder.beginStructure(descriptor2);
            Companion companion = SDKConfig.Companion;
            // Every section is written unconditionally in index order, since none is optional in
            // the descriptor.
            beginStructure.encodeSerializableElement(descriptor2, 0, SDKConfigBeacon.$serializer.INSTANCE, config.beacon);
            beginStructure.encodeSerializableElement(descriptor2, 1, SDKConfigBeaconOnly.$serializer.INSTANCE, config.beaconOnly);
            beginStructure.encodeSerializableElement(descriptor2, 2, SDKConfigSmartphone.$serializer.INSTANCE, config.smartphone);
            beginStructure.encodeSerializableElement(descriptor2, 3, SDKConfigTrip.$serializer.INSTANCE, config.trip);
            beginStructure.endStructure(descriptor2);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        static {
            // Declares four elements, none optional, under the serial names used on the wire;
            // beaconOnly travels as beacon_only. The order of these calls fixes the indices 0–3
            // that deserialize, serialize and childSerializers rely on.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.remote.config.SDKConfig", INSTANCE, 4);
            pluginGeneratedSerialDescriptor.addElement("beacon", false);
            pluginGeneratedSerialDescriptor.addElement("beacon_only", false);
            pluginGeneratedSerialDescriptor.addElement("smartphone", false);
            pluginGeneratedSerialDescriptor.addElement("trip", false);
            descriptor = pluginGeneratedSerialDescriptor;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SDKConfig)) {
            return false;
        }
        SDKConfig config = (SDKConfig) obj;
        return Intrinsics.areEqual(this.beacon, config.beacon) && Intrinsics.areEqual(this.beaconOnly, config.beaconOnly) && Intrinsics.areEqual(this.smartphone, config.smartphone) && Intrinsics.areEqual(this.trip, config.trip);
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold over beacon, beaconOnly, smartphone and trip in that order,
        // consistent with equals comparing the same four fields.
        return this.trip.hashCode() + ((this.smartphone.hashCode() + ((this.beaconOnly.hashCode() + (this.beacon.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SDKConfig(beacon=" + this.beacon + ", beaconOnly=" + this.beaconOnly + ", smartphone=" + this.smartphone + ", trip=" + this.trip + ')';
    }

    /**
     * Provides the serializer for SDKConfig.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the eager singleton directly, unlike the enums, whose serializers sit behind a
         * Lazy.
         */
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }
}
