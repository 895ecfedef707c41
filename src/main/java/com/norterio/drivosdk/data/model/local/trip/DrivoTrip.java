/*
 * Holds one recorded trip (start and end times, distance, top speed, beacon id and voltage, and a
 * list of GPSCoordinate points) and converts it to and from kotlinx.serialization formats. Both
 * constructors fill the same defaults: a new upload id made of an upper-case random UUID, an
 * underscore and the current millisecond time, and a beacon id read from the SDK's shared
 * preferences with its colons removed. The nested $serializer decodes each element into a local
 * and records which elements appeared in a bit mask. It then passes that mask to the
 * field-by-field constructor, which puts defaults in place of absent fields. When encoding, a
 * field equal to its default is skipped unless the format asks for defaults. Because the beacon
 * default reads SdkPreferences.preferences, that field must be set before a trip is built with the
 * no-argument constructor or decoded without a beaconId.
 */
package com.norterio.drivosdk.data.model.local.trip;

import android.content.SharedPreferences;

import com.norterio.drivosdk.SdkPreferences;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.internal.FloatSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.KSerializer;
import com.norterio.drivosdk.KotlinChecks;
import com.norterio.drivosdk.ListSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.UnknownFieldException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@Serializable
public final class DrivoTrip {

    public static final Companion Companion = new Companion(null);
    /**
     * Slot 6 holds the list serializer for gpsCoordinates, the only slot that deserialize and
     * serialize read from this array; the other slots stay null because childSerializers() builds
     * those serializers itself.
     */
    public static final KSerializer[] $childSerializers = {null, null, null, null, null, null, new ListSerializer(GPSCoordinate.$serializer.INSTANCE, 0), null};
    /**
     * Defaults to startTime rather than zero, so a trip given no end time has zero length.
     */
    public long endTime;
    public final String uploadId;
    public final String beaconId;
    public float distance;
    /**
     * -1.0 is the default; serialize leaves the field out while it still holds that value.
     */
    public float maxSpeed;
    /**
     * Holds GPSCoordinate elements, as the list serializer in $childSerializers slot 6 decodes
     * them.
     */
    public final List gpsCoordinates;
    /**
     * Nullable; null by default, and serialize omits it while it is null.
     */
    public Integer beaconVoltage;
    public long startTime;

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

    // Used by the serializer; each bit of seen marks a field that was present in the input.
    public DrivoTrip(int seen, long startTime, long endTime, String uploadId, float distance, String beaconId, float maxSpeed, List gpsCoordinates, Integer beaconVoltage) {
        // Bit 1 << i is set for descriptor element i; for example, input with only startTime and
        // distance gives seen = 1 | 8 = 9, so every other field falls back to its default below.
        if ((seen & 1) == 0) {
            this.startTime = 0L;
        } else {
            this.startTime = startTime;
        }
        if ((seen & 2) == 0) {
            // Reads this.startTime, which was assigned just above, so this step must stay after
            // the startTime step; with startTime 5000 present and endTime absent, endTime becomes
            // 5000.
            this.endTime = this.startTime;
        } else {
            this.endTime = endTime;
        }
        if ((seen & 4) == 0) {
            // The missing id is rebuilt in the form "<UPPER-CASE UUID>_<millis>", the same way the
            // no-argument constructor builds it.
            String randomUuid = UUID.randomUUID().toString();
            KotlinChecks.checkNotNullExpressionValue(randomUuid, "toString(...)");
            String upperCase = randomUuid.toUpperCase(Locale.ROOT);
            KotlinChecks.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            this.uploadId = upperCase + "_" + System.currentTimeMillis();
        } else {
            this.uploadId = uploadId;
        }
        if ((seen & 8) == 0) {
            this.distance = 0.0f;
        } else {
            this.distance = distance;
        }
        if ((seen & 16) == 0) {
            // The default is worked out at decode time, so a trip decoded without beaconId gets
            // whatever address is stored at that moment.
            SharedPreferences preferences = SdkPreferences.preferences;
            if (preferences == null) {
                // Throws if SdkPreferences.preferences has not been set up yet. Deserialization
                // and construction both depend on that setup.
                KotlinChecks.throwUninitializedPropertyAccessException("preferences");
                throw null;
            }
            // If no "bluetoothDevice" entry is stored, beaconId stays null.
            String storedDevice = preferences.getString("bluetoothDevice", null);
            String deviceId = null;
            if (storedDevice != null) {
                // Drop the colons from the stored Bluetooth address.
                StringBuilder filtered = new StringBuilder();
                for (int i = 0; i < storedDevice.length(); i++) {
                    char ch = storedDevice.charAt(i);
                    if (!KotlinChecks.areEqual(String.valueOf(ch), ":")) {
                        filtered.append(ch);
                    }
                }
                String stripped = filtered.toString();
                KotlinChecks.checkNotNullExpressionValue(stripped, "toString(...)");
                deviceId = stripped;
            }
            this.beaconId = deviceId;
        } else {
            this.beaconId = beaconId;
        }
        if ((seen & 32) == 0) {
            // -1.0 is the default that serialize compares against.
            this.maxSpeed = -1.0f;
        } else {
            this.maxSpeed = maxSpeed;
        }
        if ((seen & 64) == 0) {
            // A new list per instance, so decoded trips never share one default list.
            this.gpsCoordinates = new ArrayList();
        } else {
            this.gpsCoordinates = gpsCoordinates;
        }
        if ((seen & 128) == 0) {
            this.beaconVoltage = null;
        } else {
            this.beaconVoltage = beaconVoltage;
        }
    }

