/*
 * Holds a user name and password for HTTP Basic authorization, reading them from the Base64
 * "user:password" header value and writing them back in the same form.
 */
package com.melrivex.common.basic.http.authorization;

import com.melrivex.common.basic.util.Base64Util;

public class BasicAuthorization implements Authorization
{
    private String userName;

    private String password;

    public BasicAuthorization(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Accepts the value with or without the "Basic " prefix. The decoded text is split at the
     * first colon, so "u:a:b" gives user "u" and password "a:b".
     */
    public static BasicAuthorization parse(String text)
    {
        if (text.startsWith("Basic "))
        {
            text = text.substring(6);
        }
        String origin = Base64Util.decodeToString(text);
        int index = origin.indexOf(":");
        String userName = origin.substring(0, index);
        String password = origin.substring(index + 1);
        return new BasicAuthorization(userName, password);
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
    
    @Override
    public String toString()
    {
        // Gives only the header value, without the "Authorization: " name that AuthorizationParser
        // looks for.
        return "Basic " + Base64Util.encode(userName + ":" + password);
    }
}
