/*
 * Exposes an item's index name through a single getter.
 */
package com.evnovik.im.core.listener;

public interface IndexBarEntity {
    String getIndexName();
}
