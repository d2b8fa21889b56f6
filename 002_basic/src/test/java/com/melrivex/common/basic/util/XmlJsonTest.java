/*
 * Tests the typed getters of XmlUtil and JsonUtil, with and without defaults, along with the error
 * code each kind of bad input gives. It also covers XML-to-JSON conversion, dotted-path reads and
 * writes on JSON, and inserting into a JSONArray.
 */
package com.melrivex.common.basic.util;

import static com.melrivex.common.basic.util.SmallUtilsTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrivex.common.basic.constant.BasicExceptionCode;

import java.util.Arrays;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class XmlJsonTest {

    @Test
    public void xmlTypedGettersWithDefaults() {
        // One document holds an attribute a, text children n, b and s, an empty element e, and a
        // list of two item elements.
        Document doc = XmlUtil.parse("<r a=\"5\"><n>12</n><b>true</b><s>x</s><e/><list><item>1</item><item>2</item></list></r>");
        Element root = doc.getRootElement();
        assertEquals(12, XmlUtil.getInt(root, "n"));
        assertEquals(7, XmlUtil.getInt(root, "none", 7));
        assertEquals(12L, XmlUtil.getLong(root, "n"));
        assertTrue(XmlUtil.getBoolean(root, "b"));
        assertEquals("x", XmlUtil.getString(root, "s"));
        assertEquals("d", XmlUtil.getString(root, "none", "d"));
        assertEquals(5, XmlUtil.getIntAttr(root, "a"));
        assertCode(BasicExceptionCode.XML_NODE_MISSING, () -> XmlUtil.getInt(root, "none"));
        // The text "x" cannot be read as an int, so the failure is a type cast, not a missing
        // node. An unclosed "<r>" gives XML_INVALID_TEXT.
        assertCode(BasicExceptionCode.XML_NODE_TYPE_CAST, () -> XmlUtil.getInt(root, "s"));
        assertCode(BasicExceptionCode.XML_ATTR_MISSING, () -> XmlUtil.getIntAttr(root, "z"));
        assertCode(BasicExceptionCode.XML_INVALID_TEXT, () -> XmlUtil.parse("<r>"));
        // The conversion keeps child text as strings, so n is "12", not 12. The two item children
        // become a JSONArray of length 2.
        JSONObject json = XmlUtil.toJsonObject(doc);
        assertEquals("12", json.getString("n"));
        assertEquals(2, json.getJSONArray("list").length());
        // A document written out by toString must parse back to the same content.
        assertEquals("x", XmlUtil.parse(XmlUtil.toString(doc)).getRootElement().elementText("s"));
    }

    @Test
    public void jsonParseTypedGettersAndSet() {
        UUID uuid = UUID.randomUUID();
        // The value 9000000000 is beyond the int range, so it is read with getLong. The boolean b
        // is given as the string "true".
        JSONObject json = JsonUtil.parse("{\"i\": 3, \"l\": 9000000000, \"d\": 1.5, \"b\": \"true\", \"s\": \"t\", \"u\": \"" + uuid
                + "\", \"t\": \"2020-01-02 03:04:05\", \"a\": [1, 2, 3], \"o\": {\"p\": {\"q\": \"deep\"}}}");
        assertEquals(3, JsonUtil.getInt(json, "i"));
        assertEquals(9000000000L, JsonUtil.getLong(json, "l"));
        assertEquals(1.5, JsonUtil.getDouble(json, "d"), 0);
        assertTrue(JsonUtil.getBoolean(json, "b"));
        assertEquals(uuid, JsonUtil.getUuid(json, "u"));
        // The date text is parsed and then formatted back. Both steps use the same default time
        // zone, so the text comes back equal.
        assertEquals(FormatUtil.formatDateTime(JsonUtil.getDate(json, "t")), "2020-01-02 03:04:05");
        assertArrayEquals(new int[] {1, 2, 3}, JsonUtil.getIntArray(json, "a"));
        assertEquals("deep", JsonUtil.selectString(json, "o.p.q"));
        assertEquals(8, JsonUtil.getInt(json, "none", 8));
        // Input that is not an object, here " 42" with a leading space, is expected to parse to
        // its plain value, Integer 42.
        assertEquals(Integer.valueOf(42), JsonUtil.parse(" 42"));
        // set creates the missing objects x and y along the dotted path before storing z.
        JsonUtil.set(json, "x.y.z", 1);
        assertEquals(1, json.getJSONObject("x").getJSONObject("y").getInt("z"));
        JSONArray array = new JSONArray(Arrays.asList("a", "b", "c"));
        // The list is spliced in as separate items at index 1, giving a, x, y, b, c, not one
        // nested array.
        JsonUtil.insert(array, 1, Arrays.asList("x", "y"));
        assertEquals("[\"a\",\"x\",\"y\",\"b\",\"c\"]", array.toString());
        assertCode(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, () -> JsonUtil.getInt(json, "none"));
        assertCode(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, () -> JsonUtil.getInt(json, "s"));
        assertCode(BasicExceptionCode.JSON_FORMAT_INVALID, () -> JsonUtil.parse("{bad"));
        // With an explicit null default, a missing key gives null instead of an error.
        assertNull(JsonUtil.getDate(json, "none", null));
    }
}
