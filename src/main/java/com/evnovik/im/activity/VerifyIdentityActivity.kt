package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.signal.crypto.IdentityHelper
import com.evnovik.im.common.signal.crypto.IdentityKeyUtil
import com.evnovik.im.common.signal.crypto.VerifyIdentityWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.utils.QrCode
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator

/**
 * 安全码: the safety number of the end-to-end session with a friend, made from both identity keys,
 * as 12 groups of digits and as a QR code. Both sides see the same number while neither key has
 * changed.
 */
class VerifyIdentityActivity : BaseToolbarActivity() {

    companion object {
        private const val FRIEND_KEY = "friendInfo"

        fun start(context: Context, friendInfo: FriendInfo?) {
            context.startActivity(Intent(context, VerifyIdentityActivity::class.java).putExtra(FRIEND_KEY, friendInfo))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_identity)
    }

    override fun initView() {
        super.initView()
        val friend = intent.getSerializableExtra(FRIEND_KEY) as FriendInfo?
        val myId = AppSharePre.getId()
        val friendId: String? = friend?.friend_id
        val remoteKey: String? = friendId?.let { IdentityHelper.getRecord(it)?.key }
        // Without the friend's identity key (no secret chat yet) there is nothing to compare.
        if (myId == null || friendId == null || remoteKey == null) {
            ToastUtils.getInstance().shortToast(getString(R.string.end_to_end_encryption_no_messages_will_kept_one_the_server))
            finish()
            return
        }
        val localKey = IdentityKeyUtil.getIdentityKeyPair(this, myId.toLong()).publicKey
        val fingerprint = NumericFingerprintGenerator(5200).createFor(1,
                myId.toByteArray(), localKey, friendId.toByteArray(), IdentityKey(Base64.decode(remoteKey), 0))
        val segments = VerifyIdentityWrapper.getSegments(fingerprint, 12)
        findViewById<TextView>(R.id.tvSafetyNumber).text =
                segments.toList().chunked(4).joinToString("\n") { it.joinToString("  ") }
        findViewById<ImageView>(R.id.ivQRCode).setImageBitmap(QrCode.create(VerifyIdentityWrapper.getQRCodeString(fingerprint)))
    }
}
