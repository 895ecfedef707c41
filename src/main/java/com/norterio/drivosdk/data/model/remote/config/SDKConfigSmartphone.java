/*
 * Holds the smartphone part of an SDK configuration: an on/off flag, a DataUpload setting and a
 * sensor frequency. It converts that data to and from serialized form with kotlinx.serialization.
 * The nested $serializer writes the three values as the elements "enabled", "data_upload" and
 * "sensor_frequency", in that index order. Its decoder reads them in whatever order the input
 * gives and records each one in a bitmask, which the checking constructor then validates. The
 * static childSerializers array and the descriptor are shared by encoding and decoding, so their
 * slot order must stay in step with element indices 0, 1 and 2.
 */
package com.norterio.drivosdk.data.model.remote.config;

import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import com.norterio.drivosdk.HashUtils;
import kotlinx.serialization.internal.IntSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import com.norterio.drivosdk.PluginExceptions;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;

@Serializable
public final class SDKConfigSmartphone {

    public final boolean enabled;
    public final DataUpload dataUpload;
    public final int sensorFrequency;

    public static final Companion Companion = new Companion(null);
    /**
     * Slots follow the element indices. Slots 0 and 2 hold null here because the primitive
     * serializers are supplied in $serializer.childSerializers(). Slot 1 is the one serializer
     * used both to write and to read dataUpload.
     */
    public static final KSerializer[] childSerializers = {null, DataUpload.Companion.serializer(), null};

    /**
     * Bit 0 of seen stands for enabled, bit 1 for dataUpload and bit 2 for sensorFrequency. For
     * example, input carrying only enabled and sensor_frequency gives seen = 1 | 4 = 5, and 5 & 7
     * = 5 is not 7, so construction stops before any field is assigned.
     */
    public SDKConfigSmartphone(int seen, boolean enabled, DataUpload dataUpload, int sensorFrequency) {
        // seen is a bitmask of the decoded fields; all three are required
        if (7 != (seen & 7)) {
            $serializer.INSTANCE.getClass();
            // Passes the actual mask, the required mask 7 and the descriptor, so a missing element
            // can be reported by its serialized name. The throw after it keeps the constructor
            // from ever returning with unset final fields.
            PluginExceptions.throwMissingFieldException(seen, 7, $serializer.descriptor);
            throw null;
        }
        this.enabled = enabled;
        this.dataUpload = dataUpload;
        this.sensorFrequency = sensorFrequency;
    }

    @Override
    public final boolean equals(Object o) {
        // Equality needs enabled, the same dataUpload reference and sensorFrequency all to match;
        // the checks stop at the first difference.
        if (this == o) {
            return true;
        }
        if (!(o instanceof SDKConfigSmartphone)) {
            return false;
        }
        SDKConfigSmartphone instance = (SDKConfigSmartphone) o;
        boolean otherEnabled = instance.enabled;
        if (this.enabled != otherEnabled) {
            return false;
        }
        if (dataUpload != instance.dataUpload) {
            return false;
        }
        return sensorFrequency == instance.sensorFrequency;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31. For enabled = true,
        // Boolean.hashCode gives 1231, and 1231 * 31 = 38161. With a dataUpload hash h the next
        // value is (h + 38161) * 31, and sensorFrequency is added last unchanged because
        // Integer.hashCode returns the int itself. dataUpload must be non-null for this to run.
        int result = Boolean.hashCode(enabled) * 31;
        int withUpload = (dataUpload.hashCode() + result) * 31;
        return Integer.hashCode(this.sensorFrequency) + withUpload;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SDKConfigSmartphone(enabled=");
        sb.append(this.enabled);
        sb.append(", dataUpload=");
        sb.append(this.dataUpload);
        sb.append(", sensorFrequency=");
        // The last field value and the closing parenthesis go to HashUtils.appendAndBuild, whose
        // String result is what toString returns.
        return HashUtils.appendAndBuild(sb, this.sensorFrequency, ")");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Gives callers the single shared $serializer instance for this class.
         */
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }



    public static final class $serializer implements GeneratedSerializer {

        /**
         * INSTANCE is declared before the static block because the descriptor's constructor
         * receives it; in the other order the descriptor would be given null.
         */
        public static final $serializer INSTANCE = new $serializer();
        public static final PluginGeneratedSerialDescriptor descriptor;

        static {
            // Declares three elements. The false argument marks each element as not optional,
            // which matches the all-three-bits check in the outer constructor. The snake_case
            // names are the keys used on the wire, not the Java field names.
            descriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.remote.config.SDKConfigSmartphone", INSTANCE, 3);
            descriptor.addElement("enabled", false);
            descriptor.addElement("data_upload", false);
            descriptor.addElement("sensor_frequency", false);
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Takes the shared DataUpload serializer from the outer array and supplies the Boolean
            // and Int serializers for the slots left null there, keeping index order 0, 1, 2.
            KSerializer[] serializers = SDKConfigSmartphone.childSerializers;
            KSerializer dataUploadSerializer = serializers[1];
            return new KSerializer[]{BooleanSerializer.INSTANCE, dataUploadSerializer, IntSerializer.INSTANCE};
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            SDKConfigSmartphone instance = (SDKConfigSmartphone) value;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(instance, "value");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            // Elements are written in index order between beginStructure and endStructure, and
            // each call uses the same descriptor so the encoder can map each index to its declared
            // name.
            CompositeEncoder output = encoder.beginStructure($serializer.descriptor);
            output.encodeBooleanElement(descriptor, 0, instance.enabled);
            output.encodeSerializableElement(descriptor, 1, SDKConfigSmartphone.childSerializers[1], instance.dataUpload);
            output.encodeIntElement(descriptor, 2, instance.sensorFrequency);
            output.endStructure($serializer.descriptor);
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeDecoder input = decoder.beginStructure($serializer.descriptor);
            // Each local keeps its default only if its element never arrives; in that case the
            // matching bit of seen stays clear and the constructor rejects the result.
            DataUpload upload = null;
            boolean enabled = false;
            int loop = 1;
            int seen = 0;
            int sensorFrequency = 0;
            while (loop != 0) {
                // Each pass asks for the next element index, so elements may come in any order.
                // DECODE_DONE ends the loop, and any index outside 0 to 2 throws
                // UnknownFieldException.
                int decodedIndex = input.decodeElementIndex($serializer.descriptor);
                if (decodedIndex != CompositeDecoder.DECODE_DONE) {
                    if (decodedIndex != 0) {
                        if (decodedIndex != 1) {
                            if (decodedIndex != 2) {
                                throw new UnknownFieldException(decodedIndex);
                            }
                            sensorFrequency = input.decodeIntElement($serializer.descriptor, 2);
                            seen |= 4;
                            continue;
                        }
                        // The current upload is passed in as the previous value, so a repeated
                        // data_upload element is decoded with the earlier one available. A
                        // repeated primitive element simply overwrites its local.
                        upload = (DataUpload) input.decodeSerializableElement($serializer.descriptor, 1, SDKConfigSmartphone.childSerializers[1], upload);
                        seen |= 2;
                        continue;
                    }
                    enabled = input.decodeBooleanElement($serializer.descriptor, 0);
                    seen |= 1;
                    continue;
                }
                loop = 0;
            }
            // endStructure runs after the loop and before construction, so the structure is closed
            // even when the constructor then reports a missing field.
            input.endStructure($serializer.descriptor);
            return new SDKConfigSmartphone(seen, enabled, upload, sensorFrequency);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return $serializer.descriptor;
        }
    }
}
