/*
 * Feeds a two-level expandable list of categories, with groups holding a title, a position-based
 * icon and an arrow, and children holding subcategory rows. Group and child rows both read the
 * PlayerManager singleton to show the playback state of the category that is playing: an animated
 * view while playing, a loader gif while in progress or in error, and nothing when stopped, when
 * playback hasn't started, when another category is playing or when the channel type is FAVORITE.
 * Tapping a child reports its category id and its group position plus 100 through
 * CategoriesAdapterInterface. Group holders animate the arrow's rotation on expand and collapse
 * and refresh the indicator as they do.
 */
package com.app.radio.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.enums.ChannelType;
import com.app.radio.enums.PlayerStatus;
import com.app.radio.manager.PlayerManager;
import com.app.radio.models.Category;
import com.app.radio.ui.GifImageView;
import com.app.radio.ui.ResizeAnimationView;
import com.app.radio.ui.exapandable.ExpandableCategory;
import com.app.radio.ui.exapandable.ExpandableRecyclerView;
import com.app.radio.ui.exapandable.ViewHelper;

import java.util.List;

public class CategoriesAdapter extends ExpandableRecyclerView.Adapter<CategoriesAdapter.ChildViewHolder, CategoriesAdapter.SimpleGroupViewHolder, String, String> {
    private List<ExpandableCategory> expandableCategories;
    /**
     * Must be set before a child row is tapped, because the click lambda calls it without a null
     * check.
     */
    public CategoriesAdapterInterface categoriesAdapterInterface;

    public CategoriesAdapter(List<ExpandableCategory> categories, Context context) {
        // The list is stored as given, and the context argument is not kept.
        this.expandableCategories = categories;
    }

    @Override
    public int getChildItemCount(int groupPosition) {
        // Each group's child count is the size of that category's subcategory list.
        return expandableCategories.get(groupPosition).getCategories().size();
    }

    @Override
    protected ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_subcategory, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    public String getChildItem(int groupPosition, int childPosition) {
        // The identifier shown here is the row title.
        return expandableCategories.get(groupPosition).getCategories().get(childPosition).getIdentifier();
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // All children share one view type, so a single child layout is used.
        return 1;
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition) {
        super.onBindChildViewHolder(holder, groupPosition, childPosition);
        Category category = expandableCategories.get(groupPosition).getCategories().get(childPosition);
        holder.title.setText(getChildItem(groupPosition, childPosition));

        // Read before the branches, but only the playing, non-favorite branch uses it.
        PlayerStatus playerStatus = PlayerManager.INSTANCE.playerStatus();

        // getStarted() is a nullable Boolean, so null counts as not started.
        if (PlayerManager.INSTANCE.getStarted() != null && PlayerManager.INSTANCE.getStarted()) {
            // Highlights the row whose id equals the playing channel's cat_id. equals compares the
            // values, not the references.
            if (category.getId().equals(PlayerManager.INSTANCE.getChannel().getCat_id())) {

                if (PlayerManager.INSTANCE.getChannelType() == ChannelType.FAVORITE) {
                    holder.subcategoryGif.setVisibility(View.INVISIBLE);
                    holder.subcategoryAnimatedView.setVisibility(View.INVISIBLE);
                    holder.subcategoryAnimatedView.stopAnimation();
                } else {
                    switch (playerStatus) {
                        case IN_PLAY: {
                            holder.subcategoryAnimatedView.setVisibility(View.VISIBLE);
                            // Marks the view as having transient state while it animates, so
                            // RecyclerView keeps it bound rather than recycling it.
                            holder.subcategoryAnimatedView.setHasTransientState(true);
                            holder.subcategoryAnimatedView.startAnimation();
                            holder.subcategoryGif.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case IN_PROGRESS: {
                            holder.subcategoryGif.setVisibility(View.VISIBLE);
                            holder.subcategoryGif.setGifImageResource(R.drawable.loader);
                            holder.subcategoryAnimatedView.setVisibility(View.INVISIBLE);
                            holder.subcategoryAnimatedView.stopAnimation();
                            break;
                        }
                        // An error shows the same loader gif as IN_PROGRESS.
                        case IN_ERROR: {
                            holder.subcategoryGif.setVisibility(View.VISIBLE);
                            holder.subcategoryGif.setGifImageResource(R.drawable.loader);
                            holder.subcategoryAnimatedView.setVisibility(View.INVISIBLE);
                            holder.subcategoryAnimatedView.stopAnimation();
                            break;
                        }
                        case IN_STOP: {
                            holder.subcategoryGif.setVisibility(View.INVISIBLE);
                            holder.subcategoryAnimatedView.setVisibility(View.INVISIBLE);
                            holder.subcategoryAnimatedView.stopAnimation();
                            break;
                        }
                    }
                }
            } else {
                // Every non-matching branch hides both indicators and stops the animation.
                // Recycled rows may still carry another row's indicator state, so this reset is
                // needed.
                holder.subcategoryGif.setVisibility(View.INVISIBLE);
                holder.subcategoryAnimatedView.setVisibility(View.INVISIBLE);
                holder.subcategoryAnimatedView.stopAnimation();
            }
        } else {
            holder.subcategoryGif.setVisibility(View.INVISIBLE);
            holder.subcategoryAnimatedView.setVisibility(View.INVISIBLE);
            holder.subcategoryAnimatedView.stopAnimation();
        }

        // The position value is the group position plus 100, so group 2 reports 102. The id is the
        // subcategory's own id.
        holder.itemView.setOnClickListener(v -> categoriesAdapterInterface.onClick(category.getId(), (long) groupPosition + 100));
    }

    @Override
    protected SimpleGroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
        return new SimpleGroupViewHolder(parent.getContext(), parent);
    }

