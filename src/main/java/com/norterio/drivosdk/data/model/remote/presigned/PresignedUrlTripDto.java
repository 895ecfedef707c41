/*
 * Groups a trip identifier, a secret string and a list of PresignedUrlDto entries, and provides a
 * serializer for the three required keys "trip_id", "secret" and "urls". Serialization writes the
 * keys in index order. Deserialization accepts any order, tracks each key in a bit mask and lets
 * the constructor reject input that lacks one. List entries are decoded by PresignedUrlDto's own
 * serializer, so each entry must carry its three fields or decoding fails inside the list.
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
import com.norterio.drivosdk.ListSerializer;
import com.norterio.drivosdk.PluginExceptions;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.UnknownFieldException;

import java.util.List;

@Serializable
public final class PresignedUrlTripDto {

    public static final Companion Companion = new Companion(null);

    /**
     * Slot 2 wraps PresignedUrlDto's serializer in a ListSerializer. Slots 0 and 1 are null
     * because both strings use the encoder's string methods.
     */
    public static final KSerializer[] childSerializers = {
            null,
            null,
            new ListSerializer(PresignedUrlDto.$serializer.INSTANCE, 0)
    };

    public final String tripId;

    public final String secret;

    public final List<PresignedUrlDto> urls;

    public static final class $serializer implements GeneratedSerializer {
        public static final $serializer INSTANCE = new $serializer();
        public static final PluginGeneratedSerialDescriptor descriptor;

        static {
            PluginGeneratedSerialDescriptor serialDesc = new PluginGeneratedSerialDescriptor(
                    "com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlTripDto",
                    INSTANCE,
                    3
            );
            serialDesc.addElement("trip_id", false);
            serialDesc.addElement("secret", false);
            serialDesc.addElement("urls", false);
            descriptor = serialDesc;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Both string elements report StringSerializer, and the list element reuses the shared
            // list serializer from slot 2.
            return new KSerializer[]{
                    StringSerializer.INSTANCE,
                    StringSerializer.INSTANCE,
                    PresignedUrlTripDto.childSerializers[2]
            };
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            PresignedUrlTripDto presignedUrlTripDto = (PresignedUrlTripDto) value;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(presignedUrlTripDto, "value");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeEncoder output = encoder.beginStructure(descriptor);
            KSerializer[] ksSerArr = PresignedUrlTripDto.childSerializers;
            output.encodeStringElement(descriptor, 0, presignedUrlTripDto.tripId);
            output.encodeStringElement(descriptor, 1, presignedUrlTripDto.secret);
            // The list is written through the ListSerializer, which encodes each entry with
            // PresignedUrlDto's serializer in list order.
            output.encodeSerializableElement(descriptor, 2, ksSerArr[2], presignedUrlTripDto.urls);
            output.endStructure(descriptor);
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeDecoder compositeDecoder = decoder.beginStructure(descriptor);
            KSerializer[] ksSerArr = PresignedUrlTripDto.childSerializers;
            boolean decoding = true;
            int bitMask = 0;
            String tripId = null;
            String secret = null;
            List urls = null;
            // Indexes come in the order the decoder finds keys. For example, keys ordered trip_id,
            // urls, secret give 0, 2 and 1, which set bits 1, 4 and 2, so the mask reaches 7.
            while (decoding) {
                int elementIndex = compositeDecoder.decodeElementIndex(descriptor);
                if (elementIndex == CompositeDecoder.DECODE_DONE) {
                    decoding = false;
                } else if (elementIndex != 0) {
                    if (elementIndex != 1) {
                        if (elementIndex != 2) {
                            // Any index other than 0, 1 or 2 aborts decoding with an
                            // UnknownFieldException.
                            throw new UnknownFieldException(elementIndex);
                        }
                        // The list decoded so far, null at first, is passed as the old value for
                        // the list serializer.
                        urls = (List) compositeDecoder.decodeSerializableElement(descriptor, 2, ksSerArr[2], urls);
                        bitMask |= 4;
                    } else {
                        secret = compositeDecoder.decodeStringElement(descriptor, 1);
                        bitMask |= 2;
                    }
                } else {
                    tripId = compositeDecoder.decodeStringElement(descriptor, 0);
                    bitMask |= 1;
                }
            }
            // The structure is closed first, so the mask is checked only after the whole object
            // has been read.
            compositeDecoder.endStructure(descriptor);
            return new PresignedUrlTripDto(bitMask, tripId, secret, urls);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final KSerializer serializer() {
            return PresignedUrlTripDto.$serializer.INSTANCE;
        }
    }

    /**
     * Bits 1, 2 and 4 stand for tripId, secret and urls. For example, input without "secret" gives
     * 1 | 4 = 5, which fails the check and raises the missing-field error with the expected mask
     * 7.
     */
    public PresignedUrlTripDto(int i, String str, String str2, List list) {
        // all three elements are required; bit mask 7 means each one was read
        if (7 == (i & 7)) {
            this.tripId = str;
            this.secret = str2;
            this.urls = list;
        } else {
            PresignedUrlTripDto.$serializer.INSTANCE.getClass();
            // Should the helper return, throw null raises a NullPointerException, and the throw
            // also keeps the final fields from being left unassigned on this path.
            PluginExceptions.throwMissingFieldException(i, 7, PresignedUrlTripDto.$serializer.descriptor);
            throw null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PresignedUrlTripDto)) {
            return false;
        }
        PresignedUrlTripDto that = (PresignedUrlTripDto) other;
        // Intrinsics.areEqual treats two nulls as equal. For urls it defers to List.equals, which
        // compares entries in order using PresignedUrlDto.equals.
        if (!Intrinsics.areEqual(this.tripId, that.tripId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.secret, that.secret)) {
            return false;
        }
        return Intrinsics.areEqual(this.urls, that.urls);
    }

    @Override
    public final int hashCode() {
        // tripId's hash times 31, the constant 31 and secret are passed to HashCombiner.combine,
        // and the urls list hash is added to its result.
        return this.urls.hashCode() + HashCombiner.combine(this.tripId.hashCode() * 31, 31, this.secret);
    }

    @Override
    public final String toString() {
        // The secret is printed as is, alongside the trip id and each URL entry's own toString.
        return "PresignedUrlTripDto(tripId=" + this.tripId + ", secret=" + this.secret + ", urls=" + this.urls + ")";
    }
}
