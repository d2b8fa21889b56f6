/*
 * Checks the UUID generator and the byte helpers in UuidUtil. The generator must give distinct ids
 * in rising order whose leading bits hold the creation time. The helpers must convert to and from
 * sixteen bytes, drop the dashes, and reorder bytes for the last-bytes-first sort type.
 */
package com.melrivex.common.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.UuidGenerator;
import com.melrivex.common.basic.util.UuidUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class UuidTest {

    @Test
    public void generatedIdsAreUniqueAndOrderedByTime() {
        UuidGenerator generator = new UuidGenerator();
        Set<UUID> seen = new HashSet<>();
        UUID previous = generator.generate();
        long start = System.currentTimeMillis();
        // Many calls in a row mean some ids share a millisecond, and even those must still rise
        // strictly.
        for (int i = 0; i < 5000; i++) {
            UUID uuid = generator.generate();
            assertTrue(seen.add(uuid));
            assertTrue(previous + " < " + uuid, previous.compareTo(uuid) < 0);
            previous = uuid;
        }
        // the first 44 bits hold the millisecond time
        long time = previous.getMostSignificantBits() >>> 20;
        // Shifting the high 64 bits right by 20 keeps their top 44 bits, and that time must lie
        // between the loop's start and now.
        assertTrue(time >= start && time <= System.currentTimeMillis());
    }

    @Test
    public void leadHexesComeFirst() {
        // A given lead text is placed before the id's hex digits.
        assertTrue(new UuidGenerator("abc").generate().toString().startsWith("abc"));
    }

    @Test
    public void bytesAndCompactForm() {
        UUID uuid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        byte[] bytes = UuidUtil.toBytes(uuid);
        // The bytes follow the text's order, so index 1 holds 0x11.
        assertEquals(0x11, bytes[1]);
        assertEquals(uuid, UuidUtil.fromBytes(bytes));
        assertEquals("00112233445566778899aabbccddeeff", UuidUtil.compact(uuid));
        // Bytes 8 to 15 move to the front, bytes 6 and 7 move to positions 8 and 9, and bytes 0 to
        // 5 move to the end, which gives 8899aabb-ccdd-eeff-6677-001122334455.
        assertEquals(UUID.fromString("8899aabb-ccdd-eeff-6677-001122334455"), UuidUtil.transform(uuid, UuidUtil.SORT_TYPE_LAST_BYTES_FIRST));
        assertEquals(uuid, UuidUtil.transform(uuid, UuidUtil.SORT_TYPE_NORMAL));
        try {
            // Fifteen bytes are rejected with the length code.
            UuidUtil.fromBytes(new byte[15]);
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.UUID_INVALID_BYTE_LENGTH, e.getCode());
        }
    }
}
