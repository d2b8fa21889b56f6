/*
 * Defines the string codes that identify the basic module's kinds of error and registers an
 * English message template for most of them. Each code is a dotted key of the form
 * Basic.Area.Name, and the static block maps codes to texts with numbered ${n} placeholders. It
 * hands the whole map to DefaultMessageLoader.addMessages once, when the class is initialized. The
 * codes are built with toString(), so they are not constant expressions and cannot be inlined into
 * other classes. Any read of one from elsewhere therefore makes sure this class is initialized, so
 * its templates are registered before that read returns.
 */
package com.melrivex.common.basic.constant;

import com.melrivex.common.basic.exception.DefaultMessageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 基础模块异常编码
 */
public class BasicExceptionCode {

    /**
     * 未预期的错误
     */
    public static final String UNEXPECTED =
            "Basic.Unexpected".toString();

    /**
     * IO异常
     */
    public static final String IO =
            "Basic.Io".toString();

    /**
     * 不支持的编码
     */
    public static final String IO_UNSUPPORTED_ENCODING =
            "Basic.Io.UnsupportedEncoding".toString();

    /**
     * SQL语句执行失败（带参数）异常
     */
    public static final String SQL_WITH_PARAMETER =
            "Basic.SqlWithParameter".toString();

    /**
     * SQL语句执行失败（不带参数）异常
     */
    public static final String SQL_WITHOUT_PARAMETER =
            "Basic.SqlWithoutParameter".toString();

    /**
     * 文件不存在
     */
    public static final String FILE_NOT_FOUND =
            "Basic.File.NotFound".toString();

    /**
     * 文件格式错误
     */
    public static final String FILE_FORMAT_ERROR =
            "Basic.File.FormatError".toString();

    /**
     * 文件输入输出错误
     */
    public static final String FILE_IO_ERROR =
            "Basic.File.IoError".toString();

    /**
     * URL格式错误
     */
    public static final String NET_MALFORMED_URL =
            "Basic.Net.MalformedUrl".toString();

    /**
     * ZIP文件压缩失败
     */
    public static final String ZIP_COMPRESS_FAILED =
            "Basic.Zip.CompressFailed".toString();

    /**
     * ZIP文件解压失败
     */
    public static final String ZIP_DECOMPRESS_FAILED =
            "Basic.Zip.DecompressFailed".toString();

    /**
     * Invalid XML file.
     */
	public static final String XML_INVALID_FILE =
			"Basic.Xml.InvalidFile".toString();

    /**
     * Invalid XML content.
     */
	public static final String XML_INVALID_TEXT =
			"Basic.Xml.InvalidText".toString();

    /**
     * No subNode exists for parent.
     */
	public static final String XML_NODE_MISSING =
			"Basic.Xml.NodeMissing".toString();

    /**
     * No attribute is defined for the node.
     */
    public static final String XML_ATTR_MISSING =
            "Basic.Xml.AttrMissing".toString();

	/**
     * The node does not contain text content.
     */
	public static final String XML_NODE_EMPTY_TEXT =
			"Basic.Xml.EmptyText".toString();

	/**
     * The attribute does not contain text content.
     */
	public static final String XML_ATTR_EMPTY_TEXT =
			"Basic.Xml.AttrEmptyText".toString();
	
	/**
     * The text cannot be casted to the defined XML node type.
     */
	public static final String XML_NODE_TYPE_CAST =
			"Basic.Xml.TypeCast".toString();

    /**
     * The text cannot be casted to the attribute value's defined type.
     */
    public static final String XML_ATTR_TYPE_CAST =
            "Basic.Xml.AttrTypeCast".toString();

    /**
     * JSON数据组装异常
     */
	public static final String JSON_ASSEMBLE =
			"Basic.Json.Assemble".toString();
	
    /**
     * Invalid JSON format.
     */
	public static final String JSON_FORMAT_INVALID =
			"Basic.Json.FormatInvalid".toString();

    /**
     * Specified property is missing for JSON object.
     */
	public static final String JSON_OBJECT_PROPERTY_MISSING =
			"Basic.Json.ObjectPropertyMissing".toString();

    /**
     * The property value cannot be casted to the specified type.
     */
	public static final String JSON_OBJECT_PROPERTY_TYPE_CAST =
			"Basic.Json.ObjectPropertyTypeCast".toString();

    /**
     * The array index is out of range for the JSON array.
     */
	public static final String JSON_ARRAY_INDEX_OUTOFBOUND =
			"Basic.Json.ArrayIndexOutOfBound".toString();

