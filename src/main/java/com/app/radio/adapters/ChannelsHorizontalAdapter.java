/*
 * Shows channels as image tiles in a RecyclerView, each image loaded with Picasso from a URL built
 * from the channel's image name. A flag chooses between two row layouts when holders are created.
 * A tap passes the row's position and channel to an optional listener.
 */
package com.app.radio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.models.Channel;
import com.app.radio.sharing.interfaces.RecycleViewClickListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChannelsHorizontalAdapter extends RecyclerView.Adapter<ChannelsHorizontalAdapter.ViewHolder> {
    private Context mContext;
    private List<Channel> channels;
    private RecycleViewClickListener recycleViewClickListener;
    /**
     * Read only in onCreateViewHolder, so it must be set before rows are created. Holders that
     * already exist keep their layout.
     */
    private Boolean isSmall = false;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView melodyImageView;
        public Channel channel;

        public ViewHolder(View v) {
            super(v);
            melodyImageView = v.findViewById(R.id.radioImage);
        }
    }

    public ChannelsHorizontalAdapter(Context context, List<Channel> channels) {
        mContext = context;
        this.channels = channels;
    }


    public void setRecycleViewClickListener(RecycleViewClickListener recycleViewClickListener) {
        this.recycleViewClickListener = recycleViewClickListener;

    }

    public void setSmall(Boolean isSmall) {
        this.isSmall = isSmall;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are channel ids. RecyclerView uses them only when stable ids are enabled on the
        // adapter.
        return channels.get(position).getId();
    }


    @Override
    public ChannelsHorizontalAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = isSmall ? LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_channel_horizontal_small, parent, false) :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_channel_horizontal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Channel ch = channels.get(position);
        holder.channel = ch;
        // When playerNumber is 0, the image name is used as the full path. Otherwise it is
        // appended to the CDN base, so playerNumber 2 with "a.png" gives the base URL followed by
        // "a.png".
        String imagePath = ch.getPlayerNumber() == 0 ? ch.getImagename() : "https://cdn.example/images/" + ch.getImagename();
        holder.melodyImageView.setVisibility(View.VISIBLE);
        // A tap reports the row's position and channel to the listener, when one is set.
        if (recycleViewClickListener != null) {
            // The listener is looked up at bind time, so one set later applies only to rows bound
            // afterwards. The lambda captures this bind's position.
            holder.itemView.setOnClickListener(v -> recycleViewClickListener.onClick(position, ch));
        }
        // Only paths containing "http" are loaded. Other rows keep whatever drawable the recycled
        // view already showed.
        if (imagePath != null && imagePath.contains("http")) {
            Picasso
                    .get()
                    .load(imagePath)
                    .into(holder.melodyImageView, new Callback() {

                        @Override
                        public void onSuccess() {
                            // The image view shows the image once loading succeeds.
                            holder.melodyImageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
        }
    }
}
