package com.melrivex.common.advanced.cache.map;

import com.melrivex.common.basic.util.KryoUtil;

/**
 * A basket value with the time it expires at; a timeout of zero or less never expires.
 */
public class MapBasketNode {

    private final Object value;
    private final long expireTime;

    /**
     * @param timeout seconds from now, as {@link com.melrivex.common.advanced.cache.Basket} takes it
     */
    public MapBasketNode(Object value, long timeout) {
        this.value = value;
        // Seconds to milliseconds: a timeout of 30 made at 1000000 ms expires at 1030000 ms.
        // Long.MAX_VALUE stands for never, since now cannot reach it.
        this.expireTime = (timeout <= 0) ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The length of the value's serialized form.
     */
    public int getSize() {
        return KryoUtil.serialize(value).length;
    }

    public boolean isTimeout() {
        return isTimeout(System.currentTimeMillis());
    }

    public boolean isTimeout(long now) {
        return now >= expireTime;
    }

}
