/*
 * Holds one presigned upload target (an integer expiry, a file type and a URL string) and provides
 * a kotlinx.serialization serializer for it. The nested serializer describes three required
 * elements named "expires_at", "type" and "url". Its serialize method writes them in index order.
 * Its deserialize method accepts them in any order the decoder reports and records each one in a
 * bit mask. The four-argument constructor then checks that mask and raises a missing-field error
 * unless all three were seen. equals, hashCode and toString each use all three fields.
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
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.UnknownFieldException;

@Serializable
public final class PresignedUrlDto {

    public static final Companion Companion = new Companion(null);

    /**
     * Slot 1 holds the FileType serializer taken from FileType's companion. Slots 0 and 2 are null
     * because the int and string elements go through the encoder's primitive methods instead of a
     * child serializer.
     */
    public static final KSerializer[] childSerializers = {
            null,
            FileType.Companion.serializer(),
            null
    };

    public final int expiresAt;

    public final FileType type;

    public final String url;

    public static final class $serializer implements GeneratedSerializer {
        public static final $serializer INSTANCE = new $serializer();
        /**
         * The descriptor is built once, in the static block. Element indexes 0, 1 and 2 follow the
         * order of the addElement calls, and serialize and deserialize rely on those same indexes.
         */
        public static final PluginGeneratedSerialDescriptor descriptor;

        static {
            // The last argument is the element count, and it must match the three addElement calls
            // that follow.
            PluginGeneratedSerialDescriptor serialDesc = new PluginGeneratedSerialDescriptor(
                    "com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlDto",
                    INSTANCE,
                    3
            );
            // The false argument marks the element as not optional, so the descriptor treats it as
            // required.
            serialDesc.addElement("expires_at", false);
            serialDesc.addElement("type", false);
            serialDesc.addElement("url", false);
            descriptor = serialDesc;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // The returned array fills the null slots with IntSerializer and StringSerializer, so
            // the entries line up with element indexes 0 to 2.
            KSerializer[] ksSerArr = PresignedUrlDto.childSerializers;
            return new KSerializer[]{
                    IntSerializer.INSTANCE,
                    ksSerArr[1],
                    StringSerializer.INSTANCE
            };
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            PresignedUrlDto presignedUrlDto = (PresignedUrlDto) value;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(presignedUrlDto, "value");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            // Every element is written between beginStructure and endStructure on the same
            // descriptor.
            CompositeEncoder output = encoder.beginStructure(descriptor);
            KSerializer[] ksSerArr = PresignedUrlDto.childSerializers;
            output.encodeIntElement(descriptor, 0, presignedUrlDto.expiresAt);
            // The type goes through the FileType serializer held in slot 1 of the shared array.
            output.encodeSerializableElement(descriptor, 1, ksSerArr[1], presignedUrlDto.type);
            output.encodeStringElement(descriptor, 2, presignedUrlDto.url);
            output.endStructure(descriptor);
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeDecoder compositeDecoder = decoder.beginStructure(descriptor);
            KSerializer[] ksSerArr = PresignedUrlDto.childSerializers;
            String stringElement;
            // Each value keeps its default until its element is read, and a bit in bitMask records
            // that it was read.
            FileType fileType = null;
            boolean decoding = true;
            int bitMask = 0;
            int intElement = 0;
            stringElement = null;
            // decodeElementIndex returns the next element's index, or DECODE_DONE when the object
            // ends. For example, input ordered url, expires_at, type yields indexes 2, 0 and 1,
            // which set bits 4, 1 and 2, so the mask ends at 7.
            while (decoding) {
                int elementIndex = compositeDecoder.decodeElementIndex(descriptor);
                if (elementIndex != CompositeDecoder.DECODE_DONE) {
                    if (elementIndex != 0) {
                        if (elementIndex != 1) {
                            if (elementIndex != 2) {
                                // Any index other than 0, 1 or 2 stops decoding with an
                                // UnknownFieldException.
                                throw new UnknownFieldException(elementIndex);
                            }
                            stringElement = compositeDecoder.decodeStringElement(descriptor, 2);
                            bitMask |= 4;
                        } else {
                            // The previously decoded value, or null on first sight, is passed in
                            // as the old value for this element.
                            fileType = (FileType) compositeDecoder.decodeSerializableElement(
                                    descriptor, 1, ksSerArr[1], fileType);
                            bitMask |= 2;
                        }
                    } else {
                        intElement = compositeDecoder.decodeIntElement(descriptor, 0);
                        bitMask |= 1;
                    }
                } else {
                    decoding = false;
                }
            }
            // The structure is closed before construction, so a missing field is only detected
            // after the whole input has been consumed.
            compositeDecoder.endStructure(descriptor);
            return new PresignedUrlDto(bitMask, intElement, fileType, stringElement);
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
            return PresignedUrlDto.$serializer.INSTANCE;
        }
    }

    /**
     * The first argument is the bit mask of elements read, bit 1 for expiresAt, 2 for type and 4
     * for url. For example, input without "type" gives 1 | 4 = 5, and since 5 & 7 is not 7,
     * construction fails.
     */
    public PresignedUrlDto(int i, int i2, FileType fileType, String str) {
        // all three elements are required; bit mask 7 means each one was read
        if (7 == (i & 7)) {
            this.expiresAt = i2;
            this.type = fileType;
            this.url = str;
        } else {
            PresignedUrlDto.$serializer.INSTANCE.getClass();
            // If the helper returned normally, throw null would raise a NullPointerException. The
            // throw also ends this path, so the final fields are never left unassigned.
            PluginExceptions.throwMissingFieldException(i, 7, PresignedUrlDto.$serializer.descriptor);
            throw null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PresignedUrlDto)) {
            return false;
        }

        PresignedUrlDto that = (PresignedUrlDto) other;
        if (this.expiresAt != that.expiresAt) {
            return false;
        }
        // The type is compared by reference with != rather than equals. The url uses
        // Intrinsics.areEqual, which treats two nulls as equal.
        if (this.type != that.type) {
            return false;
        }
        return Intrinsics.areEqual(this.url, that.url);
    }

    @Override
    public final int hashCode() {
        // The result is (expiresAt * 31 + type hash) * 31 + url hash, because Integer.hashCode
        // returns the int itself. For example, expiresAt 2 with a type hash of 5 gives (62 + 5) *
        // 31 = 2077 before the url hash is added.
        return this.url.hashCode() + (this.type.hashCode() + (Integer.hashCode(this.expiresAt) * 31)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PresignedUrlDto(expiresAt=");
        sb.append(this.expiresAt);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", url=");
        return HashUtils.appendSuffix(sb, this.url, ")");
    }
}
