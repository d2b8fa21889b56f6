package com.melrivex.common.advanced.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a cache's size tree: its name and its entry count, which includes those of its
 * children.
 */
public class CacheSizeNode {

    private String name;
    /**
     * Set by whoever builds the tree; addChild does not add the child's count to this one.
     */
    private int size;
    private List<CacheSizeNode> children = new ArrayList<CacheSizeNode>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<CacheSizeNode> getChildren() {
        return children;
    }

    public void addChild(CacheSizeNode child) {
        children.add(child);
    }

}
