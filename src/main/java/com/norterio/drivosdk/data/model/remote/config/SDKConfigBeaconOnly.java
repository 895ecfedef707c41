/*
 * Beacon-only section of the configuration with three required elements: enabled, data_upload and
 * crash_detection. Its $serializer decodes them in any order, marking bits 1, 2 and 4 of a mask,
 * and the mask constructor refuses anything short of 7. data_upload is the only element that needs
 * a looked-up serializer, taken from slot 1 of the static childSerializers table; the two booleans
 * use direct encoder and decoder calls. SDKConfig embeds this type as its beacon_only element.
 */
package com.norterio.drivosdk.data.model.remote.config;

import kotlinx.serialization.internal.BooleanSerializer;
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
public final class SDKConfigBeaconOnly {
    /**
     * Slots follow element indices. Only slot 1 (data_upload) holds a serializer, from
     * DataUpload's companion; the booleans at 0 and 2 need none.
     */
    public static final KSerializer[] childSerializers = {null, DataUpload.Companion.serializer(), null};
    public static final Companion Companion = new Companion(null);

    public final boolean crashDetection;

    public final DataUpload dataUpload;

    public final boolean enabled;

    /**
     * Bit 0 is enabled, bit 1 dataUpload and bit 2 crashDetection. Example: a payload without
     * crash_detection gives mask 3, and since 3 & 7 = 3 ≠ 7, the missing-field path runs and no
     * field is assigned.
     */
    public SDKConfigBeaconOnly(int i, boolean enabled2, DataUpload dataUpload2, boolean crashDetection2) {
        if (7 == (i & 7)) {
            this.enabled = enabled2;
            this.dataUpload = dataUpload2;
            this.crashDetection = crashDetection2;
            return;
        }
        PluginExceptions.throwMissingFieldException(i, 7, SDKConfigBeaconOnly.$serializer.INSTANCE.getDescriptor());
        // not reached: the call above always throws
        throw null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SDKConfigBeaconOnly)) {
            return false;
        }
        SDKConfigBeaconOnly other = (SDKConfigBeaconOnly) obj;
        // dataUpload is an enum, so == gives an exact comparison.
        return this.enabled == other.enabled && this.dataUpload == other.dataUpload && this.crashDetection == other.crashDetection;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold in serial order: enabled, dataUpload, crashDetection.
        return (((Boolean.hashCode(this.enabled) * 31) + this.dataUpload.hashCode()) * 31) + Boolean.hashCode(this.crashDetection);
    }

    @Override
    public final String toString() {
        return "SDKConfigBeaconOnly(enabled=" + this.enabled + ", dataUpload=" + this.dataUpload + ", crashDetection=" + this.crashDetection + ')';
    }

    public static final class $serializer implements GeneratedSerializer {
        public static final $serializer INSTANCE = new $serializer();

        public static final PluginGeneratedSerialDescriptor descriptor;

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Element-order list; slot 1 reuses the static table entry so that all paths share one
            // DataUpload serializer.
            return new KSerializer[]{BooleanSerializer.INSTANCE, SDKConfigBeaconOnly.childSerializers[1], BooleanSerializer.INSTANCE};
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            Decoder decoder2 = decoder;
            Intrinsics.checkNotNullParameter(decoder2, "decoder");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeDecoder beginStructure = decoder2.beginStructure(descriptor);
            KSerializer[] serializers = SDKConfigBeaconOnly.childSerializers;
            // The false and null values are placeholders. They reach the object only if the mask
            // check passes, which requires every element to have been read.
            boolean enabled2 = false;
            boolean running = true;
            DataUpload dataUpload = null;
            boolean crashDetection2 = false;
            int mask = 0;
            // Runs until DECODE_DONE. Keys may come in any order, and a repeated key overwrites
            // its value while setting the same bit again.
            while (running) {
                int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
                if (decodeElementIndex == CompositeDecoder.DECODE_DONE) {
                    running = false;
                } else if (decodeElementIndex == 0) {
                    enabled2 = beginStructure.decodeBooleanElement(descriptor, 0);
                    mask |= 1;
                } else if (decodeElementIndex == 1) {
                    dataUpload = (DataUpload) beginStructure.decodeSerializableElement(descriptor, 1, serializers[1], dataUpload);
                    mask |= 2;
                } else if (decodeElementIndex == 2) {
                    crashDetection2 = beginStructure.decodeBooleanElement(descriptor, 2);
                    mask |= 4;
                } else {
                    // Any index other than 0–2 aborts with UnknownFieldException.
                    throw new UnknownFieldException(decodeElementIndex);
                }
            }
            beginStructure.endStructure(descriptor);
            return new SDKConfigBeaconOnly(mask, enabled2, dataUpload, crashDetection2);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final void serialize(Encoder encoder, Object obj) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(obj, "value");
            PluginGeneratedSerialDescriptor descriptor2 = descriptor;
            CompositeEncoder beginStructure = encoder.beginStructure(descriptor2);
            // All three elements are written unconditionally, in index order.
            beginStructure.encodeBooleanElement(descriptor2, 0, ((SDKConfigBeaconOnly) obj).enabled);
            beginStructure.encodeSerializableElement(descriptor2, 1, SDKConfigBeaconOnly.childSerializers[1], ((SDKConfigBeaconOnly) obj).dataUpload);
            beginStructure.encodeBooleanElement(descriptor2, 2, ((SDKConfigBeaconOnly) obj).crashDetection);
            beginStructure.endStructure(descriptor2);
        }

        static {
            // Three required elements; the order of these calls fixes the indices 0–2 that
            // deserialize, serialize and the mask bits rely on.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.remote.config.SDKConfigBeaconOnly", INSTANCE, 3);
            pluginGeneratedSerialDescriptor.addElement("enabled", false);
            pluginGeneratedSerialDescriptor.addElement("data_upload", false);
            pluginGeneratedSerialDescriptor.addElement("crash_detection", false);
            descriptor = pluginGeneratedSerialDescriptor;
        }
    }

    /**
     * Provides the serializer for SDKConfigBeaconOnly.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the same singleton that SDKConfig uses for its beacon_only element.
         */
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }
}
