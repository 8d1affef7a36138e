/*
 * Shows group members in a RecyclerView, with per-row actions to view a friend's profile, chat,
 * place audio or video calls, or look up a member who is not a friend. suggestList holds the full
 * member list. The Filter copies the matching members into the adapter's data and reports the new
 * count to the registered OnSearchResultListener. Each bind and click looks up the member's
 * FriendInfo row in the local database (friend_id match, delFlag "false"). Whether that row exists
 * decides which action layouts show and which path a click takes. suggestList must be set before
 * filtering, since an empty query restores it as the data.
 */
package com.evnovik.im.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.tbruyelle.rxpermissions2.RxPermissions

import com.evnovik.im.R
import com.evnovik.im.activity.ChatActivity
import com.evnovik.im.activity.FriendInfoActivity
import com.evnovik.im.activity.VoipActivity
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CommonHelper
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.StringUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.ImageLogoView
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.model.AddFriendType
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.Router
import com.evnovik.im.kxt.formatShowName

import org.litepal.crud.DataSupport

class SheetMemberAdapter(context: Context) : BaseRecyclerViewAdapter<GroupMember, SheetMemberAdapter.ViewHolder>(), Filterable {

    /**
     * Receives the number of rows shown after each filter run that produced a list.
     */
    interface OnSearchResultListener {
        fun onSearchResult(count: Int)
    }

    /**
     * Loaded once, on first access by isFriend, and not refreshed after that, so friends added or
     * removed later are not reflected here; the bind and click code query the database directly
     * instead.
     */
    val friendInfos : List<FriendInfo> by lazy {
        DataSupport.where("delFlag=?", "false").find(FriendInfo::class.java)
    }
    /**
     * Current user's info, read once; its id is compared with member userIds to keep actions off
     * the user's own row.
     */
    val userInfo : UserInfo? by lazy {
        AppSharePre.getPersonalInfo()
    }
    /**
     * Full, unfiltered member list that the filter searches. If it is null, a non-empty query
     * yields an empty list, and an empty query leaves data untouched.
     */
    var suggestList : List<GroupMember>?  = null
    /**
     * Lazy, so the cast of the constructor context to Activity runs only when a call or video
     * button is first tapped; the context must be an Activity.
     */
    val rxPermissions : RxPermissions by lazy {
        RxPermissions(context as Activity)
    }
    /**
     * Only isForbidAdd is read here: "1" hides the add-by-search layout on every row, and a null
     * groupInfo counts as not "1".
     */
    var groupInfo : GroupInfo? = null

    /**
     * Set through setOnSearchResult; when null, filtering still updates the rows but reports no
     * count.
     */
    private var onSearchResultListener: OnSearchResultListener? = null

    private fun getRtcModelParam(s: String, info: FriendInfo): RtcModel {
        val list: MutableList<String> = ArrayList()
        list.add(info.friend_id)
        val model = RtcModel()
        model.roomId = info.roomId
        model.chatType = "single"
        model.type = s
        model.sender = userInfo?.token
        model.receivers = list
        model.cmd = "call"
        return model
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on the Filter worker thread; a null or empty query returns suggestList itself
             * rather than a copy.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val results = FilterResults()
                if (charSequence == null || charSequence.isEmpty()) {
                    results.count = suggestList?.size ?: 0 //建议人数数据源
                    results.values = suggestList
                } else {
                    // This local list shadows the property, which is reached through
                    // this@SheetMemberAdapter below.
                    val suggestList = ArrayList<GroupMember>()
                    val searchString = charSequence.toString()
                    // The query is lowercased once and compared with the lowercased formatted show
                    // name (empty if formatShowName gives null) and with name as stored; for
                    // example, "Al" becomes "al" and matches the show name "Alice" through
                    // "alice".
                    val search = searchString.toLowerCase()
                    this@SheetMemberAdapter.suggestList?.let { members ->
                        members.asSequence()
                            .filter { it ->
                                val showName =
                                    formatShowName(it.showName, it.userId)?.toLowerCase().orEmpty()
                                val name = it.name
                                showName.contains(search) || showName.startsWith(search) || showName.endsWith(
                                    search
                                ) || name.contains(search) || name.startsWith(search) || name.endsWith(
                                    search
                                )
                            }
                            .forEach {
                                suggestList.add(it)
                            }
                    }
                    results.count = suggestList.size
                    results.values = suggestList
                }
                return results
            }

