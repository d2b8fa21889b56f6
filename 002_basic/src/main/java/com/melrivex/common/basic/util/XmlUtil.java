package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * XML utility class.
 * 
 */
public class XmlUtil {

	public static String toAttribute(String s) {
		// TODO To attibute codes with '&', '"' and etc.
		return s;
	}
	
	/**
	 * Determine if the specified child element of parent element is empty which means child element is not found or has no child text.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @return True if the child element is not found or has no child text.
	 */
	public static boolean isEmpty(Element parent, String childTag) {
		Element child = parent.element(childTag);
		return child == null || StringUtil.isEmpty(child.getText());
	}
	
	/**
	 * Get the child element of parent element, which will check the existance of child element.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @return Child element if found.
	 */
	public static Element getElement(Element parent, String childTag) {
		return getElement(parent, childTag, true);
	}

	/**
	 * Get the child element of parent element.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param required If true then the check on the existance of child element is carried on.
	 * @return Child element if found.
	 */
	public static Element getElement(Element parent, String childTag, boolean required) {
		Element child = parent.element(childTag);
		if(child==null && required) {
			throw new SystemException(BasicExceptionCode.XML_NODE_MISSING, parent.getName(), childTag);			
		}
		return child;
	}
	
	/**
	 * Get the child element of parent element and return its child $int  value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @return Int value.
	 */
	public static int getInt(Element parent, String childTag) {
		return getInt(parent, childTag, true, 0);
	}

	/**
	 * Get the child element of parent element and return its child $int  value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param defaultValue Default value.
	 * @return Int value.
	 */
	public static int getInt(Element parent, String childTag, int defaultValue) {
		return getInt(parent, childTag, false, defaultValue);
	}

