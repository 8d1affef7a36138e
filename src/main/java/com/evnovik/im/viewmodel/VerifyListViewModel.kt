/*
 * Loads a paged list of friend verification requests and runs user searches, publishing each
 * outcome as one UiModel through uiState. getVerifyList requests page pageNo in pages of 15,
 * caches the returned rows through FriendInfoDao on a background task, and emits an error, an end
 * marker or the page. searchUser emits the found user tagged with its query, or only toasts the
 * error. Each emission is a whole new model, so a field not passed falls back to its default.
 */
package com.evnovik.im.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.response.VerifyInfoResponse

class VerifyListViewModel : ViewModel() {

    private val _uiState = MutableLiveData<VerifyListUiModel>()
    val uiState: LiveData<VerifyListUiModel> = _uiState

    /**
     * Next page to request: reset to 1 on refresh and advanced only after a page with rows.
     */
    var pageNo = 1

    /**
     * Fields not named take false or null, so an emission never carries over earlier data such as
     * showSuccess.
     */
    private fun emitUiState(
        showProgress: Boolean = false,
        showError: String? = null,
        showSuccess: VerifyInfoResponse.Data? = null,
        showEnd: Boolean? = null,
        isRefresh: Boolean = false,
        showSearchUser: AddFriendBean? = null
    ) {
        val uiModel = VerifyListUiModel(
            showProgress,
            showError,
            showSuccess,
            showEnd,
            isRefresh,
            showSearchUser
        )
        _uiState.value = uiModel
    }

    fun getVerifyList(isRefresh: Boolean = false) {
        if (isRefresh)
            pageNo = 1
        FriendInterface.getFriendRequest(
            pageNo,
            15,
            object : BaseRequestCallback<VerifyInfoResponse.Data>() {
                override fun onFailure(errorCode: Int?, errorMsg: String?) {
                    super.onFailure(errorCode, errorMsg)
                    emitUiState(showError = errorMsg)
                }

                override fun onSuccess(data: VerifyInfoResponse.Data?) {
                    // The cache write is not awaited, so it can finish after the state is emitted.
                    doAsync {
                        FriendInfoDao.updateVerifyInfo(data?.rows)
                    }
                    // Null data or null rows give null here, not 0, so they take the else branch.
                    // Example: 15 rows at pageNo 2 emit the page and leave pageNo at 3.
                    if (data?.rows?.size == 0) {
                        emitUiState(showEnd = true)
                    } else {
                        pageNo++
                        emitUiState(showSuccess = data, isRefresh = isRefresh)
                    }
                }

            })
    }

    data class VerifyListUiModel(
        val showProgress: Boolean,
        val showError: String?,
        val showSuccess: VerifyInfoResponse.Data?,
        val showEnd: Boolean?,
        val isRefresh: Boolean,
        val showSearchUser: AddFriendBean?
    )

    fun searchUser(query: String) {
        FriendInterface.searchFriendV1214(query, object : BaseRequestCallback<AddFriendBean>() {
            override fun onSuccess(data: AddFriendBean) {
                // Copies the query into the result so the emitted user carries the text that found
                // it.
                data.sourceValue = query
                emitUiState(showSearchUser = data)
            }

            override fun onFailure(errorCode: Int?, errorMsg: String?) {
                super.onFailure(errorCode, errorMsg)
                // Failure emits no state, so uiState keeps its last value.
                errorMsg?.toast()
            }
        })
    }
}
