/*
 * Requests a number of items through a single int field, amount, serialized by
 * kotlinx.serialization under the same name. Code that builds it directly with the no-argument
 * constructor gets amount 1. Decoded input must carry amount explicitly, because the element is
 * declared required and the two-argument constructor checks for it.
 */
package com.norterio.drivosdk.data.model.remote.presigned;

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
public final class PresignedRequestDto {

    public static final Companion Companion = new Companion(null);
    public final int amount;

    /**
     * Direct construction always asks for exactly one.
     */
    public PresignedRequestDto() {
        amount = 1;
    }

    /**
     * Bit 0 of seen means amount was read. Input with no amount element leaves seen at 0, and 0 &
     * 1 = 0 is not 1, so the default of 1 is not applied on this path.
     */
    public PresignedRequestDto(int seen, int amount) {
        // seen is a bitmask of the decoded fields; amount is required
        if (1 != (seen & 1)) {
            $serializer.INSTANCE.getClass();
            PluginExceptions.throwMissingFieldException(seen, 1, $serializer.descriptor);
            throw new NullPointerException();
        }
        this.amount = amount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PresignedRequestDto)) {
            return false;
        }
        PresignedRequestDto instance = (PresignedRequestDto) o;
        return amount == instance.amount;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so an amount of 3 hashes to 3.
        return Integer.hashCode(this.amount);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PresignedRequestDto(amount=");
        // The value and the closing parenthesis are handed to HashUtils.appendAndBuild, whose
        // String result is returned.
        return HashUtils.appendAndBuild(sb, this.amount, ")");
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
            descriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.remote.presigned.PresignedRequestDto", INSTANCE, 1);
            // The element is marked not optional, so decoding does not fall back to the
            // no-argument default.
            descriptor.addElement("amount", false);
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            return new KSerializer[]{IntSerializer.INSTANCE};
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            PresignedRequestDto instance = (PresignedRequestDto) value;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(instance, "value");
            PluginGeneratedSerialDescriptor localDesc = $serializer.descriptor;
            CompositeEncoder output = encoder.beginStructure(localDesc);
            output.encodeIntElement(localDesc, 0, instance.amount);
            output.endStructure(localDesc);
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            // amount starts at 0 and keeps that value only when no element arrives, which the
            // constructor then rejects.
            int amount = 0;
            int loop = 1;
            int seen = 0;
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor localDesc = $serializer.descriptor;
            CompositeDecoder input = decoder.beginStructure(localDesc);
            while (loop != 0) {
                // Index 0 is the only valid element; a repeat overwrites amount, and any other
                // index throws UnknownFieldException.
                int decodedIndex = input.decodeElementIndex(localDesc);
                if (decodedIndex != CompositeDecoder.DECODE_DONE) {
                    if (decodedIndex != 0) {
                        throw new UnknownFieldException(decodedIndex);
                    }
                    amount = input.decodeIntElement(localDesc, 0);
                    seen |= 1;
                    continue;
                }
                loop = 0;
            }
            // The structure is closed before the mask check, so a missing amount is reported only
            // after the input has been fully read.
            input.endStructure(localDesc);
            return new PresignedRequestDto(seen, amount);
        }
    }
}
