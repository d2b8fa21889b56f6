package com.melrivex.common.basic.exception;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

public class ExceptionUtil {
    private static final MessageLoader messageLoader = DefaultMessageLoader.getInstance();

    private ExceptionUtil() {
    }

    /**
     * The message text of a code; a code the loader does not know comes back as itself.
     */
    public static String getMessage(String code) {
        // A null from the loader means the code is unknown.
        String message = messageLoader.load(code);
        return (message == null) ? code : message;
    }

    /**
     * Angle brackets in a message are replaced by their full-width forms, so a message that echoes
     * user input into a page cannot carry markup.
     */
    public static String replaceForVulnerabilityScanning(String message) {
        // Null passes through, and only the two brackets change; for example "<b>" becomes "＜b＞".
        return (message == null) ? null : message.replace('<', '\uFF1C').replace('>', '\uFF1E');
    }

    /**
     * "Class.method(ParamType1, ParamType2)" for messages.
     */
    public static String getMethodDescription(Method method) {
        StringBuilder sb = new StringBuilder();
        sb.append(method.getDeclaringClass().getName()).append('.').append(method.getName()).append('(');
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // Simple names are used, so same-named types from different packages look alike.
            sb.append(i == 0 ? "" : ", ").append(types[i].getSimpleName());
        }
        return sb.append(')').toString();
    }

    /**
     * The throwable as an unchecked exception: reflection wrappers are unwrapped first, runtime
     * exceptions are returned as they are and errors are rethrown; anything else is wrapped.
     */
    public static RuntimeException getRuntimeException(Throwable e) {
        // The loop unwraps nested wrappers but stops at one without a cause, which is then
        // wrapped.
        while ((e instanceof InvocationTargetException || e instanceof UndeclaredThrowableException) && e.getCause() != null) {
            e = e.getCause();
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            // Errors are thrown, never returned or wrapped.
            throw (Error) e;
        }
        return new WrapperException(e);
    }
}
