/*
 * Shows a list of languages in a RecyclerView, with one row per Language holding a flag image, its
 * name and its native name, and marks one chosen language. The owner supplies the list and the
 * selection through setters and receives taps through a RecycleViewClickListener, which must be
 * set before any row is tapped. Neither setter refreshes the rows itself.
 */
package com.app.radio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.sharing.Language;
import com.app.radio.sharing.interfaces.RecycleViewClickListener;

import java.util.List;

public class LanguagesAdapter extends RecyclerView.Adapter<LanguagesAdapter.ViewHolder> {

    private Context mContext;
    private List<Language> languages;
    /**
     * Compared by reference in onBindViewHolder, so only the exact Language instance from the list
     * gets the marker; an equal copy does not.
     */
    private Language selectedLanguage;
    private RecycleViewClickListener recycleViewClickListener;

    public LanguagesAdapter(Context context, List<Language> languages) {
        this.mContext = context;
        this.languages = languages;
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        Language language = languages.get(position);
        // The drawable is looked up by name from the lower-cased language code, so a code such as
        // EN needs a drawable named en in this package.
        int resourceId = mContext.getResources().getIdentifier(language.code.toLowerCase(), "drawable", mContext.getPackageName());
        holder.imageView.setImageResource(resourceId);
        holder.nameTextView.setText(language.name);
        holder.descriptionTextView.setText(language.nativeName);
        if (language == selectedLanguage) {
            holder.selectedView.setVisibility(View.VISIBLE);
        } else {
            // The marker must be reset on every bind because holders are recycled. INVISIBLE,
            // unlike GONE, keeps the marker's space, so the row layout does not shift between
            // selected and unselected rows.
            holder.selectedView.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(view -> {
            recycleViewClickListener.onClick(position, language);
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Replaces the list without notifying the adapter; call notifyDataSetChanged afterwards for
     * the rows to change.
     */
    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public void setRecycleViewClickListener(
            RecycleViewClickListener recycleViewClickListener) {
        this.recycleViewClickListener = recycleViewClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameTextView;
        TextView descriptionTextView;
        ImageView imageView;
        View selectedView;

        ViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.name);
            descriptionTextView = itemView.findViewById(R.id.description);
            imageView = itemView.findViewById(R.id.imageView);
            selectedView = itemView.findViewById(R.id.selected);
        }
    }

    /**
     * Only stores the reference; the marker moves after the next notifyDataSetChanged rebinds the
     * rows.
     */
    public void setSelectedLanguage(Language selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
    }
}
