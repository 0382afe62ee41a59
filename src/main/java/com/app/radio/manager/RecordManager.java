/*
 * Records the playing stream as raw PCM into a file and saves its details as a Record row, through
 * one shared instance. changeRecordState starts a recording when none runs and stops it otherwise.
 * While on, appendBuffer writes each buffer through the file channel, so it needs a started
 * recording. stopRecord closes the stream and calls the listener, which must be set beforehand;
 * createRecord then reads the base name, the duration and the format given to the setters.
 */
package com.app.radio.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.app.radio.models.AudioFormat;
import com.app.radio.models.Channel;
import com.app.radio.models.Record;
import com.app.radio.sharing.DateUtils;
import com.app.radio.sync.DB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordManager {

    public interface RecordManagerInterface {
        void onFinishRecord();
    }

    private static final RecordManager sharedInstance = new RecordManager();

    private FileOutputStream fileOutputStream;
    private File destination;
    private FileChannel fileChannel;
    private AudioFormat audioFormat;
    private String filePath;
    private long duration;
    private boolean recordState = false;
    private RecordManagerInterface recordManagerInterface;

    private RecordManager() {

    }

    /**
     * From Lollipop on, files go into a records folder under the cache directory, made on first
     * use; older versions write straight into the files directory. filePath keeps only the base
     * name, with no directory or .pcm extension, and that base name is what createRecord saves.
     */
    private void createFile(Context context) {
        File directory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            directory = new File(context.getCacheDir().getAbsolutePath() + "/records");
            if (!directory.exists() && directory.mkdir()) {
                Log.e("Tag", "File created");
            }
        } else {
            directory = new File(context.getFilesDir().getAbsolutePath());
        }

        filePath = "record" + DateUtils.currentDateString();
        destination = new File(directory, filePath + ".pcm");
    }

    public static RecordManager getInstance() {
        return sharedInstance;
    }

    private void startRecord(Context context) {
        try {
            this.createFile(context);
            fileOutputStream = new FileOutputStream(destination);
        } catch (FileNotFoundException e) {
            // Nothing is recorded when the file cannot be opened: the state stays off.
            e.printStackTrace();
            return;
        }
        fileChannel = fileOutputStream.getChannel();
        // The state turns true only once the stream and its channel exist, so after a failed open
        // the next toggle tries to start again.
        recordState = true;
    }

    /**
     * Writes the buffer's remaining bytes after those written before; a write error is printed and
     * the recording goes on.
     */
    public void appendBuffer(ByteBuffer byteBuffer) {
        try {
            fileChannel.write(byteBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void changeRecordState(Context context) {
        if (!recordState) {
            this.startRecord(context);
        } else {
            this.stopRecord();
        }
    }

    public void createRecord(String fileName) {
        Record record = new Record();
        record.setFileName(fileName);
        record.setFilePath(filePath);
        record.setDuration(duration);
        // The date is kept as two-digit day, two-digit month and four-digit year joined by dots.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());
        record.setDate(currentDateandTime);
        // Every format field is read from audioFormat, so setPlayingRadioFormat must have been
        // called first.
        record.setTunneling(audioFormat.tunneling);
        record.setStreamType(audioFormat.streamType);
        record.setSampleRateInHz(audioFormat.sampleRateInHz);
        record.setChannelConfig(audioFormat.channelConfig);
        record.setOutputEncoding(audioFormat.outputEncoding);
        record.setBufferSize(audioFormat.bufferSize);
        record.setAudioSessionId(audioFormat.audioSessionId);
        DB.sharedInsance().getDaoSession().getRecordDao().insertOrReplace(record);
    }

    public boolean getRecordState() {
        return recordState;
    }

    /**
     * Uses the detected artist name when a non-empty description was detected, otherwise the
     * channel description; a null result becomes a single space, so a channel named Rock with no
     * description gives two spaces then Rock.
     */
    public String getRecordTitle() {

        Channel channel = PlayerManager.INSTANCE.getChannel();
        String lastDetectedDescription = PlayerManager.INSTANCE.getLastDetectedDescription();
        String currentSong;
        if (lastDetectedDescription != null) {
            if (lastDetectedDescription.contentEquals("")) {
                currentSong = channel.getDesc();
            } else {
                currentSong = PlayerManager.INSTANCE.getLastDetectedArtistName();
            }
        } else {
            currentSong = channel.getDesc();
        }
        if (currentSong == null) {
            currentSong = " ";
        }
        return currentSong + " " + channel.getName();
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPlayingRadioFormat(AudioFormat playingRadioFormat) {
        this.audioFormat = playingRadioFormat;
    }

    public void setRecordManagerInterface(RecordManagerInterface recordManagerInterface) {
        this.recordManagerInterface = recordManagerInterface;
    }

    public void stopRecord() {
        // Returning early when not recording makes a second stop call do nothing and keeps the
        // listener from firing twice.
        if (!recordState) return;
        recordState = false;
        try {
            // Closing the stream writes out what is left and frees its file handle.
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The listener runs only after the stream has been closed.
        recordManagerInterface.onFinishRecord();
    }
}
