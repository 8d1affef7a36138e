/*
 * A fragment that searches the chat history of one room and shows the matching conversations in a
 * sectioned RecyclerView. The room id comes from newInstance, is kept in the arguments, and is
 * read back in onCreate. The repository, view model and adapter are built lazily. The view model,
 * and with it the LiveData observer, is created on the first updateSearchQuery call, so results
 * only arrive after that call. Each result clears every section, then either shows the not-found
 * tip or adds one conversation section capped at three entries, and reattaches the adapter.
 */
package com.evnovik.im.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.R;
import com.evnovik.im.adapter.ConversationSection;
import com.evnovik.im.common.widget.section.SectionedRecyclerViewAdapter;
import com.evnovik.im.core.model.SearchResult;
import com.evnovik.im.viewmodel.SearchRepository;
import com.evnovik.im.viewmodel.SearchViewModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HistorySearchFragment extends Fragment {
    /**
     * Stays empty until newInstance or onCreate sets it. The repository reads it once, when it is
     * first built, so that build should happen after onCreate.
     */
    private String roomId = "";
    private final Lazy sectionAdapterDelegate = LazyKt.lazy(SectionAdapterFactory.INSTANCE);
    private final Lazy searchRepositoryDelegate = LazyKt.lazy(new Function0<SearchRepository>() {
        @Override
        public final SearchRepository invoke() {
            // Each fragment gets its own single-thread executor, which is handed to its
            // repository.
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            return new SearchRepository(singleThreadExecutor, false, HistorySearchFragment.this.roomId, false, false);
        }
    });
    private final Lazy viewModelDelegate = LazyKt.lazy(new Function0<SearchViewModel>() {
        @Override
        public final SearchViewModel invoke() {
            SearchViewModel searchViewModel = new SearchViewModel(HistorySearchFragment.this, HistorySearchFragment.this.getSearchRepository());
            // The observer is bound to the fragment's lifecycle, so onChanged runs only while the
            // fragment is at least started, and the observer is dropped when the fragment is
            // destroyed.
            LiveData mMutableLiveData = searchViewModel.getMMutableLiveData();
            if (mMutableLiveData != null) {
                mMutableLiveData.observe(HistorySearchFragment.this, new Observer<SearchResult>() {
                    @Override
                    public final void onChanged(SearchResult searchResult) {
                        if (searchResult == null) {
                            // A null result is swapped for the shared EMPTY result, so it takes
                            // the same path as a search with no matches.
                            searchResult = SearchResult.Companion.getEMPTY();
                        }
                        // Old sections are cleared first so that results from an earlier query
                        // never stay on screen beside new ones.
                        HistorySearchFragment.this.getSectionAdapter().removeAllSections();
                        if (searchResult.isEmpty()) {
                            TextView tvFindTip = (TextView) HistorySearchFragment.this.getView().findViewById(R.id.tvFindTip);
                            tvFindTip.setVisibility(View.VISIBLE);
                        } else {
                            List conversations = searchResult.getConversations();
                            Integer footerResId = null;
                            // Only the first three conversations are shown, followed by a section footer.
                            if (conversations.size() > 3) {
                                // With 5 conversations, the list becomes a view of items 0 to 2
                                // and footerResId gets the footer layout. With 3 or fewer,
                                // footerResId stays null and no footer is drawn.
                                conversations = conversations.subList(0, 3);
                                footerResId = Integer.valueOf(R.layout.item_recycler_section_footer);
                            }
                            // A non-empty result can still hold no conversations. In that case no
                            // section is added and the tip is still hidden.
                            if (!conversations.isEmpty()) {
                                HistorySearchFragment.this.getSectionAdapter().addSection(new ConversationSection(footerResId, conversations, searchResult.getQuery(), HistorySearchFragment.this.getSectionAdapter(), HistorySearchFragment.this.roomId, false));
                            }
                            TextView tvFindTip = (TextView) HistorySearchFragment.this.getView().findViewById(R.id.tvFindTip);
                            tvFindTip.setVisibility(View.GONE);
                        }
                        RecyclerView recyclerView = (RecyclerView) HistorySearchFragment.this.getView().findViewById(R.id.recyclerView);
                        // The adapter is attached again after every change to its sections, so the
                        // list is rebuilt from the current sections.
                        recyclerView.setAdapter(HistorySearchFragment.this.getSectionAdapter());
                    }
                });
            }
            return searchViewModel;
        }
    });
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * The id is set on the field for immediate use and also put in the arguments, so onCreate
         * can restore it when the system recreates the fragment.
         */
        public static HistorySearchFragment newInstance(String roomId) {
            HistorySearchFragment historySearchFragment = new HistorySearchFragment();
            historySearchFragment.roomId = roomId;
            Bundle args = new Bundle();
            args.putString("roomId", roomId);
            historySearchFragment.setArguments(args);
            return historySearchFragment;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // If the key is missing, the current value is kept as the default.
            roomId = args.getString("roomId", roomId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_search_view, viewGroup, false);
    }

    public final void updateSearchQuery(String query) {
        // On the first call, this builds the view model, which in turn builds the repository and
        // registers the result observer.
        getViewModel().updateQuery(query);
    }

    private final SearchRepository getSearchRepository() {
        Lazy lazy = this.searchRepositoryDelegate;
        return (SearchRepository) lazy.getValue();
    }

    private final SectionedRecyclerViewAdapter getSectionAdapter() {
        Lazy lazy = this.sectionAdapterDelegate;
        return (SectionedRecyclerViewAdapter) lazy.getValue();
    }

    private final SearchViewModel getViewModel() {
        Lazy lazy = this.viewModelDelegate;
        return (SearchViewModel) lazy.getValue();
    }
}
