/*
 * Keeps a list of room users and shows each one as a tile with a WebRTC video surface, name,
 * status text, avatar and loading indicator. A full bind sets up the tile's renderer and attaches
 * the user's stream through the Room. notifyStream and notifyStatus change a user's flags in
 * place, then pass that user's position to notifyItemChange with a STREAM or STATUS type. The
 * refreshStream and refreshStatus overrides update only the views that such a change affects.
 * Touches on a tile go through a gesture detector that reports single and double taps by adapter
 * position.
 */
package com.evnovik.im.multirtc

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView

import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.R
import com.rendara.lib_rtc.rtcws.model.User
import com.rendara.lib_rtc.webrtcpeer.NBMWebRTCPeer

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

import com.evnovik.im.views.LoadingView

class MultiVideoAdapter(
    val room: Room,
    users: List<User>? = null,
    recyclerView: RecyclerView
) : BaseMultiVideoAdapter<MultiVideoAdapter.ViewHolder>(recyclerView) {

    override fun onCreateViewHolder(parent: ViewGroup, itemView: View, viewType: Int): ViewHolder {
        val holder = ViewHolder(itemView)
        // The holder is not bound yet, so adapterPosition logs RecyclerView.NO_POSITION (-1) here.
        Log.e("MultiVideoAdapter", "onCreateViewHolder: ${holder.adapterPosition}" )
        return holder
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        Log.e("MultiVideoAdapter", "onViewRecycled: ${holder.adapterPosition}" )
        // Releasing the renderer here pairs with the init call in onBindViewHolder, so the surface
        // is set up afresh on its next bind.
        holder.itemView.findViewById<SurfaceViewRenderer>(R.id.glSurfaceRemote).release()
    }

    override fun onBindViewHolder(holder: ViewHolder, itemView: View, position: Int) {
        // The renderer is initialized with the peer's shared EGL context before any stream is
        // attached to it.
        itemView.findViewById<SurfaceViewRenderer>(R.id.glSurfaceRemote)
            .init(NBMWebRTCPeer.eglContext, null)
        itemView.findViewById<SurfaceViewRenderer>(R.id.glSurfaceRemote)
            .setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        itemView.findViewById<SurfaceViewRenderer>(R.id.glSurfaceRemote)
            .setEnableHardwareScaler(false /* enabled */)

        val user = roomUsers[position]
        // 设置用户信息
        itemView.findViewById<TextView>(R.id.tvName).run {
            text = user.name
        }
        itemView.findViewById<TextView>(R.id.tvStatus).run {
            text = user.status
        }
        itemView.findViewById<ImageView>(R.id.ivAvatar).run{
            loadAvatar(user.avatar)
            // The avatar and the video are shown one at a time: with isOpenVideo true the avatar
            // is GONE and the user's stream is drawn on the surface.
            visibility = if (user.isOpenVideo) View.GONE else View.VISIBLE
            //绑定流
            if (user.isOpenVideo) {
                room.attachRendererToStream(user.userId, itemView.findViewById<SurfaceViewRenderer>(R.id.glSurfaceRemote))
            }
        }
        itemView.findViewById<LoadingView>(R.id.vLoading).run {
            visibility = if (user.isWaiting) View.VISIBLE else View.GONE
        }
    }

    override fun refreshStatus(holder: RecyclerView.ViewHolder, position: Int, status: String?) {
        val user = roomUsers[position]
        // The surface is shown when the user's stored status is empty and hidden otherwise; the
        // avatar is shown only when the status is empty and video is off. notifyStatus stores the
        // status before this runs.
        holder.itemView.findViewById<SurfaceViewRenderer>(R.id.glSurfaceRemote).visibility =
            if (user.status.isNullOrEmpty()) View.VISIBLE else View.GONE
        holder.itemView.findViewById<ImageView>(R.id.ivAvatar).visibility =
            if (user.status.isNullOrEmpty() && !user.isOpenVideo) View.VISIBLE else View.GONE
        // The text comes from the status argument, while the visibility checks above read the
        // status stored on the user.
        holder.itemView.findViewById<TextView>(R.id.tvStatus).run {
            text = status
        }
        holder.itemView.findViewById<LoadingView>(R.id.vLoading).run {
            visibility = if (user.isWaiting) View.VISIBLE else View.GONE
        }
    }

    /**
     * An audio-only user is detached from this tile's renderer, and the avatar is shown in place
     * of the video.
     */
    override fun refreshStream(holder: ViewHolder, position: Int, connectionId: String?) {
        val user = roomUsers[position]
        holder.itemView.findViewById<ImageView>(R.id.ivAvatar).run{
            visibility = if (user.isOpenVideo) View.GONE else View.VISIBLE
        }
        holder.itemView.findViewById<LoadingView>(R.id.vLoading).run {
            visibility = if (user.isWaiting) View.VISIBLE else View.GONE
        }

        //绑定流
        if (user.isOpenVideo) {
            room.attachRendererToStream(
                user.userId,
                holder.itemView.findViewById<SurfaceViewRenderer>(R.id.glSurfaceRemote)
            )
        } else {
            room.unattachRendererToStream(
                user.userId,
                holder.itemView.findViewById<SurfaceViewRenderer>(R.id.glSurfaceRemote)
            )
        }
    }

    override fun getItemCount(): Int {
        return roomUsers.size
    }

    /**
     * Adapter positions index straight into this list. It is declared before the init block, so it
     * already exists when that block fills it.
     */
    val roomUsers = arrayListOf<User>()

    init {
        if (users != null) {
            roomUsers.addAll(users)
        }
    }

    fun addUser(user: User) {
        roomUsers.add(user)
        // Going from four to five users redraws every item. Any other size does one insert at the
        // new last index, so a third user is inserted at index 2.
        if (roomUsers.size == 5) {
            notifyDataSetChanged()
        } else {
            notifyItemInserted(roomUsers.size - 1)
        }
    }

    fun removeUser(userId: Long) {
        var index = -1
        // The search is linear and stops at the first user with a matching id. An unknown id
        // changes nothing and sends no notification.
        for (i in 0 until itemCount) {
            if (roomUsers[i].userId == userId) {
                index = i
                break
            }
        }
        if (index != -1) {
          roomUsers.removeAt(index)
            // Dropping from five users to four redraws every item, the reverse of the threshold in
            // addUser.
            if (roomUsers.size == 4) {
                notifyDataSetChanged()
            } else {
                notifyItemRemoved(index)
            }
        }
    }

    fun notifyStream(connectionId: String, isOpenVideo: Boolean) {
        var index: Int? = null
        roomUsers.forEachIndexed { pos, user->
            if(user.userId.toString() == connectionId){
                user.isOpenVideo = isOpenVideo
                user.mediaType = if (isOpenVideo) "video" else "audio"
                // Clearing isWaiting makes the refresh hide the loading view.
                user.isWaiting = false
                index = pos
            }
        }
        // If no user matched, index stays null and no change is sent.
        index?.let {
            notifyItemChange(it, connectionId, BaseMultiVideoAdapter.ItemChangeType.STREAM)
        }
    }

    fun notifyStatus(connectionId: String, status: String) {
        var index: Int? = null
        roomUsers.forEachIndexed { pos, user ->
            if (user.userId.toString() == connectionId) {
                user.status = status
                user.isWaiting = false
                index = pos
            }
        }
        index?.let {
            notifyItemChange(it, connectionId, BaseMultiVideoAdapter.ItemChangeType.STATUS, status)
        }
    }

    override fun getItemLayoutRes(): Int {
        return R.layout.item_multi_video
    }

    var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {

        fun onItemClick(position: Int)

        fun onItemDoubleClick(position: Int)

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val compat = GestureDetectorCompat(itemView.context, object : GestureDetector.SimpleOnGestureListener() {

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // A holder that is no longer tied to an item reports NO_POSITION, and such taps
                // are not passed to the listener.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener?.onItemClick(adapterPosition)
                }
                // A single tap is confirmed only after the double-tap timeout, so a double tap
                // does not also fire onItemClick.
                return super.onSingleTapConfirmed(e)
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener?.onItemDoubleClick(adapterPosition)
                }
                return super.onDoubleTap(e)
            }
        })

        init {
            itemView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    compat.onTouchEvent(event)
                    // Returning true consumes every event, including the down event, so the
                    // detector sees whole gestures. The item view's own touch handling does not
                    // receive them.
                    return true
                }
            })
        }

    }

}
