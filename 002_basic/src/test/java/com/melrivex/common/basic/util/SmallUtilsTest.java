/*
 * Tests the smaller helpers of the util package, one group per test: reflection, map, list and
 * array helpers with the bounded LimitedMap, string formatting and casts, number and size
 * formatting, properties files, Kryo serialization, AsyncRunner and image scaling. Expected
 * failures go through assertCode, which XmlJsonTest also imports statically.
 */
package com.melrivex.common.basic.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.lang.AsyncRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmallUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Fails unless the call throws a SystemException with the code. */
    static void assertCode(String code, Runnable call) {
        // fail() throws an AssertionError, which is not a SystemException, so it escapes the catch
        // and fails the test. Any other exception escapes too.
        try {
            call.run();
            fail();
        } catch (SystemException e) {
            // A SystemException with a different code also fails the test, so each check pins one
            // exact code.
            assertEquals(code, e.getCode());
        }
    }

    /**
     * A public static nested class whose binary name, for example
     * "com.melrivex.common.basic.util.SmallUtilsTest$Bean", is what Bean.class.getName() passes to
     * ReflectUtil.
     */
    public static class Bean {
        public String field = "f";

        public Bean() {
        }

        public Bean(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }

    @Test
    public void reflection() {
        // Creating the bean by name goes through the no-argument constructor, so the field keeps
        // its initial "f".
        Bean bean = ReflectUtil.newInstance(Bean.class.getName());
        assertEquals("f", ReflectUtil.getFieldValue(bean, "field"));
        // The explicit parameter types select the String constructor, which sets the field to "g".
        Bean other = ReflectUtil.newInstance(Bean.class, new Class<?>[] {String.class}, "g");
        assertEquals("g", ReflectUtil.invoke(other, "getField"));
        // hasClass answers false for an unknown class, while getClass on the same name throws
        // REFLECT_CLASS_NOT_FOUND.
        assertTrue(ReflectUtil.hasClass("java.lang.String"));
        assertFalse(ReflectUtil.hasClass("no.Such"));
        assertCode(BasicExceptionCode.REFLECT_CLASS_NOT_FOUND, () -> ReflectUtil.getClass("no.Such"));
        assertCode(BasicExceptionCode.REFLECT_NO_SUCH_FIELD, () -> ReflectUtil.getFieldValue(bean, "none"));
    }

    @Test
    public void mapsListsAndArrays() {
        // newMap takes keys and values in turn. All the values are strings, and the typed getters
        // are expected to convert them: "5" becomes 5 or 5L, and "true" becomes true.
        Map<?, ?> map = MapUtil.newMap("i", "5", "b", "true", "u", "00112233-4455-6677-8899-aabbccddeeff");
        assertEquals(5, MapUtil.getInt(map, "i"));
        assertEquals(5L, MapUtil.getLong(map, "i"));
        assertTrue(MapUtil.getBoolean(map, "b"));
        assertEquals(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"), MapUtil.getUuid(map, "u"));
        assertEquals(3, MapUtil.getInt(map, "none", 3));
        // Without a default, a missing key throws MAP_KEY_MISSING. "true" read as an int throws
        // MAP_VALUE_TYPE_CAST instead of giving 0.
        assertCode(BasicExceptionCode.MAP_KEY_MISSING, () -> MapUtil.getInt(map, "none"));
        assertCode(BasicExceptionCode.MAP_VALUE_TYPE_CAST, () -> MapUtil.getInt(map, "b"));

        List<String> list = ListUtil.toList("a", "b");
        ListUtil.addItems(list, "c");
        // Index 5 lies past the end of the three-item list, so indexes 3 and 4 are filled with the
        // "-" filler before "f" goes in at 5.
        ListUtil.setItem(list, 5, "f", "-");
        assertEquals(Arrays.asList("a", "b", "c", "-", "-", "f"), list);
        assertArrayEquals(new int[] {1, 2}, ArrayUtil.toIntArray(Arrays.asList(1, 2)));
        // A collection argument is flattened into its elements, while null stays one element: 1,
        // ["a", 2], null gives 1, "a", 2, null.
        assertArrayEquals(new Object[] {1, "a", 2, null}, ArrayUtil.join(1, Arrays.asList("a", 2), null));
        assertArrayEquals(new String[] {"a", "b"}, ArrayUtil.removeEmptyElements(new String[] {"a", "", null, "b"}));
        assertTrue(ArrayUtil.contains(new String[] {"x"}, "x"));

        // Both maps hold two entries. Each gets a and b, then a read of a, then c, which forces
        // one eviction.
        LimitedMap<String, Integer> fifo = new LimitedMap<>(2, LimitedMap.FIFO);
        LimitedMap<String, Integer> lru = new LimitedMap<>(2, LimitedMap.LRU);
        for (Map<String, Integer> m : Arrays.<Map<String, Integer>>asList(fifo, lru)) {
            m.put("a", 1);
            m.put("b", 2);
            m.get("a");
            m.put("c", 3);
        }
        // FIFO drops the oldest insertion, a, whatever was read since.
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(fifo.keySet()));
        // LRU counts the read of a as a use, so b is the least recently used and is dropped.
        assertEquals(Arrays.asList("a", "c"), new ArrayList<>(lru.keySet()));
    }

    @Test
    public void stringRulesAndCasts() {
        // ${0} takes the only argument. ${1} has no argument and is left as written, as
        // formatByKey leaves the unknown ${other}.
        assertEquals("Hi 1 and ${1}", StringUtil.formatByIndex("Hi ${0} and ${1}", 1));
        Map<String, String> values = new HashMap<>();
        values.put("k", "v");
        assertEquals("v/${other}", StringUtil.formatByKey("${k}/${other}", values));
        // The empty piece between the two dots is kept, giving three parts. An empty splitter is
        // rejected with its own code.
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtil.split("a..b", "."));
        assertCode(BasicExceptionCode.STRING_SPLITTER_CANNOT_BE_EMPTY, () -> StringUtil.split("a", ""));
        // Any of the listed characters is trimmed from both ends, and the null entry is tolerated:
        // "//ab\" becomes "ab".
        assertEquals("ab", StringUtil.trim("//ab\\", '/', '\\', null));
        assertEquals("abc", StringUtil.trunc("abcdef", 3));
        assertEquals("x", StringUtil.firstNonEmpty(null, "", "x"));
        assertEquals("it''s", StringUtil.escapeSql("it's"));
        // Casts trim surrounding spaces. 1 counts as true. "1.5" as an int is a value error, not a
        // truncation.
        assertEquals(-12L, Cast.toLong(" -12 "));
        assertTrue(Cast.toBoolean(1));
        assertEquals(2.5, Cast.toDouble("2.5"), 0);
        assertEquals(new Date(0), Cast.toDate(0L));
        // toDate accepts both epoch milliseconds and an ISO-8601 UTC text.
        assertEquals(0L, Cast.toDate("1970-01-01T00:00:00Z").getTime());
        assertCode(BasicExceptionCode.CAST_VALUE_ERROR, () -> Cast.toInt("1.5"));
        assertCode(BasicExceptionCode.CAST_TYPE_ERROR, () -> Cast.toUuid(new Object()));
        assertCode(BasicExceptionCode.CAST_VALUE_ERROR, () -> Cast.toDate("yesterday"));
    }

    @Test
    public void formatsMathJspAndProperties() throws Exception {
        // 1500 / 1024 is about 1.465, shown with two decimals as "1.46K". Dividing by 1000 would
        // have given "1.5K".
        assertEquals("1.46K", FormatUtil.formatFileSize(1500));
        assertEquals("12.5", FormatUtil.formatNumber(12.5, "0.##"));
        assertTrue(FormatUtil.isNumberFormat("-1.5"));
        assertEquals(-1, MathUtil.sign(-3));
        assertEquals(0, MathUtil.sign(0.0));
        assertEquals("null", JspUtil.toJs(null));
        assertEquals("'00000000-0000-0000-0000-000000000000'", JspUtil.toJs(new UUID(0, 0)));
        Properties properties = new Properties();
        // The value is " yes " with spaces, so getBoolean is expected to trim it and accept "yes"
        // as true.
        properties.setProperty("on", " yes ");
        properties.setProperty("n", "4");
        String file = new File(folder.getRoot(), "p.properties").getPath();
        PropertiesUtil.save(properties, file);
        Properties loaded = PropertiesUtil.load(file);
        assertTrue(PropertiesUtil.getBoolean(loaded, "on", false));
        assertEquals(4, PropertiesUtil.getInt(loaded, "n", 0));
        assertEquals(9, PropertiesUtil.getInt(loaded, "none", 9));
    }

    @Test
    public void kryoAsyncAndImages() throws Exception {
        Map<String, Object> value = new HashMap<>();
        value.put("date", new Date(7));
        value.put("uuid", new UUID(1, 2));
        // Holds a Float and a Long beside a String. equals only matches if those exact boxed types
        // survive Kryo, because Float.equals never matches a Double.
        value.put("list", new ArrayList<>(Arrays.asList("s", 1.5f, 3L)));
        assertEquals(value, KryoUtil.deserialize(KryoUtil.serialize(value)));
        assertEquals(new UUID(3, 4), KryoUtil.deserializeObject(KryoUtil.serializeObject(new UUID(3, 4)), UUID.class));

        // The latch and the one-element array let the lambda hand its thread name back. The
        // 5-second await makes a thread that never runs fail the test instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        String[] name = new String[1];
        AsyncRunner.run("worker", () -> {
            name[0] = Thread.currentThread().getName();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The thread name is expected to start with the given name plus "-".
        assertTrue(name[0], name[0].startsWith("worker-"));

        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        // 400x200 fitted into 100x100 keeps its ratio: the scale is 100 / 400 = 0.25, giving
        // 100x50.
        BufferedImage zoomed = ImageIO.read(new ByteArrayInputStream(ImageUtil.zoomOutByRatio(image, 100, 100)));
        assertEquals(100, zoomed.getWidth());
        assertEquals(50, zoomed.getHeight());
        // an image with alpha that already fits is still written as jpg
        BufferedImage alpha = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        // 40x20 already fits in 100x100, so the width stays at 40 and the image is not enlarged.
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(ImageUtil.zoomOutByRatio(alpha, 100, 100))).getWidth());
        assertTrue(ImageUtil.isImageFileExtension("png"));
        try {
            // A zero target size is rejected with a PlainSystemException and a fixed message, not
            // a coded SystemException.
            ImageUtil.zoomOutByRatio(image, 0, 0);
            fail();
        } catch (PlainSystemException e) {
            assertEquals("invalid zoom size", e.getMessage());
        }
    }
}
