package com.melrivex.common.advanced.cache;

/**
 * The basket provider is used for the implementation of named data container.
 */
public interface BasketProvider
{
    /**
     * Return the basket of the specified name space.
     *
     * @param nameSpace the basket name space.
     * @return the basket.
     */
    Basket getBasket(String nameSpace);


    /**
     * Remove all objects from the storage.
     */
    void clear();


    /**
     * Return the size tree structure. The size tree's name is <i>root</i>, and the first level
     * sub nodes are name spaces.
     *
     * @return the root node of the size tree.
     * @see CacheSizeNode
     */
    CacheSizeNode getSizeTree();


    /**
     * Remove expired data in the storage.
     */
    void clean();
}