    /**
     * Leaves startTime, distance and beaconVoltage at Java's defaults (0, 0.0 and null), which
     * match the serializer defaults. It throws before beaconId is set if the preferences are not
     * ready.
     */
    public DrivoTrip() {
        // startTime is still 0 at this point, so endTime also starts at 0.
        this.endTime = this.startTime;
        String unique = UUID.randomUUID().toString();
        KotlinChecks.checkNotNullExpressionValue(unique, "toString(...)");
        String upperCase = unique.toUpperCase(Locale.ROOT);
        KotlinChecks.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        this.uploadId = upperCase + "_" + System.currentTimeMillis();
        SharedPreferences prefs = SdkPreferences.preferences;
        String deviceID = null;
        if (prefs == null) {
            KotlinChecks.throwUninitializedPropertyAccessException("preferences");
            throw null;
        }
        String storedDevice = prefs.getString("bluetoothDevice", null);
        if (storedDevice != null) {
            // Drop the colons from the stored Bluetooth address.
            StringBuilder filtered = new StringBuilder();
            for (int i = 0; i < storedDevice.length(); i++) {
                char ch = storedDevice.charAt(i);
                if (!KotlinChecks.areEqual(String.valueOf(ch), ":")) {
                    filtered.append(ch);
                }
            }
            String stripped = filtered.toString();
            KotlinChecks.checkNotNullExpressionValue(stripped, "toString(...)");
            deviceID = stripped;
        }
        this.beaconId = deviceID;
        this.maxSpeed = -1.0f;
        this.gpsCoordinates = new ArrayList();
    }


    /**
     * The order in which elements are added to the descriptor fixes the indices that deserialize
     * switches on, that serialize writes with, and that the seen bits use; reordering them would
     * break all three together.
     */
    public static final class $serializer implements GeneratedSerializer {

        public static final $serializer INSTANCE = new $serializer();
        public static final PluginGeneratedSerialDescriptor descriptor;

