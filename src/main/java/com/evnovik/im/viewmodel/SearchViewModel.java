/*
 * Holds the state of the general search screen. updateQuery stores the text and hands a repository
 * search to a Debouncer, and results are posted to mMutableLiveData through callBack. Setting the
 * inherited string LiveData re-runs the search for the stored query at once, bypassing the
 * debouncer and skipping an empty query. onCleared clears the debouncer.
 */
package com.evnovik.im.viewmodel;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.evnovik.im.common.utils.Debouncer;
import com.evnovik.im.core.model.SearchResult;

import kotlin.jvm.internal.Intrinsics;

public final class SearchViewModel extends DataViewModel<String> {

    private MutableLiveData<SearchResult> mMutableLiveData;
    private final SearchRepository searchRepository;
    private Debouncer mDebouncer;
    private String lastQuery;
    private final SearchRepository.Callback callBack;

    public final MutableLiveData<SearchResult> getMMutableLiveData() {
        return this.mMutableLiveData;
    }

    public final void setMMutableLiveData(MutableLiveData<SearchResult> mMutableLiveData) {
        this.mMutableLiveData = mMutableLiveData;
    }

    private final String getLastQuery() {
        return this.lastQuery != null ? this.lastQuery : "";
    }

    protected void onCleared() {
        super.onCleared();
        Debouncer debouncer = this.mDebouncer;
        if (debouncer != null) {
            debouncer.clear();
        }

    }

    /**
     * The runnable reads lastQuery when it runs, not the argument, so it always searches the
     * newest text. For example, after updateQuery("a") then updateQuery("ab"), any run searches
     * "ab".
     */
    public final void updateQuery(final String query) {
        this.lastQuery = query;
        Debouncer debouncer = this.mDebouncer;
        if (debouncer != null) {
            debouncer.publish((Runnable) (new Runnable() {
                public final void run() {
                    SearchViewModel.this.searchRepository.query(SearchViewModel.this.getLastQuery(), SearchViewModel.this.callBack);
                }
            }));
        }

    }

    /**
     * Observes through the fragment's lifecycle. callBack is assigned after registration and read
     * from the field each time a search starts.
     */
    public SearchViewModel(Fragment context, SearchRepository searchRepository) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(searchRepository, "searchRepository");
        this.searchRepository = searchRepository;
        this.mMutableLiveData = new MutableLiveData();
        this.mDebouncer = new Debouncer(500L);
        this.observe(context, (Observer) (new Observer<String>() {
            public final void onChanged(String it) {
                // isEmpty is true for a never-set or empty query, in which case nothing is
                // searched.
                boolean isEmpty;
                checkEmpty:
                {
                    CharSequence query = SearchViewModel.this.getLastQuery();
                    if (query != null) {
                        if (query.length() != 0) {
                            isEmpty = false;
                            break checkEmpty;
                        }
                    }

                    isEmpty = true;
                }

                if (!isEmpty) {
                    SearchViewModel.this.searchRepository.query(SearchViewModel.this.getLastQuery(), SearchViewModel.this.callBack);
                }

            }
        }));
        this.callBack = (new SearchRepository.Callback() {
            public void onResult(SearchResult result) {
                Intrinsics.checkParameterIsNotNull(result, "result");
                // If setMMutableLiveData has set the holder to null, the result is dropped;
                // postValue allows callbacks from any thread.
                MutableLiveData liveData = SearchViewModel.this.getMMutableLiveData();
                if (liveData != null) {
                    liveData.postValue(result);
                }

            }
        });
    }
}
