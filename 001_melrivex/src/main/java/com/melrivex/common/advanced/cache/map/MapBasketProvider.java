/*
 * Holds a single process-wide concurrent map that every MapBasket shares, with regions kept apart
 * only by key prefix. clear empties all regions together. clean sweeps out entries whose timeout
 * has passed, judging each against one timestamp taken at the start of the sweep. No size tree is
 * reported.
 */
package com.melrivex.common.advanced.cache.map;

import com.melrivex.common.advanced.cache.Basket;
import com.melrivex.common.advanced.cache.BasketProvider;
import com.melrivex.common.advanced.cache.CacheSizeNode;
import com.melrivex.common.basic.util.StringUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapBasketProvider implements BasketProvider {

    private static final Logger logger = LoggerFactory.getLogger(MapBasketProvider.class);
    /**
     * ConcurrentHashMap lets clean and MapBasket.clear remove entries through iterators while
     * other threads keep reading and writing.
     */
    private final Map<String, MapBasketNode> map = new ConcurrentHashMap<String, MapBasketNode>();

    /**
     * The private constructor and eager instance keep one provider, and so one shared map, per
     * class loader.
     */
    private MapBasketProvider() {
    }

    private static final MapBasketProvider instance = new MapBasketProvider();

    public static MapBasketProvider getInstance() {
        return instance;
    }

    @Override
    public Basket getBasket(String region) {
        if (StringUtil.isEmpty(region)) {
            throw new IllegalArgumentException("Basket region cannot be empty");
        }
        return new MapBasket(this.map, region);
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public CacheSizeNode getSizeTree() {
        return null;
    }

    @Override
    public void clean() {
        long now = System.currentTimeMillis();
        int count = 0;
        for (Iterator<MapBasketNode> it = this.map.values().iterator(); it.hasNext();) {
            MapBasketNode node = it.next();
            if (node.isTimeout(now)) {
                it.remove();
                count++;
            }
        }
        // Logs only when something was removed, so sweeps that find nothing stay silent.
        if (count > 0) {
            logger.debug("Removed {} timeout item(s).", count);
        }
    }

}
