package com.kp.elloenglish.audiolessons

import android.view.View
import android.widget.TextView
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseAdapter
import com.kp.elloenglish.base.BaseViewHolder

/**
 * Binds SimpleItem rows to item_simple_item and shows only the name. Row clicks go to the listener
 * given at construction, which the fragment implements.
 */
class SimpleItemAdapter(
    private val listener: BaseViewHolder.OnItemClickListener,
) : BaseAdapter<SimpleItem>(arrayListOf(), R.layout.item_simple_item) {
    override fun createViewHolder(view: View): BaseViewHolder<SimpleItem> {
        return ViewHolder(view, listener)
    }

    /**
     * Each holder receives the adapter's listener, so every row reports clicks to the same
     * receiver.
     */
    inner class ViewHolder(
        itemView: View,
        listener: BaseViewHolder.OnItemClickListener,
    ) : BaseViewHolder<SimpleItem>(itemView, listener) {
        override fun bind(data: SimpleItem) {
            itemView.findViewById<TextView>(ViewIds.tvName).setText(data.name)
        }
    }
}
