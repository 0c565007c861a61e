/*
 * Binds ActionItem rows into a RecyclerView and reports taps back only as a position. The adapter
 * creates an inner ActionViewHolder for each view. The holder fills the text, icon and badge in
 * bind and forwards clicks to the listener passed to the adapter. The owner then maps that
 * position back to its own list.
 */
package com.kp.elloenglish.actions.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseAdapter
import com.kp.elloenglish.base.BaseViewHolder

class ActionAdapter(
    actions: MutableList<ActionItem>,
    val onViewHolderClickListener: BaseViewHolder.OnItemClickListener,
) : BaseAdapter<ActionItem>(actions, R.layout.item_action) {

    override fun createViewHolder(view: View): BaseViewHolder<ActionItem> {
        return ActionViewHolder(view)
    }

    inner class ActionViewHolder(itemView: View) : BaseViewHolder<ActionItem>(itemView) {

        init {
            // The listener is set once per holder and reads adapterPosition at tap time, so a
            // recycled holder reports the row it currently shows.
            itemView.setOnClickListener { view ->
                run {
                    handleItemClick(view)
                }
            }
        }

        private fun handleItemClick(view: View?) {
            onViewHolderClickListener.onItemClick(adapterPosition)
        }

        /**
         * Every view's visibility is set both ways on each bind because holders are reused, and a
         * GONE left over from an earlier row would otherwise persist.
         */
        override fun bind(data: ActionItem) {
            itemView.findViewById<TextView>(ViewIds.tvActionName).text = data.name
            itemView.findViewById<TextView>(ViewIds.tvActionContent).text = data.content
            Glide.with(itemView.findViewById<ImageView>(ViewIds.ivActionIcon)).load(data.iconUrl)
                .into(itemView.findViewById<ImageView>(ViewIds.ivActionIcon))

            // An empty name or content string hides its TextView, so that line takes no space in
            // the row.
            itemView.findViewById<TextView>(ViewIds.tvActionName).visibility =
                if (TextUtils.isEmpty(data.name)) View.GONE else View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.tvActionContent).visibility =
                if (TextUtils.isEmpty(data.content)) View.GONE else View.VISIBLE
            itemView.findViewById<ImageView>(ViewIds.ivNewBadge).visibility =
                if (data.isNew) View.VISIBLE else View.GONE
        }
    }
}
