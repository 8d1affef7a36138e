/*
 * Exposes the backup selection state as read-only LiveData and fills it from a BackUpRepository
 * created on first use. loadLocals loads the first state and changeItem sends the chosen types;
 * each repository callback replaces the whole UI model.
 */
package com.evnovik.im.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.evnovik.im.viewmodel.data.BackUpUiModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class BackUpSelectViewModel extends ViewModel {
    private final MutableLiveData<BackUpUiModel> _uiState = new MutableLiveData<>();
    private final LiveData<BackUpUiModel> uiState;

    /**
     * Created through RepositoryProvider only when getRepository is first called, so each view
     * model gets its own repository and single-thread executor.
     */
    private final Lazy repositoryLazy;

    private final BackUpRepository getRepository() {
        return (BackUpRepository) this.repositoryLazy.getValue();
    }

    public BackUpSelectViewModel() {
        this.uiState = (LiveData) this._uiState;
        this.repositoryLazy = LazyKt.lazy(RepositoryProvider.INSTANCE);
    }

    public final LiveData<BackUpUiModel> getUiState() {
        return this.uiState;
    }

    public final void loadLocals() {
        this.getRepository().loadData((BackUpRepository.Callback) (new BackUpRepository.Callback() {
            public void onResult(BackUpUiModel model) {
                Intrinsics.checkParameterIsNotNull(model, "model");
                // postValue lets the load callback arrive on any thread.
                BackUpSelectViewModel.this._uiState.postValue(model);
            }
        }));
    }

    public final void changeItem(ArrayList<Integer> types) {
        Intrinsics.checkParameterIsNotNull(types, "types");
        this.getRepository().changeItems(types, (BackUpRepository.Callback) (new BackUpRepository.Callback() {
            public void onResult(BackUpUiModel model) {
                Intrinsics.checkParameterIsNotNull(model, "model");
                // setValue must run on the main thread, so this relies on changeItems calling back
                // there.
                BackUpSelectViewModel.this._uiState.setValue(model);
            }
        }));
    }
}
