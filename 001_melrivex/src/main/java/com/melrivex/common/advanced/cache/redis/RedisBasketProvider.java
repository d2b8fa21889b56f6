/*
 * Hands out RedisBasket objects that share one data source and use PREFIX, which RedisBasket also
 * reads when building its keys. clear removes the entries of all regions at once by pattern.
 */
package com.melrivex.common.advanced.cache.redis;

import com.melrivex.common.advanced.cache.Basket;
import com.melrivex.common.advanced.cache.BasketProvider;
import com.melrivex.common.advanced.cache.CacheSizeNode;
import com.melrivex.common.advanced.redis.RedisDataSource;
import com.melrivex.common.advanced.redis.RedisDsExecutor;
import com.melrivex.common.basic.util.StringUtil;

public class RedisBasketProvider implements BasketProvider {

	private RedisDataSource dataSource;
	
	static final String PREFIX = "Qs:Basket:";
	
	public RedisBasketProvider(RedisDataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Basket getBasket(String region) {
		// An empty region throws, so every basket prefix carries a non-empty region segment
		// between PREFIX and the colon.
		if(StringUtil.isEmpty(region)){
			throw new IllegalArgumentException("Basket region cannot be empty");
		}
		return new RedisBasket(dataSource, region);
	}

	@Override
	public void clear() {
		RedisDsExecutor.delByPattern(dataSource, PREFIX + "*");
	}

	@Override
	public CacheSizeNode getSizeTree() {
		return null;
	}
	
	@Override
	public void clean() {
	}
}
