package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UuidUtil {
    /**
     * Sort type of databases that order UUIDs by their bytes from the first on.
     */
    public static final int SORT_TYPE_NORMAL = 0;

    /**
     * Sort type of databases (SQL Server) that order UUIDs by their last six bytes first, then by
     * bytes 8 and 9, then by the first eight bytes.
     */
    public static final int SORT_TYPE_LAST_BYTES_FIRST = 1;

    private static final UuidGenerator generator = new UuidGenerator();

    private UuidUtil() {
    }

    /**
     * A new UUID from the shared {@link UuidGenerator}: unique, and ordered by the time it was made.
     */
    public static UUID randomUuid() {
        return generator.generate();
    }

    public static byte[] toBytes(UUID uuid) {
        // Big-endian: the most significant long fills bytes 0 to 7, so the bytes follow the UUID's
        // hex digits in order.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    public static UUID fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length != 16) {
            throw new SystemException(BasicExceptionCode.UUID_INVALID_BYTE_LENGTH);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /**
     * The 32 hex digits with no dashes.
     */
    public static String compact(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    /**
     * Rearranges the bytes of a time-ordered UUID so that the database of the sort type keeps it
     * in the order it was made.
     */
    public static UUID transform(UUID uuid, int sortType) {
        // Any sort type other than SORT_TYPE_LAST_BYTES_FIRST, known or not, leaves the UUID as it
        // is.
        if (sortType != SORT_TYPE_LAST_BYTES_FIRST) {
            return uuid;
        }
        byte[] src = toBytes(uuid);
        byte[] dest = new byte[16];
        // Bytes 0 to 5 hold the time and go last, where such a database compares first; bytes 8 to
        // 15 move to the front. Example: 00112233-4455-6677-8899-aabbccddeeff becomes
        // 8899aabb-ccdd-eeff-6677-001122334455.
        System.arraycopy(src, 0, dest, 10, 6);
        System.arraycopy(src, 6, dest, 8, 2);
        System.arraycopy(src, 8, dest, 0, 8);
        return fromBytes(dest);
    }
}
