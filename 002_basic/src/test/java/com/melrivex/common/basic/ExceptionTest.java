/*
 * Checks how the exception classes build their messages from a code and its parameters, how
 * parameters and markup are rendered, and how the helpers unwrap or wrap causes and print a
 * thread's stack. Message texts are compared whole, so any change to a message template or to
 * parameter formatting breaks these assertions.
 */
package com.melrivex.common.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.BusinessException;
import com.melrivex.common.basic.exception.ExceptionUtil;
import com.melrivex.common.basic.exception.NamedException;
import com.melrivex.common.basic.exception.SqlExecuteException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.exception.ThreadUtil;
import com.melrivex.common.basic.exception.WrapperException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class ExceptionTest {

    @Test
    public void codeWithParametersGivesFormattedMessage() {
        SystemException e = new SystemException(BasicExceptionCode.FILE_NOT_FOUND, "a.txt");
        // The code's template puts the file name inside its quotes; BusinessException fills a
        // two-parameter template the same way.
        assertEquals("File 'a.txt' does not exist or cannot be accessed.", e.getMessage());
        assertEquals("Cannot cast value 'x' to type 'int'.",
                new BusinessException(BasicExceptionCode.CAST_VALUE_ERROR, "x", "int").getMessage());
    }

    @Test
    public void unknownCodeGivesItselfAndParametersAreAppended() {
        // A code with no template becomes the message itself, and its parameters are then appended
        // in brackets, with a null written as <NULL>.
        assertEquals("No.Such.Code", new SystemException("No.Such.Code").getMessage());
        assertEquals("No.Such.Code [1, <NULL>]", new SystemException("No.Such.Code", 1, null).getMessage());
    }

    @Test
    public void markupInMessagesIsDefused() {
        String message = new SystemException(BasicExceptionCode.FILE_NOT_FOUND, "<script>").getMessage();
        // Only the absence of angle brackets is checked, not what they are turned into.
        assertTrue(message, !message.contains("<") && !message.contains(">"));
    }

    @Test
    public void namedAndSqlExceptionsUseTheirTemplates() {
        assertEquals("Error occurs when processing 'job': boom", new NamedException("job", new IOException("boom")).getMessage());
        // When the cause has no message, its class name stands after the colon instead.
        assertEquals("Error occurs when processing 'job': java.lang.NullPointerException",
                new NamedException("job", new NullPointerException()).getMessage());
        // A null parameter array leaves the parameters part out; a given array is appended in
        // brackets with the same <NULL> marker.
        assertEquals("SQL executiong failed. SQL:select 1", new SqlExecuteException("select 1", null, new IOException()).getMessage());
        assertEquals("SQL executiong failed. SQL:select ?, parameters:[1, <NULL>]",
                new SqlExecuteException("select ?", new Object[] {1, null}, new IOException()).getMessage());
    }

    @Test
    public void runtimeExceptionIsUnwrappedOrWrapped() {
        IllegalStateException cause = new IllegalStateException();
        // An InvocationTargetException is unwrapped to its runtime cause, while a checked
        // exception is wrapped and kept as the cause.
        assertSame(cause, ExceptionUtil.getRuntimeException(new InvocationTargetException(cause)));
        IOException checked = new IOException();
        RuntimeException wrapped = ExceptionUtil.getRuntimeException(checked);
        assertTrue(wrapped instanceof WrapperException);
        assertSame(checked, wrapped.getCause());
    }

    @Test
    public void stackTraceListsFrames() {
        String trace = ThreadUtil.getStackTrace(Thread.currentThread());
        // The frame of this very method must appear in the JVM's usual at class.method(File:line)
        // form; the line number after the colon is not pinned.
        assertTrue(trace, trace.contains("at " + ExceptionTest.class.getName() + ".stackTraceListsFrames(ExceptionTest.java:"));
    }
}
