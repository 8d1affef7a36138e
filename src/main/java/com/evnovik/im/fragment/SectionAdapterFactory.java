/*
 * Builds a new empty SectionedRecyclerViewAdapter on each invoke. Its shared INSTANCE feeds a lazy
 * delegate, so each fragment creates its adapter once.
 */
package com.evnovik.im.fragment;

import com.evnovik.im.common.widget.section.SectionedRecyclerViewAdapter;

import kotlin.jvm.functions.Function0;

final class SectionAdapterFactory implements Function0<SectionedRecyclerViewAdapter> {
    public static final SectionAdapterFactory INSTANCE = new SectionAdapterFactory();

    SectionAdapterFactory() {
    }

    @Override
    public final SectionedRecyclerViewAdapter invoke() {
        return new SectionedRecyclerViewAdapter();
    }
}
