/*
 * Deserializes objects, requiring that the first class the stream resolves has exactly the name of
 * the expected class. On a mismatch, InvalidClassException is thrown before that class is loaded.
 */
package com.melrivex.common.basic.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class SafeObjectInputStream extends ObjectInputStream
{
    private Class<?> cls;

    private boolean passed = false;

    public SafeObjectInputStream(InputStream in, Class<?> cls) throws IOException
    {
        super(in);
        this.cls = cls;
    }
    
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        // Only the first resolution is checked: once passed is set, nested and later classes
        // resolve normally. A null cls skips the check.
        if (!passed && cls != null && !desc.getName().equals(cls.getName()))
        {
            String message = "Failed to read object: " + desc.getName() + " -> " + cls.getName();
            throw new InvalidClassException(message);
        }
        passed = true;
        return super.resolveClass(desc);
    }
}
