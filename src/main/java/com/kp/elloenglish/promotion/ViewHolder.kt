/*
 * Keeps one list row and, when that row's view is an ImageView, loads the given URL into it with
 * Glide.
 */
package com.kp.elloenglish.promotion

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun loadImage(url: String) {
        (itemView as? ImageView)?.let {
            Glide.with(it.context).load(url).into(it)

        }


    }

}
