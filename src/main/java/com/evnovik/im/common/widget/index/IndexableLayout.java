/*
 * Flattens header adapters and one IndexableAdapter into a single row list shown in an internal
 * RecyclerView, with a touchable letter bar and a centred letter bubble stacked over it. Each
 * adapter gets an observer when it is registered, so its notifyDataSetChanged reruns rebuild,
 * which regroups every entity and refreshes both the list and the bar. RealAdapter then maps each
 * row back to the adapter that creates and binds it: titles and entities go to the
 * IndexableAdapter, and header rows go to the header adapter with the matching view type. A
 * letter-bar touch scrolls the first row filed under that letter to the top.
 */
package com.evnovik.im.common.widget.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.core.listener.IndexableEntity;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list filed under letters with a letter bar at its side: the header adapters' rows first (under
 * their own index, e.g. "↑"), then the entities of the IndexableAdapter grouped by the first letter
 * of their index field (the pinyin of a Chinese one; "#" for anything else), a title row per
 * letter. Touching the letter bar jumps to that letter and shows it in a bubble.
 */
public class IndexableLayout extends FrameLayout {
    /** Entities of one letter sorted by first letter only, keeping their order. */
    public static final int MODE_FAST = 0;
    /** Entities of one letter sorted by their whole pinyin. */
    public static final int MODE_ALL_LETTERS = 1;
    /** Entities keep the order they were given in, within their letter. */
    public static final int MODE_NONE = 2;

    private static final String INDEX_SIGN = "#";
    /**
     * The order here is the order of groups in the list and of letters on the full bar.
     */
    private static final String[] ALL_LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", INDEX_SIGN};

