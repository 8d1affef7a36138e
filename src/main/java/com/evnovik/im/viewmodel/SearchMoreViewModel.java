/*
 * Runs a "see more" search limited to one kind of result, chosen by the type string. The query
 * methods store the query and hand a repository search to a Debouncer, and results come back
 * through callBack into mMutableLiveData. The inherited string LiveData acts as a trigger: any
 * value set on it re-runs the search for the stored query and type at once, bypassing the
 * debouncer. onCleared clears the debouncer.
 */
package com.evnovik.im.viewmodel;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.evnovik.im.common.utils.Debouncer;
import com.evnovik.im.core.model.SearchResult;

import kotlin.jvm.internal.Intrinsics;

public final class SearchMoreViewModel extends DataViewModel<String> {

    /**
     * Holds search results apart from the inherited LiveData. The setter can replace it or set it
     * to null, and a null value makes callBack drop results.
     */
    private MutableLiveData<SearchResult> mMutableLiveData;
    private final SearchRepository searchRepository;
    private Debouncer mDebouncer;
    private final String type;
    /**
     * Written by every query method and read by the trigger observer; getLastQuery turns null into
     * an empty string.
     */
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
     * Each query method records the query first, then publishes a runnable that searches for the
     * query captured at call time, not lastQuery as it is when the runnable runs. With no
     * debouncer, nothing is searched.
     */
    public final void queryConversations(final String query) {
        this.lastQuery = query;
        Debouncer debouncer = this.mDebouncer;
        if (debouncer != null) {
            debouncer.publish((Runnable) (new Runnable() {
                public final void run() {
                    SearchMoreViewModel.this.searchRepository.queryConversations(query, SearchMoreViewModel.this.callBack);
                }
            }));
        }

    }

    public final void queryContacts(final String query) {
        this.lastQuery = query;
        Debouncer debouncer = this.mDebouncer;
        if (debouncer != null) {
            debouncer.publish((Runnable) (new Runnable() {
                public final void run() {
                    SearchMoreViewModel.this.searchRepository.queryContacts(query, SearchMoreViewModel.this.callBack);
                }
            }));
        }

    }

    public final void queryGroups(final String query) {
        this.lastQuery = query;
        Debouncer debouncer = this.mDebouncer;
        if (debouncer != null) {
            debouncer.publish((Runnable) (new Runnable() {
                public final void run() {
                    SearchMoreViewModel.this.searchRepository.queryGroupInfo(query, SearchMoreViewModel.this.callBack);
                }
            }));
        }

    }

    /**
     * The observer follows the activity's lifecycle, so triggers act only while it is active.
     * callBack is assigned after the observer is registered; the observer reads the field each
     * time it fires rather than capturing it.
     */
    public SearchMoreViewModel(AppCompatActivity context, SearchRepository searchRepository, String type) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(searchRepository, "searchRepository");
        this.searchRepository = searchRepository;
        this.type = type;
        this.mMutableLiveData = new MutableLiveData();
        this.mDebouncer = new Debouncer(500L);
        this.observe(context, (Observer) (new Observer<String>() {
            public final void onChanged(String it) {
                boolean isEmpty;
                // isEmpty is true when the stored query is null or zero-length. Because
                // getLastQuery never returns null, only an empty or never-set query skips the
                // search.
                checkEmpty:
                {
                    CharSequence query = SearchMoreViewModel.this.getLastQuery();
                    if (query != null) {
                        if (query.length() != 0) {
                            isEmpty = false;
                            break checkEmpty;
                        }
                    }

                    isEmpty = true;
                }

                if (!isEmpty) {
                    String searchType = SearchMoreViewModel.this.type;
                    if (searchType != null) {
                        // Each case confirms the match with equals, so only the exact strings
                        // "friend", "group" and "conversation" search contacts, group info or
                        // conversations. A null or any other type does nothing.
                        switch (searchType.hashCode()) {
                            case -1266283874:
                                if (searchType.equals("friend")) {
                                    SearchMoreViewModel.this.searchRepository.queryContacts(SearchMoreViewModel.this.getLastQuery(), SearchMoreViewModel.this.callBack);
                                }
                                break;
                            case 98629247:
                                if (searchType.equals("group")) {
                                    SearchMoreViewModel.this.searchRepository.queryGroupInfo(SearchMoreViewModel.this.getLastQuery(), SearchMoreViewModel.this.callBack);
                                }
                                break;
                            case 740154499:
                                if (searchType.equals("conversation")) {
                                    SearchMoreViewModel.this.searchRepository.queryConversations(SearchMoreViewModel.this.getLastQuery(), SearchMoreViewModel.this.callBack);
                                }
                        }
                    }
                }

            }
        }));
        this.callBack = (new SearchRepository.Callback() {
            public void onResult(SearchResult result) {
                Intrinsics.checkParameterIsNotNull(result, "result");
                // postValue lets the repository deliver results from any thread.
                MutableLiveData liveData = SearchMoreViewModel.this.getMMutableLiveData();
                if (liveData != null) {
                    liveData.postValue(result);
                }

            }
        });
    }
}