	/**
	 * Get the child element of parent element and return its child $int  value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param required If true then the return value is determined by whether the presence of child element is true. 
	 * @param defaultValue Return the default value if no $int  value; spcified default value if required is true.
	 * @return Int value determined by return value based on the if precedence combination of required and defaultValue.
	 */
	public static int getInt(Element parent, String childTag, boolean required, int defaultValue) {
		Element child = parent.element(childTag);
		if(child==null) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_NODE_MISSING, parent.getName(), childTag);			
			} else {
				return defaultValue;
			}
		}
		String text = child.getTextTrim();
		if(StringUtil.isEmpty(text)) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_NODE_EMPTY_TEXT, parent.getName(), childTag);			
			} else {
				return defaultValue;
			}
		}
 		int value = 0;
		try {
			value = Integer.parseInt(text);
		} catch(Exception e) {
			throw new SystemException(BasicExceptionCode.XML_NODE_TYPE_CAST, 
					parent.getName(), childTag, text, "int");
		}
		return value;
	}

	/**
	 * Get the attribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @return Int value.
	 */
	public static int getIntAttr(Element element, String attrName) {
		return getIntAttr(element, attrName, true, 0);
	}

	/**
	 * Get the attribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @param defaultValue Default value.
	 * @return Int value.
	 */
	public static int getIntAttr(Element element, String attrName, int defaultValue) {
		return getIntAttr(element, attrName, false, defaultValue);
	}

	/**
	 * Get the attribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @param required If true then the check on the existance of attribute and its text is carried on.
	 * @param defaultValue Return the default value if no atribute value; spcified default value if required is true.
	 * @return Int value determined by return value based on the if precedence combination of required and defaultValue.
	 */
	public static int getIntAttr(Element element, String attrName, boolean required, int defaultValue) {
		Attribute attr = element.attribute(attrName);
		if(attr==null) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_ATTR_MISSING, element.getName(), attrName);			
			} else {
				return defaultValue;
			}
		}
		String text = attr.getText();
		if(StringUtil.isEmpty(text)) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_ATTR_EMPTY_TEXT, element.getName(), attrName);			
			} else {
				return defaultValue;
			}
		}
 		int value = 0;
		try {
			value = Integer.parseInt(text);
		} catch(Exception e) {
			throw new SystemException(BasicExceptionCode.XML_ATTR_TYPE_CAST, 
					element.getName(), attrName, text, "int");
		}
		return value;
	}

	/**
	 * Get the child element of parent element and return its child long value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @return Long value.
	 */
	public static long getLong(Element parent, String childTag) {
		return getLong(parent, childTag, true, 0);
	}

	/**
	 * Get the child element of parent element and return its child long value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param defaultValue Default value.
	 * @return Long value.
	 */
	public static long getLong(Element parent, String childTag, long defaultValue) {
		return getLong(parent, childTag, false, defaultValue);
	}

	/**
	 * Get the child element of parent element and return its child long value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param required If true then the return value is determined by whether the presence of child element is true. 
	 * @param defaultValue Return the default value if no Long value; spcified default value if required is true.
	 * @return Long value determined by return value based on the if precedence combination of required and defaultValue.
	 */
	public static long getLong(Element parent, String childTag, boolean required, long defaultValue) {
		Element child = parent.element(childTag);
		if(child==null) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_NODE_MISSING, parent.getName(), childTag);			
			} else {
				return defaultValue;
			}
		}
		String text = child.getTextTrim();
		if(StringUtil.isEmpty(text)) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_NODE_EMPTY_TEXT, parent.getName(), childTag);			
			} else {
				return defaultValue;
			}
		}
 		long value = 0;
		try {
			value = Long.parseLong(text);
		} catch(Exception e) {
			throw new SystemException(BasicExceptionCode.XML_NODE_TYPE_CAST, 
					parent.getName(), childTag, text, "long");
		}
		return value;
	}

	/**
	 * Get the atribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @return Long value.
	 */
	public static long getLongAttr(Element element, String attrName) {
		return getLongAttr(element, attrName, true, 0);
	}

	/**
	 * Get the atribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @param defaultValue Default value.
	 * @return Long value.
	 */
	public static long getLongAttr(Element element, String attrName, long defaultValue) {
		return getLongAttr(element, attrName, false, defaultValue);
	}

	/**
	 * Get the atribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @param required If true then the check on the existance of attribute and its text is carried on.
	 * @param defaultValue Return the default value if no long value; spcified default value if required is true.
	 * @return Long value determined by return value based on the if precedence combination of required and defaultValue.
	 */
	public static long getLongAttr(Element element, String attrName, boolean required, long defaultValue) {
		Attribute attr = element.attribute(attrName);
		if(attr==null) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_ATTR_MISSING, element.getName(), attrName);			
			} else {
				return defaultValue;
			}
		}
		String text = attr.getText();
		if(StringUtil.isEmpty(text)) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_ATTR_EMPTY_TEXT, element.getName(), attrName);			
			} else {
				return defaultValue;
			}
		}
 		long value = 0;
		try {
			value = Long.parseLong(text);
		} catch(Exception e) {
			throw new SystemException(BasicExceptionCode.XML_ATTR_TYPE_CAST, 
					element.getName(), attrName, text, "long");
		}
		return value;
	}

	/**
	 * Get the child element of parent element and return its child boolean value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @return Boolean value.
	 */
	public static boolean getBoolean(Element parent, String childTag) {
		return getBoolean(parent, childTag, true, false);
	}

	/**
	 * Get the child element of parent element and return its child boolean value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param defaultValue Default value.
	 * @return Boolean value.
	 */
	public static boolean getBoolean(Element parent, String childTag, boolean defaultValue) {
		return getBoolean(parent, childTag, false, defaultValue);
	}

	/**
	 * Get the child element of parent element and return its child boolean value.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param required If true then the return value is determined by whether the presence of child element is true. 
	 * @param defaultValue Return the default value if no boolean value; spcified default value if required is true.
	 * @return Boolean value determined by return value based on the if precedence combination of required and defaultValue.
	 */
	public static boolean getBoolean(Element parent, String childTag, boolean required, boolean defaultValue) {
		Element child = parent.element(childTag);
		if(child==null) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_NODE_MISSING, parent.getName(), childTag);			
			} else {
				return defaultValue;
			}
		}
		String text = child.getTextTrim();
		if(StringUtil.isEmpty(text)) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_NODE_EMPTY_TEXT, parent.getName(), childTag);			
			} else {
				return defaultValue;
			}
		}
 		return Boolean.parseBoolean(text);
	}

	/**
	 * Get the atribute of element and return it.
	 * @param element Element.
	 * @param attrName Attrubute name.
	 * @return Boolean value.
	 */
	public static boolean getBooleanAttr(Element element, String attrName) {
		return getBooleanAttr(element, attrName, true, false);
	}

	/**
	 * Get the atribute of element and return it.
	 * @param element Element.
	 * @param attrName Attrubute name.
	 * @param defaultValue Default value.
	 * @return Boolean value.
	 */
	public static boolean getBooleanAttr(Element element, String attrName, boolean defaultValue) {
		return getBooleanAttr(element, attrName, false, defaultValue);
	}

	/**
	 * Get the atribute of element and return it.
	 * @param element Element.
	 * @param attrName Attrubute name.
	 * @param required If true then the check on the existance of attribute and its text is carried on.
	 * @param defaultValue Return the default value if no Boolean value; spcified default value if required is true.
	 * @return Boolean value determined by return value based on the if precedence combination of required and defaultValue.
	 */
	public static boolean getBooleanAttr(Element element, String attrName, boolean required, boolean defaultValue) {
		Attribute attr = element.attribute(attrName);
		if(attr==null) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_ATTR_MISSING, element.getName(), attrName);			
			} else {
				return defaultValue;
			}
		}
		String text = attr.getText();
		if(StringUtil.isEmpty(text)) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_ATTR_EMPTY_TEXT, element.getName(), attrName);			
			} else {
				return defaultValue;
			}
		}
 		return Boolean.parseBoolean(text);
	}

	/**
	 * Get the child element of parent element and return its String text.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @return String value.
	 */
	public static String getString(Element parent, String childTag) {
		return getString(parent, childTag, true, null);
	}

	/**
	 * Get the child element of parent element and return its String text.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param defaultValue Default value.
	 * @return String value.
	 */
	public static String getString(Element parent, String childTag, String defaultValue) {
		return getString(parent, childTag, false, defaultValue);
	}

	/**
	 * Get the child element of parent element and return its String text.
	 * @param parent Parent element.
	 * @param childTag Child tag.
	 * @param required If true then the return value is determined by whether the presence of child element is true. 
	 * @param defaultValue Return the default value if no String text; spcified default value if required is true.
	 * @return String value determined by return value based on the if precedence combination of required and defaultValue.
	 */
	public static String getString(Element parent, String childTag, boolean required, String defaultValue) {
		Element child = parent.element(childTag);
		if(child==null) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_NODE_MISSING, parent.getName(), childTag);			
			} else {
				return defaultValue;
			}
		}
		return child.getText();
	}

	/**
	 * Get the attribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @return String value.
	 */
	public static String getStringAttr(Element element, String attrName) {
		return getStringAttr(element, attrName, true, null);
	}

	/**
	 * Get the attribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @param defaultValue Default value.
	 * @return String value.
	 */
	public static String getStringAttr(Element element, String attrName, String defaultValue) {
		return getStringAttr(element, attrName, false, defaultValue);
	}

	/**
	 * Get the attribute of element and return it.
	 * @param element Element.
	 * @param attrName Attribute name.
	 * @param required If true then the check on the existance of attribute is carried on.
	 * @param defaultValue Return the default value if no String value; spcified default value if required is true.
	 * @return String value determined by return value based on the if precedence combination of required and defaultValue.
	 */
	public static String getStringAttr(Element element, String attrName, boolean required, String defaultValue) {
		Attribute attr = element.attribute(attrName);
		if(attr==null) {
			if(required) {
				throw new SystemException(BasicExceptionCode.XML_ATTR_MISSING, element.getName(), attrName);			
			} else {
				return defaultValue;
			}
		}
		return attr.getText();
	}

	/**
	 * Parse the XML text.
	 * @param text XML text.
	 * @return XML document.
	 */
	public static org.dom4j.Document parse(String text) {
		Reader strReader = null;
		try {
			SAXReader saxReader = new SAXReader();
			// external entities and DTDs are not resolved
			setFeature(saxReader, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(saxReader, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeature(saxReader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			strReader = new StringReader(text);
			return saxReader.read(strReader);
		} catch(DocumentException e) {
			String part = StringUtil.trunc(text, 500);
			throw new SystemException(BasicExceptionCode.XML_INVALID_TEXT, part);
		} finally {
			Closer.close(strReader);
		}
	}

	/**
	 * Unsupported features are ignored so parsing still works with parsers that lack them.
	 */
	private static void setFeature(SAXReader saxReader, String name, boolean value) {
		try {
			saxReader.setFeature(name, value);
		} catch (Exception e) {
			// feature not supported by the underlying parser
		}
	}

	/**
	 * Get the XML text of XML document.
	 * @param doc XML document.
	 * @return XML text.
	 */	
	public static String toString(org.dom4j.Document doc) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			OutputFormat format = new OutputFormat("\t", true, "UTF-8");
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SystemException(BasicExceptionCode.IO_UNSUPPORTED_ENCODING, e);
		} catch (IOException e) {
			throw new SystemException(BasicExceptionCode.IO, e);
		} finally {
			Closer.close(out);
		}
	}
	
	/**
	 * Convert XML document into JSON object.
	 * @param doc XML document.
	 * @return JSON object.
	 */
	public static JSONObject toJsonObject(org.dom4j.Document doc) {
		return toJsonObject(doc.getRootElement());
	}

	/**
	 * Convert XML element into JSON object.
	 * @param element XML element.
	 * @return JSON object.
	 */
	public static JSONObject toJsonObject(Element element) {
		JSONObject json = new JSONObject();
		for(Element child : element.elements()) {
			JsonUtil.put(json, child.getName(), toJsonValue(child));
		}
		return json;
	}

	/**
	 * A leaf becomes its text, or null when empty. An element whose children are all named "item"
	 * in any case becomes an array; any other name makes it an object. Attributes are ignored.
	 */
	private static Object toJsonValue(Element element) {
		List<Element> children = element.elements();
		if(children.isEmpty()) {
			String text = element.getText();
			return StringUtil.isEmpty(text) ? null : text;
		}
		boolean isArray = true;
		for(Element child : children) {
			if(!child.getName().equalsIgnoreCase("item")) {
				isArray = false;
				break;
			}
		}
		if(isArray) {
			JSONArray array = new JSONArray();
			for(Element child : children) {
				array.put(toJsonValue(child));
			}
			return array;
		} else {
			JSONObject object = new JSONObject();
			for(Element child : children) {
				JsonUtil.put(object, child.getName(), toJsonValue(child));
			}
			return object;
		}
	}
}
