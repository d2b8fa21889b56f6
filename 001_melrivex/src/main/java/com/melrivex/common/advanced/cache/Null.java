package com.melrivex.common.advanced.cache;

import java.io.Serializable;

/**
 * The dummy class. This is used when the return value of a cached method is {@code null}.
 * The value {@code null} can't be cached as an entry, so this dummy class is used to represent the {@code null} value.
 */
public class Null implements Serializable
{
    private static final long serialVersionUID = -3506739686808461669L;


    /**
     * This is the only instance; the private constructor keeps anyone from creating others.
     */
    public static final Null INSTANCE = new Null();

    private Null()
    {
    }
}
