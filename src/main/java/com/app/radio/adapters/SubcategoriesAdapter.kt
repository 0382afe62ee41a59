/*
 * Lists podcast categories in a RecyclerView and, unless ads are removed, mixes ad rows in among
 * them. The ad flag is read once from default shared preferences at construction. It decides
 * whether the item count, view type and index lookup go through Utils; when ads are removed,
 * adapter positions equal list indices. Category rows mirror the global PlayerManager state,
 * drawing a loader or a playing animation on the row whose id matches the current channel's
 * cat_id. Clicks go to a listener that must be registered before any row is clicked.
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
import com.app.radio.models.PodcastCategory
import com.app.radio.ui.GifImageView
import com.app.radio.ui.ResizeAnimationView
import com.app.radio.utils.Utils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class SubcategoriesAdapter internal constructor(private val context: Context)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty and is replaced as a whole by setPodcastCategories.
     */
    private var categories: List<PodcastCategory>
    private var subcategoriesAdapterClickListener: SubcategoriesAdapterClickListener? = null
    /**
     * Copy of the "isAdsRemoved" preference taken at construction; afterwards only removeAds
     * changes it.
     */
    private var isRemoveAds: Boolean

    init {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context)
        this.categories = ArrayList()
        this.isRemoveAds = sharedPrefs.getBoolean("isAdsRemoved", false)
    }

    override fun getItemCount(): Int {
        // With ads, Utils.getAdditionalCount adds extra rows for the current list size; without
        // them, 7 categories give exactly 7 rows.
        return if (isRemoveAds) categories.size else categories.size + Utils.getAdditionalCount(categories.size)
    }

    /**
     * Type 0 is a category row and 1 an ad row; onCreateViewHolder and onBindViewHolder both
     * branch on these two values.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            isRemoveAds -> 0
            Utils.isAdPosition(position, categories.size) -> 1
            else -> 0
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        if (viewType == 0) {
            val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_channel, viewGroup, false)
            viewHolder = ViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_ad, viewGroup, false)
            viewHolder = AdHolder(itemView, context)
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Recomputing the type here keeps the cast below in step with the holder that
        // onCreateViewHolder made for this position.
        if (getItemViewType(position) == 0) {
            val holder = viewHolder as ViewHolder
            val playerStatus = PlayerManager.playerStatus()

            // Ad rows take up adapter positions, so with ads the position is mapped back to a list
            // index; without ads, position 3 reads categories[3].
            val selectedCategory = if (isRemoveAds) categories[position] else categories[Utils.getRealPosition(position, categories.size)]
            // Holders are recycled, so visibility is set in both branches rather than only hidden
            // when there is no description.
            if (selectedCategory.description == null) {
                holder.descriptionTextView.visibility = View.GONE
            } else {
                holder.descriptionTextView.visibility = View.VISIBLE
            }

            holder.nameTextView.text = selectedCategory.name
            holder.descriptionTextView.text = selectedCategory.description

            val logoURL = selectedCategory.imageUrl
            // The melody image is a placeholder: it is shown on every bind and hidden only when
            // Picasso reports success, so a failed or missing logo leaves it visible.
            holder.melodyImageView.visibility = View.VISIBLE
            // Only URLs containing "http" are loaded; anything else, including null, hides the
            // image view.
            if (logoURL != null && logoURL.contains("http")) {
                holder.imageView.visibility = View.VISIBLE
                Picasso.get().load(logoURL).into(holder.imageView, object : Callback {
                    override fun onSuccess() {
                        holder.melodyImageView.visibility = View.INVISIBLE
                    }

                    override fun onError(e: Exception) {

                    }
                })
            } else {
                holder.imageView.visibility = View.INVISIBLE
            }

            // The indicator appears only when playback has started and the current channel belongs
            // to this category.
            if (PlayerManager.started != null && PlayerManager.started!! && PlayerManager.channel!!.cat_id == selectedCategory.id) {
                if (PlayerManager.channelType == ChannelType.PODCAST) {
                    // Loading and error share the loader gif; a status not listed here leaves the
                    // views as the recycled holder had them.
                    when (playerStatus) {
                        PlayerStatus.IN_PROGRESS, PlayerStatus.IN_ERROR -> {
                            holder.gifImageView.visibility = View.VISIBLE
                            holder.gifImageView.setGifImageResource(R.drawable.loader)
                            holder.animatedView.stopAnimation()
                            holder.animatedView.visibility = View.INVISIBLE
                        }
                        // Transient state asks RecyclerView not to recycle this view normally
                        // while its animation runs.
                        PlayerStatus.IN_PLAY -> {
                            holder.gifImageView.visibility = View.INVISIBLE
                            holder.animatedView.visibility = View.VISIBLE
                            holder.animatedView.setHasTransientState(true)
                            holder.animatedView.startAnimation()
                        }
                        PlayerStatus.IN_STOP -> {
                            holder.gifImageView.visibility = View.INVISIBLE
                            holder.animatedView.stopAnimation()
                            holder.animatedView.visibility = View.INVISIBLE
                        }
                        else -> {
                        }
                    }
                } else {
                    // Other channel types and other categories reset both indicators, so a reused
                    // holder never keeps a previous row's animation.
                    holder.gifImageView.visibility = View.INVISIBLE
                    holder.animatedView.stopAnimation()
                    holder.animatedView.visibility = View.INVISIBLE
                }
            } else {
                holder.gifImageView.visibility = View.INVISIBLE
                holder.animatedView.stopAnimation()
                holder.animatedView.visibility = View.INVISIBLE
            }



            // Passes the ad flag as it is at click time; clicking throws if no listener was
            // registered.
            holder.itemView.setOnClickListener {
                subcategoriesAdapterClickListener!!.onClick(selectedCategory, isRemoveAds)
            }

        } else {
            val adHolder = viewHolder as AdHolder
            adHolder.load()
        }
    }

    /**
     * Replaces the list by reference without notifying the RecyclerView, so the shown rows change
     * only after a later refresh.
     */
    fun setPodcastCategories(podcastCategories: List<PodcastCategory>) {
        this.categories = podcastCategories
    }

    fun setRecycleViewClickListener(subcategoriesAdapterClickListener: SubcategoriesAdapterClickListener?) {
        this.subcategoriesAdapterClickListener = subcategoriesAdapterClickListener
    }

    /**
     * Removing ads changes the row count and every position mapping, so the whole data set is
     * refreshed.
     */
    fun removeAds() {
        isRemoveAds = true
        notifyDataSetChanged()
    }

    internal class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var nameTextView: TextView = convertView.findViewById<TextView>(R.id.name)
        var descriptionTextView: TextView = convertView.findViewById<TextView>(R.id.description)
        var imageView: ImageView = convertView.findViewById<ImageView>(R.id.imageView)
        var melodyImageView: ImageView = convertView.findViewById<ImageView>(R.id.melody)
        var animatedView: ResizeAnimationView = convertView.findViewById<ResizeAnimationView>(R.id.animatedView)
        var gifImageView: GifImageView = convertView.findViewById<GifImageView>(R.id.channelErrorAnimation)
    }

    interface SubcategoriesAdapterClickListener {
        fun onClick(podcastCategory: PodcastCategory, isRemoveAds: Boolean)
    }
}
