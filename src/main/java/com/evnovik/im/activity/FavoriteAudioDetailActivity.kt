/*
 * Shows one favorited voice message with its waveform, duration and description, and plays it on
 * tap. start passes the record as a serializable extra; onCreate reloads it with findFirstData and
 * hands it to initRecord. initRecord uses the record's own path, borrows path and metadata from
 * the matching message when that file exists, or downloads. A successful download re-enters
 * initRecord with the returned record. The tap handler advances audioState and drives AudioUtil,
 * updateState mirrors the state on the icon and waveform, and the completion and stop listeners
 * reset it to stopped.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.description
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.jobs.DownloadFileJob
import com.evnovik.im.utils.AudioUtil
import com.evnovik.im.views.WaveView
import java.io.File
import kotlinx.android.synthetic.main.activity_favorite_audio_detail.*

class FavoriteAudioDetailActivity : BaseToolbarActivity() {

    // Created on first use and released in onDestroy.
    private val audioUtil: AudioUtil by lazy {
        AudioUtil(this)
    }

    // The record on screen; the click handler and the AudioUtil listeners share its audioState,
    // and it is replaced when a download succeeds.
    private var favoriteRecord: FavoriteRecord? = null


    private fun download(record: FavoriteRecord) {
        val job = DownloadFileJob(this)
        // Only success is handled: the returned record replaces favoriteRecord and goes back
        // through initRecord so that its new local path is used.
        job.downloadAudio(record, object : BaseRequestCallback<FavoriteRecord>() {
            override fun onSuccess(t: FavoriteRecord) {
                favoriteRecord = t
                initRecord(t)
            }
        })
    }

    private fun initAudio() {
        audioUtil.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            // Finishing playback returns the state to stopped, so the next tap starts from the
            // beginning through startPlay.
            favoriteRecord?.let { record ->
                record.audioState = 3
                updateState(record)

            }
        })
        audioUtil.setOnStopListener(AudioUtil.OnStopListener {
            favoriteRecord?.let { record ->
                record.audioState = 3
                updateState(record)
            }
        })
    }

    private fun initRecord(record: FavoriteRecord) {
        val localPath = record.local_path
        // Without a path of its own, the record looks up its message; if isDownload is false,
        // nothing loads and the default waveform from onCreate stays.
        if (localPath.isNullOrEmpty()) {
            val messageDao = MessageDao.getMessage(record.messageId)
            if (messageDao != null && record.isDownload) {
                // A null message path becomes an empty path, which does not exist, so that case
                // downloads.
                if (File(messageDao.local_path ?: "").exists()) {
                    record.local_path = messageDao.local_path
                    record.measureInfo = messageDao.measureInfo
                    record.fileName = messageDao.fileName
                    record.fileSize = messageDao.fileSize
                    // The non-null assertion holds because the path was just copied from a file
                    // that exists.
                    loadData(record.local_path!!, record)

                } else {
                    download(record)
                }
            } else if (record.isDownload) {
                download(record)
            }

        } else {
            loadData(localPath, record)
        }
    }

    private fun loadData(path: String, record: FavoriteRecord) {
        if (File(path).exists()) {
            // Empty measureInfo shows the default waveform; otherwise the view is cleared before
            // new bars are added so old data does not remain.
            if (record.measureInfo.isNullOrEmpty()) {
                waveView.setNormalData()
            } else {
                waveView.clear()
                waveView.addData(ChatHelper.transform(record.measureInfo!!))
            }
            tvDuration.text = DateFormatHelper.getDuration(record.duration)
            tvDescription.text = record.description()

            // Each loadData call replaces the listener; the closure keeps this path and record.
            clLayout.setOnClickListener {
                when (record.audioState) {
                    // From stopped, a tap plays the file from the start; the state is set before
                    // updateState so the icon and waveform show playing.
                    3 -> {
                        record.audioState = 1
                        audioUtil.startPlay(path)
                        updateState(record)

                    }
                    // Playing and resumed both pause.
                    1, 4 -> {
                        record.audioState = 2
                        audioUtil.pausePlay()
                        updateState(record)
                    }
                    // Here updateState runs before audioUtil.restart, so the waveform resumes
                    // first.
                    2 -> {
                        record.audioState = 4
                        updateState(record)
                        audioUtil.restart()
                    }
                }
            }
        } else {
            // If the path no longer points to a file, the audio is fetched again, but only when
            // isDownload is set.
            if (record.isDownload) {
                download(record)
            }
        }
    }


    // Audio states: 1 playing, 2 paused, 3 stopped, 4 resumed
    private fun updateState(record: FavoriteRecord) {
        when (record.audioState) {
            1 -> {
                ivPlay.isSelected = true
                // The duration is multiplied by 1000, so a duration of 5 gives 5000.
                waveView.start(record.duration.toLong() * 1000)
            }
            3 -> {
                ivPlay.isSelected = false
                waveView.stop()
            }
            4 -> {
                ivPlay.isSelected = true
                waveView.restart()
            }
            2 -> {
                ivPlay.isSelected = false
                waveView.pause()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_audio_detail)
        title = getString(R.string.Details)
        waveView.setmWaveColor(Theme.getThemeColor())
        // Needs the extra set by start, because the non-null cast fails when it is absent.
        favoriteRecord = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
        favoriteRecord?.let {
            // If findFirstData yields null, the inner let skips initRecord.
            favoriteRecord = it.findFirstData()
            waveView.setNormalData()
            favoriteRecord?.let { r ->
                initRecord(r)
            }
        }
        // The listeners read favoriteRecord when they fire, so they follow any later replacement
        // by a download.
        initAudio()
    }


    override fun onDestroy() {
        // Releases the player before the base class tears the activity down.
        audioUtil.release()
        super.onDestroy()
    }

    // Leaving the screen pauses active playback and shows the paused state, so a later tap
    // resumes via restart.
    override fun onStop() {
        super.onStop()
        favoriteRecord?.let { record ->
            if (record.audioState == 1 || record.audioState == 4) {
                record.audioState = 2
                audioUtil.pausePlay()
                updateState(record)
            }
        }
    }

    companion object {
        private const val FAVORITE_RECORD = "favorite_record"
        /**
         * Stores the record under the key that onCreate reads back.
         */
        fun start(context: Context, record: FavoriteRecord) {
            val intent = Intent(context, FavoriteAudioDetailActivity::class.java)
            intent.putExtra(FAVORITE_RECORD, record)
            context.startActivity(intent)
        }
    }
}
