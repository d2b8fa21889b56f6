/*
 * Compiles a JavaScript expression whose inputs are written as ${name} and runs it with values
 * supplied on each call. setScript rewrites each placeholder, left to right, into a variable _0_,
 * _1_, and so on, records the names in that order, and compiles the rewritten text once on one
 * engine shared by all instances. The eval overloads bind those positional variables from a map or
 * an array and run the compiled script. setScript, or the String constructor, must therefore run
 * before any eval. The shared engine also gives every script two helpers: an Array contains method
 * and an equalsIgnoreCase function.
 */
package com.melrivex.common.basic.type;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

/**
 * <pre>
 * 带参数的脚本
 * 参数使用${paramName}格式占位，支持任意表达式，如：a==1?'a1':a==2?'a2':'a3'
 * </pre>
 */
public class ParamScript {
	/** 初始化脚本引擎 */
	private static ScriptEngine scriptEngine = getScriptEngine();

	/**
	 * Text as the caller wrote it, with the ${...} placeholders; it is returned by getScript and
	 * attached to error messages.
	 */
	private String script = null;
	/**
	 * Compiled from the rewritten text, where placeholders have become _i_ variables.
	 */
	private CompiledScript compiledScript = null;
	/**
	 * Entry i names the value that fills variable _i_; a name used twice appears twice, e.g.
	 * ${a}+${a} gives [a, a].
	 */
	private String[] parameterNames = null;

	/**
	 * 获取JavaScript引擎对象
	 */
	private static ScriptEngine getScriptEngine() {
		// The helpers are evaluated once into the global scope, so they stay visible to every
		// compiled script even though each eval supplies its own engine-scope bindings.
		String js = " Array.prototype.contains = function(value) { "
				+ "for (var i = 0; i < this.length; ++i) { if (this[i] == value) return true; } return false; }; "
				+ "function equalsIgnoreCase(a, b) { if (a == b) return true; if (a == null || b == null) return false; "
				+ "return a.toString().toLowerCase() == b.toString().toLowerCase(); }";
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("JavaScript");
		try {
			// CompiledScript.eval(Bindings) replaces only the engine scope, so definitions placed
			// in GLOBAL_SCOPE here survive every later evaluation.
			engine.eval(js, engine.getBindings(ScriptContext.GLOBAL_SCOPE));
		} catch (ScriptException e) {
		}
		return engine;
	}

	/**
	 * 空构造器。初始化脚本需要手动调用setScript()
	 */
	public ParamScript() {
	}

	/**
	 * 根据指定的脚本初始化
	 */
	public ParamScript(String script) {
		this.setScript(script);
	}

	/**
	 * 获取脚本（含有参数）
	 */
	public String getScript() {
		return script;
	}

	/**
	 * 设置脚本
	 */
	public void setScript(String script) {
		this.script = script;
		List<String> list = new ArrayList<String>();
		// A name runs up to the first closing brace, so it can never contain '}'.
		Pattern pattern = Pattern.compile("\\$\\{([^\\}]+)}");
		String s = script;
		int index = 0;
		// Each pass rewrites only the first remaining placeholder and then rebuilds the matcher on
		// the new text, so numbers follow order of appearance: "${a}>1?${b}:0" becomes
		// "_0_>1?_1_:0" with names [a, b].
		for (Matcher m = pattern.matcher(s); m.find(); m = pattern.matcher(s)) {
			list.add(m.group(1));
			s = m.replaceFirst("_" + (index++) + "_");
		}
		// The shared engine is cast to Compilable, so parsing happens once here rather than on
		// every eval.
		Compilable compilable = (Compilable) scriptEngine;
		try {
			this.compiledScript = compilable.compile(s);
		} catch (ScriptException e) {
			// The error carries the text as written, so it shows the caller's own placeholder
			// names rather than the _i_ variables that were compiled.
			throw new SystemException(BasicExceptionCode.SCRIPT_SYNTAX_ERROR, e, script, e.getMessage());
		}
		// An empty list gives a zero-length array, so a script without placeholders binds nothing
		// at eval time.
		this.parameterNames = ArrayUtil.toArray(String.class, list);
	}

	/**
	 * 获取命名参数对应的名称列表
	 */
	public String[] getParameterNames() {
		return parameterNames;
	}

	/**
	 * 通过命名参数Map设置参数值并运行脚本，返回运行结果
	 */
	public Object eval(Map<String, Object> valueMap) {
		// A name missing from the map binds null, so the variable still exists in the script with
		// a null value; a repeated name fills each of its slots.
		Bindings bindings = new SimpleBindings();
		if (parameterNames.length > 0) {
			for (int i = 0; i < parameterNames.length; i++) {
				bindings.put("_" + i + "_", valueMap.get(parameterNames[i]));
			}
		}
		return eval(bindings);
	}

	/**
	 * 通过按顺序所设置的参数值对象数组运行脚本，返回运行结果
	 */
	public Object eval(Object[] values) {
		// Values are read by position, one per placeholder occurrence, repeats included; extra
		// entries are ignored, too few throw ArrayIndexOutOfBoundsException, and a script with no
		// placeholders never reads the array.
		Bindings bindings = new SimpleBindings();
		if (parameterNames.length > 0) {
			for (int i = 0; i < parameterNames.length; i++) {
				bindings.put("_" + i + "_", values[i]);
			}
		}
		return eval(bindings);
	}

	/**
	 * 运行脚本
	 */
	private Object eval(Bindings bindings) {
		try {
			// The engine's own result object is returned unconverted; the test below casts an
			// object-literal result to Rhino's NativeObject.
			return this.compiledScript.eval(bindings);
		} catch (ScriptException e) {
			throw new SystemException(BasicExceptionCode.SCRIPT_RUNTIME_ERROR, e, script, e.getMessage());
		}
	}

	// TEST
	public static void main(String[] args) throws Exception {
		// Evaluates an object literal with no placeholders, so an empty value array is enough,
		// then prints its property ids and each value's Java class, converting date values through
		// Context.jsToJava.
		ParamScript ps = new ParamScript("({a:12, f:1, b:'test', g:null, d:true, e:undefined, c:new Date('2012-01-03')})");
		Object[] values = new Object[]{};
		NativeObject object = (NativeObject) ps.eval(values);
		System.out.println(object.getIds().length);
		System.out.println(object.getAllIds().length);
		System.out.println(NativeObject.getPropertyIds(object).length);
		for (Object propId : object.getIds()) {
			String key = propId.toString();
			Object value = NativeObject.getProperty(object, key);
			if (value == null) {
				System.out.println(key + " = null");
			} else {
				System.out.print(key + " = " + value + "(" + value.getClass() + ")");
				if (value.getClass().getName().contains("Date")) {
					System.out.print(Context.jsToJava(value, Date.class));
				}
				System.out.println();
			}
		}
	}
}
