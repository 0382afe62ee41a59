/*
 * Tests the data layer in three parts: the code generator's output against the committed model
 * sources, an older radioapp database reopened through UpgradeHelper, and a recording made through
 * RecordManager and read back from the database and from disk. The upgrade test first builds a
 * version-150 database with its own SQLiteOpenHelper, closes it, and then reopens the same file
 * the way the app does. The recording test drives RecordManager in the order the player uses:
 * format, start, audio, duration, stop, then naming.
 */
package com.app.radio.generator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.radio.manager.RecordManager;
import com.app.radio.models.AudioFormat;
import com.app.radio.models.DaoMaster;
import com.app.radio.models.DaoSession;
import com.app.radio.models.Record;
import com.app.radio.sync.DB;
import com.app.radio.utils.Utils;

import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The data layer: generated sources, the Record migration and a saved recording. */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    /**
     * The twelve entity, DAO, master and session classes compared file by file; a generated class
     * that is not listed here is not checked.
     */
    private static final String[] GENERATED = {"Channel", "ChannelDao", "Category", "CategoryDao", "PodcastCategory",
            "PodcastCategoryDao", "Record", "RecordDao", "Stream", "StreamDao", "DaoMaster", "DaoSession"};

    /** Generator writes every entity and DAO into its working folder, as they are committed. */
    @Test
    public void generatorWritesTheCommittedModelSources() throws Exception {
        // Made absolute before user.dir changes, so it keeps pointing into the project.
        Path committed = new File("src/main/java/com/app/radio/models").getAbsoluteFile().toPath();
        Path out = Files.createTempDirectory("generator");
        String userDir = System.getProperty("user.dir");
        // While user.dir points at the temporary folder, the test expects Generator's output under
        // it; the finally block restores the property even if generation throws.
        System.setProperty("user.dir", out.toString());
        try {
            Generator.main(new String[0]);
        } finally {
            System.setProperty("user.dir", userDir);
        }
        Path models = out.resolve("com/app/radio/models");
        for (String name : GENERATED) {
            Path file = models.resolve(name + ".java");
            assertTrue(name + " not generated", Files.isRegularFile(file));
            // The contents must match exactly, so any change in the generator's output fails here
            // with the class name as the message.
            assertEquals(name, new String(Files.readAllBytes(committed.resolve(name + ".java"))),
                    new String(Files.readAllBytes(file)));
        }
        String record = new String(Files.readAllBytes(models.resolve("Record.java")));
        // Also checks that the generated Record entity has the two fields the migration adds.
        assertTrue(record.contains("private Long duration;") && record.contains("private String date;"));
    }

    /** A "radioapp" database of schema 150 keeps its Record rows when opened as the app opens it. */
    @Test
    public void upgradeKeepsRecordRowsAndAddsTheNewColumns() {
        Context context = RuntimeEnvironment.getApplication();
        // Creates a new file at version 150. onCreate builds every current table, then replaces
        // RECORD with a column set that lacks DURATION and DATE, and inserts two rows with ids 7
        // and 9.
        SQLiteDatabase old = new SQLiteOpenHelper(context, "radioapp", null, 150) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                DaoMaster.createAllTables(new StandardDatabase(db), false);
                db.execSQL("DROP TABLE RECORD");
                db.execSQL("CREATE TABLE RECORD (_id INTEGER PRIMARY KEY, FILE_NAME TEXT, FILE_PATH TEXT,"
                        + " TUNNELING INTEGER, STREAM_TYPE INTEGER, SAMPLE_RATE_IN_HZ INTEGER, CHANNEL_CONFIG INTEGER,"
                        + " OUTPUT_ENCODING INTEGER, BUFFER_SIZE INTEGER, AUDIO_SESSION_ID INTEGER)");
                db.execSQL("INSERT INTO RECORD VALUES (7, 'Morning show', 'record1', 0, 3, 44100, 12, 2, 8192, 0)");
                db.execSQL("INSERT INTO RECORD VALUES (9, 'Evening news', 'record2', 0, 3, 22050, 4, 2, 4096, 0)");
            }

            // Never reached, because the file is new and is created directly at version 150.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        old.close();

        // Opening at DaoMaster.SCHEMA_VERSION makes the helper upgrade from 150.
        SQLiteDatabase db = new UpgradeHelper(context, "radioapp").getWritableDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, db.getVersion());
        DaoSession session = new DaoMaster(db).newSession();
        // Ordered by id, so row 7 comes first and row 9 second.
        List<Record> records = session.getRecordDao().queryBuilder().orderAsc(
                com.app.radio.models.RecordDao.Properties.Id).list();
        assertEquals(2, records.size());
        assertEquals(Long.valueOf(7), records.get(0).getId());
        assertEquals("Morning show", records.get(0).getFileName());
        assertEquals(Integer.valueOf(22050), records.get(1).getSampleRateInHz());
        // The added DURATION column has no value for migrated rows, so it reads back as null.
        assertNull(records.get(1).getDuration());
        try (Cursor cursor = db.rawQuery("SELECT * FROM RECORD LIMIT 0", null)) {
            assertTrue(Arrays.asList(cursor.getColumnNames()).containsAll(Arrays.asList("DURATION", "DATE")));
        }
        // The CHANNEL table can still be queried after the upgrade and holds no rows.
        assertEquals(0, session.getChannelDao().count());
    }

    /** A recording driven as the player drives RecordManager is saved with its duration and date. */
    @Test
    public void savedRecordReadsBackWithDurationAndDate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DB.sharedInsance().initialize(context);
        RecordManager manager = RecordManager.getInstance();
        // A one-element array, so the lambda can set the flag when the manager reports that
        // recording has finished.
        boolean[] finished = {false};
        manager.setRecordManagerInterface(() -> finished[0] = true);
        AudioFormat format = new AudioFormat();
        format.sampleRateInHz = 44100;
        format.channelConfig = android.media.AudioFormat.CHANNEL_OUT_STEREO;
        format.outputEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
        format.bufferSize = 8192;
        manager.setPlayingRadioFormat(format);

        // The first call starts recording; the second, after data and duration are given, stops it
        // and fires the callback.
        manager.changeRecordState(context);
        assertTrue(manager.getRecordState());
        // 4096 bytes of the value 3, so the final file comparison checks real content rather than
        // zeros.
        byte[] pcm = new byte[4096];
        Arrays.fill(pcm, (byte) 3);
        manager.appendBuffer(ByteBuffer.wrap(pcm));
        manager.setDuration(12_000L);
        manager.changeRecordState(context);
        assertTrue(finished[0]);
        // The record is saved only here, after the stop, with this name as its file name.
        manager.createRecord("My show");

        List<Record> records = DB.sharedInsance().getDaoSession().getRecordDao().loadAll();
        assertEquals(1, records.size());
        Record record = records.get(0);
        assertEquals("My show", record.getFileName());
        assertEquals(Long.valueOf(12_000L), record.getDuration());
        // The stored date is today's date formatted dd.MM.yyyy in the default locale.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()), record.getDate());
        assertEquals(Integer.valueOf(44100), record.getSampleRateInHz());
        // The file that Utils resolves for the record must hold exactly the appended bytes.
        assertArrayEquals(pcm, Files.readAllBytes(Utils.INSTANCE.getFile(record, context).toPath()));
    }
}
