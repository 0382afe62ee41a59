package com.app.radio.sync

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.radio.models.Category
import com.app.radio.models.CategoryDao
import com.app.radio.models.Channel
import com.app.radio.models.PodcastCategory
import com.app.radio.sharing.Constant
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Downloads categories, channels and podcasts from the backend at Constant.BACKEND_URL and stores
 * them through greenDAO. Every fetch runs on a background thread; listeners are called on the main
 * thread, and a Fragment listener only while it still has its view.
 */
class Synchronisation private constructor() {

    interface SynchronizationChannelInterface {
        fun complete(obj: Any?)
    }

    /**
     * With one thread, all requests and DB writes run one after another. A slow request delays
     * every later one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Downloads the country category (isWorld false) and the "World" category (isWorld true) with
     * their channels, stores the sync time, then broadcasts "synchronisationFinish" (also after a
     * failure, so the lists and the shimmer re-check what is stored).
     */
    fun synchronizeDefaultChannels(context: Context, channels: ArrayList<String>) {
        val appContext = context.applicationContext
        executor.execute {
            try {
                // All categories are downloaded before anything is written. A failed request
                // throws here, so nothing is stored and the sync time stays as it was.
                val answers = channels.map { JSONObject(get("channels?category=" + encode(it))) }
                val daoSession = DB.sharedInsance().daoSession
                // If parsing fails partway, greenDAO ends the transaction without marking it
                // successful. The earlier inserts and the delete are rolled back, and the
                // exception still reaches the catch below.
                daoSession.runInTx {
                    for ((index, answer) in answers.withIndex()) {
                        val json = answer.getJSONObject("category")
                        val category = Category()
                        category.id = json.getLong("id")
                        category.identifier = json.getString("name")
                        category.name = json.getString("name")
                        category.isWorld = json.getBoolean("world")
                        // Priority is the position in the given list, e.g. ["France", "World"]
                        // gives France 0 and World 1.
                        category.priority = index
                        if (category.isWorld == false) {
                            // Only one country category is kept: the country lists read the first.
                            daoSession.categoryDao.queryBuilder()
                                .where(CategoryDao.Properties.IsWorld.eq(false), CategoryDao.Properties.Id.notEq(category.id))
                                .buildDelete().executeDeleteWithoutDetachingEntities()
                        }
                        daoSession.categoryDao.insertOrReplace(category)
                        daoSession.channelDao.insertOrReplaceInTx(channelsFrom(answer.getJSONArray("channels"), category.id))
                    }
                }
                // This is reached only after the transaction succeeded, so a failed sync keeps the
                // old time and isNeedSynchronisation stays true.
                appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putLong(LAST_SYNCHRONISATION, System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The broadcast is posted to the main thread and is sent whether or not the sync
            // worked.
            mainHandler.post {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent("synchronisationFinish"))
            }
        }
    }

    /** True while the last default sync is missing or too old, or its categories are not stored. */
    fun isNeedSynchronisation(context: Context): Boolean {
        val categories = DB.sharedInsance().daoSession.categoryDao.loadAll()
        // Both a country row and a World row must exist. A row whose isWorld is null counts as
        // neither.
        return isTimeExpired(context) || categories.none { it.isWorld == false } || categories.none { it.isWorld == true }
    }

    /** True when the last default sync is too old or one of the named categories is not stored. */
    fun isNeedSynchronisation(channels: ArrayList<String>, context: Context): Boolean {
        val categories = DB.sharedInsance().daoSession.categoryDao.loadAll()
        // Names are compared case-insensitively, and only rows whose isWorld is set count.
        // Example: "france" matches a stored "France" with isWorld false.
        return isTimeExpired(context) || channels.any { name -> categories.none { it.isWorld != null && name.equals(it.name, ignoreCase = true) } }
    }

    /**
     * With 0 stored, the elapsed time is always over the interval, so the next check asks for a
     * sync.
     */
    fun changeTimeTooZero(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putLong(LAST_SYNCHRONISATION, 0).apply()
    }

    private fun isTimeExpired(context: Context): Boolean {
        val last = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(LAST_SYNCHRONISATION, 0)
        // Example: last sync at T is expired from T + 86,400,001 ms on. If the clock goes back,
        // the difference is negative and it stays valid.
        return System.currentTimeMillis() - last > SYNCHRONISATION_INTERVAL
    }

    /**
     * Downloads the genre tree: top rows get Type = type (-1) and Priority in server order, each
     * subcategory gets Type = its parent's index in that order. complete gets the top rows, or an
     * empty list on failure.
     */
    fun categorySynchronization(listener: SynchronizationChannelInterface, type: Int) = fetch(listener) {
        // Example: the third top genre (i = 2) gets Priority 2 and Type = type; its first
        // subcategory gets Priority 0 and Type 2.
        val json = JSONObject(get("categories")).getJSONArray("categories")
        val result = ArrayList<Category>()
        val rows = ArrayList<Category>()
        for (i in 0 until json.length()) {
            val top = json.getJSONObject(i)
            val category = categoryFrom(top, i, type)
            rows.add(category)
            result.add(category)
            val subcategories = top.getJSONArray("subcategories")
            for (j in 0 until subcategories.length()) {
                val subcategory = categoryFrom(subcategories.getJSONObject(j), j, i)
                subcategory.parentId = category.id
                rows.add(subcategory)
            }
        }
        // Rows are written only after the whole tree is parsed, in a single transaction.
        DB.sharedInsance().daoSession.categoryDao.insertOrReplaceInTx(rows)
        result
    }

    /** Downloads and stores the channels of a category (Cat_id = subcategoryId); complete gets them. */
    fun channelSynchronization(subcategoryId: Long?, listener: SynchronizationChannelInterface, context: Context?) = fetch(listener) {
        val channels = channelsFrom(JSONObject(get("channels?id=$subcategoryId")).getJSONArray("channels"), subcategoryId)
        DB.sharedInsance().daoSession.channelDao.insertOrReplaceInTx(channels)
        channels
    }

    /**
     * Downloads the episodes of a podcast as Channels (Cat_id = podcastId, playerNumber 0). They
     * are not stored here: complete gets the list (empty on failure) and the caller stores it.
     */
    fun podcastMedias(podcastId: Long, listener: SynchronizationChannelInterface) = fetch(listener) {
        channelsFrom(JSONObject(get("episodes?podcast=$podcastId")).getJSONArray("episodes"), podcastId)
    }

    /**
     * Downloads the top-level podcast genres and stores them as PodcastCategory rows with
     * ParentId 0 and Priroity in server order; complete gets them (empty list on failure).
     */
    fun podcastCategorySynchronisation(listener: SynchronizationChannelInterface) = fetch(listener) {
        val genres = podcastCategoriesFrom(JSONObject(get("podcasts/genres")).getJSONArray("genres"))
        // ParentId 0 marks a top-level genre.
        for (genre in genres) genre.parentId = 0L
        DB.sharedInsance().daoSession.podcastCategoryDao.insertOrReplaceInTx(genres)
        genres
    }

    /**
     * Downloads the podcasts of genre podcastId for a country code. They are not stored here:
     * complete gets the list (empty on failure) and the caller sets parentId and stores it.
     */
    fun podCastCategorySynchronisation(listener: SynchronizationChannelInterface, countryCode: String, podcastId: Long) = fetch(listener) {
        podcastCategoriesFrom(JSONObject(get("podcasts?genre=$podcastId&country=" + encode(countryCode))).getJSONArray("podcasts"))
    }

    /** Downloads the ad unit ids for this package into Constant; on failure they stay as they are. */
    fun getAdSettings(packageName: String) {
        executor.execute {
            try {
                val json = JSONObject(get("ads?package=" + encode(packageName)))
                mainHandler.post {
                    Constant.INTERSTITIAL = json.getString("interstitial")
                    Constant.REWARDED = json.getString("rewarded")
                    Constant.BANNER = json.getString("banner")
                    Constant.NATIVE = json.getString("native")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Runs load off the main thread and answers with its list, or with an empty list when it fails. */
    private fun <T> fetch(listener: SynchronizationChannelInterface, load: () -> ArrayList<T>) {
        executor.execute {
            // Only Exception is caught; an Error still ends the task.
            val result = try {
                load()
            } catch (e: Exception) {
                e.printStackTrace()
                ArrayList<T>()
            }
            answer(listener, result)
        }
    }

    /**
     * Calls complete on the main thread. A screen (Fragment) whose view is gone by then, e.g. a
     * list closed while its sync ran, gets no answer: its complete works on that view.
     */
    private fun answer(listener: SynchronizationChannelInterface, result: Any?) {
        mainHandler.post {
            // A listener that is not a Fragment is always answered.
            if (listener !is Fragment || listener.view != null) listener.complete(result)
        }
    }

    private fun categoryFrom(json: JSONObject, priority: Int, type: Int): Category {
        val category = Category()
        category.id = json.getLong("id")
        category.identifier = json.getString("name")
        category.name = json.getString("name")
        category.priority = priority
        category.type = type
        return category
    }

    /**
     * The rows are built but not stored here; callers decide.
     */
    private fun channelsFrom(json: org.json.JSONArray, categoryId: Long?): ArrayList<Channel> {
        val channelDao = DB.sharedInsance().daoSession.channelDao
        val channels = ArrayList<Channel>()
        for (i in 0 until json.length()) {
            val item = json.getJSONObject(i)
            val channel = Channel()
            channel.id = item.getLong("id")
            channel.name = item.getString("name")
            // With Android's org.json, a missing key gives null here, not an empty string.
            channel.desc = item.optString("desc", null)
            channel.urlAddress = item.getString("url")
            channel.imagename = item.getString("image")
            channel.playerNumber = 0
            // Without a server priority, a channel's position in the array is used, e.g. the
            // fourth one gets 3.
            channel.priority = item.optInt("priority", i)
            channel.cat_id = categoryId
            // A stored favorite stays a favorite when the row is replaced.
            channel.isFavorite = channelDao.load(channel.id)?.isFavorite
            channels.add(channel)
        }
        return channels
    }

    private fun podcastCategoriesFrom(json: org.json.JSONArray): ArrayList<PodcastCategory> {
        val categories = ArrayList<PodcastCategory>()
        for (i in 0 until json.length()) {
            val item = json.getJSONObject(i)
            val category = PodcastCategory()
            category.id = item.getLong("id")
            category.name = item.getString("name")
            category.description = item.optString("description", null)
            category.imageUrl = item.optString("image", null)
            category.url = item.optString("url", null)
            category.priroity = item.optInt("priority", i)
            categories.add(category)
        }
        return categories
    }

    /** Blocking GET of BACKEND_URL + path; the body as text, or an IOException unless HTTP 200. */
    private fun get(path: String): String {
        // Paths already carry their query; BACKEND_URL must end where a path can be appended.
        val connection = URL(Constant.BACKEND_URL + path).openConnection() as HttpURLConnection
        try {
            // The timeouts must be set before responseCode, which opens the connection.
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP " + connection.responseCode + " for " + path)
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // This runs on both success and the HTTP error path.
            connection.disconnect()
        }
    }

    /**
     * URLEncoder uses form encoding, e.g. "United States" becomes "United+States".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        private const val PREFERENCES = "synchronisation"
        private const val LAST_SYNCHRONISATION = "lastSynchronisation"
        // This is 86,400,000 ms, one day.
        private const val SYNCHRONISATION_INTERVAL = 24 * 60 * 60 * 1000L
        // 15 s each for connecting and for reading.
        private const val TIMEOUT = 15000

        private var instance: Synchronisation? = null

        // Synchronized so that two threads cannot create two instances, each with its own
        // executor.
        @Synchronized
        fun sharedInsance(): Synchronisation? {
            if (instance == null) {
                instance = Synchronisation()
            }
            return instance
        }
    }
}