    /**
     * The array item value cannot be casted to the specified type.
     */
	public static final String JSON_ARRAY_ELEMENT_TYPE_CAST =
			"Basic.Json.ArrayElementTypeCast".toString();
	
    /**
     * The parameter is missing.
     */
	public static final String REQUEST_PARAMETER_MISSING =
			"Basic.Request.ParameterMissing".toString();

    /**
     * Error occurs when casting parameter value to specified type.
     */
	public static final String REQUEST_PARAMETER_TYPE_CAST =
			"Basic.Request.ParameterTypeCast".toString();
	
	/**
     * The map does not contain the key, or its value is null.
     */
	public static final String MAP_KEY_MISSING =
			"Basic.Map.KeyMissing".toString();

    /**
     * Error occurs when casting map value to specified type.
     */
	public static final String MAP_VALUE_TYPE_CAST =
			"Basic.Map.ValueTypeCast".toString();
	
	/**
     * The class cannot be found.
     */
	public static final String REFLECT_CLASS_NOT_FOUND =
			"Basic.Reflect.ClassNotFound".toString();

    /**
     * The matching template takes only the class name, as ${0}.
     */
    public static final String REFLECT_NO_CONSTRUCTOR_WITHOUT_ARGUMENT =
			"Basic.Reflect.NoConstructorWithoutArgument".toString();

    /**
     * The template takes the class as ${0} and the method name as ${1}, even though its text names
     * the method first.
     */
    public static final String REFLECT_NO_METHOD_WITHOUT_ARGUMENT =
			"Basic.Reflect.NoMethodWithoutArgument".toString();
	
	/**
	 * ${0} is the class and ${1} the parameter list.
	 */
	public static final String REFLECT_NO_CONSTRUCTOR_WITH_ARGUMENT =
			"Basic.Reflect.NoConstructorWithArgument".toString();

    /**
     * Three placeholders: ${0} class, ${1} method name, ${2} parameter list, though the text
     * prints them as method, parameters, class.
     */
    public static final String REFLECT_NO_METHOD_WITH_ARGUMENT =
			"Basic.Reflect.NoMethodWithArgument".toString();
	
	/**
	 * The template expects the class as ${0} and the field name as ${1}.
	 */
	public static final String REFLECT_NO_SUCH_FIELD =
			"Basic.Reflect.NoSuchField".toString();

    public static final String REFLECT_ILLEGAL_CONSTRUCTOR_ACCESS =
			"Basic.Reflect.IllegalConstructorAccess".toString();

    public static final String REFLECT_ILLEGAL_METHOD_ACCESS =
			"Basic.Reflect.IllegalMethodAccess".toString();

    /**
     * As with the method access code, ${0} is the class and ${1} the member name.
     */
    public static final String REFLECT_ILLEGAL_FIELD_ACCESS =
			"Basic.Reflect.IllegalFieldAccess".toString();
	
	public static final String REFLECT_ILLEGAL_CONSTRUCTOR_ARGUMENT =
			"Basic.Reflect.IllegalConstructorArgument".toString();

    public static final String REFLECT_ILLEGAL_METHOD_ARGUMENT =
			"Basic.Reflect.IllegalMethodArgument".toString();

    /**
     * Unlike the other field codes, its template puts the field name in ${0} and the expected type
     * in ${1}, with no class name at all.
     */
    public static final String REFLECT_ILLEGAL_FIELD_ARGUMENT =
			"Basic.Reflect.IllegalFieldArgument".toString();
	
	/**
	 * Its template has no placeholders.
	 */
	public static final String REFLECT_JAVA_VM_SECURITY =
			"Basic.Reflect.JavaVmSecurity".toString();
	
	/**
	 * ${0} is the class name, and one text covers both a class that cannot be instantiated and a
	 * constructor that does not exist.
	 */
	public static final String REFLECT_OBJECT_INSTANTIATION =
			"Basic.Reflect.ObjectInstantiation".toString();

    /**
     * ${0} is the value being cast and ${1} the target type.
     */
    public static final String CAST_VALUE_ERROR =
            "Basic.Cast.ValueError".toString();

    /**
     * Differs from CAST_VALUE_ERROR in that ${0} is a source type rather than a value.
     */
    public static final String CAST_TYPE_ERROR =
            "Basic.Cast.TypeError".toString();

    public static final String STRING_SPLITTER_CANNOT_BE_EMPTY =
            "Basic.String.SplitterCannotBeEmpty".toString();

