/*
 * Flattens a two-level list of groups and children into the single row index that RecyclerView
 * works with. Expanded state lives in a SparseBooleanArray keyed by group index. getItemCount,
 * groupPosition and locate each recompute row positions from that state by walking the groups from
 * 0 on every call. Binding a group row installs a click listener that flips the state, sends
 * insert or remove notifications for the child range, and tells the holder through
 * GroupViewHolder.expand or collapse. Subclasses supply counts, items and holders.
 */
package com.app.radio.ui.exapandable;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with an adapter of groups and their children. The adapter flattens the groups
 * into rows: each group row is followed by its child rows while the group is expanded. Tapping a
 * group row expands or collapses it.
 */
public class ExpandableRecyclerView extends RecyclerView {

    public ExpandableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Group rows use view type 0; child rows use getChildItemViewType, which must not return 0.
     */
    public static abstract class Adapter<CVH extends RecyclerView.ViewHolder, GVH extends GroupViewHolder, C, G>
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_GROUP = 0;
        /**
         * Missing keys read as false, so every group starts collapsed; state is tied to the index,
         * not the item, so it does not follow a group that moves.
         */
        private final SparseBooleanArray expandedGroups = new SparseBooleanArray();

        public abstract int getGroupItemCount();

        public abstract int getChildItemCount(int group);

        public abstract G getGroupItem(int group);

        public abstract C getChildItem(int group, int position);

        public abstract int getChildItemViewType(int group, int position);

        protected abstract GVH onCreateGroupViewHolder(ViewGroup parent);

        protected abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

        public boolean isExpanded(int group) {
            return expandedGroups.get(group);
        }

        public void expand(int group) {
            // The early return keeps a repeated expand from announcing the same children twice,
            // which would put RecyclerView's count out of step with getItemCount.
            if (isExpanded(group)) return;
            expandedGroups.put(group, true);
            // State is set before notifying, so getItemCount already includes the children, which
            // start right after the group's row. Example: group 0 collapsed and group 1 expanded
            // with 2 children put group 2 at row 1+3=4, so expanding it with 3 children inserts
            // rows 5 to 7.
            notifyItemRangeInserted(groupPosition(group) + 1, getChildItemCount(group));
        }

        public void collapse(int group) {
            if (!isExpanded(group)) return;
            expandedGroups.put(group, false);
            // getChildItemCount must still return the number that was inserted, or the removed
            // range will not match the rows on screen.
            notifyItemRangeRemoved(groupPosition(group) + 1, getChildItemCount(group));
        }

        /**
         * Applies the group's expanded state to the holder and makes a tap on the row toggle it.
         */
        public void onBindGroupViewHolder(final GVH holder, final int group) {
            holder.setExpanded(isExpanded(group));
            // Each tap reads the current state rather than the state at bind time, so a second tap
            // undoes the first without a rebind; only the group index is captured.
            holder.itemView.setOnClickListener(v -> {
                if (isExpanded(group)) {
                    collapse(group);
                    holder.collapse();
                } else {
                    expand(group);
                    holder.expand();
                }
            });
        }

        /**
         * Does nothing by default; subclasses override it to fill child rows.
         */
        public void onBindChildViewHolder(CVH holder, int group, int position) {
        }

        @Override
        public int getItemCount() {
            int count = 0;
            for (int group = 0; group < getGroupItemCount(); group++) {
                // Each group counts as one row plus its children, but only while expanded.
                count += 1 + (isExpanded(group) ? getChildItemCount(group) : 0);
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int[] item = locate(position);
            // A negative child index marks a group row, which always gets type 0.
            return item[1] < 0 ? TYPE_GROUP : getChildItemViewType(item[0], item[1]);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_GROUP) {
                return onCreateGroupViewHolder(parent);
            }
            return onCreateChildViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int[] item = locate(position);
            if (item[1] < 0) {
                // These unchecked casts hold only while child view types are never 0, so each
                // holder was created by the matching factory method.
                onBindGroupViewHolder((GVH) holder, item[0]);
            } else {
                onBindChildViewHolder((CVH) holder, item[0], item[1]);
            }
        }

        /** Flat position of the group's own row. */
        private int groupPosition(int group) {
            int position = 0;
            for (int i = 0; i < group; i++) {
                // Adds up the rows of every group before this one, so the cost grows with the
                // group index.
                position += 1 + (isExpanded(i) ? getChildItemCount(i) : 0);
            }
            return position;
        }

        /** {group, child} for a flat position; child is -1 for a group row. */
        private int[] locate(int position) {
            int remaining = position;
            for (int group = 0; group < getGroupItemCount(); group++) {
                // Zero remaining means the position is this group's own row.
                if (remaining == 0) {
                    return new int[]{group, -1};
                }
                // Steps past the group row. Example: with group A expanded with 2 children, then
                // group B, position 2 leaves 1 below 2 and gives {0,1}, while position 3 uses up
                // A's children and lands on B's row as {1,-1}.
                remaining--;
                if (isExpanded(group)) {
                    int children = getChildItemCount(group);
                    if (remaining < children) {
                        return new int[]{group, remaining};
                    }
                    remaining -= children;
                }
            }
            // Reached only for a position at or beyond getItemCount.
            throw new IndexOutOfBoundsException("No row at position " + position);
        }
    }

    /**
     * Group rows must use this holder. expand and collapse run on a tap, and setExpanded runs on
     * every bind, so a recycled holder shows its new group's state.
     */
    public static abstract class GroupViewHolder extends RecyclerView.ViewHolder {

        public GroupViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void expand();

        public abstract void collapse();

        public abstract void setExpanded(boolean expanded);
    }
}
