/*
 * Binds a list of podcast categories to a RecyclerView and mixes in ad rows unless ads were
 * removed. The ad flag decides the item count, the view types and how an adapter position maps
 * back to a category index through Utils. It is read from default shared preferences at
 * construction and can later be switched by removeAds. Each category row shows its name, an icon
 * picked by index and, for the row whose id matches podcastId, a loader or animation driven by
 * PlayerManager's status. setCategories must run before the list is laid out, and a tap records
 * the row's id and forwards the category and ad flag to the registered listener.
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
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager
import com.app.radio.models.PodcastCategory
import com.app.radio.ui.GifImageView
import com.app.radio.ui.ResizeAnimationView
import com.app.radio.utils.Utils

class PodcastAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callback for row taps; it also receives the current ad flag so the receiver can act on it.
     */
    interface PodcastAdapterInterface {
        fun onClick(podcastCategory: PodcastCategory, isRemoveAds: Boolean)
    }

    private var podcastAdapterInterface: PodcastAdapterInterface? = null
    private var podcastCategories: ArrayList<PodcastCategory>? = null
    /**
     * Id of the row treated as the current podcast; it starts at 0 and changes through
     * setPodcastId or a tap.
     */
    private var podcastId = 0L
    /**
     * Once true, it stays true in this class, since only removeAds changes it after init.
     */
    private var isRemoveAds = false

    init {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        isRemoveAds = sharedPreferences.getBoolean("isAdsRemoved", false)
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // View type 0 is a category row; any other value gets an ad row.
        return if (viewType == 0) {
            val view: View = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_podcast, viewGroup, false)
            PodcastHolder(view)
        } else {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_ad, viewGroup, false)
            AdHolder(view, context)

        }
    }

    /**
     * With ads removed every position is a category row, so the Utils check is skipped entirely.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isRemoveAds) {
            0
        } else {
            if (Utils.isAdPosition(
                    position,
                    podcastCategories!!.size
                )
            ) 1 else 0
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Ad rows only call load; everything below applies to category rows.
        if (getItemViewType(position) == 0) {
            val podcastHolder = holder as PodcastHolder
            // With ads on, adapter positions include ad slots, so getRealPosition translates the
            // position into a list index before lookup.
            val podcastCategory = if (isRemoveAds) {
                podcastCategories!![position]
            } else {
                podcastCategories!![Utils.getRealPosition(
                    position,
                    podcastCategories!!.size
                )]
            }

            podcastHolder.configure(podcastCategory)
            podcastHolder.category = podcastCategory
            // The icon index always comes from getRealPosition, whatever the ad flag.
            setPodcastImage(podcastHolder, Utils.getRealPosition(position, podcastCategories!!.size))
            // Only the current row reflects player status, and the four named statuses each set
            // both the gif and the animation view.
            if (podcastId == podcastCategory.id) {
                when (PlayerManager.playerStatus()) {
                    PlayerStatus.IN_PROGRESS -> {
                        podcastHolder.gifImageView.visibility = View.VISIBLE
                        podcastHolder.gifImageView.setGifImageResource(R.drawable.loader)
                        podcastHolder.resizeAnimationView.visibility = View.INVISIBLE
                        podcastHolder.resizeAnimationView.stopAnimation()
                    }
                    PlayerStatus.IN_PLAY -> {
                        podcastHolder.gifImageView.visibility = View.INVISIBLE
                        podcastHolder.resizeAnimationView.visibility = View.VISIBLE
                        // Marks the row as having transient state while the animation plays.
                        podcastHolder.resizeAnimationView.setHasTransientState(true)
                        podcastHolder.resizeAnimationView.startAnimation()
                    }
                    PlayerStatus.IN_STOP -> {
                        podcastHolder.gifImageView.visibility = View.INVISIBLE
                        podcastHolder.resizeAnimationView.visibility = View.INVISIBLE;
                        podcastHolder.resizeAnimationView.stopAnimation()
                    }
                    // An error shows the same loader gif as IN_PROGRESS; any status outside these
                    // four leaves the views as the recycled holder had them.
                    PlayerStatus.IN_ERROR -> {
                        podcastHolder.gifImageView.visibility = View.VISIBLE
                        podcastHolder.gifImageView.setGifImageResource(R.drawable.loader)
                        podcastHolder.resizeAnimationView.visibility = View.INVISIBLE;
                        podcastHolder.resizeAnimationView.stopAnimation()
                    }
                    else -> {
                    }
                }
            } else {
                // Holders are reused, so non-current rows must explicitly hide and stop any
                // indicator left from a previous binding.
                podcastHolder.gifImageView.visibility = View.INVISIBLE
                podcastHolder.resizeAnimationView.visibility = View.INVISIBLE
                podcastHolder.resizeAnimationView.stopAnimation()
            }

            // The listener captures this binding's category, so a rebound holder gets a fresh
            // listener.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Throws if the category id is null. It updates podcastId without notifying,
                    // so other rows' indicators change only when they are next bound.
                    podcastId = podcastCategory.id!!
                    if (podcastAdapterInterface != null)
                        podcastAdapterInterface!!.onClick(podcastCategory, isRemoveAds)
                }
            })
        } else {
            val adHolder = holder as AdHolder
            adHolder.load()
        }
    }

    // Extra slots are reserved for ads unless ads were removed
    override fun getItemCount(): Int {
        // Throws if setCategories was never called or was passed null.
        return if (isRemoveAds) podcastCategories!!.size else podcastCategories!!.size + Utils.getAdditionalCount(
            podcastCategories!!.size
        )
    }

    /**
     * Caches the row's views once so binding does only assignments.
     */
    class PodcastHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val podcastTitle: TextView = itemView.findViewById(R.id.podcastTitle)
        var podcastIcon: ImageView = itemView.findViewById(R.id.podcastIcon)
        var category: PodcastCategory? = null
        var resizeAnimationView: ResizeAnimationView =
            itemView.findViewById(R.id.podcastAnimatedView)
        var gifImageView: GifImageView = itemView.findViewById(R.id.podcastErrorGif)

        fun configure(podcastCategory: PodcastCategory) {
            podcastTitle.text = podcastCategory.name
        }
    }

    /**
     * Maps list indices 0 to 18 to fixed category icons; any other index leaves the image the
     * holder already had.
     */
    private fun setPodcastImage(podcastHolder: PodcastHolder, position: Int) {
        when (position) {
            0 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_art)
            }
            1 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_comedy)

            }
            2 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_education)

            }
            3 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_family)
            }
            4 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_film_tv)
            }
            5 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_music)

            }
            6 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_religion)
            }
            7 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_technology)

            }
            8 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_business)

            }
            9 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_society)
            }
            10 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_fiction)
            }
            11 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_history)

            }
            12 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_true_crime)

            }
            13 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_news)
            }
            14 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_leisure)
            }
            15 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_government)

            }
            16 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_health)
            }
            17 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_science)

            }
            18 -> {
                podcastHolder.podcastIcon.setImageResource(R.drawable.podcast_icon_sport)

            }
        }
    }

    /**
     * Does not notify the adapter, so the caller must trigger a refresh after replacing the list.
     */
    fun setCategories(podcastCategories: ArrayList<PodcastCategory>?) {
        this.podcastCategories = podcastCategories
    }

    /**
     * Does not redraw rows; the new current row shows status on its next bind.
     */
    fun setPodcastId(podcastId: Long) {
        this.podcastId = podcastId
    }

    /**
     * notifyDataSetChanged is needed because the count, view types and index mapping all change
     * with the flag.
     */
    fun removeAds() {
        this.isRemoveAds = true
        notifyDataSetChanged()
    }

    /**
     * Passing null disables tap forwarding; the tap still updates podcastId.
     */
    fun setRecycleViewClickListener(podcastAdapterInterface: PodcastAdapterInterface?) {
        this.podcastAdapterInterface = podcastAdapterInterface
    }
}
