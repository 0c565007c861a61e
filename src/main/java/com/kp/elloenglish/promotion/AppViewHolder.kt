package com.kp.elloenglish.promotion

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.promotion_app_detail.view.*

internal class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    // Rebinding replaces the inner layout manager and adapter. A recycled holder therefore never
    // shows the previous app's images.
    fun loadData(appInfo: AppInfo) {
        itemView.tvTitle.text = appInfo.name
        itemView.tvMessage.text = appInfo.text
        Glide.with(itemView.context).load(appInfo.icon).into(itemView.ivIcon)
        itemView.recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        itemView.recyclerView.adapter = ImageAdapter(appInfo.image)
        itemView.recyclerView.setHasFixedSize(true)
    }
}
