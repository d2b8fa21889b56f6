package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbSession;

/**
 * SMB(Samba)工具类。
 */
public class SambaUtil {
    /**
     * Returns an SmbFile handle without touching the remote file; an unknown host or a failed
     * logon is thrown as SystemException by connect.
     */
    public static SmbFile getSmbFile(String url, String userName, String password) {
        try {
            if (!url.startsWith("smb://")) {
                url = "smb://" + url;
            }
            NtlmPasswordAuthentication auth = connect(url, userName, password);
            return new SmbFile(url, auth);
        } catch (MalformedURLException e) {
            throw new SystemException(BasicExceptionCode.NET_MALFORMED_URL, url);
        }
    }

    /**
     * 判断给定的URL指定的文件是否存在。
     *
     * @param url
     *            URL，用于定义资源地址。当URL不以“smb://”开始时将自动添加该前缀。
     * @param userName
     *            用户名
     * @param password
     *            密码
     * @return 如果存在则返回true，否则返回false。
     */
    public static boolean exists(String url, String userName, String password) {
        try {
            SmbFile smbFile = getSmbFile(url, userName, password);
            // A missing file gives false; a network or permission error reading its state becomes
            // SAMBA_OPERATION_FAILED.
            return smbFile.exists();
        } catch (SmbException e) {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED);
        }
    }

    /**
     * 根据URL打开一个输入流，用于读取对应资源的内容。
     *
     * @param url
     *            URL，用于定义资源地址。当URL不以“smb://”开始时将自动添加该前缀。
     * @param userName
     *            用户名
     * @param password
     *            密码
     * @return 与给定URL对应的输入流；如果资源不存在则返回null。
     */
    public static InputStream openInputStream(String url, String userName, String password) {
        try {
            SmbFile smbFile = getSmbFile(url, userName, password);
            // A missing file yields null rather than an exception; the caller owns the returned
            // stream and must close it.
            return smbFile.exists()? new SmbFileInputStream(smbFile): null;
        } catch (MalformedURLException e) {
            throw new SystemException(BasicExceptionCode.NET_MALFORMED_URL, url);
        } catch (SmbException e) {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO);
        }
    }

    /**
     * 根据URL打开一个输出流，用于写入对应的资源。
     *
     * 如果资源的路径中包含不存在的文件夹，工具将先创建所有不存在的文件夹。
     *
     * @param url
     *            URL，用于定义资源地址。当URL不以“smb://”开始时将自动添加该前缀。
     * @param userName
     *            用户名
     * @param password
     *            密码
     * @return 与给定URL对应的输出流。
     */
    public static OutputStream openOutputStream(String url, String userName, String password) {
        try {
            if (!url.startsWith("smb://")) {
                url = "smb://" + url;
            }
            NtlmPasswordAuthentication auth = connect(url, userName, password);
            SmbFile smbFile = new SmbFile(url, auth);
            SmbFile parent = new SmbFile(smbFile.getParent(), auth);
            if (!parent.exists()) {
                // mkdirs creates every missing folder on the path, not only the last one.
                parent.mkdirs();
            }
            return new SmbFileOutputStream(smbFile);
        } catch (MalformedURLException e) {
            throw new SystemException(BasicExceptionCode.NET_MALFORMED_URL, url);
        } catch (SmbException e) {
            throw new SystemException(BasicExceptionCode.SAMBA_OPERATION_FAILED);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO);
        }
    }

    private static NtlmPasswordAuthentication connect(String url, String userName, String password) {
        String host = Pattern.compile("/.*").matcher(url.substring(6)).replaceAll("");
        // A "host:port" URL logs on at that port; port 0 is the SMB default.
        int colon = host.indexOf(':');
        // Splits "files:445" into host "files" and port 445; a non-numeric port makes parseInt
        // throw NumberFormatException, which is not caught here.
        int port = (colon == -1) ? 0 : Integer.parseInt(host.substring(colon + 1));
        host = (colon == -1) ? host : host.substring(0, colon);
        try {
            UniAddress ua = UniAddress.getByName(host);
            // The host name is passed as the domain argument of the jcifs credentials.
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(host, userName, password);
            // Logs on at once, so wrong credentials fail here as SAMBA_LOGIN_FAILED before any
            // file is opened.
            SmbSession.logon(ua, port, auth);
            return auth;
        } catch (UnknownHostException e) {
            throw new SystemException(BasicExceptionCode.SAMBA_UNKNOWN_HOST, host);
        } catch (SmbException e) {
            throw new SystemException(BasicExceptionCode.SAMBA_LOGIN_FAILED, host);
        }
    }
}
