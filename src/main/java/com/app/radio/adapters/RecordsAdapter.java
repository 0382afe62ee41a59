/*
 * Lists saved recordings in a RecyclerView and, unless ads were removed, mixes ad rows in among
 * them. The isAdsRemoved preference, read at construction, decides the mode. With ads on, Utils
 * supplies how many ad slots to add, which adapter positions are ads and which record each
 * remaining position maps to, and view type 0 or 1 picks a record or ad holder. Taps on a row or
 * its delete icon go to the RecordAdapterListener by record id, and removeAds switches to the
 * plain list at runtime.
 */
package com.app.radio.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.models.Record;
import com.app.radio.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class RecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stays null until setRecords is called, and getItemCount reads its size, so records must be
     * set before the adapter is attached.
     */
    private ArrayList<Record> records = null;
    private RecordAdapterListener recordAdapterListener;
    private Context context;
    private Boolean isRemoveAds;

    public RecordsAdapter(Context context) {
        this.context = context;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Read only once here; later changes to the preference reach this adapter only through
        // removeAds.
        isRemoveAds = sharedPref.getBoolean("isAdsRemoved", false);
    }

    //MARK:- Holders

    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public TextView duration;
        public TextView title;
        ImageView delete;

        RecordViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.date);
            duration = view.findViewById(R.id.duration);
            title = view.findViewById(R.id.title);
            delete = view.findViewById(R.id.delete);
        }
    }

    //MARK:- Interface

    public interface RecordAdapterListener {
        void notifyDataSetChanged();

        void setVisibleNotRecord();

        void playRecord(long recordId, boolean isRemoveAds);

        void deleteRecord(long recordId);
    }

    //MARK:- Delete

    public void deleteRecord(Record record) {
        // Removes by equals on Record, then refreshes every row, because with ads on, removing one
        // record can change the count and positions of the ad slots.
        records.remove(record);
        notifyDataSetChanged();
    }

    //MARK:- Overrides

    @Override
    public int getItemCount() {
        if(isRemoveAds) {
            return records.size();
        } else {
            // The total is the records plus the ad slots Utils computes for that many records.
            return Utils.INSTANCE.getAdditionalCount(records.size()) + records.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(isRemoveAds) {
            return 0;
        }
        if(Utils.INSTANCE.isAdPosition(position, records.size())) {
            return 1;
        } else {
            return 0;
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == 0) {
            RecordViewHolder recordViewHolder = (RecordViewHolder) holder;
            Record record;
            if(isRemoveAds) {
                record = records.get(position);
            } else {
                // Adapter positions include ad rows, so getRealPosition turns the position back
                // into an index into records.
                record = records.get(Utils.INSTANCE.getRealPosition(position, records.size()));
            }

            recordViewHolder.title.setText(record.getFileName());
            Date date = Utils.INSTANCE.startDay(new Date());
            // With no duration the text is cleared, so a recycled row never shows the previous
            // record's duration.
            if(record.getDuration()!=null) {
                // Milliseconds divided by 3,600,000 gives whole hours. For example, 5,400,000 ms
                // gives 1, so the HH:mm:ss pattern is used, while 150,000 ms gives 0 and the
                // shorter mm:ss pattern.
                Long hours = record.getDuration() / (60 * 60 * 1000);
                if(hours >= 1) {
                    recordViewHolder.duration.setText(Utils.INSTANCE.dateFormat("HH:mm:ss", Utils.INSTANCE.addDuration(date, record.getDuration())));
                } else {
                    recordViewHolder.duration.setText(Utils.INSTANCE.dateFormat("mm:ss", Utils.INSTANCE.addDuration(date, record.getDuration())));
                }
            } else {
                recordViewHolder.duration.setText("");
            }
            recordViewHolder.date.setText(record.getDate());
            recordViewHolder.delete.setOnClickListener(v -> recordAdapterListener.deleteRecord(record.getId()));
            // isRemoveAds is passed on so the listener knows which mode the list was in when the
            // record was played.
            recordViewHolder.itemView.setOnClickListener(v -> recordAdapterListener.playRecord(record.getId(), isRemoveAds));
        } else {
            AdHolder adHolder = (AdHolder) holder;
            adHolder.load();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
            return new RecordViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, parent, false);
            return new AdHolder(view, context);
        }
    }

    /**
     * After this, every position is a record row with view type 0, and the full refresh drops the
     * ad rows.
     */
    public void removeAds() {
        isRemoveAds = true;
        notifyDataSetChanged();
    }

    /**
     * Like the other setter, this does not notify; a refresh must follow for new records to
     * appear.
     */
    public void setRecords(ArrayList<Record> records) {
        this.records = records;
    }

    public void setRecordAdapterListener(RecordAdapterListener recordAdapterListener) {
        this.recordAdapterListener = recordAdapterListener;
    }
}
