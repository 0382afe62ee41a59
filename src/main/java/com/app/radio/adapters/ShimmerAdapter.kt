/*
 * Supplies ten placeholder rows inflated from item_shimmer. Binding does nothing, so every row
 * shows the layout exactly as inflated.
 */
package com.app.radio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.radio.R

class ShimmerAdapter:RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(val v: View) : RecyclerView.ViewHolder(v) {


    }

    override fun getItemCount(): Int {
        // The placeholder count is fixed and does not depend on any data.
        return 10
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_shimmer, parent, false)
        return ViewHolder(itemView)
    }

}
