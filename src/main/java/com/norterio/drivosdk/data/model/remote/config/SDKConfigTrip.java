/*
 * Holds the trip part of an SDK configuration: an on/off flag, a DataUpload setting, a local
 * concatenation duration and a minimum trip distance. These are serialized with
 * kotlinx.serialization as the four elements "enabled", "data_upload",
 * "local_concatenation_duration" and "minimum_trip_distance". The nested $serializer encodes them
 * in that index order. When decoding, it accepts them in any order, sets one bit per element
 * received, and passes the mask to the checking constructor. The static childSerializers array,
 * the descriptor and both directions of $serializer all rely on the same index order 0 to 3.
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
public final class SDKConfigTrip {

    public final boolean enabled;
    public final DataUpload dataUpload;
    public final int localConcatenationDuration;
    public final int minimumTripDistance;

    public static final Companion Companion = new Companion(null);
    /**
     * Slot order matches the four element indices. Only slot 1 holds a serializer here, the
     * DataUpload one. The null slots are for the boolean and the two ints, whose serializers
     * $serializer.childSerializers() provides.
     */
    public static final KSerializer[] childSerializers = {null, DataUpload.Companion.serializer(), null, null};

    /**
     * Bits 0 to 3 of seen stand for enabled, dataUpload, localConcatenationDuration and
     * minimumTripDistance. For example, input missing local_concatenation_duration gives seen = 1
     * | 2 | 8 = 11, and 11 & 15 = 11 is not 15, so nothing is assigned.
     */
    public SDKConfigTrip(int seen, boolean enabled, DataUpload dataUpload,
                         int localConcatenationDuration, int minimumTripDistance) {
        // seen is a bitmask of the decoded fields; all four are required
        if (15 != (seen & 15)) {
            $serializer.INSTANCE.getClass();
            // Reports the mask against the required mask 15 using the descriptor's element names.
            // The throw that follows keeps the final fields from being left unset on a returned
            // object.
            PluginExceptions.throwMissingFieldException(seen, 15, $serializer.descriptor);
            throw new NullPointerException();
        }
        this.enabled = enabled;
        this.dataUpload = dataUpload;
        this.localConcatenationDuration = localConcatenationDuration;
        this.minimumTripDistance = minimumTripDistance;
    }

    @Override
    public final boolean equals(Object o) {
        // All four fields must match for equality: dataUpload by reference, the others by value,
        // checked in declaration order.
        if (this == o) {
            return true;
        }
        if (!(o instanceof SDKConfigTrip)) {
            return false;
        }
        SDKConfigTrip instance = (SDKConfigTrip) o;
        boolean otherEnabled = instance.enabled;
        if (this.enabled != otherEnabled) {
            return false;
        }
        if (dataUpload != instance.dataUpload) {
            return false;
        }
        if (localConcatenationDuration != instance.localConcatenationDuration) {
            return false;
        }
        return minimumTripDistance == instance.minimumTripDistance;
    }

    @Override
    public final int hashCode() {
        // For enabled = false, Boolean.hashCode gives 1237, and 1237 * 31 = 38347. With a
        // dataUpload hash h the running value becomes (h + 38347) * 31. That value,
        // localConcatenationDuration and the multiplier 31 then go to HashUtils.addIntHash, and
        // minimumTripDistance is added last as its own int value. dataUpload must be non-null.
        int result = Boolean.hashCode(enabled) * 31;
        int withUpload = (dataUpload.hashCode()+ result)* 31;
        int withConcat = HashUtils.addIntHash(localConcatenationDuration, withUpload, 31);
        return (Integer.hashCode(minimumTripDistance)+ withConcat);
    }

    @Override
    public final String toString() {
        // Lists the fields in declaration order, with their Java names rather than the serialized
        // keys.
        StringBuilder sb = new StringBuilder("SDKConfigTrip(enabled=");
        sb.append(this.enabled);
        sb.append(", dataUpload=");
        sb.append(this.dataUpload);
        sb.append(", localConcatenationDuration=");
        sb.append(this.localConcatenationDuration);
        sb.append(", minimumTripDistance=");
        sb.append(this.minimumTripDistance);
        sb.append(")");
        return sb.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }


    public static final class $serializer implements GeneratedSerializer {

        /**
         * INSTANCE is created first because the static block below passes it to the descriptor
         * constructor.
         */
        public static final $serializer INSTANCE = new $serializer();
        public static final PluginGeneratedSerialDescriptor descriptor;

        static {
            // The descriptor is filled in a local and assigned to the static field only after all
            // four elements are added. Each element is marked not optional, matching the all-bits
            // check in the outer constructor.
            PluginGeneratedSerialDescriptor tripDescriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.remote.config.SDKConfigTrip", INSTANCE, 4);
            tripDescriptor.addElement("enabled", false);
            tripDescriptor.addElement("data_upload", false);
            tripDescriptor.addElement("local_concatenation_duration", false);
            tripDescriptor.addElement("minimum_trip_distance", false);
            descriptor = tripDescriptor;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // The result mirrors the outer array, with the null slots replaced by one Boolean and
            // two Int serializers, in index order 0 to 3.
            KSerializer dataUploadSerializer = SDKConfigTrip.childSerializers[1];
            return new KSerializer[]{BooleanSerializer.INSTANCE, dataUploadSerializer, IntSerializer.INSTANCE, IntSerializer.INSTANCE};
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            SDKConfigTrip instance = (SDKConfigTrip) value;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(instance, "value");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            // Writes all four elements in index order inside one structure, using the same
            // descriptor for every call.
            CompositeEncoder output = encoder.beginStructure(descriptor);
            output.encodeBooleanElement(descriptor, 0, instance.enabled);
            output.encodeSerializableElement(descriptor, 1, childSerializers[1], instance.dataUpload);
            output.encodeIntElement(descriptor, 2, instance.localConcatenationDuration);
            output.encodeIntElement(descriptor, 3, instance.minimumTripDistance);
            output.endStructure(descriptor);
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeDecoder input = decoder.beginStructure(descriptor);
            boolean enabled = false;
            int localConcatenationDuration = 0;
            int minimumTripDistance = 0;
            DataUpload upload = null;
            int loop = 1;
            int seen = 0;
            while (loop != 0) {
                // Elements may arrive in any order. DECODE_DONE ends the loop, and an index above
                // 3 throws UnknownFieldException instead of being skipped.
                int decodedIndex = input.decodeElementIndex(descriptor);
                if (decodedIndex != CompositeDecoder.DECODE_DONE) {
                    if (decodedIndex != 0) {
                        if (decodedIndex != 1) {
                            if (decodedIndex != 2) {
                                if (decodedIndex != 3) {
                                    throw new UnknownFieldException(decodedIndex);
                                }
                                minimumTripDistance = input.decodeIntElement(descriptor, 3);
                                seen |= 8;
                                continue;
                            }
                            localConcatenationDuration = input.decodeIntElement(descriptor, 2);
                            seen |= 4;
                            continue;
                        }
                        // Passes the earlier upload as the previous value so a repeated
                        // data_upload element sees it. The int elements simply overwrite on a
                        // repeat.
                        upload = (DataUpload) input.decodeSerializableElement(descriptor, 1, childSerializers[1], upload);
                        seen |= 2;
                        continue;
                    }
                    enabled = input.decodeBooleanElement(descriptor, 0);
                    seen |= 1;
                    continue;
                }
                loop = 0;
            }
            // The structure is closed before the mask check in the constructor runs.
            input.endStructure(descriptor);
            return new SDKConfigTrip(seen, enabled, upload, localConcatenationDuration, minimumTripDistance);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }
    }
}
