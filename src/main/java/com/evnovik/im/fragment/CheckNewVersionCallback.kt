package com.evnovik.im.fragment

import com.evnovik.im.BuildConfig
import com.evnovik.im.R
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.model.VersionResponse
import com.evnovik.im.helper.CommonInterface

/**
 * Shows an update dialog only when the response succeeded, carries data, and reports a code above
 * the app's version code (29).
 */
internal class CheckNewVersionCallback(internal val fragment: MessageFragment) : CommonInterface.OnCheckNewVersionCallback {

    override fun onSuccess(response: VersionResponse?) {
        // Quits silently if the response is null, failed, or the fragment is detached, because no
        // context means no dialog.
        if (response == null || fragment.context == null || !response.isSuccess) {
            return
        }

        response.data.let {
            if (it == null) {
                return
            }

            // A code of VERSION_CODE or lower returns before the badge is set. For example, code 30
            // continues and code 29 stops.
            if (BuildConfig.VERSION_CODE >= it.code) {
                return
            }

            fragment.indexActivity?.showMineBadge(true)

            // With 1 the dialog gets a remind-later button and `true` as the last argument. With 2
            // it has no second button and gets `false`. Any other value only sets the badge.
            when (it.online) {
                1 -> DialogHelper.showSimpleDialog(fragment.context!!, "${fragment.getString(R.string.new_version_update)}${it.versionNo}", null, it.updateMsg, fragment.getString(R.string.update_immediately), UpdateClickListener(this, it), fragment.getString(R.string.no_longer_remind), RemindLaterClickListener(this), true).show()
                2 -> DialogHelper.showSimpleDialog(fragment.context!!, "${fragment.getString(R.string.new_version_tips)}${it.versionNo}", null, it.updateMsg, fragment.getString(R.string.update_immediately), ForceUpdateClickListener(this, it), null ,null,false).show()
                else -> {}
            }
        }
    }
}
