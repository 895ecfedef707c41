/*
 * Supplies model enum serializers on demand. Each instance holds one variant number, and invoke
 * maps it to a simple enum serializer built from the enum's qualified name and its constants. Only
 * variants 0, 5, 6, 8 and 10 are known, and any other throws.
 */
package com.norterio.drivosdk;

import com.norterio.drivosdk.data.model.remote.config.AdvertisingMode;
import com.norterio.drivosdk.data.model.remote.config.DataUpload;
import com.norterio.drivosdk.data.model.remote.config.SensorRange;
import com.norterio.drivosdk.data.model.remote.config.TxPower;
import com.norterio.drivosdk.data.model.remote.presigned.FileType;

import kotlin.jvm.functions.Function0;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.EnumsKt;

/**
 * Builds the serializer of one model enum, chosen by the variant that the enum's lazy passes.
 */
public final class SerializerSupplier implements Function0<KSerializer<?>> {
    /**
     * Set once in the constructor, so every invoke on one instance picks the same enum.
     */
    private final int variant;

    public SerializerSupplier(int variant) {
        this.variant = variant;
    }

    @Override
    public KSerializer<?> invoke() {
        // Numbers between the known ones, such as 1 to 4, fall to the default and throw.
        switch (variant) {
            case 0:
                // Each call builds a new serializer, and values() gives the constants in
                // declaration order.
                return EnumsKt.createSimpleEnumSerializer("com.norterio.drivosdk.data.model.remote.config.AdvertisingMode", AdvertisingMode.values());
            case 5:
                return EnumsKt.createSimpleEnumSerializer("com.norterio.drivosdk.data.model.remote.config.DataUpload", DataUpload.values());
            case 6:
                return EnumsKt.createSimpleEnumSerializer("com.norterio.drivosdk.data.model.remote.presigned.FileType", FileType.values());
            case 8:
                return EnumsKt.createSimpleEnumSerializer("com.norterio.drivosdk.data.model.remote.config.SensorRange", SensorRange.values());
            case 10:
                return EnumsKt.createSimpleEnumSerializer("com.norterio.drivosdk.data.model.remote.config.TxPower", TxPower.values());
            default:
                throw new IllegalArgumentException("No serializer variant " + variant);
        }
    }
}
