package com.melrivex.common.advanced.cache.annotation;

import com.melrivex.common.advanced.cache.Cache;
import com.melrivex.common.advanced.cache.CacheHome;
import com.melrivex.common.advanced.cache.Null;
import com.melrivex.common.advanced.cache.ThreadCache;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ReflectUtil;
import com.melrivex.common.basic.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class CacheResultInterceptor implements MethodInterceptor
{
    private static final String SEPARATOR = "\u0000";


    private boolean isThreadLevel = false;
    private Cache cache = null;
    private List<KeyPart> keyParts = null; // null if not specify key in annotation
    private String methodString = null;


    public CacheResultInterceptor(Method method, Annotation annotation)
    {
        CacheResult cacheResult = (CacheResult)annotation;
        this.isThreadLevel = cacheResult.isThreadLevel();
        if (isThreadLevel && !StringUtil.isEmpty(cacheResult.region()))
            throw new SystemException(AdvancedExceptionCode.CACHE_THREAD_WITH_REGION, ReflectUtil.getFullName(method));

        if (!isThreadLevel)
            this.cache = CacheHome.getCache(cacheResult.region());

        this.methodString = method.toString();


        String key = cacheResult.key();
        if (key.length() == 0)
            return;

        keyParts = new ArrayList<KeyPart>(5);
        while (true)
        {
            int i = key.indexOf('<');
            int k = key.indexOf('>');

            if (i == -1 && k == -1)
            {
                break;
            }
            else if (i != -1 && k != -1 && k >= i)
            {
                if (i > 0)
                    keyParts.add(new StaticKeyPart(key.substring(0, i)));

                keyParts.add(new DynamicKeyPart(key.substring(i + 1, k), method));

                key = key.substring(k + 1);
            }
            else
            {
                throw new SystemException(AdvancedExceptionCode.CACHE_QUOTE_NOT_MATCH, ReflectUtil.getFullName(method));
            }
        }

        if (key.length() > 0)
            keyParts.add(new StaticKeyPart(key));
    }


    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable
    {
        String key = getKey(invocation.getThis(), invocation.getMethod(), invocation.getArguments());

        if (isThreadLevel)
        {
            if (ThreadCache.containsKey(key))
            {
                return ThreadCache.get(key);
            }
            else
            {
                Object object = invocation.proceed();
                ThreadCache.put(key, object);

                return object;
            }
        }
        else
        {
            Object object = cache.get(key);
            if (object == null)
            {
                object = invocation.proceed();
                cache.put(key, (object == null) ? Null.INSTANCE : object);
            }

            return (object instanceof Null) ? null : object;
        }
    }


    private String getKey(Object target, Method method, Object[] args)
    {
        StringBuilder sb = new StringBuilder();
        if (keyParts == null)
        {
            sb.append(methodString);
            for (Object arg : args)
                sb.append(SEPARATOR).append(getArgumentText(arg));
        }
        else
        {
            for (KeyPart part : keyParts)
                sb.append(part.toString(target, args));
        }

        return sb.toString();
    }


    private static String getArgumentText(Object arg)
    {
        if (arg == null)
        {
            return "<null>";
        }
        else if (arg instanceof Iterable)
        {
            StringBuilder sb = new StringBuilder("[");
            Iterable<?> items = (Iterable<?>)arg;
            for (Object item : items)
            {
                if (sb.length() > 1)
                    sb.append(", ");

                sb.append(getArgumentText(item));
            }

            sb.append("]");

            return sb.toString();
        }
        else if (arg.getClass().isArray())
        {
            StringBuilder sb = new StringBuilder("[");

            int n = Array.getLength(arg);
            for (int i = 0; i < n; i++)
            {
                if (i > 0)
                    sb.append(", ");

                sb.append(getArgumentText(Array.get(arg, i)));
            }

            sb.append("]");

            return sb.toString();
        }
        else
        {
            return arg.toString();
        }
    }


    private interface KeyPart
    {
        String toString(Object target, Object[] args);
    }


    private static class StaticKeyPart implements KeyPart
    {
        private String part;


        public StaticKeyPart(String part)
        {
            this.part = part;
        }


        @Override
        public String toString(Object target, Object[] args)
        {
            return part;
        }
    }


    private static class DynamicKeyPart implements KeyPart
    {
        private static final Pattern ARGUMENT_PATTERN = Pattern.compile("^(\\d+)(?:.([A-Za-z_]\\w*)(\\(\\))?)?$");
        private static final Pattern THIS_METHOD_PATTERN = Pattern.compile("^this\\.([A-Za-z_]\\w*)\\(\\)$");

        private int index;
        private String operation;
        private boolean isField;


        public  DynamicKeyPart(String part, Method method)
        {
            Matcher matcher = ARGUMENT_PATTERN.matcher(part);
            if (matcher.find())
            {
                this.index = Integer.parseInt(matcher.group(1));
                this.operation = matcher.group(2);
                this.isField = (matcher.group(3) == null);

                if (index < 0 || index >= method.getParameterTypes().length)
                    throw new SystemException(AdvancedExceptionCode.CACHE_ARGUMENT_INDEX_OUTOFBOUND, ReflectUtil.getFullName(method), index);

                if (operation != null)
                {
                    Class<?> paramType = method.getParameterTypes()[index];
                    try
                    {
                        if (isField)
                            paramType.getField(operation); // just verify
                        else
                            paramType.getMethod(operation); // just verify
                    }
                    catch(Exception e)
                    {
                        String code = isField ? AdvancedExceptionCode.CACHE_FIELD_NOT_EXIST : AdvancedExceptionCode.CACHE_METHOD_NOT_EXIST;
                        throw new SystemException(code, ReflectUtil.getFullName(method), paramType.getSimpleName(), operation);
                    }
                }

                return;
            }

            matcher = THIS_METHOD_PATTERN.matcher(part);
            if (matcher.find())
            {
                this.index = -1;
                this.operation = matcher.group(1);
                this.isField = false;

                return;
            }

            throw new SystemException(AdvancedExceptionCode.CACHE_DYNAMIC_PART_INVALID, ReflectUtil.getFullName(method), part);
        }


        @Override
        public String toString(Object target, Object[] args)
        {
            Object object = (index == -1) ? target : args[index];
            if (object == null || operation == null)
                return getArgumentText(object);

            Object ret;
            if (isField)
                ret = ReflectUtil.getFieldValue(object, operation);
            else
                ret = ReflectUtil.invoke(object, operation);

            return getArgumentText(ret);
        }
    }
}
