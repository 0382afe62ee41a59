/*
 * Fills a channel list in which, unless ads have been removed, native ad rows are interleaved
 * among the channel rows, with Utils deciding which row positions are ads and how row positions
 * map back to channel indexes. Binding reads the shared PlayerManager state to decide whether a
 * channel row shows the playing or loading animation, and clicks hand the channel list and the
 * chosen channel to PlayerManager before informing the listener. The setters do not refresh the
 * list themselves, so updateChannels or removeAds must be called to redraw.
 */
package com.app.radio.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.app.radio.R
import com.app.radio.enums.ChannelType
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager
import com.app.radio.models.Channel
import com.app.radio.ui.GifImageView
import com.app.radio.ui.ResizeAnimationView
import com.app.radio.utils.Utils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ChannelsAdapter(val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read once at construction from the default shared preferences; afterwards only removeAds
     * changes it, so a value written elsewhere is not seen until a new adapter is made.
     */
    private var isRemoveAds: Boolean = PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("isAdsRemoved", false)

    private var channels: List<Channel> = ArrayList()
    /**
     * True when this adapter lists favorites; its rows then animate only while the player is
     * playing from the FAVORITE channel type.
     */
    private var isFavorite = false
    /**
     * Set on the first accepted click and never cleared here; until setPlayerOpen(false) is
     * called, further row clicks do nothing.
     */
    private var isPlayerOpen = false

    interface RecycleViewClickListener {
        fun onClick(position: Int?, item: Any?)
        /**
         * Called on click when ads are shown; a true result sends the click down the path that
         * only prepares the player and animates the row, without starting playback or calling
         * onClick.
         */
        fun isShowAd(channel: Channel?, position: Int): Boolean
    }

    private var recycleViewClickListener: RecycleViewClickListener? = null

    private fun startPlayerStatusAnimation(
        playerStatus: PlayerStatus,
        holder: ViewHolder
    ) {
        // IN_PROGRESS and IN_ERROR both show the loader gif, only IN_PLAY shows the resize
        // animation, and IN_STOP hides both.
        when (playerStatus) {
            PlayerStatus.IN_PLAY -> {
                holder.gifImageView.visibility = View.INVISIBLE
                holder.animatedView.visibility = View.VISIBLE
                // Transient state keeps RecyclerView from recycling this view while the animation
                // runs.
                holder.animatedView.setHasTransientState(true)
                holder.animatedView.startAnimation()
            }
            PlayerStatus.IN_PROGRESS, PlayerStatus.IN_ERROR -> {
                holder.gifImageView.visibility = View.VISIBLE
                holder.gifImageView.setGifImageResource(R.drawable.loader);
                holder.animatedView.stopAnimation()
                holder.animatedView.visibility = View.INVISIBLE
            }
            PlayerStatus.IN_STOP -> {
                holder.gifImageView.visibility = View.INVISIBLE
                holder.animatedView.stopAnimation()
                holder.animatedView.visibility = View.INVISIBLE
            }
        }
    }

    private fun stopPlayerStatusAnimation(holder: ViewHolder) {
        holder.gifImageView.visibility = View.INVISIBLE
        holder.animatedView.stopAnimation()
        holder.animatedView.visibility = View.INVISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 is a channel row and any other type becomes an ad row; the ad holder needs a
        // non-null context, so a null one crashes here.
        if (viewType == 0) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_channel, parent, false)
            return ViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ad, parent, false)
        return AdHolder(view, context!!)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Ad rows only need their request sent; load() ignores repeat binds once an ad has loaded.
        if (getItemViewType(position) != 0) {
            (viewHolder as AdHolder).load()
            return
        }
        val holder = viewHolder as ViewHolder
        val playerStatus = PlayerManager.playerStatus()
        val channel: Channel

        // Ad rows are interleaved with channels, so map the row back to its channel index
        if (isRemoveAds)
            channel = channels[position]
        else
            channel = channels[Utils.getRealPosition(position, channels.size)]
        if (channel.desc == null) {
            holder.descriptionTextView.visibility = View.GONE
        } else{
            holder.descriptionTextView.visibility = View.VISIBLE
        }
        holder.nameTextView.text = channel.name
        holder.descriptionTextView.text = channel.desc
        val imageName: String?
        imageName = if (channel.playerNumber == null || channel.playerNumber != 0) "https://cdn.example/images/" + channel.imagename else channel.imagename
        // The melody placeholder is shown first and hidden only after Picasso reports success, so
        // a failed or missing image leaves it visible.
        holder.melodyImageView.visibility = View.VISIBLE
        if (imageName != null && imageName.contains("http")) {
            holder.imageView.visibility = View.VISIBLE
            Picasso.get().load(imageName) .into(holder.imageView, object : Callback {
                override fun onSuccess() {
                    holder.melodyImageView.visibility = View.INVISIBLE
                }

                override fun onError(e: Exception) {
                    holder.imageView.visibility = View.INVISIBLE
                    holder.melodyImageView.visibility = View.VISIBLE
                }
            })
        } else {
            holder.imageView.visibility = View.INVISIBLE
            holder.melodyImageView.visibility = View.VISIBLE
        }

        // Only the row whose channel id matches the player's current channel can animate; every
        // other row, and every row while the player is not started, is reset. The !! relies on
        // PlayerManager.channel being set whenever started is true.
        if (PlayerManager.started != null && PlayerManager.started!!) {
            if (PlayerManager.channel!!.id == channel.id) {
                // In the favorites list the row animates only for FAVORITE playback; outside it,
                // WORLD, COUNTRY, CATEGORY and PODCAST playback animate the row, and any other
                // type leaves the row's views as they were.
                if (isFavorite && PlayerManager.channelType === ChannelType.FAVORITE) {
                    startPlayerStatusAnimation(playerStatus, holder)
                }
                if (isFavorite && PlayerManager.channelType !== ChannelType.FAVORITE) {
                    stopPlayerStatusAnimation(holder)
                } else if (PlayerManager.channelType != null) when (PlayerManager.channelType) {
                    ChannelType.WORLD, ChannelType.COUNTRY, ChannelType.CATEGORY, ChannelType.PODCAST -> if (!isFavorite) {
                        startPlayerStatusAnimation(playerStatus, holder)
                    }
                    else->{

                    }
                }
            } else {
                stopPlayerStatusAnimation(holder)
            }
        } else {
            stopPlayerStatusAnimation(holder)
        }

        holder.itemView.setOnClickListener {
            // Clicks do nothing without a network connection or while the player is already open.
            if (Utils.isNetworkAvailable(context!!) ) {
                if (!isPlayerOpen) {
                    isPlayerOpen = true
                    if (isRemoveAds) {
                        PlayerManager.position = position
                        // This cast requires setChannels to have received an ArrayList, otherwise
                        // the click throws ClassCastException.
                        PlayerManager.setChannels(channels as ArrayList<Channel>)
                        // When prepare returns false, playback is started explicitly here.
                        if (!PlayerManager.prepare(channel, context)) {
                            PlayerManager.start()
                        }
                        recycleViewClickListener?.onClick(channels.indexOf(channel), channel)

                        // Every row is rebound so the animation moves to the newly chosen channel.
                        notifyDataSetChanged()
                    } else {
                        // The !! requires a listener to be set whenever ads are shown;
                        // playerStatus here is the value read when the row was bound, not at click
                        // time.
                        if (recycleViewClickListener?.isShowAd(channel, position)!!) {
                            PlayerManager.position = position
                            PlayerManager.setChannels(channels as ArrayList<Channel>)
                            PlayerManager.prepare(channel, context)
                            // If the player was started and was stopped at bind time, only this
                            // row starts animating; otherwise all rows are rebound to match the
                            // new player state.
                            if (PlayerManager.started!!) {
                                if (playerStatus == PlayerStatus.IN_STOP) {
                                    holder.animatedView.visibility = View.VISIBLE
                                    holder.animatedView.setHasTransientState(true)
                                    holder.animatedView.startAnimation()
                                } else {
                                    notifyDataSetChanged()
                                }
                            } else {
                                holder.animatedView.visibility = View.VISIBLE
                                holder.animatedView.setHasTransientState(true)
                                holder.animatedView.startAnimation()
                            }
                        } else {
                            PlayerManager.position = position
                            PlayerManager.setChannels(channels as ArrayList<Channel>)

                            if (!PlayerManager.prepare(channel, context)) {
                                PlayerManager.start()
                            }
                            // The listener gets the channel's index in the channel list rather
                            // than the row position, which can differ when ad rows come before the
                            // channel.
                            recycleViewClickListener?.onClick(channels.indexOf(channel), channel)
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // With ads shown, Utils.getAdditionalCount adds the ad rows on top of the channel count.
        return if (isRemoveAds)
            channels.size
        else
            channels.size + Utils.getAdditionalCount(channels.size)
    }

    override fun getItemViewType(position: Int): Int {
        return if (isRemoveAds) {
            0
        } else {
            if (Utils.isAdPosition(position, channels.size)) 1 else 0
        }
    }

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var nameTextView: TextView = convertView.findViewById(R.id.name)
        var descriptionTextView: TextView = convertView.findViewById(R.id.description)
        var imageView : ImageView = convertView.findViewById(R.id.imageView)
        var melodyImageView : ImageView = convertView.findViewById(R.id.melody)
        var animatedView : ResizeAnimationView = convertView.findViewById(R.id.animatedView)
        var gifImageView : GifImageView = convertView.findViewById(R.id.channelErrorAnimation)
    }

    fun removeAds() {
        // Once ads are removed every row becomes a channel row and positions index channels
        // directly, so the whole list is rebound.
        isRemoveAds = true
        notifyDataSetChanged()
    }

    fun setChannels(channels: List<Channel>) {
        // The reference is stored without refreshing; call updateChannels afterwards to redraw.
        this.channels = channels
    }

    fun setFavorite(favorite: Boolean) {
        isFavorite = favorite
    }

    fun setPlayerOpen(isPlayerOpen: Boolean) {
        this.isPlayerOpen = isPlayerOpen
    }

    fun setRecycleViewClickListener(recycleViewClickListener: RecycleViewClickListener?) {
        this.recycleViewClickListener = recycleViewClickListener
    }

    fun updateChannels() {
        notifyDataSetChanged()
    }
}
