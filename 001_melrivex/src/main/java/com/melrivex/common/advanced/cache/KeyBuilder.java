/*
 * Joins the parts into one key, each prefixed by a slash with its own slashes removed, so ("a",
 * "b/c") gives "/a/bc".
 */
package com.melrivex.common.advanced.cache;

import com.melrivex.common.basic.util.StringUtil;

public class KeyBuilder
{
    public static String build(Object ... parts)
    {
        String key = "";
        for (int i = 0; i < parts.length; i++)
        {
            key += ("/" + StringUtil.replace(parts[i].toString(), "/", ""));
        }

        return key;
    }
}
