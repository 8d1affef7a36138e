/*
 * Maps the flat list positions onto sections by walking them in order and summing each section's
 * row count, header and footer included. Each added section gets its own block of three view
 * types, its base plus 0 for header, 1 for footer or 2 for item, so onCreateViewHolder can split a
 * view type back into section and role by dividing and taking the remainder by three.
 */
package com.evnovik.im.common.widget.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list made of sections shown one after another, each with its own header, items and footer.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * The block size; the three role constants must stay below it for the division and remainder
     * to round-trip.
     */
    private static final int TYPES_PER_SECTION = 3;

    private final List<StatelessSection> sections = new ArrayList<>();
    /** View types are given per added section, so holders of a removed section are never reused. */
    private final Map<Integer, StatelessSection> sectionOfType = new HashMap<>();
    private final Map<StatelessSection, Integer> typeBase = new HashMap<>();
    /**
     * Never reset, so sections keep getting new type blocks after removeAllSections: sections A
     * and B get bases 0 and 3, and a section added after clearing gets 6.
     */
    private int nextTypeBase = 0;

    public void addSection(StatelessSection section) {
        sections.add(section);
        typeBase.put(section, nextTypeBase);
        // Keyed by the block number; view type 7 gives 7 / 3 = 2, the third section added, and 7 %
        // 3 = 1, its footer.
        sectionOfType.put(nextTypeBase / TYPES_PER_SECTION, section);
        nextTypeBase += TYPES_PER_SECTION;
    }

    public void removeAllSections() {
        sections.clear();
        typeBase.clear();
        sectionOfType.clear();
    }

    public List<StatelessSection> getSections() {
        return sections;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Header and footer rows count toward the total alongside the content items.
        for (StatelessSection section : sections) count += section.getSectionItemsTotal();
        return count;
    }

    /** The section of the row at position and the row's index within that section. */
    private int[] locate(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            int total = sections.get(i).getSectionItemsTotal();
            // With sections of 3 and 4 rows, position 5 misses the first (5 < 3 is false, start
            // becomes 3) and lands in the second at row 2.
            if (position < start + total) return new int[]{i, position - start};
            start += total;
        }
        // Reached when position is at or past the total row count.
        throw new IndexOutOfBoundsException("position " + position);
    }

    /** The index among the section's items of the item row at position. */
    public int getPositionInSection(int position) {
        int[] at = locate(position);
        // Only the header row precedes the items, so it alone is subtracted: row 2 of a section
        // with a header is item 1.
        return at[1] - (sections.get(at[0]).hasHeader() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        StatelessSection section = sections.get(at[0]);
        int type;
        // The header is tested first, so a section with a header and no items has its only row
        // treated as the header; with a footer too, row 1 is the footer.
        if (section.hasHeader() && at[1] == 0) type = TYPE_HEADER;
        else if (section.hasFooter() && at[1] == section.getSectionItemsTotal() - 1) type = TYPE_FOOTER;
        else type = TYPE_ITEM;
        // Base plus role, so the same role in two sections yields different view types.
        return typeBase.get(section) + type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        StatelessSection section = sectionOfType.get(viewType / TYPES_PER_SECTION);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType % TYPES_PER_SECTION) {
            case TYPE_HEADER: {
                View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
                return section.getHeaderViewHolder(view);
            }
            case TYPE_FOOTER: {
                View view = inflater.inflate(section.getFooterResourceId(), parent, false);
                return section.getFooterViewHolder(view);
            }
            default: {
                View view = inflater.inflate(section.getItemResourceId(), parent, false);
                return section.getItemViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        StatelessSection section = sections.get(at[0]);
        // The role is derived again from the position rather than from the holder's type; the
        // remainder strips the section's base.
        switch (getItemViewType(position) % TYPES_PER_SECTION) {
            case TYPE_HEADER:
                section.onBindHeaderViewHolder(holder);
                break;
            case TYPE_FOOTER:
                section.onBindFooterViewHolder(holder);
                break;
            default:
                section.onBindItemViewHolder(holder, getPositionInSection(position));
        }
    }
}
