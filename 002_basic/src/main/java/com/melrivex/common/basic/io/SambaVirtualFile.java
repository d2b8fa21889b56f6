/*
 * Exposes a file on an SMB share through VirtualFile using jcifs. The constructor logs on to the
 * host first and then builds the SmbFile with the resulting credentials, which getParent passes on
 * to the parent. jcifs failures are rethrown as unchecked SystemException with a
 * BasicExceptionCode; openInputStream additionally throws FileNotFoundException for a missing
 * file.
 */
package com.melrivex.common.basic.io;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbSession;

public class SambaVirtualFile implements VirtualFile
{
    private SmbFile smbFile;

    private NtlmPasswordAuthentication auth;

    public SambaVirtualFile(String url, String userName, String password)
    {
        try
        {
            if (!url.startsWith("smb://"))
            {
                url = "smb://" + url;
            }
            auth = connect(url, userName, password);
            smbFile = new SmbFile(url, auth);
        }
        catch (MalformedURLException e)
        {
            throw new SystemException(BasicExceptionCode.NET_MALFORMED_URL, url);
        }
    }

    /**
     * Used only by getParent, which fills both fields itself.
     */
    private SambaVirtualFile()
    {
    }

    @Override
    public String getName()
    {
        return smbFile.getName();
    }

    @Override
    public boolean exists()
    {
        try
        {
            return smbFile.exists();
        }
        catch (SmbException e)
        {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED, e);
        }
    }

    @Override
    public long lastModified()
    {
        try
        {
            return smbFile.lastModified();
        }
        catch (SmbException e)
        {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED, e);
        }
    }

    @Override
    public long length()
    {
        try
        {
            return smbFile.length();
        }
        catch (SmbException e)
        {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED, e);
        }
    }

    @Override
    public InputStream openInputStream() throws IOException
    {
        // A missing file is reported as the standard FileNotFoundException carrying the SMB path,
        // not as a SystemException.
        if (!exists())
        {
            throw new FileNotFoundException(smbFile.getPath());
        }
        try
        {
            return new SmbFileInputStream(smbFile);
        }
        catch (MalformedURLException e)
        {
            throw new SystemException(BasicExceptionCode.NET_MALFORMED_URL, smbFile.getPath());
        }
        catch (SmbException e)
        {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED);
        }
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException
    {
        try
        {
            // Unlike openInputStream, no existence check is made before opening.
            return new SmbFileOutputStream(smbFile);
        }
        catch (MalformedURLException e)
        {
            throw new SystemException(BasicExceptionCode.NET_MALFORMED_URL, smbFile.getPath());
        }
        catch (SmbException e)
        {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED);
        }
        catch (IOException e)
        {
            throw new SystemException(BasicExceptionCode.IO);
        }
    }

    /**
     * Builds the parent without logging on again: it reuses this object's credentials on the
     * parent path of the SmbFile.
     */
    public SambaVirtualFile getParent()
    {
        try
        {
            SambaVirtualFile parent = new SambaVirtualFile();
            parent.auth = auth;
            parent.smbFile = new SmbFile(smbFile.getParent(), auth);
            return parent;
        }
        catch (MalformedURLException e)
        {
            throw new SystemException(BasicExceptionCode.NET_MALFORMED_URL, smbFile.getPath());
        }
    }

    public void mkdirs()
    {
        try
        {
            smbFile.mkdirs();
        }
        catch (SmbException e)
        {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED);
        }
    }

    private NtlmPasswordAuthentication connect(String url, String userName, String password)
    {
        String host = url.substring(6).replaceAll("/.*", "");
        // A "host:port" URL logs on at that port; port 0 is the SMB default.
        int colon = host.indexOf(':');
        int port = (colon == -1) ? 0 : Integer.parseInt(host.substring(colon + 1));
        host = (colon == -1) ? host : host.substring(0, colon);
        try
        {
            UniAddress ua = UniAddress.getByName(host);
            // The host name is passed as the NTLM domain argument. This same object is returned so
            // that the SmbFile uses the credentials that logged on.
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(host, userName, password);
            // Bad credentials fail here with SAMBA_LOGIN_FAILED.
            SmbSession.logon(ua, port, auth);
            return auth;
        }
        catch (UnknownHostException e)
        {
            throw new SystemException(BasicExceptionCode.SAMBA_UNKNOWN_HOST, host);
        }
        catch (SmbException e)
        {
            throw new SystemException(BasicExceptionCode.SAMBA_LOGIN_FAILED, host);
        }
    }
}
