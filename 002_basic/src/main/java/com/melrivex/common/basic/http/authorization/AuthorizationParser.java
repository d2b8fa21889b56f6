/*
 * Turns a raw "Authorization: ..." header line into an Authorization object. The Basic scheme is
 * handed to BasicAuthorization.parse, and null is returned for null input, a missing header name
 * or any other scheme.
 */
package com.melrivex.common.basic.http.authorization;

public class AuthorizationParser
{
    public static Authorization parse(String text)
    {
        String prefix = "Authorization: ";
        if (text != null && text.startsWith(prefix))
        {
            text = text.substring(prefix.length());
            if (text.startsWith("Basic "))
            {
                return BasicAuthorization.parse(text);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
}
