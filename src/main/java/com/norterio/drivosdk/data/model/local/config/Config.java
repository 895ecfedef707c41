/*
 * Holds an optional SDKConfig as the single property of a kotlinx.serialization model, with
 * value-style equals, hashCode and toString. The nested serializer describes one element,
 * sdkConfig, which must appear in the input even though its value may be null. deserialize records
 * the elements it read in a bit mask and passes that mask to the mask-taking constructor, which
 * rejects input that lacks the element. The Companion hands out that serializer to callers that
 * need a KSerializer.
 */
package com.norterio.drivosdk.data.model.local.config;

import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import com.norterio.drivosdk.PluginExceptions;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.UnknownFieldException;
import com.norterio.drivosdk.data.model.remote.config.SDKConfig;

@Serializable
public final class Config {
    public static final Companion Companion = new Companion(null);
    public final SDKConfig sdkConfig;

    /**
     * Used by deserialize, where bit 0 of seen means sdkConfig was read. Example: input with
     * sdkConfig set to null gives seen = 1 and a Config whose sdkConfig is null; input without the
     * key gives seen = 0 and a missing-field error.
     */
    public Config(int seen, SDKConfig sdkConfig) {
        if (1 == (seen & 1)) {
            this.sdkConfig = sdkConfig;
        } else {
            $serializer.INSTANCE.getDescriptor();
            PluginExceptions.throwMissingField(seen, 1, $serializer.descriptor);
            throw null;
        }
    }

    /**
     * Builds the object directly, with no presence check; null is accepted.
     */
    public Config(SDKConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Config)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sdkConfig, ((Config) other).sdkConfig)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        SDKConfig sdkConfig = this.sdkConfig;
        // A null sdkConfig hashes to 0, which agrees with equals treating two null configs as
        // equal.
        if (sdkConfig == null) {
            return 0;
        }
        return sdkConfig.hashCode();
    }

    @Override
    public final String toString() {
        return "Config(sdkConfig=" + this.sdkConfig + ")";
    }

    public static final class $serializer implements GeneratedSerializer {
        public static final $serializer INSTANCE = new $serializer();
        public static final PluginGeneratedSerialDescriptor descriptor;

        static {
            PluginGeneratedSerialDescriptor $serialDesc = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.local.config.Config", INSTANCE, 1);
            // false marks the element as not optional, so a missing key fails instead of falling
            // back to a default.
            $serialDesc.addElement("sdkConfig", false);
            descriptor = $serialDesc;
        }

        private $serializer() {
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final KSerializer[] childSerializers() {
            // The nullable wrapper lets sdkConfig be encoded and decoded as null.
            return new KSerializer[]{BuiltinSerializersKt.getNullable(SDKConfig.$serializer.INSTANCE)};
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor $serialDesc = $serializer.descriptor;
            CompositeDecoder input = decoder.beginStructure($serialDesc);
            SDKConfig sdkConfig = null;
            int seen = 0;
            boolean reading = true;
            // Takes elements in whatever order the decoder reports them until DECODE_DONE; 0 is
            // the only index this type knows, so any other index throws UnknownFieldException.
            while (reading) {
                int decodeElementIndex = input.decodeElementIndex($serialDesc);
                if (decodeElementIndex == CompositeDecoder.DECODE_DONE) {
                    reading = false;
                } else if (decodeElementIndex != 0) {
                    throw new UnknownFieldException(decodeElementIndex);
                } else {
                    // The earlier value is passed in as the previous value, so a repeated key is
                    // decoded on top of it; seen only records that the key appeared.
                    sdkConfig = (SDKConfig) input.decodeNullableSerializableElement($serialDesc, 0, SDKConfig.$serializer.INSTANCE, sdkConfig);
                    seen |= 1;
                }
            }
            // endStructure must follow the loop so the decoder finishes the object before the
            // Config is built.
            input.endStructure($serialDesc);
            return new Config(seen, sdkConfig);
        }

        @Override
        public final void serialize(Encoder encoder, Object obj) {
            Config value = (Config) obj;
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            PluginGeneratedSerialDescriptor serialDesc = $serializer.descriptor;
            CompositeEncoder output = encoder.beginStructure(serialDesc);
            Companion companion = Config.Companion;
            // Element 0 is written whether or not it is null, so the output always passes the
            // required-element check when read back.
            output.encodeNullableSerializableElement(serialDesc, 0, SDKConfig.$serializer.INSTANCE, value.sdkConfig);
            output.endStructure(serialDesc);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }
}