        static {
            // The true flag marks each of the eight elements as optional, which is why decoding
            // accepts input that lacks any of them.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.local.trip.DrivoTrip", INSTANCE, 8);
            pluginGeneratedSerialDescriptor.addElement("startTime", true);
            pluginGeneratedSerialDescriptor.addElement("endTime", true);
            pluginGeneratedSerialDescriptor.addElement("uploadId", true);
            pluginGeneratedSerialDescriptor.addElement("distance", true);
            pluginGeneratedSerialDescriptor.addElement("beaconId", true);
            pluginGeneratedSerialDescriptor.addElement("maxSpeed", true);
            pluginGeneratedSerialDescriptor.addElement("gpsCoordinates", true);
            pluginGeneratedSerialDescriptor.addElement("beaconVoltage", true);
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
            KSerializer[] childSerializers = DrivoTrip.$childSerializers;
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // The order must match the descriptor indices 0 to 7; beaconId and beaconVoltage are
            // wrapped as nullable because their fields can hold null.
            return new KSerializer[]{LongSerializer.INSTANCE, LongSerializer.INSTANCE, stringSerializer, FloatSerializer.INSTANCE, BuiltinSerializersKt.getNullable(stringSerializer), FloatSerializer.INSTANCE, childSerializers[6], BuiltinSerializersKt.getNullable(IntSerializer.INSTANCE)};
        }


        @Override
        public final Object deserialize(Decoder decoder) {
            KotlinChecks.checkNotNullParameter(decoder, "decoder");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeDecoder composite = decoder.beginStructure(descriptor);
            KSerializer[] childSerializers = DrivoTrip.$childSerializers;
            String beaconId = null;
            String uploadId = null;
            // These zero and null values are only placeholders; an element never read keeps its
            // placeholder, but its bit stays clear, so the constructor swaps in the real default.
            long startTime = 0L;
            long endTime = 0L;
            float distance = 0.0f;
            float maxSpeed = 0.0f;
            int seen = 0;
            boolean reading = true;
            List gpsCoordinates = null;
            Integer beaconVoltage = null;
            while (reading) {
                // Elements can arrive in any order, and the loop runs until the decoder returns
                // DECODE_DONE.
                int decoded = composite.decodeElementIndex(descriptor);
                switch (decoded) {
                    case CompositeDecoder.DECODE_DONE:
                        reading = false;
                        break;
                    case 0:
                        startTime = composite.decodeLongElement(descriptor, 0);
                        seen |= 1;
                        break;
                    case 1:
                        endTime = composite.decodeLongElement(descriptor, 1);
                        seen |= 2;
                        break;
                    case 2:
                        uploadId = composite.decodeStringElement(descriptor, 2);
                        seen |= 4;
                        break;
                    case 3:
                        distance = composite.decodeFloatElement(descriptor, 3);
                        seen |= 8;
                        break;
                    case 4:
                        // The value decoded so far is passed in as the previous value for this
                        // element.
                        beaconId = (String) composite.decodeNullableSerializableElement(descriptor, 4, StringSerializer.INSTANCE, beaconId);
                        seen |= 16;
                        break;
                    case 5:
                        maxSpeed = composite.decodeFloatElement(descriptor, 5);
                        seen |= 32;
                        break;
                    case 6:
                        gpsCoordinates = (List) composite.decodeSerializableElement(descriptor, 6, childSerializers[6], gpsCoordinates);
                        seen |= 64;
                        break;
                    case 7:
                        beaconVoltage = (Integer) composite.decodeNullableSerializableElement(descriptor, 7, IntSerializer.INSTANCE, beaconVoltage);
                        seen |= 128;
                        break;
                    default:
                        // Any index outside 0 to 7 means the input names a field this descriptor
                        // does not have.
                        throw new UnknownFieldException(decoded);
                }
            }
            // The structure is closed before the trip is built, pairing with beginStructure above.
            composite.endStructure(descriptor);
            return new DrivoTrip(seen, startTime, endTime, uploadId, distance, beaconId, maxSpeed, gpsCoordinates, beaconVoltage);
        }

