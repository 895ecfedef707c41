/*
 * Wraps kotlinx's built-in list serializer, built for one element serializer, and passes the
 * descriptor, encoding and decoding straight through to it.
 */
package com.norterio.drivosdk;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * A list of elements, handed on to kotlinx's list serializer. The models pass kind 0, a list.
 */
public final class ListSerializer implements KSerializer<List<Object>> {
    private final KSerializer<List<Object>> list;

    @SuppressWarnings("unchecked")
    public ListSerializer(KSerializer element, int kind) {
        // The element serializer is cast without a check, so a wrong element type shows up only
        // when a value is encoded or decoded.
        this.list = BuiltinSerializersKt.ListSerializer((KSerializer<Object>) element);
    }

    @Override
    public SerialDescriptor getDescriptor() {
        // The descriptor is kotlinx's list descriptor, so its serial name and element descriptor
        // come from the library.
        return list.getDescriptor();
    }

    @Override
    public void serialize(Encoder encoder, List<Object> value) {
        // Each element is written with the element serializer given to the constructor.
        list.serialize(encoder, value);
    }

    @Override
    public List<Object> deserialize(Decoder decoder) {
        return list.deserialize(decoder);
    }
}
