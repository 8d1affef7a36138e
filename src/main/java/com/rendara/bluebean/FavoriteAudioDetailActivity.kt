/*
 * Shows a favourite audio record's detail screen. It reads the record from the launching intent,
 * finds a playable local file for it, and lets the user tap the layout to play, pause and resume
 * the audio while a wave view follows along. The record's audioState field is the state the parts
 * share: the tap handler, the AudioUtil completion and stop listeners, and onStop each set it,
 * then call updateState to match the play icon and wave view to it. When no local file is found
 * and the record has isDownload set, a download starts, and its success callback runs initRecord
 * again.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import base.BaseToolbarActivity

import com.rendara.aillo.common.ext.description
import com.rendara.aillo.common.utils.DateFormatHelper
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.listener.BaseRequestCallback

import helper.ChatHelper

import java.io.File

import jobs.DownloadFileJob

import utils.AudioUtil

import views.WaveView

class FavoriteAudioDetailActivity: BaseToolbarActivity() {

    companion object {
        private val FAVORITE_RECORD = "favorite_record"

        /**
         * The record travels as an intent extra under FAVORITE_RECORD, and onCreate reads it back
         * with getSerializableExtra.
         */
        fun start (context: Context, record: FavoriteRecord) {
            val intent = Intent(context, FavoriteAudioDetailActivity::class.java)
            intent.putExtra(FAVORITE_RECORD, record)
            context.startActivity(intent)
        }
    }

    private var favoriteRecord: FavoriteRecord? = null
    private val audioUtil by lazy { AudioUtil(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_audio_detail)
        setTitle(getString(R.string.Details))
        findViewById<WaveView>(R.id.waveView).setmWaveColor(Theme.themeColor)
        favoriteRecord = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
        // The intent's copy is replaced by the result of findFirstData(). If that result is null,
        // initRecord is skipped and the listeners do nothing.
        favoriteRecord = favoriteRecord?.findFirstData()
        // Draws the default wave shape, which stays until loadData has stored measureInfo to show
        // instead.
        findViewById<WaveView>(R.id.waveView).setNormalData()
        favoriteRecord?.let { initRecord(it) }
        initAudio()
    }

    private fun initAudio () {
        // Completion and stop both set state 3, so the next tap takes the startPlay branch and
        // plays from the beginning.
        audioUtil.setOnCompletionListener {
            favoriteRecord?.let {
                it.audioState = 3
                updateState(it)
            }
        }
        audioUtil.setOnStopListener {
            favoriteRecord?.let {
                it.audioState = 3
                updateState(it)
            }
        }
    }

    // 1 = playing, 2 = paused, 3 = stopped, 4 = resumed
    private fun updateState (favoriteRecord: FavoriteRecord) {
        when(favoriteRecord.audioState) {
            1 -> {
                findViewById<ImageView>(R.id.ivPlay).isSelected = true
                // The wave view receives duration times 1000, so a duration of 12 becomes 12000.
                findViewById<WaveView>(R.id.waveView).start(favoriteRecord.duration.toLong() * 1000)
            }
            2 -> {
                findViewById<ImageView>(R.id.ivPlay).isSelected = false
                findViewById<WaveView>(R.id.waveView).pause()
            }
            3 -> {
                findViewById<ImageView>(R.id.ivPlay).isSelected = false
                findViewById<WaveView>(R.id.waveView).stop()
            }
            4 -> {
                findViewById<ImageView>(R.id.ivPlay).isSelected = true
                findViewById<WaveView>(R.id.waveView).restart()
            }
        }
    }

    private fun initRecord (favoriteRecord: FavoriteRecord) {
        // A stored path goes straight to loadData, which checks that the file exists and starts a
        // download if it does not.
        if (!favoriteRecord.local_path.isNullOrEmpty()) {
            loadData(favoriteRecord.local_path!!, favoriteRecord)
            return
        }
        // With no stored path, the chat message with the same messageId is checked. If its file
        // exists, the path, waveform and file details are copied onto the record before loading.
        val message = MessageDao.getMessage(favoriteRecord.messageId)

        if (message != null && favoriteRecord.isDownload) {
            val deviceFile = File(message.local_path ?: "")
            if (deviceFile.exists()) {
                favoriteRecord.local_path = message.local_path
                favoriteRecord.measureInfo = message.measureInfo
                favoriteRecord.fileName = message.fileName
                favoriteRecord.fileSize = message.fileSize
                loadData(favoriteRecord.local_path!!, favoriteRecord)
                return
            } else {
                //下载
                download(favoriteRecord)
            }
        } else {
            // A record without isDownload and without a usable file gets no click listener, so
            // tapping does nothing.
            if (favoriteRecord.isDownload) {
                download(favoriteRecord)
            }
        }
    }

    private fun download (favoriteRecord: FavoriteRecord) {
        val downloadFileJob = DownloadFileJob(this)
        downloadFileJob.downloadAudio(favoriteRecord, object : BaseRequestCallback<FavoriteRecord>() {
            override fun onSuccess(t: FavoriteRecord) {
                // The downloaded record replaces the activity's field, so the listeners and onStop
                // act on it, and initRecord runs again to load it.
                this@FavoriteAudioDetailActivity.favoriteRecord = t
                initRecord(t)
            }
        })
    }

    private fun loadData (path: String, favoriteRecord: FavoriteRecord) {
        if (File(path).exists()) {
            // An empty measureInfo falls back to the default shape. Otherwise the stored
            // measurements go through ChatHelper.transform to become wave data.
            if (favoriteRecord.measureInfo.isNullOrEmpty()) {
                findViewById<WaveView>(R.id.waveView).setNormalData()
            } else {
                findViewById<WaveView>(R.id.waveView).clear()
                findViewById<WaveView>(R.id.waveView).addData(ChatHelper.transform(favoriteRecord.measureInfo!!))
            }
            findViewById<TextView>(R.id.tvDuration).text = DateFormatHelper.getDuration(favoriteRecord.duration)
            findViewById<TextView>(R.id.tvDescription).text = favoriteRecord.description()

            findViewById<ConstraintLayout>(R.id.clLayout).setOnClickListener {
                // States 1 and 4 pause (to 2), state 2 resumes (to 4), and state 3 starts playback
                // of path (to 1). Any other value leaves the tap with no effect.
                when(favoriteRecord.audioState) {
                    1, 4 -> {
                        favoriteRecord.audioState = 2
                        audioUtil.pausePlay()
                        updateState(favoriteRecord)
                    }
                    2 -> {
                        favoriteRecord.audioState = 4
                        updateState(favoriteRecord)
                        audioUtil.restart()
                    }
                    3 -> {
                        favoriteRecord.audioState = 1
                        audioUtil.startPlay(path)
                        updateState(favoriteRecord)
                    }
                }
            }
        } else if (favoriteRecord.isDownload) {
            //下载
            download(favoriteRecord)
        }
    }


    override fun onStop() {
        super.onStop()
        // If audio is playing, leaving the screen marks the record as paused (state 2), so
        // the next tap takes the resume branch.
        favoriteRecord?.let {
            if (it.audioState == 1 || it.audioState == 4) {
                it.audioState = 2
                audioUtil.pausePlay()
                updateState(it)
            }
        }
    }

    override fun onDestroy() {
        // The player is released before super.onDestroy runs.
        audioUtil.release()
        super.onDestroy()
    }
}