    @Override
    public int getGroupItemCount() {
        // Reports one entry fewer than the list holds, so the last ExpandableCategory never
        // becomes a group, and an empty list gives -1.
        return expandableCategories.size() - 1;
    }

    @Override
    public String getGroupItem(int groupPosition) {
        return expandableCategories.get(groupPosition).getTitle();
    }

    @Override
    public void onBindGroupViewHolder(SimpleGroupViewHolder holder, int groupPosition) {
        super.onBindGroupViewHolder(holder, groupPosition);
        holder.setText(getGroupItem(groupPosition));
        // The id is stored on the holder so setPlayCategory can compare it with PlayerManager's
        // category id during later animation frames.
        holder.categoryId = expandableCategories.get(groupPosition).getId();
        setCategoryImage(groupPosition, holder);
        // The indicator is refreshed only when expanded is false.
        if (!holder.expanded)
            holder.setPlayCategory();
    }

    private void setCategoryImage(int groupPosition, SimpleGroupViewHolder holder) {
        // Icons are tied to list position, not to category id, so reordering the categories
        // changes which icon each gets. Positions above 14 set nothing, leaving the layout's image
        // or the one from an earlier bind.
        switch (groupPosition) {
            case 0:
                holder.categoryImage.setImageResource(R.drawable.category_icon_rock);
                break;
            case 1:
                holder.categoryImage.setImageResource(R.drawable.category_icon_talk_speech);
                break;
            case 2:
                holder.categoryImage.setImageResource(R.drawable.category_icon_pop);
                break;
            case 3:
                holder.categoryImage.setImageResource(R.drawable.category_icon_reggae);
                break;
            case 4:
                holder.categoryImage.setImageResource(R.drawable.category_icon_rap);
                break;
            case 5:
                holder.categoryImage.setImageResource(R.drawable.category_icon_classical);
                break;
            case 6:
                holder.categoryImage.setImageResource(R.drawable.category_icon_jazz);
                break;
            case 7:
                holder.categoryImage.setImageResource(R.drawable.category_icon_electronic);
                break;
            case 8:
                holder.categoryImage.setImageResource(R.drawable.category_icon_r_b_urban);
                break;
            case 9:
                holder.categoryImage.setImageResource(R.drawable.category_icon_decades);
                break;
            case 10:
                holder.categoryImage.setImageResource(R.drawable.category_icon_misc);
                break;
            case 11:
                holder.categoryImage.setImageResource(R.drawable.category_icon_folk);
                break;
            case 12:
                holder.categoryImage.setImageResource(R.drawable.category_icon_country);
                break;
            case 13:
                holder.categoryImage.setImageResource(R.drawable.category_icon_international);
                break;
            case 14:
                holder.categoryImage.setImageResource(R.drawable.category_icon_adult);
                break;
        }
    }

    public interface CategoriesAdapterInterface {
        void onClick(Long id, Long position);
    }

    public static class SimpleGroupViewHolder extends ExpandableRecyclerView.GroupViewHolder {
        /**
         * Set to false at the end of expand(), to true at the end of collapse(), and to its
         * argument in setExpanded. The frame listener and the bind step both read it.
         */
        boolean expanded;
        public long categoryId;
        ResizeAnimationView categoryAnimationView;
        GifImageView gifImageView;
        ImageView categoryImage;
        private TextView title;
        private ImageView arrowImageView;

