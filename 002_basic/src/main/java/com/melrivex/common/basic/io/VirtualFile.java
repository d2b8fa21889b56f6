/*
 * Describes a file by name, existence, timestamp and size, with streams to read and write it, so
 * that storage such as SambaVirtualFile can be used through one type.
 */
package com.melrivex.common.basic.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface VirtualFile
{
    public String getName();

    public boolean exists();

    public long lastModified();

    public long length();

    public InputStream openInputStream() throws IOException;

    public OutputStream openOutputStream() throws IOException;
}
