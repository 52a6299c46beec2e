/*
 * Pairs one Item with a Vector of related objects; items stays null until assigned.
 */
package com.zenmerel.dcd.element;

import java.util.Vector;

/**
 * 条目列表
 * 持有一个条目及与其关联的一组对象
 */
public final class ItemList {
    public Item item;
    public Vector items;

    public ItemList(Item item) {
        this.item = item;
    }
}
