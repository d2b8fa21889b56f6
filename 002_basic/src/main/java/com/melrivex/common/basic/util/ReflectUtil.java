/*
 * Wraps Java reflection to load classes by name, look up public methods and constructors, create
 * instances and arrays, read public fields, invoke methods and list interfaces. Checked reflection
 * exceptions become SystemException carrying a BasicExceptionCode and the class, method or field
 * name; the opt and has variants return null or false instead. The lookups feed the call helpers:
 * the string-based invoke resolves a "class.method" name through getClass and getMethod, then runs
 * it through newInstance and invoke. Error messages name classes through getClassName and list
 * argument types through getParameterTypeNames. No state is kept and every method is static.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.ExceptionUtil;
import com.melrivex.common.basic.exception.SystemException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * 反射帮助类。
 */
public class ReflectUtil {
    /**
     * 根据类名字符串获取Class对象。
     *
     * @param className
     *            类名字符串
     * @return Class对象
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClass(String className) {
        try {
            // Class.forName uses the class loader of this class and initializes the loaded class.
            // The cast to Class<T> is unchecked, so a wrong T only fails later, at the caller's
            // use of the class.
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException is translated; linkage or static-initializer errors from
            // forName propagate unchanged.
            throw new SystemException(BasicExceptionCode.REFLECT_CLASS_NOT_FOUND, className);
        }
    }

    /**
     * 判断是否存在指定类。
     *
     * @param className
     *            类名字符串
     * @return 如果存在返回true，否则返回false
     */
    public static boolean hasClass(String className) {
        try {
            // Loading the class also runs its static initializer, so this check has that side
            // effect when the class exists.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 获取方法对象，如果找不到则抛出异常。
     *
     * @param claz
     *            类对象，方法所属类
     * @param name
     *            方法名
     * @param parameterTypes
     *            参数类型列表
     * @return 方法对象
     */
    public static Method getMethod(Class<?> claz, String name, Class<?>... parameterTypes) {
        try {
            // Class.getMethod sees only public methods, including inherited ones, and needs exact
            // parameter types; use getGeneralMethod for assignable argument types.
            return claz.getMethod(name, parameterTypes);
        } catch (SecurityException e) {
            throw new SystemException(BasicExceptionCode.REFLECT_JAVA_VM_SECURITY, e);
        } catch (NoSuchMethodException e) {
            String className = getClassName(claz);
            // The error code depends on whether a parameter list was given, so the message for a
            // no-argument method does not show an empty type list.
            if (parameterTypes.length == 0) {
                throw new SystemException(BasicExceptionCode.REFLECT_NO_METHOD_WITHOUT_ARGUMENT, className, name);
            } else {
                String types = getParameterTypeNames(parameterTypes);
                throw new SystemException(BasicExceptionCode.REFLECT_NO_METHOD_WITH_ARGUMENT, className, name, types);
            }
        }
    }

    /**
     * 获取方法对象，如果找不到则返回null。
     *
     * @param claz
     *            类对象，方法所属类
     * @param name
     *            方法名
     * @param parameterTypes
     *            参数类型列表
     * @return 方法对象
     */
    public static Method optMethod(Class<?> claz, String name, Class<?>... parameterTypes) {
        try {
            return claz.getMethod(name, parameterTypes);
        } catch (SecurityException e) {
            throw new SystemException(BasicExceptionCode.REFLECT_JAVA_VM_SECURITY, e);
        } catch (NoSuchMethodException e) {
            // Only a missing method maps to null; a SecurityException is still thrown as
            // SystemException, as in getMethod.
            return null;
        }
    }

    /**
     * 根据全名称获取方法。
     *
     * @param fullName
     *            方法全名称，包括类名与方法名，中间以固定字符“.”分隔
     * @param parameterTypes
     *            参数类型列表
     * @return 方法对象
     */
    public static Method getMethod(String fullName, Class<?>... parameterTypes) {
        // The split is at the last dot: "com.x.Foo.bar" gives class "com.x.Foo" and method "bar".
        // A nested class must be written in binary form ("Outer$Inner"). A name without a dot
        // makes lastIndexOf return -1, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        int index = fullName.lastIndexOf('.');
        Class<?> claz = getClass(fullName.substring(0, index));
        return getMethod(claz, fullName.substring(index + 1), parameterTypes);
    }

    /**
     * 判断给定名称的方法是否存在。
     *
     * @param fullName
     *            方法全名称，包括类名与方法名，中间以固定字符“.”分隔
     * @param parameterTypes
     *            参数类型列表
     * @return 如果存在则返回true，否则返回false
     */
    public static boolean hasMethod(String fullName, Class<?>... parameterTypes) {
        // Any exception means false: an unknown class, a missing method, and a name without a dot
        // all end in the catch below.
        try {
            getMethod(fullName, parameterTypes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取方法完整名称。
     *
     * @param method
     *            方法
     * @return 方法完整名称
     */
    public static String getFullName(Method method) {
        // Produces the same "class.method" form that getMethod(String, ...) and invoke(String,
        // ...) split at the last dot, using the declaring class rather than any subclass.
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * 获取匹配的方法，如果找不到则返回null。
     *
     * 比较方法的参数个数和顺序，满足以下两个条件即可认为匹配。
     * <ol>
     * <li>方法名相同
     * <li>方法能接受给定的参数
     * </ol>
     *
     * @param claz
     *            方法所属类
     * @param name
     *            方法名
     * @param parameterTypes
     *            参数类型
     * @return 方法对象
     */
    public static Method optGeneralMethod(Class<?> claz, String name, Class<?>... parameterTypes) {
        // getMethods lists public methods, inherited ones included, in no defined order, so when
        // several overloads accept the arguments, which one is returned is not fixed.
        for (Method m : claz.getMethods()) {
            if (m.getName().equals(name)) {
                Class<?>[] types = m.getParameterTypes();
                // Only methods with the same number of parameters are checked, so varargs methods
                // match only when their array parameter is passed explicitly.
                if (types.length == parameterTypes.length) {
                    int i = 0;
                    while (i < types.length) {
                        // Each declared type must accept the given type: foo(Number, Object)
                        // matches (Integer, String). isAssignableFrom does not box, so an int
                        // parameter matches only int.class, not Integer.class.
                        if (types[i].isAssignableFrom(parameterTypes[i])) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    // i reaches types.length only when no parameter failed; with zero parameters
                    // the loop is skipped and the first same-named no-argument method is returned.
                    if (i >= types.length) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取匹配的方法，如果找不到则抛出异常。
     *
     * 此方法试图获取方法名称相同，且参数类型可以兼容的方法。
     *
     * @param claz
     *            方法所属类
     * @param name
     *            方法名
     * @param parameterTypes
     *            参数类型
     * @return 方法对象
     */
    public static Method getGeneralMethod(Class<?> claz, String name, Class<?>... parameterTypes) {
        // Same compatible matching as optGeneralMethod; on a miss it throws the same error codes
        // as getMethod.
        Method method = optGeneralMethod(claz, name, parameterTypes);
        if (method != null) {
            return method;
        }

        String className = getClassName(claz);
        if (parameterTypes.length == 0) {
            throw new SystemException(BasicExceptionCode.REFLECT_NO_METHOD_WITHOUT_ARGUMENT, className, name);
        } else {
            String types = getParameterTypeNames(parameterTypes);
            throw new SystemException(BasicExceptionCode.REFLECT_NO_METHOD_WITH_ARGUMENT, className, name, types);
        }
    }

    /**
     * 获取构造方法对象，如果不存在则抛出异常。
     *
     * @param claz
     *            构造方法所属类。
     * @param parameterTypes
     *            参数类型列表
     * @return 构造方法对象
     */
    public static <T> Constructor<T> getConstructor(Class<T> claz, Class<?>... parameterTypes) {
        try {
            // Only public constructors are found, and parameter types must match exactly.
            return claz.getConstructor(parameterTypes);
        } catch (SecurityException e) {
            throw new SystemException(BasicExceptionCode.REFLECT_JAVA_VM_SECURITY, e);
        } catch (NoSuchMethodException e) {
            String className = getClassName(claz);
            if (parameterTypes.length == 0) {
                throw new SystemException(BasicExceptionCode.REFLECT_NO_CONSTRUCTOR_WITHOUT_ARGUMENT, className);
            } else {
                String types = getParameterTypeNames(parameterTypes);
                throw new SystemException(BasicExceptionCode.REFLECT_NO_CONSTRUCTOR_WITH_ARGUMENT, className, types);
            }
        }
    }

    /**
     * 根据类名字符串创建类对象。
     *
     * @param className
     *            类名字符串
     * @return 类对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        // Loads the class by name and creates it with its public no-argument constructor.
        Class<T> cls = (Class<T>) getClass(className);
        return newInstance(cls);
    }

    /**
     * 根据类名字符串、构造方法的参数类型和参数值创建类对象。
     *
     * @param className
     *            类名字符串
     * @param parameterTypes
     *            构造方法的参数类型
     * @param parameters
     *            构造方法的参数值
     * @return 类对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className, Class<?>[] parameterTypes, Object... parameters) {
        Class<T> cls = (Class<T>) getClass(className);
        // The constructor is chosen by the exact types in parameterTypes, and parameters are then
        // passed to it in the same order.
        return newInstance(cls, parameterTypes, parameters);
    }

    /**
     * 根据构造方法的参数类型和参数值创建类对象。
     *
     * @param theClass
     *            类对象
     * @param parameterTypes
     *            构造方法的参数类型
     * @param parameters
     *            构造方法的参数值
     * @return 类对象
     */
    public static <T> T newInstance(Class<T> theClass, Class<?>[] parameterTypes, Object... parameters) {
        Constructor<T> cst = getConstructor(theClass, parameterTypes);
        return newInstance(cst, parameters);
    }

    /**
     * 根据类名字符串创建类对象。
     *
     * @param iface
     *            返回类所继承的接口或父类
     * @param className
     *            类名字符串
     * @return 类对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<T> iface, String className) {
        // The class loaded from className is cast to T without a check, so an instance that does
        // not implement T fails with ClassCastException where the caller assigns it.
        Class<T> cls = (Class<T>) getClass(className);
        return newInstance(cls);
    }

    /**
     * 根据类对象创建类对象。
     *
     * @param c
     *            类对象
     * @return 类对象
     */
    public static <T> T newInstance(Class<T> c) {
        try {
            // Requires a public no-argument constructor; without one, getConstructor throws
            // REFLECT_NO_CONSTRUCTOR_WITHOUT_ARGUMENT.
            return getConstructor(c).newInstance();
        } catch (InvocationTargetException e) {
            // An exception thrown inside the constructor arrives wrapped; it is passed to
            // ExceptionUtil.getRuntimeException, and the result is thrown.
            throw ExceptionUtil.getRuntimeException(e);
        } catch (InstantiationException e) {
            // Raised when the class is abstract or an interface and cannot be instantiated.
            throw new SystemException(BasicExceptionCode.REFLECT_OBJECT_INSTANTIATION, getClassName(c));
        } catch (IllegalAccessException e) {
            throw new SystemException(BasicExceptionCode.REFLECT_ILLEGAL_CONSTRUCTOR_ACCESS, getClassName(c));
        }
    }

    /**
     * 构造新的类对象。
     *
     * @param constructor
     *            构造方法
     * @param args
     *            参数列表
     * @return 类对象
     */
    public static <T> T newInstance(Constructor<T> constructor, Object... args) {
        try {
            // args must match the constructor's parameter count and types; primitive parameters
            // accept the matching wrapper objects.
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw ExceptionUtil.getRuntimeException(e);
        } catch (IllegalArgumentException e) {
            // These messages use getSimpleName directly, so proxy classes are not shown with their
            // interfaces as getClassName would show them.
            String className = constructor.getDeclaringClass().getSimpleName();
            throw new SystemException(BasicExceptionCode.REFLECT_ILLEGAL_METHOD_ARGUMENT, className);
        } catch (InstantiationException e) {
            String className = constructor.getDeclaringClass().getSimpleName();
            throw new SystemException(BasicExceptionCode.REFLECT_OBJECT_INSTANTIATION, className);
        } catch (IllegalAccessException e) {
            String className = constructor.getDeclaringClass().getSimpleName();
            throw new SystemException(BasicExceptionCode.REFLECT_ILLEGAL_CONSTRUCTOR_ACCESS, className);
        }
    }

    /**
     * 创建指定类型和长度的数组。
     *
     * @param c
     *            数组成员类型
     * @param length
     *            数组长度
     * @return 数组
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(Class<T> c, int length) {
        // Array.newInstance returns an array whose runtime component type is c. A negative length
        // throws NegativeArraySizeException.
        return (T[]) Array.newInstance(c, length);
    }

    /**
     * 获取对象字段值。
     *
     * @param object
     *            对象
     * @param fieldName
     *            字段名称
     * @return 字段值
     */
    public static Object getFieldValue(Object object, String fieldName) {
        try {
            Class<?> claz = object.getClass();
            // getField finds only public fields, inherited ones included; private or protected
            // fields end in REFLECT_NO_SUCH_FIELD.
            Field field = claz.getField(fieldName);
            // object must not be null, because its runtime class is read first; a public static
            // field is also read through this call.
            return field.get(object);
        } catch (SecurityException e) {
            throw new SystemException(BasicExceptionCode.REFLECT_JAVA_VM_SECURITY, e);
        } catch (IllegalArgumentException e) {
            String className = getClassName(object.getClass());
            throw new SystemException(BasicExceptionCode.REFLECT_ILLEGAL_FIELD_ARGUMENT, className, fieldName);
        } catch (IllegalAccessException e) {
            String className = getClassName(object.getClass());
            throw new SystemException(BasicExceptionCode.REFLECT_ILLEGAL_METHOD_ACCESS, className, fieldName);
        } catch (NoSuchFieldException e) {
            String className = getClassName(object.getClass());
            throw new SystemException(BasicExceptionCode.REFLECT_NO_SUCH_FIELD, className, fieldName);
        }
    }

    /**
     * 执行方法调用。
     *
     * @param method
     *            方法
     * @param target
     *            执行目标对象
     * @param args
     *            方法参数
     * @return 方法执行结果
     */
    public static Object invoke(Method method, Object target, Object... args) {
        try {
            // For a static method target is ignored by Method.invoke; for an instance method it
            // must be an instance of the declaring class.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw ExceptionUtil.getRuntimeException(e);
        } catch (IllegalArgumentException e) {
            // Wrong argument count or types, or a target of the wrong class, end up here.
            String methodName = method.getName();
            String className = getClassName(method.getDeclaringClass());
            throw new SystemException(BasicExceptionCode.REFLECT_ILLEGAL_METHOD_ARGUMENT, className, methodName);
        } catch (IllegalAccessException e) {
            String methodName = method.getName();
            String className = getClassName(method.getDeclaringClass());
            throw new SystemException(BasicExceptionCode.REFLECT_ILLEGAL_METHOD_ACCESS, className, methodName);
        }
    }

    /**
     * 执行无参数方法调用。
     *
     * @param target
     *            执行目标对象
     * @param methodName
     *            方法名称
     * @return 方法执行结果
     */
    public static Object invoke(Object target, String methodName) {
        // The method is looked up on the runtime class of target, so public methods declared in a
        // subclass are found as well.
        Method method = getMethod(target.getClass(), methodName);
        return invoke(method, target);
    }

    /**
     * 执行方法调用。
     *
     * @param fullName
     *            方法的完整名称
     * @param parameterTypes
     *            参数类型
     * @param parameters
     *            参数值
     * @return 方法执行结果
     */
    public static Object invoke(String fullName, Class<?>[] parameterTypes, Object[] parameters) {
        // Null arrays become empty ones, so a call with both null resolves a public no-argument
        // method.
        if (parameterTypes == null) {
            parameterTypes = new Class<?>[0];
        }
        if (parameters == null) {
            parameters = new Object[0];
        }
        // Same last-dot split as getMethod(String, ...), so the name must contain a dot.
        int index = fullName.lastIndexOf(".");
        String className = fullName.substring(0, index);
        String methodName = fullName.substring(index + 1);
        Class<?> clazz = ReflectUtil.getClass(className);
        Method method = ReflectUtil.getMethod(clazz, methodName, parameterTypes);
        Object target;
        // Method.invoke ignores the target of a static method, so the Class object stands in
        // without creating an instance.
        if (Modifier.isStatic(method.getModifiers())) {
            target = clazz;
        } else {
            // For an instance method a new object is built on every call with the public
            // no-argument constructor, so no state carries over between calls.
            target = ReflectUtil.newInstance(clazz);
        }
        return ReflectUtil.invoke(method, target, parameters);
    }

    /**
     * 返回指定类对象所实现的所有接口。
     *
     * 这里的所有接口包括类可能继承的接口，及继承其的父类所继承的接口。
     *
     * @param cls
     *            类对象。
     * @return 接口类型列表。
     */
    public static Class<?>[] getAllInterfaces(Class<?> cls) {
        // The HashSet drops an interface reached through several paths, and the returned array has
        // no defined order.
        Set<Class<?>> set = new HashSet<Class<?>>();
        fillAllInterfaces(cls, set);
        // The result holds the interfaces only; when cls is itself an interface it is not
        // included, but its superinterfaces are.
        return set.toArray(new Class<?>[set.size()]);
    }

    /**
     * 返回给定对象所实现的所有接口。
     *
     * 这里的所有接口包括类可能继承的接口，及继承其的父类所继承的接口。
     *
     * @param object
     *            对象。
     * @return 接口类型列表。
     */
    public static Class<?>[] getAllInterfaces(Object object) {
        return getAllInterfaces(object.getClass());
    }

    /**
     * Walks the superclass chain first and then the direct interfaces, recursing into each
     * interface so superinterfaces are also added. getSuperclass is null for Object, interfaces
     * and primitives, which ends the recursion.
     */
    private static void fillAllInterfaces(Class<?> cls, Set<Class<?>> set) {
        // Superclass
        if (cls.getSuperclass() != null) {
            fillAllInterfaces(cls.getSuperclass(), set);
        }
        for (Class<?> iface : cls.getInterfaces()) {
            set.add(iface);
            fillAllInterfaces(iface, set);
        }
    }

    private static String getParameterTypeNames(Class<?>... parameterTypes) {
        StringBuilder sb = new StringBuilder();
        for (Class<?> c : parameterTypes) {
            // A comma goes before every name except the first: (String, int[]) gives
            // "String,int[]".
            sb.append(sb.length() == 0 ? "" : ",").append(c.getSimpleName());
        }
        return sb.toString();
    }

    /**
     * Builds a readable class name for error messages from the simple name.
     */
    private static String getClassName(Class<?> c) {
        String className = c.getSimpleName();
        Class<?>[] interfaces = c.getInterfaces();
        // Classes whose simple name starts with "$", such as JDK proxies, are labeled by the
        // interfaces they implement: "$Proxy12" implementing Runnable becomes
        // "$Proxy12(Runnable)", joined by StringUtil.join with a comma.
        if (className.startsWith("$") && (interfaces.length != 0)) {
            String[] names = new String[interfaces.length];
            for (int i = 0; i < interfaces.length; i++) {
                names[i] = interfaces[i].getSimpleName();
            }
            return className + "(" + StringUtil.join(names, ",") + ")";
        } else {
            return className;
        }
    }

    /**
     * Renders the fully qualified class name followed by each declared field as name:value inside
     * parentheses; a point with x=1 and y=2 gives "pkg.Point(x:1,y:2)".
     */
    public static String toString(Object object) {
        StringBuilder sb = new StringBuilder();
        Class<?> cls = object.getClass();
        sb.append(cls.getName()).append("(");
        // getDeclaredFields covers static and private fields of this class only; inherited fields
        // are not shown, and field order is not defined.
        for (Field field : cls.getDeclaredFields()) {
            try {
                // Private fields are opened for reading; a field that still cannot be read is
                // skipped without a trace.
                field.setAccessible(true);
                sb.append(field.getName()).append(":").append(field.get(object)).append(",");
            } catch (Exception e) {
            }
        }
        // Removes the comma after the last field; with no fields the last character is "(", so the
        // result is "pkg.Empty()".
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");
        return sb.toString();
    }
}