    public static final String STRING_SPLIT_TARGET_CANNOT_BE_NULL =
            "Basic.String.SplitTargetCannotBeEmpty".toString();

    public static final String CLASS_METHOD_NOT_SUPPORTED =
            "Basic.Class.MethodNotSupported".toString();

    /**
     * A general wrapper template: ${0} names what was being processed and ${1} carries the detail
     * text.
     */
    public static final String NAMED_EXCEPTION_TEMPLATE =
            "Basic.NamedExceptionTemplate".toString();

    /**
     * ${0} is the JavaScript statement and ${1} the error detail, and SCRIPT_RUNTIME_ERROR uses
     * the same layout.
     */
    public static final String SCRIPT_SYNTAX_ERROR =
            "Basic.Script.SyntaxError".toString();

    public static final String SCRIPT_RUNTIME_ERROR =
            "Basic.Script.RuntimeError".toString();

    /**
     * Its template states the fixed length of 16 bytes and takes no arguments.
     */
    public static final String UUID_INVALID_BYTE_LENGTH =
            "Basic.Uuid.InvalidByteLength".toString();

    /**
     * ${0} is the path the jars were to be loaded from.
     */
    public static final String JVM_CANNOT_LOAD_JARS =
            "Basic.Jvm.CannotLoadJars".toString();

    public static final String SAMBA_UNKNOWN_HOST =
            "Basic.Samba.UnknownHost".toString();

    public static final String SAMBA_LOGIN_FAILED =
            "Basic.Samba.LoginFailed".toString();

    public static final String SAMBA_OPERATION_FAILED =
            "Basic.Samba.OperationFailed".toString();
	
