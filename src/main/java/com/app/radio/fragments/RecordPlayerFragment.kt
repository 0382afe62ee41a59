/*
 * Plays stored raw PCM recordings in a dialog, streaming each file through an AudioTrack from a
 * background PlayThread while the UI shows a seek bar, elapsed time, a GIF and, unless ads are
 * removed, a banner. onViewCreated loads all records and the chosen one, then playRecord builds
 * the track and starts a thread. That thread opens the file, skips to the seek bar position and
 * writes 1000-byte chunks until the stream ends, after which setToFinish either stops or moves to
 * the next record. The fragment and its threads share the track, the input stream and the flags
 * stopInputStream (chunks are written while it is true), activeInput (false once a record has
 * ended by itself) and changeSeekPosition (a pending seek). A newer PlayThread replaces the one in
 * playThread, and an older thread stops reading once it sees it was replaced.
 */
package com.app.radio.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager

import com.app.radio.R
import com.app.radio.models.Record
import com.app.radio.sharing.Constant
import com.app.radio.sync.DB
import com.app.radio.ui.swipebacklayout.SwipeBackLayout
import com.app.radio.utils.Utils
import com.app.radio.viewmodels.RecordsViewModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Date

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class RecordPlayerFragment : DialogFragment() {
    /**
     * The record being played; changed by the backward and forward buttons and by auto-advance,
     * and read on both the main and the reader thread.
     */
    private var record: Record? = null
    /**
     * Streaming track for the current record; configRecord rebuilds it on each record change, and
     * onDestroy nulls it, after which audioTrack?.write calls do nothing.
     */
    private var audioTrack: AudioTrack? = null
    /**
     * Current reader; run and setProgress compare against it by identity, so only the latest
     * thread keeps reading and runs setToFinish.
     */
    lateinit var playThread: RecordPlayerFragment.PlayThread
    /**
     * All records in loadAll order; the buttons wrap around this list, while auto-advance stops at
     * its end.
     */
    private lateinit var records: ArrayList<Record>
    /**
     * Auto-advance to the next record when one ends; saved as "isForward", which defaults to true.
     */
    private var isForwardRecord = false
    /**
     * Set by the seek bar while a thread is reading; the reading loop sees it on its next chunk,
     * reopens the stream at seekProgress and clears it.
     */
    private var changeSeekPosition = false
    /**
     * Last seek bar position as a percentage from 0 to 100; setToChangeInputPos turns it into a
     * byte offset.
     */
    private var seekProgress = 0
    private var file: File? = null
    /**
     * While true, each chunk read is written to the track; it is cleared on pause, in finishRecord
     * and in onDestroy.
     */
    var stopInputStream = true
    /**
     * False once a record ended by itself or reached 100%, which makes the play button restart
     * from the beginning instead of resuming.
     */
    var activeInput = true
    /**
     * Set on a user pause so that finishRecord keeps activeInput true and the next tap resumes
     * from the seek bar position.
     */
    private var isPause = false
    /**
     * Length of the last read: -1 after end of stream, and compared with 1000 in setToFinish.
     */
    private var count = 0
    private var gifDrawable: GifDrawable? = null
    /**
     * One stream shared by every PlayThread; run and setToChangeInputPos replace it.
     */
    private var inputStream: InputStream? = null

    /**
     * Close record player
     */
    private fun closePlayer() {
        // Slides the swipe-back layout down by its own height over 500 ms and dismisses only when
        // the animation ends; the back key uses this path too.
        val animator = ObjectAnimator.ofFloat(
            requireView().findViewById<SwipeBackLayout>(R.id.recordPlayerSwipeBackLayout),
            View.TRANSLATION_Y,
            requireView().findViewById<SwipeBackLayout>(R.id.recordPlayerSwipeBackLayout).height.toFloat()
        )
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })
        animator.duration = 500
        animator.start()
    }

    /**
     * Runs on the main thread after record changes. A null duration hides the seek bar and both
     * time labels. Otherwise the duration label is filled, the time label gets R.string.time_model
     * and the views are shown again.
     */
    fun configRecord() {
        if (record?.duration == null) {
            requireView().findViewById<SeekBar>(R.id.durationSeekBar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.time).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.duration).visibility = View.GONE
        } else {
            val date = Utils.startDay(Date())
            // The same rule applies: the hours field appears from 1 hour up. A 90-minute duration
            // is formatted as HH:mm:ss.
            if (record!!.duration.div(3600000) >= 1) {
                requireView().findViewById<TextView>(R.id.duration).text =
                    Utils.dateFormat("HH:mm:ss", Utils.addDuration(date, record!!.duration))
            } else {
                requireView().findViewById<TextView>(R.id.duration).text =
                    Utils.dateFormat("mm:ss", Utils.addDuration(date, record!!.duration))
            }
            requireView().findViewById<TextView>(R.id.time).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.time).text = getText(R.string.time_model)
            requireView().findViewById<SeekBar>(R.id.durationSeekBar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.duration).visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.recordTitle).text = record?.fileName
        requireView().findViewById<SeekBar>(R.id.durationSeekBar).progress = 0
        // Resetting to 0 means the stream reopened below starts at the new record's first byte.
        seekProgress = 0
        // The new record plays through a track made for its own format; the old track is released.
        val isPlaying = audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING
        audioTrack?.release()
        initAudioTrack()
        // The play state carries over: a record switched to while playing starts playing, and one
        // switched to while paused stays paused.
        if (isPlaying) audioTrack?.play()
        // Points the current thread at the new file and reopens the shared stream at offset 0.
        playThread.setFile(getFile())
        playThread.setToChangeInputPos()
    }

    // get file of audio record
    private fun getFile(): File {
        // From API 21 up, records without a duration are read from a "records" folder on external
        // storage and those with one from "records" in the cache directory. Older versions read
        // from the files directory root. Each name is filePath plus ".pcm".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (record?.duration == null) {
                File(Environment.getExternalStorageDirectory().absolutePath + "/records/" + record?.filePath + ".pcm")
            } else {
                File(context?.cacheDir?.absolutePath + "/records/" + record?.filePath + ".pcm")
            }
        } else {
            File(context?.filesDir?.absolutePath + "/" + record?.filePath + ".pcm")
        }
    }

    // create audio track to play record file
    private fun initAudioTrack() {
        // Builds the track from the record's stored format; record must be non-null here. Tunneled
        // records go through createHwAvSyncAudioTrackV21. Others pass the stored session id unless
        // it equals AUDIO_SESSION_ID_GENERATE. MODE_STREAM loads no data here; PlayThread pushes
        // it with write.
        record!!.let {
            if (it.tunneling) {
                audioTrack = com.app.radio.manager.helpers.AudioTrack.createHwAvSyncAudioTrackV21(
                    it.sampleRateInHz,
                    it.channelConfig,
                    it.outputEncoding,
                    it.bufferSize,
                    it.audioSessionId
                )
            } else {
                audioTrack = if (it.audioSessionId != AudioManager.AUDIO_SESSION_ID_GENERATE) {
                    AudioTrack(
                        it.streamType,
                        it.sampleRateInHz,
                        it.channelConfig,
                        it.outputEncoding,
                        it.bufferSize,
                        AudioTrack.MODE_STREAM,
                        it.audioSessionId
                    )
                } else {
                    AudioTrack(
                        it.streamType,
                        it.sampleRateInHz,
                        it.channelConfig,
                        it.outputEncoding,
                        it.bufferSize,
                        AudioTrack.MODE_STREAM
                    )
                }
            }
        }
    }

    /**
     * Load ad banner
     */
    private fun loadBanner() {
        // Called only when "isAdsRemoved" is false; shows the container, adds a new smart banner
        // AdView using Constant.BANNER and requests an ad.
        requireView().findViewById<FrameLayout>(R.id.recordPlayerAdContainer).visibility =
            View.VISIBLE
        val adRequest = AdRequest.Builder().build()
        with(AdView(context)) {
            adSize = AdSize.SMART_BANNER
            adUnitId = Constant.BANNER
            requireView().findViewById<FrameLayout>(R.id.recordPlayerAdContainer).addView(this)
            loadAd(adRequest)
        }
    }

    // start play record
    private fun playRecord() {
        // The duration label is rendered by adding the duration to the date from Utils.startDay
        // and formatting the result.
        val date = Utils.startDay(Date())
        if (record?.duration == null) {
            requireView().findViewById<SeekBar>(R.id.durationSeekBar).visibility = View.GONE
        } else {
            if (record!!.duration.div(3600000) >= 1) {
                requireView().findViewById<TextView>(R.id.duration).text =
                    Utils.dateFormat("HH:mm:ss", Utils.addDuration(date, record!!.duration))
            } else {
                requireView().findViewById<TextView>(R.id.duration).text =
                    Utils.dateFormat("mm:ss", Utils.addDuration(date, record!!.duration))
            }
        }
        // Progress is a percentage, so every offset below is the file length times progress / 100.
        requireView().findViewById<SeekBar>(R.id.durationSeekBar).max = 100

        requireView().findViewById<SeekBar>(R.id.durationSeekBar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                // Seeking applies only to records with a duration. After playback ended
                // (activeInput false), the offset is stored directly in the idle thread; for
                // example, a 2,000,000-byte file at 25% gives total 500,000. While a thread is
                // reading, the flag leaves the reopen to that thread.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    if (record?.duration != null) {
                        if (!activeInput) {
                            playThread.setTotal(
                                playThread.getFile()?.length()?.toInt()
                                    ?.times(seekBar.progress / 100.0)!!.toInt()
                            )
                            playThread.setData()
                            playThread.setProgress()
                        } else {
                            changeSeekPosition = true
                        }
                        seekProgress = seekBar.progress
                        // Elapsed time is the same percentage of the duration: a 240,000 ms record
                        // at 25% shows 60,000 ms.
                        val timeInMilliseconds = record!!.duration * seekProgress / 100
                        // Uses the HH:mm:ss format from 1 hour (3600000 ms) up.
                        if (timeInMilliseconds.div(3600000) >= 1) {
                            requireView().findViewById<TextView>(R.id.time).text =
                                Utils.dateFormat("HH:mm:ss", Utils.addDuration(date, timeInMilliseconds))
                        } else {
                            requireView().findViewById<TextView>(R.id.time).text =
                                Utils.dateFormat("mm:ss", Utils.addDuration(date, timeInMilliseconds))
                        }
                    }
                }
            })

        // start play file
        playThread = PlayThread()
        // The track exists before start, so run's first play and write have a target; run reads
        // the seek bar, which is still at 0.
        initAudioTrack()
        playThread.start()
    }

    /**
     * Set on click listeners for buttons
     *
     * @param shared preference for user preference settings
     */
    private fun setOnClickListener(shared: SharedPreferences) {
        // Toggles auto-advance and saves it at once, so the next time the player opens it uses the
        // same setting.
        requireView().findViewById<ImageView>(R.id.shuffle).setOnClickListener {
            if (isForwardRecord) {
                isForwardRecord = false
                shared.edit().putBoolean("isForward", isForwardRecord).apply()
                requireView().findViewById<ImageView>(R.id.shuffle).setImageResource(R.drawable.player_record_forward_off)
            } else {
                isForwardRecord = true
                shared.edit().putBoolean("isForward", isForwardRecord).apply()
                requireView().findViewById<ImageView>(R.id.shuffle).setImageResource(R.drawable.player_record_forward_on)
            }
        }

        requireView().findViewById<ImageView>(R.id.closeRecordPlayer).setOnClickListener { closePlayer() }
        // Three cases: playing pauses; paused resumes with a new thread; ended (activeInput false)
        // restarts from 0.
        requireView().findViewById<ImageView>(R.id.recordPlay).setOnClickListener {
            if (activeInput) {
                if (stopInputStream) {
                    requireView().findViewById<ImageView>(R.id.recordPlay).setImageResource(R.drawable.record_play_icon_pink)
                    // Only pauses the track and clears the flag. While the flag is clear, the
                    // reading loop writes nothing, and setToFinish then ends it with isPause set.
                    playThread.pauseRecord()
                    stopInputStream = false
                    isPause = true
                } else {
                    startGif()
                    requireView().findViewById<ImageView>(R.id.recordPlay).setImageResource(R.drawable.record_pause_icon_pink)
                    // Resuming builds a fresh PlayThread. run() reopens the file and skips to the
                    // current seek bar position; the old thread, once replaced, stops reading.
                    audioTrack?.play()
                    stopInputStream = true
                    isPause = false
                    playThread = PlayThread()
                    playThread.start()
                }
            } else {
                startGif()
                requireView().findViewById<ImageView>(R.id.recordPlay).setImageResource(R.drawable.record_pause_icon_pink)
                audioTrack?.play()
                stopInputStream = true
                activeInput = true
                isPause = false
                // Progress is reset before the thread starts because run takes its start offset
                // from the seek bar.
                requireView().findViewById<SeekBar>(R.id.durationSeekBar).progress = 0
                playThread = PlayThread()
                playThread.start()
            }
        }

        requireView().findViewById<ImageView>(R.id.recordBackward).setOnClickListener {
            // From the first record this wraps to the last; configRecord keeps the current play
            // state.
            val index = records.indexOf(record)
            record = if (index == 0) {
                records[records.size - 1]
            } else {
                records[index - 1]
            }
            configRecord()
        }

        requireView().findViewById<ImageView>(R.id.recordForward).setOnClickListener {
            val index = records.indexOf(record)
            // From the last record this wraps to the first, so with 5 records index 4 goes to 0.
            // Auto-advance in setToFinish does not wrap.
            record = if (index == records.size - 1) {
                records[0]
            } else {
                records[index + 1]
            }
            configRecord()
        }
    }

    /**
     * Set swipe back listener
     */
    private fun setSwipeBackListener() {
        // A completed swipe dismisses at once without closePlayer's animation; position changes
        // are ignored.
        requireView().findViewById<SwipeBackLayout>(R.id.recordPlayerSwipeBackLayout)
            .setSwipeBackListener(object : SwipeBackLayout.OnSwipeBackListener {
                override fun onViewPositionChanged(
                    mView: View?,
                    swipeBackFraction: Float,
                    swipeBackFactor: Float
                ) {
                }

                override fun onViewSwipeFinished(mView: View?, isEnd: Boolean) {
                    if (isEnd) {
                        dismiss()
                    }
                }
            })
    }

    /**
     * Start GIF animation
     */
    private fun startGif() {
        try {
            // Loads a new drawable from the asset on each call, replacing the one that
            // finishRecord pauses; on failure the error is printed and the old image stays.
            gifDrawable = GifDrawable(requireActivity().assets, "record_play.gif")
            requireView().findViewById<GifImageView>(R.id.recordPlayGif).setImageDrawable(
                gifDrawable
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Per-thread read state: total is the byte offset reached and drives the progress display,
     * size is the file length, and seekPosition is the skip rounded down to 1000 bytes.
     */
    inner class PlayThread : Thread(), Runnable {
        private var data: ByteArray? = null
        private var seekPosition: Long = 0
        private var size: Int = 0
        private var total: Int = 0
        private var file: File? = null

        /**
         * Runs on the reader thread; UI changes go through runOnUiThread.
         */
        private fun finishRecord() {
            audioTrack?.stop()
            stopInputStream = false
            gifDrawable?.pause()
            activity?.runOnUiThread {
                view?.findViewById<ImageView>(R.id.recordPlay)
                    ?.setImageResource(R.drawable.record_play_icon_pink)
            }
            seekPosition = -1
            // activeInput stays true only after a user pause that stopped below 100%; paused at
            // 40%, for example, the next tap resumes at 40%. Otherwise it becomes false and the
            // next tap restarts from the beginning.
            if (!isPause) activeInput = false
            if (view?.findViewById<SeekBar>(R.id.durationSeekBar) != null) {
                if (view?.findViewById<SeekBar>(R.id.durationSeekBar)?.progress == 100)
                    activeInput = false
            }
            try {
                audioTrack?.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

        private fun setToFinish() {
            // A clear flag (pause, or the player destroyed) or auto-advance switched off both just
            // finish.
            if (!stopInputStream) {
                finishRecord()
            } else if (isForwardRecord) {
                // A count of 1000 means the last read filled a whole chunk instead of reaching end
                // of stream, so the player finishes rather than advancing.
                if (count == 1000) {
                    finishRecord()

                } else {
                    val index = records.indexOf(record)
                    // The last record finishes instead of wrapping to the first.
                    if (index == records.size - 1) {
                        finishRecord()
                    } else {
                        record = records[index + 1]
                        // The switch runs on the main thread. configRecord rebuilds the track,
                        // then the progress is set to 0 before the new thread starts, because run
                        // takes its start offset from the seek bar.
                        activity?.runOnUiThread {
                            configRecord()
                            stopInputStream = true
                            activeInput = true
                            requireView().findViewById<SeekBar>(R.id.durationSeekBar).progress = 0
                            playThread = PlayThread()
                            playThread.start()
                        }
                    }
                }
            } else {
                finishRecord()
            }
        }

        fun getFile() = file

        fun getTotal() = total

        fun pauseRecord() {
            // Leaves the stream untouched; a later thread recovers the position from the seek bar.
            audioTrack?.pause()
            stopInputStream = false
        }

        override fun run() {
            // The new thread sets these flags itself, so a tap that arrives before run starts
            // still sees the previous values.
            stopInputStream = true
            activeInput = true
            file = this@RecordPlayerFragment.getFile()
            size = file!!.length().toInt()
            try {
                inputStream = FileInputStream(file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            seekProgress = requireView().findViewById<SeekBar>(R.id.durationSeekBar).progress
            // Example: a 1,234,567-byte file at 50% gives 617,283. total keeps that value, while
            // the skip is rounded down to 617,000 so reads stay on 1000-byte boundaries.
            seekPosition = size.toLong() * seekProgress / 100
            total = seekPosition.toInt()
            seekPosition -= (seekPosition % 1000)
            inputStream?.skip(seekPosition)
            // The buffer is as long as the file, though each read fills only its first 1000 bytes.
            data = ByteArray(file!!.length().toInt())
            try {
                // A zero-length or missing file skips both playback and setToFinish, so the UI
                // stays as it was.
                if (file!!.length() > 0) {
                    try {
                        audioTrack?.play()
                        setProgress()
                    } finally {
                        // Runs even if reading throws, so the icon, GIF and track state are always
                        // reset or the next record is started; a thread that a newer one replaced
                        // leaves them to it.
                        if (this === playThread) setToFinish()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        fun setData() {
            // Used by the seek bar after playback ended, alongside setTotal.
            data = ByteArray(file!!.length().toInt())
        }

        fun setFile(file: File?) {
            this.file = file
        }

        /**
         * Change progress seek bar depend of data length
         */
        fun setProgress() {
            // Reads the file in 1000-byte chunks, each written straight to the track. count holds
            // the last read length, so it is -1 once the stream is exhausted, which setToFinish
            // checks. A thread that a newer one replaced stops, so it never reads their shared stream.
            while (this === playThread && inputStream?.read(data!!, 0, 1000).also { count = it!! } != -1) {
                // Nothing is written while the flag is clear or the view is gone.
                if (stopInputStream && view?.findViewById<SeekBar>(R.id.durationSeekBar) != null) {
                    if (record?.duration != null) {
                        if (!changeSeekPosition) {
                            // Progress counts whole 1000-byte chunks. For a 2,000,000-byte file
                            // (2000 chunks) with total 500,000, position is 500 and progress is
                            // 25; with a 240,000 ms duration, the time shown is 500 * 240,000 /
                            // 2000 = 60,000 ms.
                            val size = file!!.length().div(1000).toInt()
                            val position = total / 1000
                            val progress = position * 100 / size
                            val timeInMilliseconds = (position * record!!.duration / size)
                            activity?.runOnUiThread {
                                view?.findViewById<SeekBar>(R.id.durationSeekBar)?.progress =
                                    progress
                                val date = Utils.startDay(Date())
                                view?.findViewById<TextView>(R.id.time)?.text =
                                    if (timeInMilliseconds.div(3600000) >= 1) {
                                        Utils.dateFormat(
                                            "HH:mm:ss",
                                            Utils.addDuration(date, timeInMilliseconds)
                                        )
                                    } else {
                                        Utils.dateFormat(
                                            "mm:ss",
                                            Utils.addDuration(date, timeInMilliseconds)
                                        )
                                    }
                            }
                        } else {
                            // A pending seek replaces the shared stream, so the next read comes
                            // from the new offset.
                            setToChangeInputPos()
                        }
                        // total advances only for records with a duration; the others play without
                        // progress updates.
                        total += count
                    }
                    audioTrack?.write(data!!, 0, count)
                }
            }
        }

        fun setToChangeInputPos() {
            // Opens a fresh stream on file and replaces the shared one. The offset uses size from
            // before it is refreshed below; with seekProgress at 0, as after configRecord, it is 0
            // either way.
            var stream: InputStream? = null
            try {
                stream = FileInputStream(file!!)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            inputStream = stream
            seekPosition = size.toLong() * seekProgress / 100
            total = seekPosition.toInt()
            seekPosition -= (seekPosition % 1000)
            inputStream?.skip(seekPosition)
            size = file!!.length().toInt()
            // Clearing the flag returns the reading loop to normal progress updates.
            changeSeekPosition = false
        }

        fun setTotal(total: Int) {
            // Sets the byte offset that the next progress computation starts from.
            this.total = total
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window animation is set here, once the dialog and its window exist.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The DialogTheme chosen here is the theme that onCreateDialog passes to its Dialog.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = object : Dialog(requireActivity(), theme) {
            // Back animates the player out through closePlayer instead of dismissing at once.
            override fun onBackPressed() {
                closePlayer()
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_record_player, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag makes a running reader stop writing to the track once the player is
        // gone; the track itself is released.
        stopInputStream = false
        audioTrack?.release()
        audioTrack = null
        // Tells the activity-scoped RecordsViewModel that the player has closed.
        val model = ViewModelProviders.of(requireActivity()).get(RecordsViewModel::class.java)
        model.setRecordPlayerOpen(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startGif()
        // Records are loaded before playRecord because auto-advance in the reader thread indexes
        // into this list.
        records = DB.sharedInsance().daoSession.recordDao.loadAll() as ArrayList<Record>
        val recordId = arguments?.getLong("recordId")
        // The record to play comes from the "recordId" argument.
        record = DB.sharedInsance().daoSession.recordDao.load(recordId)
        requireView().findViewById<TextView>(R.id.recordTitle).text = record?.fileName
        playRecord()

        val shared = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Defaults to true when the setting was never saved.
        isForwardRecord = shared.getBoolean("isForward", true)
        if (isForwardRecord) {
            requireView().findViewById<ImageView>(R.id.shuffle)
                .setImageResource(R.drawable.player_record_forward_on)
        } else {
            requireView().findViewById<ImageView>(R.id.shuffle)
                .setImageResource(R.drawable.player_record_forward_off)
        }

        // set swipe back listener
        setSwipeBackListener()

        // set on click listeners
        setOnClickListener(shared)

        // load banner
        if (!shared.getBoolean("isAdsRemoved", false)) loadBanner()
    }
}