    private final RecyclerView recyclerView;
    private final IndexBar indexBar;
    private final TextView overlay;
    private final List<IndexableHeaderAdapter<?>> headerAdapters = new ArrayList<>();
    /**
     * The flattened list RealAdapter shows. It is rebuilt from scratch on every change, and
     * positions in it are the RecyclerView positions.
     */
    private final List<EntityWrapper<?>> rows = new ArrayList<>();
    private final RealAdapter realAdapter = new RealAdapter();
    private IndexableAdapter<?> adapter;
    private int compareMode = MODE_FAST;
    private boolean showAllLetter = true;

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(realAdapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indexBar = new IndexBar(context);
        // Views are added in drawing order: the list, then the 24dp bar at the right edge, then
        // the bubble, so the bubble draws over both.
        addView(indexBar, new LayoutParams(dp(24), LayoutParams.MATCH_PARENT, Gravity.END));
        overlay = new TextView(context);
        overlay.setGravity(Gravity.CENTER);
        overlay.setTextColor(Color.WHITE);
        overlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        overlay.setVisibility(GONE);
        setOverlayStyle_MaterialDesign(0xFF2F7CF6);
        addView(overlay, new LayoutParams(dp(72), dp(72), Gravity.CENTER));
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 24dp at density 2.75 is 66.0 + 0.5, which truncates to 66.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // scrollToLetter puts the letter's row at the very top only with a LinearLayoutManager;
        // any other manager just brings the row into view.
        recyclerView.setLayoutManager(layoutManager);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    /**
     * Read only inside rebuild, so a change applies from the next rebuild, which setAdapter,
     * addHeaderAdapter or an adapter's notifyDataSetChanged triggers.
     */
    public void setCompareMode(int mode) {
        this.compareMode = mode;
    }

    /** With all letters, the bar lists A to Z and #; else only the letters in use. */
    public void showAllLetter(boolean showAll) {
        this.showAllLetter = showAll;
        indexBar.invalidate();
    }

    /** The letter bubble, a circle of this colour. */
    public void setOverlayStyle_MaterialDesign(int color) {
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        bubble.setColor(color);
        overlay.setBackground(bubble);
    }

    public void addHeaderAdapter(IndexableHeaderAdapter<?> headerAdapter) {
        headerAdapters.add(headerAdapter);
        // Headers show in the order they are added, above all entities.
        headerAdapter.setObserver(this::rebuild);
        rebuild();
    }

    public IndexableAdapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(IndexableAdapter<?> adapter) {
        this.adapter = adapter;
        // The adapter must be non-null. It also creates and binds the title rows of headers, so it
        // has to be set before a header with a title is shown.
        adapter.setObserver(this::rebuild);
        rebuild();
    }

    public void smoothScrollToPosition(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    /** The letter an index text is filed under: the first letter of its pinyin, else "#". */
    public static String letterOf(String text) {
        String pinyin = pinyinOf(text);
        // Null or blank text gives empty pinyin and is filed under #.
        if (pinyin.isEmpty()) return INDEX_SIGN;
        char first = Character.toUpperCase(pinyin.charAt(0));
        // For example, "apple" gives A, while "123" starts with 1 and is filed under #.
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : INDEX_SIGN;
    }

    /** The text with each Chinese character replaced by its pinyin (lower case, no tone). */
    public static String pinyinOf(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.trim().toCharArray()) {
            String[] pinyins = null;
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                try {
                    // If the conversion fails or returns nothing, the character itself is kept,
                    // lowercased.
                    pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
                } catch (RuntimeException ignored) {
                }
            }
            // Only the first reading of a character that has several is used, with its tone digit
            // stripped.
            if (pinyins != null && pinyins.length > 0) sb.append(pinyins[0].replaceAll("[0-9]", ""));
            else sb.append(Character.toLowerCase(c));
        }
        return sb.toString().toLowerCase(Locale.US);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void rebuild() {
        // Rows are rebuilt whole each time, so positions taken before a rebuild are stale.
        rows.clear();
        for (IndexableHeaderAdapter<?> header : headerAdapters) {
            // A header without title text gets no title row, only its items.
            if (header.getHeaderIndexTitle() != null) {
                EntityWrapper title = new EntityWrapper(header.getHeaderIndex(), EntityWrapper.TYPE_TITLE);
                title.setIndexTitle(header.getHeaderIndexTitle());
                rows.add(title);
            }
            // The header's own wrapper objects are added, which is how RealAdapter later
            // recognises them by list membership.
            rows.addAll((List<EntityWrapper<?>>) (List) header.getDatas());
        }
        if (adapter != null) {
            List<? extends IndexableEntity> datas = adapter.getDatas();
            Map<String, List<EntityWrapper>> groups = new LinkedHashMap<>();
            // Seeding every letter in ALL_LETTERS order fixes the group order as A to Z then #,
            // whatever order the entities arrive in.
            for (String letter : ALL_LETTERS) groups.put(letter, new ArrayList<>());
            for (int i = 0; i < datas.size(); i++) {
                IndexableEntity entity = datas.get(i);
                // A null entity is filed under # with empty pinyin and is bound as null.
                String field = entity == null ? null : entity.getFieldIndexBy();
                EntityWrapper wrapper = new EntityWrapper(letterOf(field), EntityWrapper.TYPE_CONTENT);
                wrapper.setPinyin(pinyinOf(field));
                wrapper.setData(entity);
                wrapper.setOriginalPosition(i);
                // Writes the computed pinyin back onto the entity itself.
                if (entity != null) entity.setFieldPinyinIndexBy(wrapper.getPinyin());
                // Never null, since letterOf returns only A to Z or #, and all of these were
                // seeded above.
                groups.get(wrapper.getIndex()).add(wrapper);
            }
            for (Map.Entry<String, List<EntityWrapper>> group : groups.entrySet()) {
                List<EntityWrapper> items = group.getValue();
                // A letter with no entities gets no title row, and with showAllLetter off it gets
                // no bar entry either.
                if (items.isEmpty()) continue;
                // Only this mode sorts. Other modes keep the given order within a letter, because
                // the grouping pass appends entities in list order.
                if (compareMode == MODE_ALL_LETTERS) {
                    Collections.sort(items, (a, b) -> a.getPinyin().compareTo(b.getPinyin()));
                }
                rows.add(new EntityWrapper(group.getKey(), EntityWrapper.TYPE_TITLE));
                rows.addAll((List<EntityWrapper<?>>) (List) items);
            }
        }
        // Fully refreshes the list and redraws the bar, whose letters may have changed.
        realAdapter.notifyDataSetChanged();
        indexBar.invalidate();
    }

    /**
     * Header indices come first, each once. Then come either every letter or only the letters that
     * have a title row, in order of first appearance.
     */
    private List<String> barLetters() {
        List<String> letters = new ArrayList<>();
        for (IndexableHeaderAdapter<?> header : headerAdapters) {
            if (header.getHeaderIndex() != null && !letters.contains(header.getHeaderIndex())) letters.add(header.getHeaderIndex());
        }
        if (showAllLetter) {
            // All 27 letters are added even when no entity uses them; touching such a letter
            // scrolls nowhere.
            Collections.addAll(letters, ALL_LETTERS);
        } else {
            for (EntityWrapper<?> row : rows) {
                if (row.isTitle() && row.getIndex() != null && !letters.contains(row.getIndex())) letters.add(row.getIndex());
            }
        }
        return letters;
    }

    private void scrollToLetter(String letter) {
        for (int i = 0; i < rows.size(); i++) {
            // The first match wins. Header title and item rows carry their header's index too, so
            // touching a header's letter scrolls to its title row, or to its first item if it has
            // no title.
            if (letter.equals(rows.get(i).getIndex())) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                // An offset of 0 puts the row at the very top instead of just scrolling it into
                // view.
                if (manager instanceof LinearLayoutManager) ((LinearLayoutManager) manager).scrollToPositionWithOffset(i, 0);
                else recyclerView.scrollToPosition(i);
                return;
            }
        }
    }

