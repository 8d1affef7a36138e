/*
 * Marker interface with no methods; implementing it only tags a type.
 */
package com.evnovik.im.core.listener;

public interface DataBindingSpan {
}
