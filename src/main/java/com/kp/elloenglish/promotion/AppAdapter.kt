/*
 * Feeds the promotion dialog's list with one card per AppInfo, bound through
 * AppViewHolder.loadData.
 */
package com.kp.elloenglish.promotion

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.kp.ello_english_study.R

internal class AppAdapter(val list: List<AppInfo>) : RecyclerView.Adapter<AppViewHolder>() {
    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.loadData(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // Inflating against parent with attachToRoot false gives the view layout params generated
        // by the parent, so layoutParams below is not null.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.promotion_app_detail, parent, false)
        val lp: ViewGroup.LayoutParams  = view.layoutParams
        // Multiplying before dividing keeps integer precision: a 1080 px screen gives 1080 * 4 / 5
        // = 864 px per card.
        lp.width = ScreenUtils.getScreenWidth() * 4 / 5
        view.layoutParams = lp
        return AppViewHolder(view)
    }
}
