/*
 * Carries a trip ID, a secret and a FileType as one request body, serialized by
 * kotlinx.serialization as "trip_id", "secret" and "type". Callers build it with the
 * three-argument constructor, which checks only type. The nested $serializer writes the elements
 * in index order and reads them in any order. On reading, it tracks them in a bitmask that the
 * four-argument constructor checks before assigning anything. Index order 0 tripId, 1 secret, 2
 * type is shared by the descriptor, the childSerializers array and both serializer directions.
 */
package com.norterio.drivosdk.data.model.remote.presigned;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import com.norterio.drivosdk.HashCombiner;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import com.norterio.drivosdk.PluginExceptions;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.UnknownFieldException;

@Serializable
public final class PresignedRefreshRequestDto {

    public static final Companion Companion = new Companion(null);
    /**
     * Only slot 2, the FileType serializer, is filled; the two string slots are null here and get
     * StringSerializer in $serializer.childSerializers().
     */
    public static final KSerializer[] childSerializers = {null, null, FileType.Companion.serializer()};
    /**
     * The fields are declared in a different order from the serialized elements. The element order
     * follows the constructors: tripId, secret, type.
     */
    public final String secret;
    public final FileType type;
    public final String tripId;

    /**
     * Bit 0 of seen stands for tripId, bit 1 for secret and bit 2 for type. For example, input
     * carrying only trip_id and type gives 1 | 4 = 5, and 5 & 7 = 5 is not 7, so the missing-field
     * path runs.
     */
    public PresignedRefreshRequestDto(int seen, String tripId, String secret, FileType type) {
        // seen is a bitmask of the decoded fields; all three are required
        if (7 != (seen & 7)) {
            $serializer.INSTANCE.getClass();
            PluginExceptions.throwMissingFieldException(seen, 7, $serializer.descriptor);
            throw new NullPointerException();
        }
        this.tripId = tripId;
        this.secret = secret;
        this.type = type;
    }

    /**
     * Only type is rejected when null. tripId and secret are stored exactly as passed.
     */
    public PresignedRefreshRequestDto(String tripId, String secret, FileType type) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.tripId = tripId;
        this.secret = secret;
        this.type = type;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PresignedRefreshRequestDto)) {
            return false;
        }
        // The strings are compared with Intrinsics.areEqual, which treats two nulls as equal. type
        // is compared with ==, which for enum constants is a match on the same constant.
        PresignedRefreshRequestDto instance = (PresignedRefreshRequestDto) o;
        String otherTripId = instance.tripId;
        if (!Intrinsics.areEqual(this.tripId, otherTripId)) {
            return false;
        }
        if (!Intrinsics.areEqual(secret, instance.secret)) {
            return false;
        }
        return type == instance.type;
    }

    @Override
    public final int hashCode() {
        // A null tripId contributes 0. For example, tripId null gives 0 * 31 = 0, which goes with
        // 31 and secret to HashCombiner.addStringHash, and type's hash is added last. type must be
        // non-null.
        int hash = HashCombiner.addStringHash((tripId == null ? 0 : tripId.hashCode()) * 31, 31, secret);
        return (type.hashCode() + hash);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PresignedRefreshRequestDto(tripId=");
        sb.append(tripId);
        sb.append(", secret=");
        sb.append(secret);
        sb.append(", type=");
        sb.append(type);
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

        public static final $serializer INSTANCE = new $serializer();
        public static final PluginGeneratedSerialDescriptor descriptor;

        static {
            // All three elements are marked not optional, which is why the decoding constructor
            // requires every bit of 7.
            descriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.remote.presigned.PresignedRefreshRequestDto", INSTANCE, 3);
            descriptor.addElement("trip_id", false);
            descriptor.addElement("secret", false);
            descriptor.addElement("type", false);
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Supplies StringSerializer for both string slots and reuses the shared FileType
            // serializer for slot 2.
            KSerializer typeSerializer = PresignedRefreshRequestDto.childSerializers[2];
            return new KSerializer[]{StringSerializer.INSTANCE, StringSerializer.INSTANCE, typeSerializer};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            PresignedRefreshRequestDto instance = (PresignedRefreshRequestDto) value;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(instance, "value");
            PluginGeneratedSerialDescriptor localDesc = $serializer.descriptor;
            // Writes tripId, secret and type at indices 0, 1 and 2 inside one structure.
            CompositeEncoder output = encoder.beginStructure(localDesc);
            output.encodeStringElement(localDesc, 0, instance.tripId);
            output.encodeStringElement(localDesc, 1, instance.secret);
            output.encodeSerializableElement(localDesc, 2, PresignedRefreshRequestDto.childSerializers[2], instance.type);
            output.endStructure(localDesc);
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            // The locals start as null and stay null for any element that never arrives; the
            // constructor's mask check then rejects the result.
            String tripId = null;
            FileType type = null;
            int loop = 1;
            int seen = 0;
            String secret = null;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor localDesc = $serializer.descriptor;
            CompositeDecoder input = decoder.beginStructure(localDesc);
            while (loop != 0) {
                // Elements are accepted in any order until DECODE_DONE. An index above 2 throws
                // UnknownFieldException.
                int decodedIndex = input.decodeElementIndex(localDesc);
                if (decodedIndex != CompositeDecoder.DECODE_DONE) {
                    if (decodedIndex != 0) {
                        if (decodedIndex != 1) {
                            if (decodedIndex != 2) {
                                throw new UnknownFieldException(decodedIndex);
                            }
                            // type goes through the FileType serializer with the previously
                            // decoded value passed in. A repeated string element simply replaces
                            // the earlier one.
                            type = (FileType)input.decodeSerializableElement(localDesc, 2, PresignedRefreshRequestDto.childSerializers[2], type);
                            seen |= 4;
                            continue;
                        }
                        secret = input.decodeStringElement(localDesc, 1);
                        seen |= 2;
                        continue;
                    }
                    tripId = input.decodeStringElement(localDesc, 0);
                    seen |= 1;
                    continue;
                }
                loop = 0;
            }
            // The structure is closed before the constructor checks the mask.
            input.endStructure(localDesc);
            return new PresignedRefreshRequestDto(seen, tripId, secret, type);
        }
    }
}
