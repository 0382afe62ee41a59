package com.app.radio.sharing.interfaces;

/**
 * Row click callback: the adapter position and the row's item.
 */
public interface RecycleViewClickListener {
    /**
     * The item arrives as Object, so the receiver casts it to the row's type.
     */
    void onClick(int position, Object item);
}
