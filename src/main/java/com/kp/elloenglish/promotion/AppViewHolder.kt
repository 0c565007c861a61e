/*
 * Binds one promoted app card: the title, the description, an icon loaded by Glide and a nested
 * horizontal row of the app's images shown through ImageAdapter.
 */
package com.kp.elloenglish.promotion

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.kp.elloenglish.ViewIds

internal class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun loadData(appInfo: AppInfo) {
        val recyclerView = itemView.findViewById<RecyclerView>(ViewIds.recyclerView)
        itemView.findViewById<TextView>(ViewIds.tvTitle).text = appInfo.name
        itemView.findViewById<TextView>(ViewIds.tvMessage).text = appInfo.text
        Glide.with(itemView.context).load(appInfo.icon).into(itemView.findViewById<ImageView>(ViewIds.ivIcon))
        // A fresh layout manager and ImageAdapter are set on every bind, so a recycled card shows
        // only the new app's images.
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = ImageAdapter(appInfo.image)
        recyclerView.setHasFixedSize(true)
    }
}
