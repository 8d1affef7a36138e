/*
 * Runs call-log loads on one executor owned by this ViewModel and posts each grouped list to
 * uiState. The list is posted with postValue because the repository callback runs on the executor
 * thread. Shutting down in onCleared lets queued loads finish but rejects new ones.
 */
package com.evnovik.im.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evnovik.im.core.database.CallLog

import java.util.concurrent.Executors

class CallLogViewModel : ViewModel() {
    private val executor = Executors.newSingleThreadExecutor()
    private val repository: CallLogRepository by lazy { CallLogRepository(executor) }
    private val _uiStatus = MutableLiveData<List<CallLog>>()
    val uiState: LiveData<List<CallLog>> = _uiStatus
    fun getCallLogs(missedOnly:Boolean = false) {
        repository.loadData(missedOnly,object : CallLogRepository.Callback {
            override fun setResult(list: ArrayList<CallLog>) {
                _uiStatus.postValue(list)
            }

        })
    }

    override fun onCleared() {
        super.onCleared()
        executor.shutdown()
    }

}
