package com.app.radio.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.preference.PreferenceManager

import com.app.radio.models.Channel
import com.app.radio.models.Record
import com.app.radio.sharing.Constant
import com.app.radio.sharing.Language
import com.app.radio.sharing.LanguageHelper
import com.app.radio.sync.DB

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Shared helpers: ad-row arithmetic, ad and rate timing, records, dates, keyboard, sizes,
 * countries and network look-ups.
 */
object Utils {

    // One ad row follows every AD_EVERY data rows.
    const val AD_EVERY = 5

    // Minimum time between two full-screen ads.
    const val AD_INTERVAL_MS = 60_000L

    // Preference (default SharedPreferences) holding when the last full-screen ad closed.
    const val INTERSTITIAL_TIME_KEY = "interstitialTime"

    // RateDialogFragment's "after_N_month" periods count N * 30 days.
    private const val MONTH_MS = 30L * 24 * 60 * 60 * 1000

    // Image base for channels whose playerNumber is not 0, as in NotificationService.getUrl.
    private const val CHANNEL_IMAGE_BASE = "https://media.radio.example/images/"

    // Ad rows inserted into a list of count items.
    fun getAdditionalCount(count: Int): Int {
        // Example: 10 items give 2 ad rows, 12 rows in all, with ads at positions 5 and 11.
        return count / AD_EVERY
    }

    fun isAdPosition(position: Int, count: Int): Boolean {
        // Every sixth row, that is positions 5, 11, 17 and so on. count plays no part.
        return (position + 1) % (AD_EVERY + 1) == 0
    }

    // Data index of a non-ad row.
    fun getRealPosition(position: Int, count: Int): Int {
        // Example: position 7 gives 7 - 1 = 6, the seventh data item.
        return position - position / (AD_EVERY + 1)
    }

    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun isNeedToShowAd(context: Context?): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean("isAdsRemoved", false)) return false
        // With no stored time, 0 is used, so the first ad is always due.
        return Date().time - preferences.getLong(INTERSTITIAL_TIME_KEY, 0L) >= AD_INTERVAL_MS
    }

    fun saveInterstitialTime(context: Context?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(INTERSTITIAL_TIME_KEY, Date().time).apply()
    }

    /**
     * True when the rate dialog was never answered, or when the period of the stored answer
     * ("rateState") has passed since "lastRateDialog".
     */
    fun isNeedToRate(context: Context): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing or unknown answer means ask now.
        val months = when (preferences.getString("rateState", null)) {
            "after_1_month" -> 1
            "after_2_month" -> 2
            "after_6_month" -> 6
            else -> return true
        }
        // months is widened to Long. 6 * MONTH_MS is about 1.55e10 ms, past the Int range. A
        // missing "lastRateDialog" counts as long past.
        return Date().time - preferences.getLong("lastRateDialog", 0L) >= months * MONTH_MS
    }

    /**
     * Removes records whose audio file is missing or empty, with their files. Records without a
     * duration (kept by the upgrade from the schema without one) stay while their file, in the
     * older location getFile gives them, can still be played.
     */
    fun deleteOldInvalidRecords(context: Context) {
        val recordDao = DB.sharedInsance().daoSession.recordDao
        for (record in recordDao.loadAll()) {
            val file = getFile(record, context)
            if (!file.exists() || file.length() == 0L) {
                file.delete()
                recordDao.delete(record)
            }
        }
    }

    // Same location rule as RecordManager.createFile and RecordPlayerFragment.getFile.
    fun getFile(record: Record, context: Context): File {
        // A record's location depends on the API level and on whether it has a duration, so all
        // three writers and readers must agree.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (record.duration == null) {
                File(Environment.getExternalStorageDirectory().absolutePath + "/records/" + record.filePath + ".pcm")
            } else {
                File(context.cacheDir.absolutePath + "/records/" + record.filePath + ".pcm")
            }
        } else {
            File(context.filesDir.absolutePath + "/" + record.filePath + ".pcm")
        }
    }

    fun hideKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus ?: View(activity)
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideFragmentKeyboard(activity: Activity, view: View?) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    fun convertDpToPixel(context: Context?, dp: Int): Int {
        val resources = context?.resources ?: Resources.getSystem()
        // Truncates: 5 dp at density 1.5 is 7.5, giving 7 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    fun getTextWidth(paint: Paint, text: String?): Float {
        return paint.measureText(text ?: "")
    }

    fun languages(context: Context): ArrayList<Language> {
        return LanguageHelper.languages(context)
    }

    /**
     * The entry whose code, name or path equals the given value (ignoring case); otherwise the
     * first entry.
     */
    fun countryForCode(languages: List<Language>, code: String): Language {
        for (language in languages) {
            if (code.equals(language.code, true) || code.equals(language.name, true) ||
                code.equals(language.path, true)) {
                return language
            }
        }
        // The list must not be empty, or this throws.
        return languages[0]
    }

    // Midnight at the start of the given day.
    fun startDay(date: Date): Date {
        // Uses the default time zone, so midnight is local midnight.
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    fun addDuration(date: Date, ms: Long): Date {
        return Date(date.time + ms)
    }

    fun addSecond(date: Date?): Date? {
        return if (date == null) null else Date(date.time + 1000)
    }

    fun dateFormat(format: String, date: Date?): String {
        return SimpleDateFormat(format).format(date)
    }

    fun getThemeColor(context: Context, attr: Int, defaultColor: Int): Int {
        val typedValue = TypedValue()
        return if (context.theme.resolveAttribute(attr, typedValue, true)) typedValue.data else defaultColor
    }

    /**
     * Blocking artwork look-up for an artist; "" when the backend knows none. Network errors
     * are thrown to the caller.
     */
    fun getChannelImageUrl(artist: String): String {
        // Blocking network I/O, so call it off the main thread. trim drops a trailing newline from
        // the body.
        val url = URL(Constant.BACKEND_URL + "artwork?artist=" + URLEncoder.encode(artist, "UTF-8"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            return connection.inputStream.bufferedReader().use { it.readText() }.trim()
        } finally {
            connection.disconnect()
        }
    }

    // Blocking download and decode; null when the data is not an image.
    fun getBitmapFromURL(url: String, context: Context): Bitmap? {
        // Blocking, so call it off the main thread. The stream is closed before disconnect.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            return connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Blocking: the image at cacheUrl when given, else the channel's own image (imagename is a
     * full URL when playerNumber is 0). Null when it cannot be had.
     */
    fun getChannelImageBitmap(channel: Channel?, cacheUrl: String, context: Context): Bitmap? {
        // A non-empty cacheUrl wins even when channel is null.
        val url = when {
            cacheUrl.isNotEmpty() -> cacheUrl
            channel == null -> return null
            channel.playerNumber == 0 -> channel.imagename
            else -> CHANNEL_IMAGE_BASE + channel.imagename
        }
        // Any failure, network or decode, comes back as null.
        return try {
            getBitmapFromURL(url, context)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
