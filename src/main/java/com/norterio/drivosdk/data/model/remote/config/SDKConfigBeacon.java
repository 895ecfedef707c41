/*
 * Beacon section of the configuration, made of thirteen required elements: flags, an upload
 * policy, sensor settings, advertising settings, interrupt thresholds and two firmware strings.
 * The static childSerializers table supplies the enum serializers at indices 1, 4, 5 and 6. Both
 * deserialize and serialize index into that table by element number. deserialize records each
 * element it reads as one bit of a 13-bit mask, and the constructor accepts only the complete mask
 * 8191. firmware_url is the only nullable element: it must still appear but may carry null, and
 * equals, hashCode and the encoder all handle that case.
 */
package com.norterio.drivosdk.data.model.remote.config;

import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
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
public final class SDKConfigBeacon {
    /**
     * Indexed by element number 0–12. Only the enum-typed elements (data_upload 1, sensor_range 4,
     * tx_power 5, advertising_mode 6) need an entry; the rest are null because booleans, ints and
     * strings use dedicated encoder and decoder calls. Keep the slots aligned with the descriptor
     * if elements are reordered.
     */
    public static final KSerializer[] childSerializers = {
            null,
            DataUpload.Companion.serializer(),
            null,
            null,
            SensorRange.Companion.serializer(),
            TxPower.Companion.serializer(),
            AdvertisingMode.Companion.serializer(),
            null,
            null,
            null,
            null,
            null,
            null
    };
    public static final Companion Companion = new Companion(null);

    /**
     * Serial name advertising_interval, element 7.
     */
    public final int advertisingInterval;

    /**
     * Travels as interrupt_advertising_duration (element 8), not under its field name.
     */
    public final int advertisingDuration;

    public final AdvertisingMode advertisingMode;

    public final DataUpload dataUpload;

    public final boolean enabled;

    /**
     * Serial name interrupt_active_threshold, element 9.
     */
    public final int interruptActive;

    /**
     * Serial name interrupt_inactive_threshold, element 10.
     */
    public final int interruptInactive;

    /**
     * Serial name ibeacon, element 2.
     */
    public final boolean iBeacon;

    /**
     * The only nullable field, element 11: it must be present but may be null. hashCode maps null
     * to 0, and equals compares it null-safely.
     */
    public final String firmwareUrl;

    /**
     * Element 12, decoded and encoded as a plain non-null string.
     */
    public final String latestFirmware;

    public final int sensorFrequency;

    public final SensorRange sensorRange;

    public final TxPower txPower;

