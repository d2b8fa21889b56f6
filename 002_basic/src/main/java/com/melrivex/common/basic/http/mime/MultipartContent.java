/*
 * A HashMap from String keys to arbitrary values, with no behaviour of its own.
 */
package com.melrivex.common.basic.http.mime;

import java.util.HashMap;

public class MultipartContent extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
}
