/*
 * Stores one GPS fix (timestamp, latitude, longitude and speed), copied from a GpsLocation, with
 * value equality and a kotlinx.serialization serializer that DrivoTrip uses for its point list.
 * Unlike DrivoTrip, all four fields are required. The $serializer records in a bit mask which
 * elements it read, and the field-by-field constructor throws a missing-field exception unless all
 * four bits are set. Encoding writes all four fields in descriptor order with no default checks.
 */
package com.norterio.drivosdk.data.model.local.trip;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.FloatSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import com.norterio.drivosdk.GpsLocation;
import kotlinx.serialization.KSerializer;
import com.norterio.drivosdk.KotlinChecks;
import kotlinx.serialization.internal.LongSerializer;
import com.norterio.drivosdk.PluginExceptions;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;

@Serializable
public final class GPSCoordinate {

    public static final Companion Companion = new Companion(null);
    public final double lat;
    public final double lon;
    public final float speed;
    public final long timestamp;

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

    /**
     * Copies the four values from the location, which must not be null; the fields are final, so a
     * coordinate cannot change after it is built.
     */
    public GPSCoordinate(GpsLocation location) {
        KotlinChecks.checkNotNullParameter(location, "location");
        this.timestamp = location.timestamp;
        this.lat = location.lat;
        this.lon = location.lon;
        this.speed = location.speed;
    }

    // Used by the serializer; all four fields are required.
    public GPSCoordinate(int seen, long timestamp, double lat, double lon, float speed) {
        // 15 is bits 1, 2, 4 and 8 for elements 0 to 3; input lacking speed gives seen = 7, and 7
        // & 15 = 7 is not 15, so construction throws.
        if (15 != (seen & 15)) {
            PluginExceptions.throwMissingFieldException(seen, 15, $serializer.descriptor);
            throw null;
        }
        this.timestamp = timestamp;
        this.lat = lat;
        this.lon = lon;
        this.speed = speed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GPSCoordinate)) {
            return false;
        }
        GPSCoordinate gps = (GPSCoordinate) other;
        if (this.timestamp != gps.timestamp) {
            return false;
        }
        if (Double.compare(this.lat, gps.lat) != 0) {
            return false;
        }
        if (Double.compare(this.lon, gps.lon) != 0) {
            return false;
        }
        return Float.compare(this.speed, gps.speed) == 0;
    }

    @Override
    public final int hashCode() {
        // Combines the same four fields as equals, in the same order, with a multiplier of 31, so
        // equal coordinates hash the same.
        return (((((Long.hashCode(this.timestamp) * 31) + Double.hashCode(this.lat)) * 31) + Double.hashCode(this.lon)) * 31) + Float.hashCode(this.speed);
    }

    @Override
    public final String toString() {
        long j = this.timestamp;
        double d = this.lat;
        double d2 = this.lon;
        float f = this.speed;
        return "GPSCoordinate(timestamp=" + j + ", lat=" + d + ", lon=" + d2 + ", speed=" + f + ")";
    }

    public static final class $serializer implements GeneratedSerializer {

        public static final $serializer INSTANCE = new $serializer();
        public static final PluginGeneratedSerialDescriptor descriptor;

        static {
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.local.trip.GPSCoordinate", INSTANCE, 4);
            // The false flag marks each element as required, which matches the all-bits check in
            // the field-by-field constructor.
            pluginGeneratedSerialDescriptor.addElement("timestamp", false);
            pluginGeneratedSerialDescriptor.addElement("lat", false);
            pluginGeneratedSerialDescriptor.addElement("lon", false);
            pluginGeneratedSerialDescriptor.addElement("speed", false);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        private $serializer() {
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return $serializer.descriptor;
        }

        @Override
        public final KSerializer[] childSerializers() {
            return new KSerializer[]{LongSerializer.INSTANCE, DoubleSerializer.INSTANCE, DoubleSerializer.INSTANCE, FloatSerializer.INSTANCE};
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            KotlinChecks.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeDecoder composite = decoder.beginStructure(descriptor);
            // value1 receives lon and value2 receives speed, index collects the seen bits, and
            // timestamp2 is the loop flag (1 means keep reading).
            double value1 = 0.0d;
            float value2 = 0.0f;
            int index = 0;
            int timestamp2 = 1;
            long timestamp = 0L;
            double lat = 0.0d;

            while (timestamp2 != 0) {
                int slot = composite.decodeElementIndex(descriptor);
                // Setting timestamp2 to 0 ends the loop once the decoder reports that no elements
                // remain.
                if (slot == CompositeDecoder.DECODE_DONE) {
                    timestamp2 = 0;
                } else if (slot == 0) {
                    index = index | 1;
                    timestamp = composite.decodeLongElement(descriptor, 0);
                } else if (slot == 1) {
                    index = index | 2;
                    lat = composite.decodeDoubleElement(descriptor, 1);
                } else if (slot == 2) {
                    index = index | 4;
                    value1 = composite.decodeDoubleElement(descriptor, 2);
                } else if (slot == 3) {
                    index = index | 8;
                    value2 = composite.decodeFloatElement(descriptor, 3);
                } else {
                    // An index outside 0 to 3 means the input names a field this descriptor does
                    // not have.
                    throw new UnknownFieldException(slot);
                }
            }
            composite.endStructure(descriptor);
            // Missing fields are not caught here; the constructor's mask check rejects them.
            return new GPSCoordinate(index, timestamp, lat, value1, value2);
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            GPSCoordinate coordinate = (GPSCoordinate) value;
            KotlinChecks.checkNotNullParameter(encoder, "encoder");
            KotlinChecks.checkNotNullParameter(coordinate, "value");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeEncoder composite = encoder.beginStructure(descriptor);
            composite.encodeLongElement(descriptor, 0, coordinate.timestamp);
            composite.encodeDoubleElement(descriptor, 1, coordinate.lat);
            composite.encodeDoubleElement(descriptor, 2, coordinate.lon);
            composite.encodeFloatElement(descriptor, 3, coordinate.speed);
            composite.endStructure(descriptor);
        }
    }
}