    /**
     * Receives the mask from deserialize, with bit k set when element k was read (bit 0 enabled
     * through bit 12 latest_firmware). 8191 is 2^13−1, all thirteen bits. Example: a payload
     * lacking firmware_url leaves bit 11 (2048) clear, giving 8191−2048 = 6143. Since 6143 & 8191
     * ≠ 8191, construction fails before any field is assigned.
     */
    public SDKConfigBeacon(int i, boolean enabled2, DataUpload dataUpload2, boolean iBeacon2, int sensorFrequency2, SensorRange sensorRange2, TxPower txPower2, AdvertisingMode advertisingMode2, int advertisingInterval2, int advertisingDuration2, int interruptActive2, int interruptInactive2, String firmwareUrl2, String latestFirmware2) {
        if (8191 == (i & 8191)) {
            this.enabled = enabled2;
            this.dataUpload = dataUpload2;
            this.iBeacon = iBeacon2;
            this.sensorFrequency = sensorFrequency2;
            this.sensorRange = sensorRange2;
            this.txPower = txPower2;
            this.advertisingMode = advertisingMode2;
            this.advertisingInterval = advertisingInterval2;
            this.advertisingDuration = advertisingDuration2;
            this.interruptActive = interruptActive2;
            this.interruptInactive = interruptInactive2;
            this.firmwareUrl = firmwareUrl2;
            this.latestFirmware = latestFirmware2;
            return;
        }
        PluginExceptions.throwMissingFieldException(i, 8191, SDKConfigBeacon.$serializer.INSTANCE.getDescriptor());
        // not reached: the call above always throws
        throw null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SDKConfigBeacon)) {
            return false;
        }
        SDKConfigBeacon other = (SDKConfigBeacon) obj;
        // Enums and primitives are compared with ==; the two strings go through areEqual, which
        // treats two nulls as equal.
        return this.enabled == other.enabled && this.dataUpload == other.dataUpload && this.iBeacon == other.iBeacon && this.sensorFrequency == other.sensorFrequency && this.sensorRange == other.sensorRange && this.txPower == other.txPower && this.advertisingMode == other.advertisingMode && this.advertisingInterval == other.advertisingInterval && this.advertisingDuration == other.advertisingDuration && this.interruptActive == other.interruptActive && this.interruptInactive == other.interruptInactive && Intrinsics.areEqual(this.firmwareUrl, other.firmwareUrl) && Intrinsics.areEqual(this.latestFirmware, other.latestFirmware);
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold over the eleven leading elements in serial order. Ints are added as
        // their own value and booleans through Boolean.hashCode.
        int hashCodeL = ((((((((((((((((((((Boolean.hashCode(this.enabled) * 31) + this.dataUpload.hashCode()) * 31) + Boolean.hashCode(this.iBeacon)) * 31) + this.sensorFrequency) * 31) + this.sensorRange.hashCode()) * 31) + this.txPower.hashCode()) * 31) + this.advertisingMode.hashCode()) * 31) + this.advertisingInterval) * 31) + this.advertisingDuration) * 31) + this.interruptActive) * 31) + this.interruptInactive) * 31;
        String str = this.firmwareUrl;
        // A null firmwareUrl contributes 0; latestFirmware is hashed directly.
        return ((hashCodeL + (str == null ? 0 : str.hashCode())) * 31) + this.latestFirmware.hashCode();
    }

    @Override
    public final String toString() {
        return "SDKConfigBeacon(enabled=" + this.enabled + ", dataUpload=" + this.dataUpload + ", iBeacon=" + this.iBeacon + ", sensorFrequency=" + this.sensorFrequency + ", sensorRange=" + this.sensorRange + ", txPower=" + this.txPower + ", advertisingMode=" + this.advertisingMode + ", advertisingInterval=" + this.advertisingInterval + ", advertisingDuration=" + this.advertisingDuration + ", interruptActive=" + this.interruptActive + ", interruptInactive=" + this.interruptInactive + ", firmwareUrl=" + this.firmwareUrl + ", latestFirmware=" + this.latestFirmware + ')';
    }

    public static final class $serializer implements GeneratedSerializer {
        public static final $serializer INSTANCE = new $serializer();

        public static final PluginGeneratedSerialDescriptor descriptor;

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Takes the enum serializers from the shared static table, so this list, encoding and
            // decoding all use the same instances.
            KSerializer dataUploadSerializer = SDKConfigBeacon.childSerializers[1];
            KSerializer sensorRangeSerializer = SDKConfigBeacon.childSerializers[4];
            KSerializer txPowerSerializer = SDKConfigBeacon.childSerializers[5];
            KSerializer advertisingModeSerializer = SDKConfigBeacon.childSerializers[6];
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // Thirteen entries in element order. Slot 11 wraps StringSerializer with getNullable
            // to match the nullable firmware_url, while slot 12 uses it unwrapped.
            return new KSerializer[]{BooleanSerializer.INSTANCE, dataUploadSerializer, BooleanSerializer.INSTANCE, IntSerializer.INSTANCE, sensorRangeSerializer, txPowerSerializer, advertisingModeSerializer, IntSerializer.INSTANCE, IntSerializer.INSTANCE, IntSerializer.INSTANCE, IntSerializer.INSTANCE, BuiltinSerializersKt.getNullable(stringSerializer), stringSerializer};
        }

        @Override
        public final Object deserialize(Decoder decoder) {
            Decoder decoder2 = decoder;
            Intrinsics.checkNotNullParameter(decoder2, "decoder");
            PluginGeneratedSerialDescriptor descriptor = $serializer.descriptor;
            CompositeDecoder beginStructure = decoder2.beginStructure(descriptor);
            // Local alias of the static table; cases 1, 4, 5 and 6 read their enum serializers
            // from it.
            KSerializer[] serializers = SDKConfigBeacon.childSerializers;
            boolean running = true;
            int mask = 0;
            // These false, 0 and null values are only placeholders. The constructor's mask check
            // rejects the result unless every element was read and overwrote its placeholder.
            boolean enabled2 = false;
            int advertisingInterval2 = 0;
            int advertisingDuration2 = 0;
            int interruptActive2 = 0;
            int interruptInactive2 = 0;
            DataUpload dataUpload2 = null;
            boolean iBeacon2 = false;
            int sensorFrequency2 = 0;
            SensorRange sensorRange2 = null;
            TxPower txPower2 = null;
            AdvertisingMode advertisingMode2 = null;
            String firmwareUrl2 = null;
            String latestFirmware2 = null;
            // Elements arrive in whatever order the decoder yields them. Each case k stores its
            // value and sets bit 1<<k; for example, case 10 sets 1024. A repeated element
            // overwrites the earlier value and sets the same bit again.
            while (running) {
                int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
                switch (decodeElementIndex) {
                    case CompositeDecoder.DECODE_DONE:
                        running = false;
                        break;
                    case 0:
                        enabled2 = beginStructure.decodeBooleanElement(descriptor, 0);
                        mask |= 1;
                        break;
                    case 1:
                        dataUpload2 = (DataUpload) beginStructure.decodeSerializableElement(descriptor, 1, serializers[1], dataUpload2);
                        mask |= 2;
                        break;
                    case 2:
                        iBeacon2 = beginStructure.decodeBooleanElement(descriptor, 2);
                        mask |= 4;
                        break;
                    case 3:
                        sensorFrequency2 = beginStructure.decodeIntElement(descriptor, 3);
                        mask |= 8;
                        break;
                    case 4:
                        sensorRange2 = (SensorRange) beginStructure.decodeSerializableElement(descriptor, 4, serializers[4], sensorRange2);
                        mask |= 16;
                        break;
                    case 5:
                        txPower2 = (TxPower) beginStructure.decodeSerializableElement(descriptor, 5, serializers[5], txPower2);
                        mask |= 32;
                        break;
                    case 6:
                        advertisingMode2 = (AdvertisingMode) beginStructure.decodeSerializableElement(descriptor, 6, serializers[6], advertisingMode2);
                        mask |= 64;
                        break;
                    case 7:
                        advertisingInterval2 = beginStructure.decodeIntElement(descriptor, 7);
                        mask |= 128;
                        break;
                    case 8:
                        advertisingDuration2 = beginStructure.decodeIntElement(descriptor, 8);
                        mask |= 256;
                        break;
                    case 9:
                        interruptActive2 = beginStructure.decodeIntElement(descriptor, 9);
                        mask |= 512;
                        break;
                    case 10:
                        interruptInactive2 = beginStructure.decodeIntElement(descriptor, 10);
                        mask |= 1024;
                        break;
                    case 11:
                        // Nullable decoding accepts an explicit null and still sets bit 2048, so a
                        // null firmware_url counts as present.
                        firmwareUrl2 = (String) beginStructure.decodeNullableSerializableElement(descriptor, 11, StringSerializer.INSTANCE, firmwareUrl2);
                        mask |= 2048;
                        break;
                    case 12:
                        latestFirmware2 = beginStructure.decodeStringElement(descriptor, 12);
                        mask |= 4096;
                        break;
                    default:
                        // Indices beyond 12 abort with UnknownFieldException.
                        throw new UnknownFieldException(decodeElementIndex);
                }
            }
            beginStructure.endStructure(descriptor);
            // Constructor arguments follow serial order, not the order in which the fields are
            // declared.
            return new SDKConfigBeacon(mask, enabled2, dataUpload2, iBeacon2, sensorFrequency2, sensorRange2, txPower2, advertisingMode2, advertisingInterval2, advertisingDuration2, interruptActive2, interruptInactive2, firmwareUrl2, latestFirmware2);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final void serialize(Encoder encoder, Object obj) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(obj, "value");
            PluginGeneratedSerialDescriptor descriptor2 = descriptor;
            CompositeEncoder beginStructure = encoder.beginStructure(descriptor2);
            // Writes every element in index order 0–12, sending the enum elements through the same
            // table entries that deserialize uses.
            beginStructure.encodeBooleanElement(descriptor2, 0, ((SDKConfigBeacon) obj).enabled);
            KSerializer dataUpload = SDKConfigBeacon.childSerializers[1];
            beginStructure.encodeSerializableElement(descriptor2, 1, dataUpload, ((SDKConfigBeacon) obj).dataUpload);
            beginStructure.encodeBooleanElement(descriptor2, 2, ((SDKConfigBeacon) obj).iBeacon);
            beginStructure.encodeIntElement(descriptor2, 3, ((SDKConfigBeacon) obj).sensorFrequency);
            KSerializer sensorRange = SDKConfigBeacon.childSerializers[4];
            beginStructure.encodeSerializableElement(descriptor2, 4, sensorRange, ((SDKConfigBeacon) obj).sensorRange);
            KSerializer txPower = SDKConfigBeacon.childSerializers[5];
            beginStructure.encodeSerializableElement(descriptor2, 5, txPower, ((SDKConfigBeacon) obj).txPower);
            KSerializer advertisingMode = SDKConfigBeacon.childSerializers[6];
            beginStructure.encodeSerializableElement(descriptor2, 6, advertisingMode, ((SDKConfigBeacon) obj).advertisingMode);
            beginStructure.encodeIntElement(descriptor2, 7, ((SDKConfigBeacon) obj).advertisingInterval);
            beginStructure.encodeIntElement(descriptor2, 8, ((SDKConfigBeacon) obj).advertisingDuration);
            beginStructure.encodeIntElement(descriptor2, 9, ((SDKConfigBeacon) obj).interruptActive);
            beginStructure.encodeIntElement(descriptor2, 10, ((SDKConfigBeacon) obj).interruptInactive);
            // The nullable variant accepts a null firmwareUrl. latestFirmware below goes through
            // encodeStringElement, which takes a non-null string.
            beginStructure.encodeNullableSerializableElement(descriptor2, 11, StringSerializer.INSTANCE, ((SDKConfigBeacon) obj).firmwareUrl);
            beginStructure.encodeStringElement(descriptor2, 12, ((SDKConfigBeacon) obj).latestFirmware);
            beginStructure.endStructure(descriptor2);
        }

        static {
            // Thirteen required elements. The order of these calls defines the indices used by the
            // switch, the mask bits and both childSerializers lists, so they must stay in step.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.norterio.drivosdk.data.model.remote.config.SDKConfigBeacon", INSTANCE, 13);
            pluginGeneratedSerialDescriptor.addElement("enabled", false);
            pluginGeneratedSerialDescriptor.addElement("data_upload", false);
            pluginGeneratedSerialDescriptor.addElement("ibeacon", false);
            pluginGeneratedSerialDescriptor.addElement("sensor_frequency", false);
            pluginGeneratedSerialDescriptor.addElement("sensor_range", false);
            pluginGeneratedSerialDescriptor.addElement("tx_power", false);
            pluginGeneratedSerialDescriptor.addElement("advertising_mode", false);
            pluginGeneratedSerialDescriptor.addElement("advertising_interval", false);
            pluginGeneratedSerialDescriptor.addElement("interrupt_advertising_duration", false);
            pluginGeneratedSerialDescriptor.addElement("interrupt_active_threshold", false);
            pluginGeneratedSerialDescriptor.addElement("interrupt_inactive_threshold", false);
            pluginGeneratedSerialDescriptor.addElement("firmware_url", false);
            pluginGeneratedSerialDescriptor.addElement("latest_firmware", false);
            descriptor = pluginGeneratedSerialDescriptor;
        }
    }

    /**
     * Provides the serializer for SDKConfigBeacon.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the eagerly created singleton, which SDKConfig also uses for its element 0.
         */
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }
}
