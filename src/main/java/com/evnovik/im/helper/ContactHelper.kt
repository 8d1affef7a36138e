package com.evnovik.im.helper

import com.evnovik.contact.ContactManager
import com.evnovik.im.activity.ReCommendFriendActivity
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.core.database.dao.RequestHelper
import com.evnovik.im.core.model.Common
import com.evnovik.im.core.model.CommonRequest

/**
 * Recommendations from the phone's contacts, over the IM socket: the new contacts are uploaded
 * (frame 50001, whose reply asks for the recommendations), and the recommended users come back as
 * frame 50002 (WebSocketService posts both to the recommend screen).
 */
object ContactHelper {
    fun getRecommendContacts() = send(Common.GET_RECOMMEND_CONTACT_DATA.value, null)

    /** Uploads the contacts; once sent they are no longer new. */
    fun pushContacts(model: CommonRequest.ContactModel) {
        send(Common.PUSH_CONTACT_DATA.value, model)
        ContactManager.getInstance().clearNewFlags()
    }

    /** Uploads the saved contacts still marked new, or asks for recommendations when there are none. */
    fun pushNeedUpData() = ContactManager.getInstance().loadNewContacts(ReCommendFriendActivity.ContactListUploadCallback)

    private fun send(path: Long, data: Any?) =
        SocketHelper.send(GsonHelper.toJson(CommonRequest(path, RequestHelper.generateRequest().requestId, data)))
}
