/*
 * Stand-in for AMap's PoiSearch (com.amap.api.services.poisearch; the search service cannot be reached here).
 * It answers from the places of PlaceList: by keyword (name, type or street) and category, within the search
 * bound (nearest first where asked) or else within the query's city, one page at a time (page numbers count
 * from 0). Where nothing matches, it suggests the cities where the keyword would match.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiSearch {
    /** The result code of a search that ran. */
    public static final int CODE_OK = 1000;
    /** The result code of a search without a query. */
    public static final int CODE_INVALID_PARAMS = 1901;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String query, String category, String city) {
            this.queryString = query == null ? "" : query;
            this.category = category == null ? "" : category;
            this.city = city == null ? "" : city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public void setPageSize(int size) {
            pageSize = Math.max(1, size);
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageNum(int num) {
            pageNum = Math.max(0, num);
        }

        public int getPageNum() {
            return pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int range;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.range = radiusInMeters;
            this.distanceSort = isDistanceSort;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return range;
        }

        public boolean isDistanceSort() {
            return distanceSort;
        }
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        // The context is ignored here, unlike AMap's PoiSearch, which needs it to reach the search
        // service.
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /** Searches now and tells the listener on the main thread. */
    public void searchPOIAsyn() {
        // The search runs on the calling thread and only the callback is posted to the main
        // thread, unlike AMap, which searches on a worker thread.
        OnPoiSearchListener current = listener;
        PoiResult result = query == null ? null : searchPOI();
        int code = query == null ? CODE_INVALID_PARAMS : CODE_OK;
        if (current != null) {
            mainThread.post(() -> current.onPoiSearched(result, code));
        }
    }

    public PoiResult searchPOI() {
        Query q = query;
        SearchBound b = bound;
        String keyword = q.getQueryString().trim();
        List<PoiItem> matches = new ArrayList<>();
        Map<String, Integer> cities = new LinkedHashMap<>();
        for (PoiItem item : PlaceList.all()) {
            boolean named = keyword.isEmpty() || item.getTitle().contains(keyword)
                    || item.getTypeDes().contains(keyword) || item.getSnippet().contains(keyword);
            if (!named || (!q.getCategory().isEmpty() && !item.getTypeDes().contains(q.getCategory()))) {
                continue;
            }
            cities.merge(item.getCityName(), 1, Integer::sum);
            boolean inside = b != null ? b.getCenter().distanceTo(item.getLatLonPoint()) <= b.getRange()
                    : q.getCity().isEmpty() || item.getCityName().startsWith(q.getCity())
                    || q.getCity().startsWith(item.getCityName());
            if (inside) {
                matches.add(item);
            }
        }
        if (b != null && b.isDistanceSort()) {
            matches.sort(Comparator.comparingDouble(item -> b.getCenter().distanceTo(item.getLatLonPoint())));
        }
        int from = Math.min(matches.size(), q.getPageNum() * q.getPageSize());
        int to = Math.min(matches.size(), from + q.getPageSize());
        List<SuggestionCity> suggestions = new ArrayList<>();
        if (matches.isEmpty() && !keyword.isEmpty()) {
            for (Map.Entry<String, Integer> city : cities.entrySet()) {
                suggestions.add(new SuggestionCity(city.getKey(), city.getValue()));
            }
        }
        int pageCount = (matches.size() + q.getPageSize() - 1) / q.getPageSize();
        return new PoiResult(q, b, new ArrayList<>(matches.subList(from, to)), pageCount, suggestions);
    }
}
