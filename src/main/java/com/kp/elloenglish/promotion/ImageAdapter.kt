/*
 * Shows a list of image strings in a row, creating a plain ImageView for each item and handing
 * each string to ViewHolder.loadImage.
 */
package com.kp.elloenglish.promotion

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

internal class ImageAdapter(val list: List<String>) : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.loadImage(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val image = ImageView(parent.context)
        // Width follows the image and height fills the row; margins are 5 pixels per side, so
        // neighbouring images sit 10 pixels apart.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        layoutParams.leftMargin = 5
        layoutParams.rightMargin = 5
        image.layoutParams = layoutParams
        return ViewHolder(image)
    }
}
