/*
 * Backs the share screen: it loads target conversations into dataState, records what is being
 * shared, and reports resolution and send outcomes through resultState. A share starts with one of
 * the on...Shared methods, which set singleItem or multiItems, and sendMessage then sends whatever
 * is set to the chosen conversations. The ShareRepository runs on a single-thread executor created
 * here and kept so onCleared can shut it down.
 */
package com.evnovik.im.viewmodel;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evnovik.im.core.database.Conversation;
import com.evnovik.im.core.model.ShareItem;
import com.evnovik.im.core.model.ShareResultState;
import com.evnovik.im.core.model.ShareState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShareViewModel extends ViewModel {
    /**
     * Private mutable holders, each with a read-only LiveData view for the screen.
     */
    private final MutableLiveData<List<Conversation>> _dataState = new MutableLiveData<>();
    private final LiveData<List<Conversation>> dataState;
    private final MutableLiveData<ShareResultState> _resultState;
    private final LiveData<ShareResultState> resultState;
    private final ShareRepository repository;
    private final ExecutorService executor;
    /**
     * Set by onMultipleMediaShared's callback from the resolved list and independent of
     * singleItem; sendMessage sends both when both are set.
     */
    private List<ShareItem> multiItems;
    private ShareItem singleItem;

    public LiveData<List<Conversation>> getDataState() {
        return this.dataState;
    }

    public LiveData<ShareResultState> getResultState() {
        return this.resultState;
    }

    public void getData() {
        // The list is posted, not set, so the repository may call back from its worker thread.
        this.repository.getConversationsFromForward((Function1) (new Function1() {
            public Object invoke(Object value) {
                this.invoke((ArrayList)value);
                return Unit.INSTANCE;
            }

            public final void invoke(ArrayList<Conversation> it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                ShareViewModel.this._dataState.postValue(it);
            }
        }));
    }

    /**
     * Resolution runs in the repository and posts its state when done. singleItem is filled in at
     * once with only the MIME type and the URI, every other field null.
     */
    public void onSingleMediaShared(Uri uri, String mimeType) {
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        Intrinsics.checkParameterIsNotNull(mimeType, "mimeType");
        this.repository.getResolved(uri, (Function1) (new Function1() {
            public Object invoke(Object value) {
                this.invoke((ShareResultState)value);
                return Unit.INSTANCE;
            }

            public final void invoke(ShareResultState it) {
                ShareViewModel.this._resultState.postValue(it);
            }
        }));
        this.singleItem = new ShareItem(null, null, null, null, mimeType, null, null, uri, null, null);
    }

    public void onMultipleMediaShared(List<? extends Uri> uris) {
        Intrinsics.checkParameterIsNotNull(uris, "uris");
        this.repository.getResolved(uris, (Function1) (new Function1() {
            public Object invoke(Object value) {
                this.invoke((List)value);
                return Unit.INSTANCE;
            }

            // The resolved list is stored before the checks. A null list posts FAILED and more
            // than 9 items post LIMIT_COUNT, so 10 items trigger it; 1 to 9 items post nothing.
            public final void invoke(List it) {
                MutableLiveData<ShareResultState> liveData;
                ShareState state;
                ShareViewModel.this.multiItems = it;
                if (ShareViewModel.this.multiItems == null) {
                    liveData = ShareViewModel.this._resultState;
                    state = ShareState.FAILED;
                    liveData.postValue(new ShareResultState(state));
                } else {
                    List<ShareItem> items = ShareViewModel.this.multiItems;
                    int count = items != null ? items.size() : 0;
                    if (count > 9) {
                        liveData = ShareViewModel.this._resultState;
                        state = ShareState.LIMIT_COUNT;
                        liveData.postValue(new ShareResultState(state));
                    }
                }

            }
        }));
    }

    /**
     * Only stores the item with its MIME type, text and title; nothing is resolved or posted.
     */
    public void onSingleTextShared(String text, String title, String mimeType) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(mimeType, "mimeType");
        this.singleItem = new ShareItem(null, null, null, null, mimeType, null, null, null, text, title);
    }

    /**
     * Each non-null item field starts its own send and posts its own SUCCESS when the repository
     * calls back, so with both set SUCCESS arrives twice. Nothing is posted when neither field is
     * set.
     */
    public void sendMessage(List<? extends Conversation> conversation) {
        Intrinsics.checkParameterIsNotNull(conversation, "conversation");
        if (this.singleItem != null) {
            this.repository.sendSingleMessage(conversation, this.singleItem, (Function0) (new Function0() {
                public Object invoke() {
                    this.onSent();
                    return Unit.INSTANCE;
                }

                public final void onSent() {
                    MutableLiveData<ShareResultState> liveData = ShareViewModel.this._resultState;
                    ShareState state = ShareState.SUCCESS;
                    liveData.postValue(new ShareResultState(state));
                }
            }));
        }

        if (this.multiItems != null) {
            this.repository.sendMessage(conversation, this.multiItems, (Function0) (new Function0() {
                public Object invoke() {
                    this.onSent();
                    return Unit.INSTANCE;
                }

                public final void onSent() {
                    MutableLiveData<ShareResultState> liveData = ShareViewModel.this._resultState;
                    ShareState state = ShareState.SUCCESS;
                    liveData.postValue(new ShareResultState(state));
                }
            }));
        }

    }

    /**
     * dataState and resultState are views of the private holders, so posts to those fields reach
     * observers. The executor is shared with the repository.
     */
    public ShareViewModel() {
        this.dataState = (LiveData)this._dataState;
        this._resultState = new MutableLiveData<>();
        this.resultState = (LiveData)this._resultState;
        ExecutorService service = Executors.newSingleThreadExecutor();
        Intrinsics.checkExpressionValueIsNotNull(service, "Executors.newSingleThreadExecutor()");
        this.repository = new ShareRepository(service);
        this.executor = service;
    }

    /**
     * Called once when the owner finishes. Once shutdown has run, the executor rejects any task
     * the repository tries to submit.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        // Queued behind the pending work, so a share already started can still hand on its send.
        this.executor.execute(this.executor::shutdown);
    }
}
