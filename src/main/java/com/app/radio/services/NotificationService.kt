/*
 * A bound service that shows a media notification for the selected radio channel and keeps it in
 * step with the shared PlayerManager. Callers bind through LocalBinder and then call start with
 * the current channel and the channel list. buildNotification turns the cached title, description
 * and bitmap into metadata for a MediaNotificationManager, which it creates once and wires to
 * previous, next and play-pause callbacks. Local "playerManagerEvents" broadcasts reach update,
 * which rebuilds only when the player status or stream URL has changed. update does nothing until
 * start has set a current channel and a non-empty list.
 */
package com.app.radio.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.radio.activities.HomeActivity
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager
import com.app.radio.models.Channel
import com.app.radio.sharing.notification.MediaNotificationManager
import com.app.radio.utils.Utils
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.R
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class NotificationService : Service() {


    /**
     * The channel the notification shows. start replaces it only when the id differs, and
     * previous/next set it after their artwork loads. buildNotification dereferences it with !!,
     * so it must be set before any build.
     */
    internal var currentChannel: Channel? = null
    /**
     * The order that previous and next walk through. Every call to start replaces it.
     */
    var channelList:List<Channel> = mutableListOf()
    private val mBinder = LocalBinder()
    /**
     * Together with currentTitle and currentDescription, this is the cached content that update
     * and the player notification adapter reuse when they rebuild without new arguments.
     */
    var currentBitmap: Bitmap? = null
    var currentTitle: String? = null
    var currentDescription: String? = null
    private var playerNotificationManager: PlayerNotificationManager? = null
    /**
     * The player status that update saw last. It starts as null, so the first update counts as a
     * change unless playerStatus() is also null.
     */
    private var lastStatus: PlayerStatus? = null
    /**
     * Created on the first buildNotification call. deleteNotification sets it back to null, so the
     * next build creates a fresh manager and wires its callbacks again.
     */
    private var mMediaNotificationManager: MediaNotificationManager? = null
    // Picasso holds its Target weakly, so the pending artwork target is kept here.
    private var imageTarget: Target? = null

    /**
     * Every broadcast received here calls update, whatever the intent carries; update decides
     * whether anything is rebuilt.
     */
    private val playManagerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update()
        }
    }
    override fun onCreate() {
        super.onCreate()
        // This is registered with LocalBroadcastManager, so only broadcasts from inside the app
        // arrive. onDestroy unregisters it.
        val filter = IntentFilter("playerManagerEvents")
        LocalBroadcastManager.getInstance(this).registerReceiver(playManagerReceiver, filter)

    }

    inner class LocalBinder : Binder() {
        //we added this custom method which will return our service
        //so that once this activity bind with Service we can access service methods
        val service: NotificationService
            get() = this@NotificationService
    }

    /**
     * The metadata comes from the arguments, but the channel id is always read from the
     * currentChannel field. A call made before currentChannel is set throws at setChannelId.
     */
    private fun buildNotification(
        title: String?,
        description: String?,
        bitmap: Bitmap?

    ) {

           val metadata = getMetadata(title, description, bitmap)
            if (mMediaNotificationManager == null) {
                mMediaNotificationManager = MediaNotificationManager(baseContext)
                // The callbacks are attached only when the manager is created. Later builds reuse
                // the same manager and the same callbacks.
                mMediaNotificationManager?.setMediaNotificationManagerInterface(object :
                    MediaNotificationManager.MediaNotificationManagerInterface {
                    override fun previous(notificationManager: MediaNotificationManager) {


                        val playingChannel = PlayerManager.channel
                        // There is no wrap-around. In a list of three, index 0 stays at 0 and
                        // index 2 moves to 1.
                        var currIndex = channelList.indexOf(playingChannel)
                        if(currIndex!=0){
                            currIndex = currIndex-1
                        }
                        val currentChannel = channelList[currIndex]
                        // PlayerManager.start is called only when prepare returns false.
                        if (!PlayerManager.prepare(currentChannel, this@NotificationService)) {
                            PlayerManager.start()
                        }
                        // The broadcast carries the new channel's id under "id", so listeners can
                        // follow the switch made from the notification.
                        val intent = Intent(NOTIFICAITON_CHANGE)
                        intent.putExtra("id",currentChannel?.id)
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                        // The channel image is loaded off the main thread. The cached title,
                        // description, bitmap and channel are then updated on the main thread
                        // before the notification is rebuilt, so later update() calls reuse the
                        // new values.
                        GlobalScope.launch(Dispatchers.Main) {
                            // The image fetch runs on the IO dispatcher and is awaited inside a
                            // Main coroutine, so the main thread is not blocked while the image
                            // loads.
                            currentBitmap = async(Dispatchers.IO) {
                                Utils.getChannelImageBitmap(currentChannel,"",this@NotificationService)
                            }.await()
                            currentTitle = currentChannel.name
                            currentDescription = currentChannel.desc
                            this@NotificationService.currentChannel = currentChannel
                             makeNotification(currentChannel.name,currentChannel.desc,currentChannel,currentBitmap)

                        }


                    }

                    // This callback only sends NOTIFICAITON_CHANGE without an "id" extra; it does
                    // not call PlayerManager itself.
                    override fun playPause(notificationManager: MediaNotificationManager) {
                        val intent = Intent(NOTIFICAITON_CHANGE)
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                    }

                    override fun next(notificationManager: MediaNotificationManager) {

                        val playingChannel = PlayerManager.channel
                        var currIndex = channelList.indexOf(playingChannel)
                        // This mirrors previous. At the last index the selection stays put: with
                        // size 3, index 2 stays 2 and index 0 moves to 1.
                        if(currIndex!=channelList.size-1){
                            currIndex = currIndex+1
                        }
                        val currentChannel = channelList[currIndex]
                        if (!PlayerManager.prepare(currentChannel, this@NotificationService)) {
                            PlayerManager.start()
                        }
                        val intent = Intent(NOTIFICAITON_CHANGE)
                        intent.putExtra("id",currentChannel.id)
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                        GlobalScope.launch(Dispatchers.Main) {
                            currentBitmap = async(Dispatchers.IO) {
                                Utils.getChannelImageBitmap(currentChannel,"",this@NotificationService)
                            }.await()
                            currentTitle = currentChannel.name
                            currentDescription = currentChannel.desc
                            this@NotificationService.currentChannel = currentChannel
                            makeNotification(currentChannel.name,currentChannel.desc,currentChannel,currentBitmap)

                        }

                    }


                })
            }
            mMediaNotificationManager?.setChannelId(currentChannel!!.id)
            mMediaNotificationManager?.setMetadata(metadata)
            // The notification is started with this service as the context, after the channel id
            // and metadata have been set.
            mMediaNotificationManager?.startNotification(this)


    }

    /**
     * Supplies the custom actions for the PlayerNotificationManager built in
     * initPlayerNotificationManager. All four actions share one PendingIntent that broadcasts
     * "Favorite" to this package.
     */
    private fun getActionReceiver(): PlayerNotificationManager.CustomActionReceiver {
        return object : PlayerNotificationManager.CustomActionReceiver {
            override fun createCustomActions(
                context: Context,
                instanceId: Int
            ): Map<String, NotificationCompat.Action> {
                val actions: MutableMap<String, NotificationCompat.Action> =
                    HashMap()
                val intent = Intent("Favorite").setPackage(packageName)
                // FLAG_CANCEL_CURRENT cancels a matching PendingIntent that already exists before
                // a new one is made. The instanceId is used as the request code.
                val pendingIntent =
                    PendingIntent.getBroadcast(context, instanceId, intent, PendingIntent.FLAG_CANCEL_CURRENT)

// Create custom actions...
                val actionPlay =
                    NotificationCompat.Action(R.drawable.exo_icon_play, "com.google.android.exoplayer.play", pendingIntent)
                val actionPause =
                    NotificationCompat.Action(R.drawable.exo_icon_pause, "com.google.android.exoplayer.pause", pendingIntent)
                val actionPrev =
                    NotificationCompat.Action(R.drawable.exo_icon_previous, "com.google.android.exoplayer.prev", pendingIntent)

                val actionNext =
                    NotificationCompat.Action(R.drawable.exo_icon_next, "com.google.android.exoplayer.next", pendingIntent)



                actions["com.google.android.exoplayer.play"] = actionPlay
                actions["com.google.android.exoplayer.pause"] = actionPause
                actions["com.google.android.exoplayer.prev"] = actionPrev
                actions["com.google.android.exoplayer.next"] = actionNext


                return actions
            }

            /**
             * The order is always prev, then play or pause, then next. While playWhenReady is true
             * the list is prev, pause, next; otherwise it is prev, play, next.
             */
            override fun getCustomActions(player: Player): List<String> {
                val actions: MutableList<String> = ArrayList()
                actions.add("com.google.android.exoplayer.prev")
                if (player.playWhenReady) {
                    actions.add("com.google.android.exoplayer.pause")
                } else {
                    actions.add("com.google.android.exoplayer.play")
                }
                actions.add("com.google.android.exoplayer.next")
                return actions
            }

            override fun onCustomAction(player: Player, action: String, intent: Intent) {

            }
        }
    }

    private fun getMetadata(title: String?, description: String?, bitmap: Bitmap?): MediaMetadataCompat {
        return MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap).build()
    }

    /**
     * Writes a loaded bitmap into the channelImage view through RemoteViews' reflective
     * "setBitmap" call. Prepare and failure events change nothing.
     */
    private fun getTarget(rv: RemoteViews): Target {
        return object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable) {}
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                rv.setBitmap(com.app.radio.R.id.channelImage, "setBitmap", bitmap)
            }

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {}
        }
    }

    /**
     * A playerNumber of 0 means imagename is used as it is. Otherwise imagename is appended to the
     * fixed image base address, so "a.png" becomes that base followed by "a.png". The channel must
     * be non-null.
     */
    private fun getUrl(channel: Channel?): String {
        return if(channel!!.playerNumber != null && channel.playerNumber.toInt() == 0) {
            channel.imagename
        } else {
            "https://media.radio.example/images/" + channel.imagename
        }
    }

    /**
     * The adapter reads the cached fields at the moment the notification is drawn.
     * getCurrentContentTitle throws while currentTitle is null, and the large icon is returned
     * directly without using the callback.
     */
    private fun initPlayerNotificationManager(){
        val adapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun getCurrentContentTitle(player: Player): String {

                return currentTitle!!
            }

            override fun createCurrentContentIntent(player: Player): PendingIntent? {
                val windowIndex = player.currentWindowIndex
                val intent = Intent(this@NotificationService, HomeActivity::class.java)
                val taskStackBuilder = TaskStackBuilder.create(this@NotificationService)
                taskStackBuilder.addNextIntentWithParentStack(intent)
                // The window index is used as the request code, and FLAG_UPDATE_CURRENT refreshes
                // the extras of an existing matching PendingIntent.
                return taskStackBuilder.getPendingIntent(windowIndex, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            override fun getCurrentContentText(player: Player): String? {
                return currentDescription
            }

            override fun getCurrentLargeIcon(
                player: Player,
                callback: PlayerNotificationManager.BitmapCallback
            ): Bitmap? {
                return currentBitmap
            }
        }
        playerNotificationManager =
            PlayerNotificationManager(
                this,
                "inoutchannel",
                1,
                adapter,
                getActionReceiver()
            )
        playerNotificationManager?.setPlayer(PlayerManager.exoPlayer)
        playerNotificationManager?.setUsePlayPauseActions(false)
        // Creates a notification channel under the same "inoutchannel" id, using the library's
        // string resources for its name and description.
        PlayerNotificationManager.createWithNotificationChannel(
            this,
            "inoutchannel",
            R.string.exo_download_notification_channel_name,
            R.string.exo_controls_fullscreen_enter_description,
            1,
            adapter
        )
    }
    /**
     * The title argument is used only when no image is fetched. When Picasso loads the image, the
     * title shown is currentChannel?.name instead.
     */
    fun makeNotification(
        title: String?,
        description: String?,
        currentChannel:Channel?,
        customBitmap: Bitmap?
    ){
        // Without a bitmap passed in, the channel artwork is loaded first; a caller's bitmap is
        // used as it is.
        if (customBitmap == null) {
            val target = object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable) {}
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        buildNotification(currentChannel?.name,description,bitmap)
                }

                // Artwork that cannot be loaded leaves the notification without it.
                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    buildNotification(currentChannel?.name, description, null)
                }
            }
            // A new load replaces the previously held target.
            imageTarget = target
           val imageUrl = getUrl(currentChannel)
            // A URL without "http" skips the fetch, so the notification is built without an image.
            // This can only happen when playerNumber is 0, because the prefixed address always
            // contains "http".
            if(!imageUrl.contains("http")){
                buildNotification(title,description,customBitmap)
            }else
                Picasso.get().load(imageUrl).into(target)
        } else {
            buildNotification(title, description, customBitmap)
        }
    }
    /**
     * Builds a foreground notification with a custom RemoteViews layout and creates the
     * "inoutchannel" channel first on Android O and later.
     */
    private  fun showNotification(
    ) {
        // make notification channel for Android O
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "inoutchannel",
                "Music",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = ""
            channel.enableLights(false)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(this, "inoutchannel")
        val intent = Intent(this, HomeActivity::class.java)
        // HomeActivity receives the channel id and an isNotification flag when the user opens it
        // from the notification.
        intent.putExtra("id",currentChannel?.id)
        intent.putExtra("isNotification",true)
        val stackBuilder: androidx.core.app.TaskStackBuilder = androidx.core.app.TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(intent)
        val pendingIntent =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        val view = RemoteViews(packageName, com.app.radio.R.layout.layout_notification)

        builder.setCustomContentView(view)
            .setSmallIcon(com.app.radio.R.drawable.ic_notification)
            .setChannelId("inoutchannel")
            .setContentIntent(pendingIntent)

       val notification =  builder.build()

        val mainHandler = Handler(Looper.getMainLooper())
        // The Picasso load is posted to the main looper. Its RemoteViews target updates the
        // notification with id NOTIFICATION_ID once the image arrives.
        mainHandler.post {

            Picasso.get()
                .load(getUrl(currentChannel))
                .into(view, com.app.radio.R.id.channelImage, NOTIFICATION_ID, notification)


        }


        // The notification goes up right away, so it can appear before the channel image has
        // loaded.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Cancels the notification through the manager but keeps the manager, so later builds reuse it
     * and its callbacks.
     */
    fun cancelNotification(){
        if(mMediaNotificationManager != null)
        mMediaNotificationManager?.cancelNotificationKeepPlaying()
    }
    /**
     * Unlike cancelNotification, this also drops the manager, so the next buildNotification
     * creates and wires a new one.
     */
    fun deleteNotification(){
        if(mMediaNotificationManager != null)
            mMediaNotificationManager?.cancelNotification()
        mMediaNotificationManager = null
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playManagerReceiver)

    }

    /**
     * A null channelList throws here. The list, title and description are always stored, but a
     * rebuild happens only for a new channel. Calling start again with the same channel id keeps
     * the old bitmap and does not rebuild.
     */
    fun start(
        title: String?,
        description: String?,
        bitmap: Bitmap?,
        channel: Channel,
        channelList: List<Channel>?
    ){
        this.channelList = channelList!!
        this.currentTitle = title
        this.currentDescription = description
        if(currentChannel!=null){
            if (currentChannel!!.id != channel.id) {
                currentChannel = channel
                currentBitmap = bitmap
                buildNotification(title, description, bitmap)

            }
        }else{

            currentChannel = channel
            currentBitmap = bitmap
            buildNotification( title, description, bitmap)

        }
    }
    /**
     * Rebuilds when the player status has changed, or when both URLs are known and differ. For
     * example, with the same status, a current URL of a and a player URL of b, it rebuilds. Only
     * the status is recorded, so a URL mismatch triggers again on every event until currentChannel
     * changes.
     */
    fun update(){
        val currentUrl = currentChannel?.urlAddress
        val playerUrl = PlayerManager.channel?.urlAddress
        if(lastStatus != PlayerManager.playerStatus() || (currentUrl != null && playerUrl!=null && currentUrl != playerUrl)){
            lastStatus = PlayerManager.playerStatus()
            // Handler() binds to the calling thread's looper. The rebuild is posted, and the
            // channel and list guard is checked when the post runs, not when it is queued.
            Handler().post {
                if(currentChannel!=null && channelList.isNotEmpty()){
                    buildNotification(
                        currentTitle,
                        currentDescription,
                        currentBitmap
                    )
                }

            }
        }
    }

    companion object{
        /**
         * The action broadcast by the previous, next and play-pause callbacks. It is declared with
         * var, so other code can reassign it.
         */
        var NOTIFICAITON_CHANGE = "com.lastthink.notificationchange"
        /**
         * Shared by startForeground and Picasso's RemoteViews target in showNotification, so the
         * image update reaches the same notification.
         */
        private const val NOTIFICATION_ID = 413
    }
}
