/*
 * Exposes backup and restore results to observers through one LiveData of BackUpUiModel. Each
 * public call forwards to BackUpRepository with a callback that uses postValue, so the callback
 * may run on any thread. Backup and recovery results share the same LiveData, so the most recent
 * result replaces the earlier one.
 */
package com.evnovik.im.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evnovik.im.activity.BackUpSelectActivity.Companion.AUDIO_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.CALL_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.FILE_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.IMAGE_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.TEXT_TYPE
import com.evnovik.im.core.response.BackUpResponse
import com.evnovik.im.viewmodel.data.BackUpUiModel

import java.util.concurrent.Executors

class BackUpViewModel : ViewModel() {
    data class UiState(
        var state: Int = 0,
        var type: Boolean = false,
        var filePath: String? = null,
        var progress: String? = null,
        var t: BackUpResponse? = null
    )

    /**
     * Only this class writes the mutable holder; observers see the read-only uiState view.
     */
    private val _uiState = MutableLiveData<BackUpUiModel>()
    val uiState: LiveData<BackUpUiModel> = _uiState
    /**
     * Built lazily, so the repository and its single-thread executor exist only after the first
     * backup or recovery call.
     */
    private val repository: BackUpRepository by lazy { BackUpRepository(Executors.newSingleThreadExecutor()) }


    fun backUp() {
        // Requests all five record types from BackUpSelectActivity in a single backup.
        backUp(arrayListOf(TEXT_TYPE, CALL_TYPE, FILE_TYPE, IMAGE_TYPE, AUDIO_TYPE))
    }

    fun backUp(types: ArrayList<Int>) {
        // Passes force as false, with the caller's chosen types.
        getBackUpRecord(false, types)
    }

    /**
     * Passes force and types to the repository unchanged, so a call with the defaults sends null
     * types.
     */
    fun getBackUpRecord(force: Boolean = false, types: ArrayList<Int>? = null) {
        repository.generatedBackUpRecord(force, types, object : BackUpRepository.Callback {
            override fun onResult(model: BackUpUiModel) {
                _uiState.postValue(model)
            }
        })
    }

    fun recovery(t: BackUpResponse) {
        repository.recovery(t, object : BackUpRepository.Callback {
            override fun onResult(model: BackUpUiModel) {
                _uiState.postValue(model)
            }
        })
    }
}
