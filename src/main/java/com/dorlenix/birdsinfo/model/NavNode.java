/*
 * Forms a tree of navigation items. Each node wraps one NavItem and holds a list of child nodes
 * that callers extend through getChildren.
 */
package com.dorlenix.birdsinfo.model;

import java.util.ArrayList;
import java.util.List;

public class NavNode {
    /**
     * Starts empty, and getChildren returns this same list.
     */
    List<NavNode> children = new ArrayList<>();
    NavItem item;

    public NavNode(NavItem item) {
        this.item = item;
    }

    public List<NavNode> getChildren() {
        return this.children;
    }

    public NavItem getItem() {
        return this.item;
    }
}
