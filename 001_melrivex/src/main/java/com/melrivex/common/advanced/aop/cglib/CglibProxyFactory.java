/*
 * Builds a cglib subclass proxy of a target class whose intercepted methods are routed to
 * per-method callback chains. Declared methods are checked first, rejecting abstract ones and
 * interceptors on methods a subclass cannot override; inherited public methods are then added.
 * Each intercepted method gets its own callback, and a filter maps methods to callback indexes,
 * with index 0 a pass-through for the rest. The proxy is then instantiated with or without
 * constructor arguments.
 */
package com.melrivex.common.advanced.aop.cglib;

import com.melrivex.common.advanced.aop.DefaultInterceptorFactory;
import com.melrivex.common.advanced.aop.share.ProxyUtil;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.ExceptionUtil;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ArrayUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.NoOp;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CglibProxyFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(CglibProxyFactory.class);
	
	public static <T> T create(CglibProxyFactoryArguments<T> args) {
		Class<? extends T> targetClass = args.getTargetClass();
		String objectName = args.getObjectName();
		DefaultInterceptorFactory dif = args.getDefaultInterceptorFactory();
		
		logger.debug("Create cglib proxy: class={}, objectName={}", targetClass.getName(), objectName);
		
		// Maps each intercepted method to its slot in callbackList; it is filled in step with the
		// list so the two stay aligned.
		Map<Method, Integer> indexMap = new HashMap<Method, Integer>();
		List<Callback> callbackList = new ArrayList<Callback>();
		// Holds every declared method, bridges and rejected ones included, so the second loop only
		// handles inherited methods.
		Set<Method> declaredMethods = new HashSet<Method>();
		
		// Slot 0 is the pass-through callback the filter returns for methods without an entry.
		callbackList.add(NoOp.INSTANCE);
		for (Method method : targetClass.getDeclaredMethods()) {
			declaredMethods.add(method);
			int mod = method.getModifiers();
			// skip synthetic bridge methods (SYNTHETIC | BRIDGE)
			if ((mod & 0x1040) == 0x1040) {
				continue;
			}
			// Any abstract declared method makes the whole proxy creation fail.
			if (Modifier.isAbstract(mod)) {
				String desc = ExceptionUtil.getMethodDescription(method);
				throw new SystemException(AdvancedExceptionCode.AOP_ABSTRACT_METHOD_IN_CLASS, desc);
			}
			else if (Modifier.isFinal(mod) || Modifier.isStatic(mod) || (!Modifier.isPublic(mod) && !Modifier.isProtected(mod))) {
				if (ProxyUtil.hasInterceptor(method)) {
					String desc = ExceptionUtil.getMethodDescription(method);
					throw new SystemException(AdvancedExceptionCode.AOP_CGLIB_UNEXPECTED_INTERCEPTOR, desc);
					
				}
			}
			else {
				MethodInterceptor[] interceptors = ProxyUtil.getInterceptors(method, dif);
				if (!ArrayUtil.isEmpty(interceptors)) {
					// The index is read before the add, so it is the slot the new callback takes:
					// the first intercepted method gets 1.
					indexMap.put(method, callbackList.size());
					callbackList.add(new CglibMethodInterceptor(objectName, interceptors));
					logger.debug("Add {} interceptor(s) for method {}", interceptors.length, method.getName());
				}
			}
		}
		for (Method method : targetClass.getMethods()) {
			// inherited public methods not declared in the target class
			if (!declaredMethods.contains(method)) {
				MethodInterceptor[] interceptors = ProxyUtil.getInterceptors(method, dif);
				if (!ArrayUtil.isEmpty(interceptors)) {
					indexMap.put(method, callbackList.size());
					callbackList.add(new CglibMethodInterceptor(objectName, interceptors));
					logger.debug("Add {} interceptor(s) for method {}", interceptors.length, method.getName());
				}
			}
		}
		
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(targetClass);
		enhancer.setCallbacks(callbackList.toArray(new Callback[callbackList.size()]));
		enhancer.setCallbackFilter(new MapCallbackFilter(indexMap));
		// Both constructor lists must be non-empty to use the parameterised constructor; otherwise
		// the no-arg constructor is used.
		if (args.hasParameter()) {
			return (T) enhancer.create(args.getConstructorParameterTypes(), args.getConstructorArguments());
		}
		else {
			return (T) enhancer.create();
		}
	}
	
	/**
	 * Answers cglib's per-method question of which callback slot to use; methods absent from the
	 * map, such as the skipped ones above, get slot 0.
	 */
	private static class MapCallbackFilter implements CallbackFilter {
		
		private Map<Method, Integer> map;
		
		public MapCallbackFilter(Map<Method, Integer> map) {
			this.map = map;
		}

		public int accept(Method method) {
			return map.containsKey(method) ? map.get(method) : 0;
		}
	}
	
}