        SimpleGroupViewHolder(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context)
                    .inflate(R.layout.item_category, parent, false));
            categoryAnimationView = itemView.findViewById(R.id.animatedView);
            categoryImage = itemView.findViewById(R.id.categoryImage);
            title = itemView.findViewById(R.id.categoryTitle);
            arrowImageView = itemView.findViewById(R.id.categoryArrow);
            gifImageView = itemView.findViewById(R.id.groupLoader);
        }

        public void setText(String text) {
            title.setText(text);
        }

        public String getText() {
            return title.getText().toString();
        }

        @Override
        public void expand() {
            // Animates from 0 to 1 over 300 ms with deceleration. Each frame sets the arrow's
            // rotation to value × 90, so it ends at 90 degrees.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(animation -> {
                float value = (Float) animation.getAnimatedValue();
                ViewHelper.setRotation(arrowImageView, value * 90);
                arrowImageView.postInvalidate();
                // While the flag is false, each frame hides both indicators and stops the
                // animation.
                if (!expanded) {
                    categoryAnimationView.setVisibility(View.INVISIBLE);
                    categoryAnimationView.stopAnimation();
                    gifImageView.setVisibility(View.INVISIBLE);
                }
            });
            valueAnimator.start();
            expanded = false;
        }

        @Override
        public void collapse() {
            // Runs from 1 to 0, turning the arrow back from 90 to 0 degrees. Each frame recomputes
            // the playback indicator.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(animation -> {
                float value = (Float) animation.getAnimatedValue();
                ViewHelper.setRotation(arrowImageView, value * 90);
                setPlayCategory();
            });
            valueAnimator.start();
            expanded = true;
        }

        @Override
        public void setExpanded(boolean expanded) {
            // Sets the arrow's final angle at once, without animating, and stores the flag.
            ViewHelper.setRotation(arrowImageView, expanded ? 90 : 0);
            this.expanded = expanded;
        }

        /**
         * Follows the same decision tree as the child rows, but matches the holder's categoryId
         * against PlayerManager.getCategoryId() instead of the channel's cat_id.
         */
        void setPlayCategory() {
            PlayerStatus playerStatus = PlayerManager.INSTANCE.playerStatus();
            if (PlayerManager.INSTANCE.getStarted() != null && PlayerManager.INSTANCE.getStarted()) {
                if (categoryId == PlayerManager.INSTANCE.getCategoryId()) {
                    if (PlayerManager.INSTANCE.getChannelType() == ChannelType.FAVORITE) {
                        categoryAnimationView.setVisibility(View.INVISIBLE);
                        categoryAnimationView.stopAnimation();
                        gifImageView.setVisibility(View.INVISIBLE);
                    } else {
                        switch (playerStatus) {
                            case IN_PLAY: {
                                categoryAnimationView.setVisibility(View.VISIBLE);
                                categoryAnimationView.setHasTransientState(true);
                                categoryAnimationView.startAnimation();
                                gifImageView.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case IN_PROGRESS: {
                                categoryAnimationView.setVisibility(View.INVISIBLE);
                                categoryAnimationView.stopAnimation();
                                gifImageView.setVisibility(View.VISIBLE);
                                gifImageView.setGifImageResource(R.drawable.loader);
                                break;
                            }
                            case IN_ERROR: {
                                categoryAnimationView.setVisibility(View.INVISIBLE);
                                categoryAnimationView.stopAnimation();
                                gifImageView.setVisibility(View.VISIBLE);
                                gifImageView.setGifImageResource(R.drawable.loader);
                                break;
                            }
                            case IN_STOP: {
                                gifImageView.setVisibility(View.INVISIBLE);
                                categoryAnimationView.setVisibility(View.INVISIBLE);
                                categoryAnimationView.stopAnimation();
                                break;
                            }
                        }
                    }
                } else {
                    categoryAnimationView.setVisibility(View.INVISIBLE);
                    categoryAnimationView.stopAnimation();
                    gifImageView.setVisibility(View.INVISIBLE);
                }
            } else {
                categoryAnimationView.setVisibility(View.INVISIBLE);
                categoryAnimationView.stopAnimation();
                gifImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    static class ChildViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final ResizeAnimationView subcategoryAnimatedView;
        /**
         * Not final, unlike the other fields, but it is only assigned in the constructor.
         */
        private GifImageView subcategoryGif;

        ChildViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subcategoryAnimatedView = itemView.findViewById(R.id.animatedView);
            subcategoryGif = itemView.findViewById(R.id.subcategoryGif);
        }
    }
}