            /**
             * Runs on the main thread and replaces data with the result list, so after an empty
             * query data is the very suggestList object.
             */
            override fun publishResults(cs: CharSequence?, filterResults: FilterResults?) {
                // values is null only when the query was empty and suggestList was null; then the
                // rows and the listener are left as they were.
                if (filterResults?.values != null) {
                    data = filterResults.values as MutableList<GroupMember>
                    notifyDataSetChanged()
                    onSearchResultListener?.onSearchResult(data.size) //通知当下人数
                }
            }
        }
    }

    /**
     * Linear scan of the cached friendInfos; an empty cache always gives false.
     */
    fun isFriend(groupMember: GroupMember) : Boolean{
        for(item in friendInfos){
            if(item.friend_id == groupMember.userId){
                return true
            }
        }
        return false
    }

    /**
     * When NetworkUtil reports no connection it only shows a dialog; otherwise it builds the call
     * model with ChatHelper from the type and the friend and opens VoipActivity.
     */
    fun sendVideoCalls(type: String, friendInfo: FriendInfo, context: Context) {
        if (!NetworkUtil.checkNet(context)) {
            val message = context.getString(R.string.network_not_available_now_check_network)
            DialogHelper.showSimpleDialog(context, message,
                    DismissClickListener.dismissListener, false).show()
            return
        }
        VoipActivity.start(context, ChatHelper.getRtcModelParam(type, friendInfo))
    }

    fun setOnSearchResult(onSearchResultListener: OnSearchResultListener) {
        this.onSearchResultListener = onSearchResultListener
    }

    /**
     * Listeners are set once per holder, so each one reads adapterPosition at click time to find
     * the row's current member; NO_POSITION (row removed or not yet laid out) skips the click.
     */
    inner class ViewHolder(view: View) : BaseViewHolder(view) {
        init {
            view.findViewById<ImageLogoView>(R.id.imageLogoView).setOnClickListener {
                val layoutPosition = adapterPosition
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    val groupMember = data[layoutPosition]
                    // Tapping the user's own avatar does nothing.
                    if(groupMember.userId == AppSharePre.getId()){
                        return@setOnClickListener
                    }
                    val friendInfo = DataSupport.where("friend_id=? and delFlag=?", groupMember.userId, "false").findFirst(
                        FriendInfo::class.java)
                    val isFriend = friendInfo != null
                    // A friend opens FriendInfoActivity for a result under request code 3,
                    // carrying the FriendInfo and type 1.
                    if(isFriend){
                        val intent = Intent(view.context as Activity, FriendInfoActivity::class.java)
                        intent.putExtra("friendInfoList", friendInfo)
                        intent.putExtra("type", 1)
                        ActivityCompat.startActivityForResult(
                            view.context as Activity, intent,
                            3, null
                        )
                    }else{
                        // A second self-check, against userInfo rather than AppSharePre.getId(),
                        // before the search path.
                        if(groupMember.userId == userInfo?.id){
                            return@setOnClickListener
                        }
                        // A member who is not a friend is looked up through Router.searchUser only
                        // when Router.forbid returns true for the member's room; otherwise the tap
                        // does nothing.
                        if (Router.forbid(groupMember.roomId)) {
                            Router.searchUser(groupMember.userId, view.context, AddFriendType.Group.type)
                        }

                    }
                }
            }

            view.findViewById<ImageView>(R.id.sheet_msg).setOnClickListener {
                val layoutPosition = adapterPosition
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    val member = data[layoutPosition]
                    val friendInfo = DataSupport.where("friend_id=? and delFlag=?", member.userId, "false").findFirst(
                        FriendInfo::class.java)
                    // Only a member with a friend row gets a chat; the success callback clears
                    // encrypted on that FriendInfo before starting ChatActivity, and failure shows
                    // a toast.
                    friendInfo?.run {
                        CommonHelper.cryptoSettingCallback(view.context,this, {
                            encrypted = false
                            ChatActivity.start(view.context, this)
                        }, {
                            toast(view.context.getString(R.string.initiation_failure))
                        })
                    }
                }
            }
            view.findViewById<ImageView>(R.id.sheet_audio).setOnClickListener{
                val layoutPosition = adapterPosition
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    val groupMember = data[layoutPosition]
                    // Each tap makes a new permission request, and the friend row is queried only
                    // after the grant, so it reflects the database at that moment.
                    rxPermissions.request(*Constants.AUDIO_PERMISSIONS).subscribe { granted ->
                        if (granted) {
                            val friendInfo = DataSupport.where("friend_id=? and delFlag=?", groupMember.userId, "false").findFirst(
                                FriendInfo::class.java)
                            sendVideoCalls("audio", friendInfo!!,view.context)
                        } else {
                            ToastUtils.getInstance().shortToast(view.context.getString(R.string.please_grant_voice_permission))
                        }
                    }
                }
            }

            view.findViewById<ImageView>(R.id.sheet_video).setOnClickListener{
                val layoutPosition = adapterPosition
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    val groupMember = data[layoutPosition]
                    // Same flow as the audio button, but it asks for MANDATORY_PERMISSIONS and
                    // starts a "video" call.
                    rxPermissions.request(*Constants.MANDATORY_PERMISSIONS).subscribe { granted ->
                        if (granted) {
                            val friendInfo = DataSupport.where("friend_id=? and delFlag=?", groupMember.userId, "false").findFirst(
                                FriendInfo::class.java)
                            sendVideoCalls("video",friendInfo!!, view.context)
                        } else {
                            ToastUtils.getInstance().shortToast(view.context.getString(R.string.please_agree_camera_permissions))
                        }
                    }
                }
            }
            // Same path as tapping a non-friend's avatar: skip the user's own row, then search
            // only when Router.forbid allows it for the room.
            view.findViewById<TextView>(R.id.add_address).setOnClickListener {
                val layoutPosition = adapterPosition
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    val groupMember = data[layoutPosition]
                    if(groupMember.userId == userInfo?.id){
                        return@setOnClickListener
                    }
                    if (Router.forbid(groupMember.roomId)) {
                        Router.searchUser(groupMember.userId, view.context, AddFriendType.Group.type)
                    }

                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            parent.inflate(R.layout.item_sheet_list)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        val nickname = if(item.showName != null){
            // formatShowName runs only for a non-null showName. A null or empty result clears the
            // name text.
            formatShowName(item.showName, item.userId)
        }else{
            null
        }
        with(holder.itemView){
            // Bold text is set on every bind because holders are reused across rows.
            findViewById<TextView>(R.id.name).setBoldText(true)
            findViewById<TextView>(R.id.add_address).setBoldText(true)
            if (!TextUtils.isEmpty(nickname)) {
                // Trimming is left to StringUtils.dealEllipsisStr with a limit of 8.
                findViewById<TextView>(R.id.name).text = StringUtils.dealEllipsisStr(nickname,8)
            } else {
                findViewById<TextView>(R.id.name).text = ""
            }
            PictureHelper.loadImageAvatar(
                item.avatar,
                findViewById<ImageLogoView>(R.id.imageLogoView).getImageAvatar()
            )

            // One database query per bind; its result drives both visibility flags below.
            val friendInfo = DataSupport.where("friend_id=? and delFlag=?",item.userId,"false").findFirst(
                FriendInfo::class.java)
            //头像夹标识
            findViewById<ImageLogoView>(R.id.imageLogoView).setAdminType(item.adminType)
            //是否显示 加为好友、发消息、语音、视频
            val isAddFriend  = friendInfo == null || userInfo?.id == item.userId
            //是否显示 搜索上链
            val isEncryption = friendInfo != null || userInfo?.id == item.userId || groupInfo?.isForbidAdd == "1"

            // For a friend who is not the user, add_ll_friend shows and add_ll_address hides. For
            // a member who is not a friend, in a group whose isForbidAdd is "0", add_ll_friend
            // hides and add_ll_address shows. On the user's own row, both hide.
            findViewById<LinearLayout>(R.id.add_ll_friend).visibility =
                if (isAddFriend) View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.add_ll_address).visibility =
                if (isEncryption) View.GONE else View.VISIBLE
        }
    }

    /**
     * Always false, so no old and new member are ever reported as the same item.
     */
    override fun areItemsTheSame(oldItem: GroupMember, newItem: GroupMember): Boolean {
        return false
    }

    /**
     * Likewise always false, so no two members are reported as having the same contents.
     */
    override fun areContentsTheSame(oldItem: GroupMember, newItem: GroupMember): Boolean {
        return false
    }

}