	static {
		
		// Static initialization runs in textual order, so this block runs after every field above
		// has been assigned and each code is already set when used as a key. A second put for the
		// same code would replace the first template without any error.
		Map<String, String> messages = new HashMap<String, String>();
		
		// A code with no put in this block gets no template from this class, so adding a new code
		// means adding both the constant and a line here.
		messages.put(UNEXPECTED, "Unexpected error.");
		messages.put(IO, "I/O error.");
		// ${0} is the SQL text and ${1} the parameters, and the variant without parameters on the
		// next line drops ${1}.
		messages.put(SQL_WITH_PARAMETER, "SQL executiong failed. SQL:${0}, parameters:${1}");
		messages.put(SQL_WITHOUT_PARAMETER, "SQL executiong failed. SQL:${0}");
		messages.put(FILE_NOT_FOUND, "File '${0}' does not exist or cannot be accessed.");
		messages.put(ZIP_COMPRESS_FAILED, "ZIP file compression failed.");
		messages.put(ZIP_DECOMPRESS_FAILED, "ZIP file decompression failed.");
		messages.put(XML_INVALID_FILE, "'${0}' is not a valid XML file.");
		messages.put(XML_INVALID_TEXT, "Text is not valid XML format: ${0}");
        // For node codes ${0} is the parent and ${1} the child. For attribute codes ${0} is the
        // node and ${1} the attribute. The type-cast forms add the text as ${2} and the target
        // type as ${3}.
        messages.put(XML_NODE_MISSING, "XML node missing: parent=${0}, child=${1}");
        messages.put(XML_ATTR_MISSING, "XML attribute missing: node=${0}, attr=${1}");
        messages.put(XML_NODE_EMPTY_TEXT, "XML node cannot be empty: parent=${0}, child=${1}");
        messages.put(XML_ATTR_EMPTY_TEXT, "XML attribute cannot be empty: node=${0}, attr=${1}");
        messages.put(XML_NODE_TYPE_CAST, "XML node type cast failed: parent=${0}, child=${1}, text=${2}, type=${3}");
        messages.put(XML_ATTR_TYPE_CAST, "XML attribute type cast failed: node=${0}, attr=${1}, text=${2}, type=${3}");
        messages.put(JSON_ASSEMBLE, "JSON assemble error.");
        // The two line breaks put a blank line between the heading and the JSON text placed in
        // ${0}.
        messages.put(JSON_FORMAT_INVALID, "Invalid JSON fromat:\n\n${0}");
        messages.put(JSON_OBJECT_PROPERTY_MISSING, "Property '${0}' is required for JSON object.");
        messages.put(JSON_OBJECT_PROPERTY_TYPE_CAST, "Cannot cast JSON property '${0}''s value '${1}' to type '${2}'.");
        messages.put(JSON_ARRAY_INDEX_OUTOFBOUND, "Index out of range for JSON array: ${0}");
        // Placeholders are referred to by number, not by their place in the text: here the item
        // index ${0} is printed last, after the value ${1} and the type ${2}.
        messages.put(JSON_ARRAY_ELEMENT_TYPE_CAST, "Cannot cast JSON array item's value '${1}' to type '${2}'. Item index: ${0}");
        
        // The request and map templates follow the JSON property layout: ${0} is the name or key,
        // ${1} the value and ${2} the target type.
        messages.put(REQUEST_PARAMETER_MISSING, "Parameter '${0}' is required for request.");
        messages.put(REQUEST_PARAMETER_TYPE_CAST, "Cannot cast JSON parameter '${0}''s value '${1}' to type '${2}'.");
        
        messages.put(MAP_KEY_MISSING, "Map does not contain key '${0}', or the key value is null.");
        messages.put(MAP_VALUE_TYPE_CAST, "Cannot cast Map key '${0}''s value '${1}' to type '${2}'.");
        
        // Reflection templates put the class name in ${0} and the member name, where there is one,
        // in ${1}. The field-argument template is the one exception.
        messages.put(REFLECT_CLASS_NOT_FOUND, "Class '${0}' not found.");
        messages.put(REFLECT_NO_CONSTRUCTOR_WITHOUT_ARGUMENT, "No constructor without argument exists in class '${0}'.");
        messages.put(REFLECT_NO_METHOD_WITHOUT_ARGUMENT, "No method '${1}' without argument exists in class '${0}'.");
        messages.put(REFLECT_NO_CONSTRUCTOR_WITH_ARGUMENT, "No constructor with parameter(s) '${1}' exists in class '${0}'.");
        messages.put(REFLECT_NO_METHOD_WITH_ARGUMENT, "No method '${1}' with parameter(s) '${2}' exists in class '${0}'.");
        messages.put(REFLECT_NO_SUCH_FIELD, "Field '${1}' does not exist in class '${0}'.");
        messages.put(REFLECT_ILLEGAL_CONSTRUCTOR_ACCESS, "Cannot access constructor of class '${0}'.");
        messages.put(REFLECT_ILLEGAL_METHOD_ACCESS, "Cannot access method '${1}' of class '${0}'.");
        messages.put(REFLECT_ILLEGAL_FIELD_ACCESS, "Cannot access field '${1}' of class '${0}'.");
        messages.put(REFLECT_ILLEGAL_CONSTRUCTOR_ARGUMENT, "The parameter type(s) does not complaint to constructor's declaration in class '${0}'.");
        messages.put(REFLECT_ILLEGAL_METHOD_ARGUMENT, "The parameter type(s) does not complaint to method '${1}''s declaration in class '${0}'.");
        messages.put(REFLECT_ILLEGAL_FIELD_ARGUMENT, "The argument's type passed to field '${0}' is not '${1}'.");
        messages.put(REFLECT_JAVA_VM_SECURITY, "Java virtual machine security error.");
        messages.put(REFLECT_OBJECT_INSTANTIATION, "Class '${0}' cannot be instanciated, or the specified constructor does not exist.");

        messages.put(CAST_VALUE_ERROR, "Cannot cast value '${0}' to type '${1}'.");
        messages.put(CAST_TYPE_ERROR, "Cannot cast type '${0}' to type '${1}'.");
        messages.put(STRING_SPLITTER_CANNOT_BE_EMPTY, "String splitter cannot be empty.");
        messages.put(STRING_SPLIT_TARGET_CANNOT_BE_NULL, "The string to be splitted cannot be null.");
        messages.put(CLASS_METHOD_NOT_SUPPORTED, "Class '${0}' does not support method '${1}'.");
        messages.put(NAMED_EXCEPTION_TEMPLATE, "Error occurs when processing '${0}': ${1}");
        messages.put(SCRIPT_SYNTAX_ERROR, "Syntax error in JavaScript statement '${0}': ${1}");
        messages.put(SCRIPT_RUNTIME_ERROR, "Runtime error in JavaScript statement '${0}': ${1}");
        messages.put(UUID_INVALID_BYTE_LENGTH, "The length of UUID bytes must be 16.");
        messages.put(JVM_CANNOT_LOAD_JARS, "Cannot load jars. path: ${0}");
		
		// The whole map goes to the loader in a single call after every put has run, so the loader
		// receives all templates of this class together. The call happens once for each time the
		// class is initialized.
		DefaultMessageLoader.addMessages(messages);
		
	}
	
}
