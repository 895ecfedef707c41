/*
 * Wraps the list of PresignedUrlTripDto entries returned for a presigned-URL request, read and
 * written by kotlinx.serialization as the single element "trips". The one childSerializers entry
 * is a ListSerializer around the PresignedUrlTripDto serializer. $serializer uses that entry for
 * both encoding and decoding. The decoding constructor accepts the result only if the trips
 * element was seen.
 */
package com.norterio.drivosdk.data.model.remote.presigned;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import com.norterio.drivosdk.ListSerializer;
import com.norterio.drivosdk.PluginExceptions;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;

import java.util.List;

@Serializable
public final class PresignedResponseDto {

    public static final Companion Companion = new Companion(null);
    /**
     * Slot 0 is the list serializer used in both directions; each entry is handled by
     * PresignedUrlTripDto's own serializer.
     */
    public static final KSerializer[] childSerializers = {new ListSerializer(PresignedUrlTripDto.$serializer.INSTANCE, 0)};
    public final List<PresignedUrlTripDto> trips;

    /**
     * Bit 0 of seen means trips was read. Input without it leaves seen at 0, and 0 & 1 is not 1,
     * so the failure path runs before trips is assigned.
     */
    public PresignedResponseDto(int seen, List trips) {
        // seen is a bitmask of the decoded fields; trips is required
        if (1 != (seen & 1)) {
            $serializer.INSTANCE.getClass();
            PluginExceptions.throwMissingFieldException(seen, 1, $serializer.descriptor);
            throw new NullPointerException();
        }
        this.trips = trips;
    }


    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PresignedResponseDto)) {
            return false;
        }
        PresignedResponseDto instance = (PresignedResponseDto) o;
        // Intrinsics.areEqual is null-safe and then uses List.equals, which matches lists with
        // equal entries in the same order.
        if (!Intrinsics.areEqual(trips, instance.trips)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // List.hashCode is computed from the entries in order, so equal lists hash alike. trips
        // must be non-null here.
        return (trips.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PresignedResponseDto(trips=");
        sb.append(this.trips);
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
            descriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.remote.presigned.PresignedResponseDto", INSTANCE, 1);
            descriptor.addElement("trips", false);
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Returns the same shared list serializer as slot 0 of the outer array.
            return new KSerializer[]{PresignedResponseDto.childSerializers[0]};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            PresignedResponseDto instance = (PresignedResponseDto) value;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(instance, "value");
            PluginGeneratedSerialDescriptor localDesc = $serializer.descriptor;
            CompositeEncoder output = encoder.beginStructure(localDesc);
            // The whole list is written as element 0 through the shared list serializer.
            output.encodeSerializableElement(localDesc, 0, PresignedResponseDto.childSerializers[0], instance.trips);
            output.endStructure(localDesc);
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            int seen;
            int loop;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor localDesc = $serializer.descriptor;
            CompositeDecoder input = decoder.beginStructure(localDesc);
            List trips = null;

            loop = 1;
            seen = 0;
            while (loop != 0) {
                int decodedIndex = input.decodeElementIndex(localDesc);
                if (decodedIndex != CompositeDecoder.DECODE_DONE) {
                    if (decodedIndex != 0) {
                        throw new UnknownFieldException(decodedIndex);
                    }
                    // The earlier list is passed as the previous value, so a repeated trips
                    // element is decoded with it available. Any index other than 0 throws
                    // UnknownFieldException.
                    trips = (List)input.decodeSerializableElement(localDesc, 0, PresignedResponseDto.childSerializers[0], trips);
                    seen |= 1;
                    continue;
                }
                loop = 0;
            }
            // The structure is closed before the constructor checks that trips arrived.
            input.endStructure(localDesc);
            return new PresignedResponseDto(seen, trips);
        }
    }
}