    /**
     * Returns the first header with that view type, or null if none matches, so each header needs
     * a type of its own.
     */
    private IndexableHeaderAdapter<?> headerOfType(int viewType) {
        for (IndexableHeaderAdapter<?> header : headerAdapters) {
            if (header.getItemViewType() == viewType) return header;
        }
        return null;
    }

    private class RealAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            EntityWrapper<?> row = rows.get(position);
            if (row.isTitle()) return EntityWrapper.TYPE_TITLE;
            for (IndexableHeaderAdapter<?> header : headerAdapters) {
                if (header.getDatas().contains(row)) return header.getItemViewType();
            }
            return EntityWrapper.TYPE_CONTENT;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == EntityWrapper.TYPE_TITLE) return adapter.onCreateTitleViewHolder(parent);
            if (viewType == EntityWrapper.TYPE_CONTENT) return adapter.onCreateContentViewHolder(parent);
            return headerOfType(viewType).onCreateContentViewHolder(parent);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            EntityWrapper row = rows.get(position);
            int viewType = holder.getItemViewType();
            if (viewType == EntityWrapper.TYPE_TITLE) {
                ((IndexableAdapter) adapter).onBindTitleViewHolder(holder, row.getIndexTitle());
            } else if (viewType == EntityWrapper.TYPE_CONTENT) {
                ((IndexableAdapter) adapter).onBindContentViewHolder(holder, (IndexableEntity) row.getData());
                holder.itemView.setOnClickListener(v -> {
                    IndexableAdapter.OnItemContentClickListener listener = adapter.getOnItemContentClickListener();
                    // The position is read at tap time, not at bind time, so a row that has moved
                    // since binding still maps to the right entry; a row with no position skips
                    // the call.
                    int current = holder.getAdapterPosition();
                    if (listener != null && current != RecyclerView.NO_POSITION) {
                        EntityWrapper clicked = rows.get(current);
                        // Passes the entity's index in the list given to setDatas and the row's
                        // index in the shown list, which also counts title and header rows.
                        listener.onItemClick(v, clicked.getOriginalPosition(), current, clicked.getData());
                    }
                });
                holder.itemView.setOnLongClickListener(v -> {
                    IndexableAdapter.OnItemContentLongClickListener listener = adapter.getOnItemContentLongClickListener();
                    int current = holder.getAdapterPosition();
                    // Returning false lets the default long-press handling continue.
                    if (listener == null || current == RecyclerView.NO_POSITION) return false;
                    EntityWrapper clicked = rows.get(current);
                    return listener.onItemLongClick(v, clicked.getOriginalPosition(), current, clicked.getData());
                });
            } else {
                ((IndexableHeaderAdapter) headerOfType(viewType)).onBindContentViewHolder(holder, row.getData());
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /** The letter bar: letters stacked from the top; touching one jumps to it. */
    private class IndexBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IndexBar(Context context) {
            super(context);
            paint.setColor(0xFF666666);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(11));
        }

        private float rowHeight(int count) {
            // Each letter gets at most 18dp and shrinks to fit: a 300px-tall bar with 27 letters
            // gives rows of about 11.1px.
            return Math.min(dp(18), getHeight() / (float) Math.max(1, count));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            List<String> letters = barLetters();
            float h = rowHeight(letters.size());
            // Centres the block of letters vertically in the bar.
            float top = (getHeight() - h * letters.size()) / 2f;
            for (int i = 0; i < letters.size(); i++) {
                canvas.drawText(letters.get(i), getWidth() / 2f, top + h * (i + 0.75f), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            List<String> letters = barLetters();
            if (letters.isEmpty()) return false;
            float h = rowHeight(letters.size());
            float top = (getHeight() - h * letters.size()) / 2f;
            int index = (int) ((event.getY() - top) / h);
            // Clamped so a finger above or below the letters still picks the first or last one.
            index = Math.max(0, Math.min(letters.size() - 1, index));
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    overlay.setText(letters.get(index));
                    overlay.setVisibility(VISIBLE);
                    scrollToLetter(letters.get(index));
                    return true;
                // Up, cancel and any other action hide the bubble.
                default:
                    overlay.setVisibility(GONE);
                    // Always returns true, so the bar keeps receiving the rest of the gesture.
                    return true;
            }
        }
    }
}
