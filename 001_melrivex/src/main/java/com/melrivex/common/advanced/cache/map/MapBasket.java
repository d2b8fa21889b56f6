/*
 * Presents one region of a shared map as a basket by prefixing each key with the region and a
 * slash. Values must be Serializable, and each is wrapped in a MapBasketNode together with its
 * timeout. A timed-out node reads as null but stays in the map until it is removed, cleared or
 * swept by the provider.
 */
package com.melrivex.common.advanced.cache.map;

import com.melrivex.common.advanced.cache.base.AbstractBasket;

import java.util.Iterator;
import java.util.Map;

public class MapBasket extends AbstractBasket {

    private Map<String, MapBasketNode> map;
    private String region;

    public MapBasket(Map<String, MapBasketNode> map, String region) {
        this.map = map;
        this.region = region;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key) {
        MapBasketNode node = this.map.get(toFullKey(key));
        // A missing node and an expired one both give null, so callers cannot tell them apart.
        return (node == null || node.isTimeout()) ? null : (T) node.getValue();
    }

    @Override
    public void put(String key, Object value) {
        put(key, value, -1);
    }

    @Override
    public void put(String key, Object value, long timeout) {
        checkSerializable(value);
        MapBasketNode node = new MapBasketNode(value, timeout);
        // The size check runs on the built node, so it only logs a warning and never blocks the
        // put.
        checkSize(region, key, node.getSize());
        this.map.put(toFullKey(key), node);
    }

    @Override
    public void remove(String key) {
        map.remove(toFullKey(key));
    }

    @Override
    public void clear() {
        // The trailing slash keeps clearing region "a" from also removing keys of region "ab".
        String prefix = region + "/";
        // Removing through the key-set iterator writes through to the shared map and leaves other
        // regions' entries in place.
        for (Iterator<String> it = this.map.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                it.remove();
            }
        }
    }

    private String toFullKey(String key) {
        return region + "/" + key;
    }

}