        @Override
        public final void serialize(Encoder encoder, Object value) {
            DrivoTrip self = (DrivoTrip) value;
            KotlinChecks.checkNotNullParameter(encoder, "encoder");
            KotlinChecks.checkNotNullParameter(self, "value");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeEncoder composite = encoder.beginStructure(descriptor);
            // Each field below follows the same rule: write it if the format asks for defaults or
            // the value differs from its default, and otherwise leave it for decoding to restore.
            if (composite.shouldEncodeElementDefault(descriptor, 0) || self.startTime != 0L) {
                composite.encodeLongElement(descriptor, 0, self.startTime);
            }
            // Compares against startTime to mirror the decode default, so an endTime equal to
            // startTime is omitted and later restored from startTime.
            if (composite.shouldEncodeElementDefault(descriptor, 1) || self.endTime != self.startTime) {
                composite.encodeLongElement(descriptor, 1, self.endTime);
            }
            if (!composite.shouldEncodeElementDefault(descriptor, 2)) {
                String randomUuid = UUID.randomUUID().toString();
                KotlinChecks.checkNotNullExpressionValue(randomUuid, "toString(...)");
                String upperCase = randomUuid.toUpperCase(Locale.ROOT);
                KotlinChecks.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                // The default compared against contains a newly made random UUID and the current
                // time, so a stored uploadId will not match it and is written.
                if (!KotlinChecks.areEqual(self.uploadId, upperCase + "_" + System.currentTimeMillis())) {
                    composite.encodeStringElement(descriptor, 2, self.uploadId);
                }
            } else {
                composite.encodeStringElement(descriptor, 2, self.uploadId);
            }
            if (composite.shouldEncodeElementDefault(descriptor, 3) || Float.compare(self.distance, 0.0f) != 0) {
                composite.encodeFloatElement(descriptor, 3, self.distance);
            }
            // The default beacon id is recomputed from the preferences at encode time; an id equal
            // to the current stored address without colons is omitted and re-derived from the
            // preferences when decoded.
            if (!composite.shouldEncodeElementDefault(descriptor, 4)) {
                SharedPreferences preferences = SdkPreferences.preferences;
                String defaultBeaconId = null;
                if (preferences == null) {
                    KotlinChecks.throwUninitializedPropertyAccessException("preferences");
                    throw null;
                }
                String string = preferences.getString("bluetoothDevice", null);
                if (string != null) {
                    StringBuilder filtered = new StringBuilder();
                    for (int i = 0; i < string.length(); i++) {
                        char ch = string.charAt(i);
                        if (!KotlinChecks.areEqual(String.valueOf(ch), ":")) {
                            filtered.append(ch);
                        }
                    }
                    String stripped = filtered.toString();
                    KotlinChecks.checkNotNullExpressionValue(stripped, "toString(...)");
                    defaultBeaconId = stripped;
                }
                // A null comparison counts here: a null beaconId with no stored address is equal
                // to the default and is omitted.
                if (!KotlinChecks.areEqual(self.beaconId, defaultBeaconId)) {
                    composite.encodeNullableSerializableElement(descriptor, 4, StringSerializer.INSTANCE, self.beaconId);
                }
            } else {
                composite.encodeNullableSerializableElement(descriptor, 4, StringSerializer.INSTANCE, self.beaconId);
            }
            if (composite.shouldEncodeElementDefault(descriptor, 5) || Float.compare(self.maxSpeed, -1.0f) != 0) {
                composite.encodeFloatElement(descriptor, 5, self.maxSpeed);
            }
            // The check uses list equality against an empty ArrayList, so an empty point list is
            // omitted and decoding recreates it empty.
            if (composite.shouldEncodeElementDefault(descriptor, 6) || !KotlinChecks.areEqual(self.gpsCoordinates, new ArrayList())) {
                composite.encodeSerializableElement(descriptor, 6, DrivoTrip.$childSerializers[6], self.gpsCoordinates);
            }
            // Writing happens only for a non-null voltage unless the format wants defaults; an
            // omitted value decodes back to null.
            if (composite.shouldEncodeElementDefault(descriptor, 7) || self.beaconVoltage != null) {
                composite.encodeNullableSerializableElement(descriptor, 7, IntSerializer.INSTANCE, self.beaconVoltage);
            }
            composite.endStructure(descriptor);
        }
    }
}
