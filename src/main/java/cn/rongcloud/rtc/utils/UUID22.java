/*
 * Creates compact random identifiers from random UUIDs.
 */
package cn.rongcloud.rtc.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Short random ids.
 */
public class UUID22 {

    /**
     * The 128 bits of a random UUID in URL-safe base64 without padding: 22 characters of
     * [A-Za-z0-9_-].
     */
    public static String getUUID22() {
        UUID uuid = UUID.randomUUID();
        // Packs the most and then the least significant 64 bits, big-endian, into 16 bytes. 128
        // bits encode to 22 base64 characters once the two padding characters are dropped, and
        // NO_WRAP leaves out the line break.
        byte[] bytes = ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
