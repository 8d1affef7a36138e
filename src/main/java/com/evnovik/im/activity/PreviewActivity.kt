/*
 * A full-screen viewer that pages through one chat room's image and video messages, opened at the
 * message whose id arrives in the intent. initView loads that message and then, in the background,
 * queries the room's images and videos in timestamp order to build the PreviewAdapter and
 * drag-to-close handling. EventBus download events change the UI only when they concern the item
 * at currentPosition, which page changes keep current. After the list loads, a Timer checks
 * message expiry once a second and passes results to a main-thread Handler; onDestroy stops both
 * and unregisters from EventBus.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.core.app.ActivityOptionsCompat

import com.dragclosehelper.library.DragCloseHelper
import com.smarx.notchlib.NotchScreenManager
import com.evnovik.im.R
import com.evnovik.im.adapter.PreviewAdapter
import com.evnovik.im.common.activity.CommonActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.dao.DownloadSettingHelper
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.SendHelper
import com.evnovik.im.helper.UpDownloadHelper
import com.evnovik.im.jobs.DownloadFileJob
import com.evnovik.im.views.NoPreloadViewPager

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_preview_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class PreviewActivity : CommonActivity() {

	/**
	 * Set when a drag-to-close gesture starts and cleared when it is cancelled.
	 */
	var isDrag: Boolean = false
	/**
	 * Passed to the adapter's pause in onStop; this class never assigns it.
	 */
	var videoMessageId: String? = null
	internal var dragCloseHelper: DragCloseHelper? = null
	private var previewAdapter: PreviewAdapter? = null
	private var mTimer: Timer? = null
	private var mTask: MyTask? = null
	private var mHandler: Handler? = null
	/**
	 * Index into the adapter's data of the shown page, written by onPageSelected and read from the
	 * timer thread, the handler and the drag interceptor.
	 */
	private var currentPosition: Int = 0

	/**
	 * Portrait on every API level except 26.
	 */
	override fun isPortrait(): Boolean = Build.VERSION.SDK_INT != Build.VERSION_CODES.O

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		NotchScreenManager.getInstance().setDisplayInNotch(this)
		window.setFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
		)
		window.setFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
		)
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
		window.decorView.setBackgroundColor(Color.BLACK)
		setContentView(R.layout.activity_preview_main)
		// Registered here and unregistered in onDestroy, so download events are received for the
		// whole life of the screen.
		EventBus.getDefault().register(this)

		initView()
	}

	override fun initView() {
		val messageId = intent.getStringExtra(EXTRA_CURRENT)
		val isMute = intent.getBooleanExtra(IS_MUTE_KEY, false)
		// An empty id or a message missing from the database closes the screen before anything is
		// shown.
		if (messageId.isNullOrEmpty()) {
			finish()
			return
		}
		val message = DataSupport.where("messageId=?", messageId).findFirst(ChatMessage::class.java)
		if (message == null) {
			finish()
			return
		}
		// Same room, not deleted, image or video, ft not 2, oldest first; the query runs
		// asynchronously and the result arrives in onFinish.
		DataSupport.where("roomId = ? and isDelete = 0 and (type = ? or type = ?) and ft!=2", message.roomid, "image", "video")
				.order("timestamp asc").findAsync(ChatMessage::class.java)
				.listen(object : FindMultiCallback {
					override fun <T : Any?> onFinish(list: List<T>?) {
						val messages = list as ArrayList<ChatMessage>
						if (messages.size > 0) {
							// indexOf depends on ChatMessage equality; at -1 the callback returns
							// without setting an adapter or starting the timer.
							currentPosition = messages.indexOf(message)
							if (currentPosition == -1) {
								return
							}
							viewPager.offscreenPageLimit = 0
							previewAdapter = PreviewAdapter(this@PreviewActivity, messages, isMute)
							previewAdapter?.setPreviewCallback(object : PreviewAdapter.PreviewCallback {
								override fun onFinish() {
									finish()
								}
							})
							// A video start item is flagged on the adapter as its current item.
							if (message.type == MessageType.VIDEO.type) {
								previewAdapter?.currentItem = message
							}
							viewPager.adapter = previewAdapter
							val indicator = "${currentPosition + 1}/${messages.size}"
							tvIndicator.text = indicator
							updateStatus(messages, currentPosition)
							val currentMessage = messages[currentPosition]
							loadImage(currentMessage)
							loadVideo(currentMessage)
							// The listener is attached before the jump, so selecting a later start
							// page, say index 3, fires onPageSelected(3), which runs
							// updatePosition; index 0 is already selected and fires nothing, so it
							// is called directly.
							viewPager.setOnPageChangeListener(PageChangeListener(messages))
							viewPager.setCurrentItem(currentPosition, false)
							if (currentPosition == 0) {
								updatePosition()
							}
							// The query is asynchronous, so the activity may already be destroyed
							// here; starting the timer then would skip onDestroy's cancel.
							if (!isDestroyed) initCountDownTimer()
						}
					}
				})

		dragCloseHelper = DragCloseHelper(this@PreviewActivity)
		// Posted so the helper is given the views only after the root view is attached.
		rootView.post {
			dragCloseHelper?.setDragCloseViews(window.decorView, rootView)
			dragCloseHelper?.setDragCloseListener(object : DragCloseHelper.DragCloseListener {
				// Returns true only for an image page whose photo view reports being scaled; video
				// pages never block the drag.
				override fun intercept(): Boolean {
					val msg = previewAdapter?.data?.get(currentPosition)
					return if (msg?.type == MessageType.IMAGE.type) {
						previewAdapter?.getPhotoViewIsScale(msg) ?: false
					} else {
						false
					}
				}

				override fun dragging(percent: Float) {}

				override fun dragStart() {
					isDrag = true
					previewAdapter?.isFirstDrag = true
				}

				override fun dragCancel() {
					isDrag = false
				}

				// Only an animated close leaves the screen, through onBackPressed.
				override fun dragClose(anim: Boolean) {
					if (!anim) {
						return
					}
					onBackPressed()
				}
			})
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onMessageEventReceiver(event: MessageEvent) {
		val target = event.target
		val behavior = event.behavior
		// Only events addressed to "VideoViewActivity" are handled here.
		if (target != "VideoViewActivity") return
		if (behavior != null) {
			when (behavior) {
				"download_progress" -> {
					val message = event.chatMessage
					val progress = event.progress
					if (isCurrentItem(message)) {
						showProgress(progress)
						if (progress == 100) {
							hideProgress()
						}
					}
				}
				"download_complete" -> {
					val message = event.chatMessage
					// Runs for every completed download, not only the shown one, so the expiry
					// countdown can start for any message.
					updatePosition(message)
					if (isCurrentItem(message)) {
						gone()
						setPosition(message)
						previewAdapter?.loadOrigin(message)
						val sendHelper = SendHelper()
						sendHelper.notifyChatMessage(message)
					}
				}
				"download_fail" -> {
					val message = event.chatMessage
					if (isCurrentItem(message)) {
						setPosition(message)
						btn_show_origin.visibility = View.GONE
						val dialogMsg = getString(R.string.file_download_failed)
						DialogHelper.showSimpleDialog(this, dialogMsg, DialogInterface.OnClickListener { _, _ ->
							finish()
						}, false).show()
					}
				}
				"updateMessage" -> {
					val message = event.chatMessage
					updatePosition(message)
					if (isCurrentItem(message)) {
						setPosition(message)
						previewAdapter?.notifyDataSetChanged()
					}
				}
			}
		}
	}

	/**
	 * Starts the expiry countdown once: only for a message with fd above 0, expiresStart still 0
	 * and downloadState 1. After 500 ms it stamps expiresStart, saves and broadcasts the message;
	 * from then on MyTask sees expiresStart above 0 and checks it every second. With no argument
	 * it uses the current page.
	 */
	private fun updatePosition(chatMessage: ChatMessage? = null) {
		var message: ChatMessage? = chatMessage
		if (message == null) {
			message = previewAdapter?.data?.get(currentPosition)
		}
		if (message == null || message.fd <= 0 || message.expiresStart != 0L || message.downloadState != 1) {
			return
		}
		rootView.postDelayed({
			message.expiresStart = DataUtils.getCurrentExpiresStart()
			message.replaceSave()
			EventBusUtils.updateChatMessage(message)
		}, 500)

	}

	/**
	 * Event messages may be separate instances, so when equality finds no match, the copy in the
	 * adapter whose messageId matches is replaced; if neither matches, the list is left unchanged.
	 */
	private fun setPosition(message: ChatMessage) {
		val messageArrayList = previewAdapter?.data
		val index = messageArrayList!!.indexOf(message)
		if (index == -1) {
			run {
				var i = 0
				while (i < messageArrayList.size) {
					if (messageArrayList[i].messageId == message.messageId) {
						messageArrayList[i] = message
						break
					}
					i++
				}
			}
			return
		}
		messageArrayList[index] = message
	}

	/**
	 * Compares by backId; when both sides are null, or both backIds are null, the result is true.
	 */
	private fun isCurrentItem(message: ChatMessage?): Boolean {
		val currentItem = previewAdapter?.data?.get(currentPosition)
		return message?.backId == currentItem?.backId
	}

	/**
	 * Decides which overlay a page shows: the show-original container for images that are not yet
	 * local, or the tap-to-load cover for videos.
	 */
	internal fun updateStatus(messages: ArrayList<ChatMessage>, position: Int) {
		val message = messages[position]
		ivCover.visibility = View.GONE

		if (message.type == MessageType.IMAGE.type) {
			// Images sent by this account never show the show-original control.
			if (message.sender == AppSharePre.getId()) {
				gone()
				return
			}
			//图片是否已经下载
			val localPath = message.image_path//普通图片的本地路径
			val originPath = message.local_path//原图本地地址
			val localFile = if (localPath.isNullOrEmpty()) null else File(localPath)
			if (localFile?.exists() == true) {
				gone()
			} else {
				// The container appears only when neither the normal image file nor the original
				// file exists on disk.
				if (originPath.isNullOrEmpty() || !File(originPath).exists()) {
					fm_image_show_origin_container.visibility = View.VISIBLE
				} else {
					fm_image_show_origin_container.visibility = View.GONE
				}
			}
		} else if (message.type == MessageType.VIDEO.type) {
			// For any downloadState other than 0 or 1 the cover always shows, and tapping it hides
			// the cover and calls loadVideo.
			if (message.downloadState != 1 && message.downloadState != 0) {
				ivCover.visibility = View.VISIBLE
				ivCover.setOnClickListener {
					ivCover.visibility = View.GONE
					loadVideo(message)
				}
				return
			}
			val filePath = message.local_path
			if (filePath.isNullOrEmpty() || !File(filePath).exists()) {
				ivCover.visibility = View.VISIBLE
				ivCover.setOnClickListener {
					ivCover.visibility = View.GONE
					loadVideo(message)
				}
			} else {
				ivCover.visibility = View.GONE
			}
		} else {
			gone()
		}
	}

	/**
	 * Resets the show-original button text and hides both the container and the progress bar.
	 */
	private fun gone() {
		btn_show_origin.text = getString(R.string.full_image)
		fm_image_show_origin_container.visibility = View.GONE
		hideProgress()
	}

	fun progressGone() {
		fm_image_show_origin_container.visibility = View.GONE
	}

	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		try {
			// A touch the drag helper handles is consumed; otherwise, or if the helper throws,
			// normal dispatch runs.
			return if (dragCloseHelper == null || !dragCloseHelper?.handleEvent(ev)!!) {
				super.dispatchTouchEvent(ev)
			} else true
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return super.dispatchTouchEvent(ev)
	}

	/**
	 * With a local path set, only the file is checked; otherwise the video is downloaded once,
	 * guarded by isUpOrDownLoad.
	 */
	internal fun loadVideo(message: ChatMessage) {
		if (message.type != MessageType.VIDEO.type) {
			return
		}
		if (message.downloadState == 3) {
			return
		}
		//本地路径
		val filePath = message.local_path
		if (!filePath.isNullOrEmpty()) {
			showFileDialog(message)
			return
		}
		//只下载一次
		if (message.isUpOrDownLoad) {
			return
		}
		message.isUpOrDownLoad = true
		ivCover.visibility = View.GONE
		DownloadFileJob(this).downloadVideo(message)
	}

	/**
	 * The flags are written into the adapter's list through setPosition before the job starts, so
	 * the page sees the download as running.
	 */
	private fun downloadImage(message: ChatMessage) {
		message.isUpOrDownLoad = true
		message.isOriginal = true
		setPosition(message)
		val job = DownloadFileJob(this)
		job.downloadImage(message)
	}

	/**
	 * Only images without image_path are downloaded. Encrypted ones start only when sendState is
	 * 2; plain ones download at once if the auto-download setting allows it, otherwise on a tap of
	 * the show-original button.
	 */
	internal fun loadImage(message: ChatMessage) {
		//图片消息
		if (message.type != MessageType.IMAGE.type) {
			return
		}
		//只有原图需要下载
		val sendFilePath = message.image_path
		if (!sendFilePath.isNullOrEmpty()) {
			return
		}
		//如果已经在下载中,就不需要重复下载了
		if (message.isUpOrDownLoad) {
			return
		}
		if (message.isCrypto) {
			//加密消息
			if (message.sendState == 2) {
				val job = DownloadFileJob(this)
				job.downloadFile(message)
			}
		} else {
			if (message.downloadState == 3) {
				return
			}
			//查询自动下载设置
			val settingRecord = DownloadSettingHelper.getDownloadSettingRecord()
			val photoDownloadState = settingRecord.photoDownloadState
			val isDownload = UpDownloadHelper.isDownload(photoDownloadState)
			if (!isDownload) {
				btn_show_origin.text = getString(R.string.full_image)
				btn_show_origin.setOnClickListener {
					downloadImage(message)
				}
				return
			}
			downloadImage(message)
		}
	}

	/**
	 * Acts only when local_path is missing or is a directory: a dialog then closes the screen. An
	 * existing file leads to no action here.
	 */
	private fun showFileDialog(message: ChatMessage) {
		val file = File(message.local_path ?: "")
		if (file.isDirectory || !file.exists()) {
			val fileNameNotExist = getString(R.string.the_original_file_not_exist)
			DialogHelper.showSimpleDialog(this, fileNameNotExist, DialogInterface.OnClickListener { _, _ ->
				finish()
			}, false).show()
			return
		}
	}

	override fun onStop() {
		super.onStop()
		previewAdapter?.pause(videoMessageId)
	}

	private inner class PageChangeListener(private val messages: ArrayList<ChatMessage>) : NoPreloadViewPager.OnPageChangeListener {

		override fun onPageSelected(position: Int) {
			currentPosition = position
			updatePosition()
			val indicator = "${position + 1}/${messages.size}"
			tvIndicator.text = indicator
			updateStatus(messages, position)
			// Page changes start image downloads only; a video starts from the cover tap that
			// updateStatus sets up.
			val message = previewAdapter?.data?.get(position)!!
			loadImage(message)
		}

		override fun onPageScrollStateChanged(state: Int) {

		}

		override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

		}
	}

	private fun hideProgress() {
		if (progressView.visibility == View.VISIBLE) {
			progressView.visibility = View.GONE
		}
	}

	/**
	 * The first call switches from the container and cover to the progress bar; later calls update
	 * only the value.
	 */
	private fun showProgress(progress: Int) {
		if (progressView.visibility == View.GONE) {
			fm_image_show_origin_container.visibility = View.GONE
			progressView.visibility = View.VISIBLE
			ivCover.visibility = View.GONE
		}
		progressView.value = progress.toFloat()
	}

	/**
	 * Runs on the Timer thread. Each second, every message with expiresStart above 0 that has not
	 * yet expired is posted to the handler as what 1. If the shown message has expired, a toast
	 * appears and the screen closes on the main thread; other expired messages are skipped.
	 */
	inner class MyTask : TimerTask() {
		override fun run() {
			if (previewAdapter == null) {
				return
			}
			val messageList = previewAdapter!!.data
			val message = previewAdapter?.data?.get(currentPosition)
			for (chatMessage in messageList) {
				val expiresStart = chatMessage.expiresStart
				if (expiresStart <= 0) {
					continue
				}
				val isExpires = DataUtils.isExpires(expiresStart, chatMessage.fd)
				if (!isExpires) {
					if (mHandler == null) {
						continue
					}
					val msg = mHandler?.obtainMessage(1) ?: continue
					msg.obj = chatMessage
					mHandler?.sendMessage(msg)
				} else if (message?.messageId == chatMessage.messageId) {
					mHandler?.post {
						getString(R.string.this_message_expired).toast()
						finish()
					}
				}
			}
		}
	}

	/**
	 * The handler passes an update to the adapter only for the message on the shown page. The task
	 * first runs after 1 s and then every second; an existing Timer is reused.
	 */
	internal fun initCountDownTimer() {
		mHandler = object : Handler(Looper.getMainLooper()) {
			override fun handleMessage(msg: Message) {
				val chatMessage = previewAdapter?.data?.get(currentPosition)
				val msgTme = msg.obj as ChatMessage
				when {
					chatMessage?.messageId != msgTme.messageId -> Unit
					else -> previewAdapter?.updateExpireTime(msgTme)
				}
			}
		}
		mTask = MyTask()
		if (mTimer == null) {
			mTimer = Timer()
		}
		mTimer?.schedule(mTask, 1000, 1000)
	}

	override fun onDestroy() {
		// What 1 is the code MyTask uses, so pending expiry updates are dropped before the timer
		// is cancelled.
		mHandler?.removeMessages(1)
		mTimer?.cancel()
		mTimer?.purge()
		mTimer = null

		EventBus.getDefault().unregister(this)
		previewAdapter?.closePage()
		super.onDestroy()
	}

	companion object {

		private const val EXTRA_CURRENT = "extra_current"
		private const val IS_MUTE_KEY = "is_mute"

		/**
		 * With a thumbnail view the screen opens with a shared-element transition named
		 * "share_photo"; without one it opens with a plain start. Both pass the id and mute flag.
		 */
		fun start(context: Activity, messageId: String, ivPhoto: ImageView?, isMute: Boolean = false) {
			if (ivPhoto != null) {
				val optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(context, ivPhoto, "share_photo")
				val intent = Intent(context, PreviewActivity::class.java)
						.putExtra(EXTRA_CURRENT, messageId)
						.putExtra(IS_MUTE_KEY, isMute)
				context.startActivity(intent, optionsCompat.toBundle())
			} else {
				val intent = Intent(context, PreviewActivity::class.java)
						.putExtra(EXTRA_CURRENT, messageId)
						.putExtra(IS_MUTE_KEY, isMute)
				context.startActivity(intent)
			}

		}
	}
}
