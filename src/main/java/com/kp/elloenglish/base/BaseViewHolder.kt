/*
 * Lets a RecyclerView holder bind one item; when built with a listener, a click anywhere on the
 * row reports the holder's adapter position, which can be NO_POSITION while adapter changes are
 * pending.
 */
package com.kp.elloenglish.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {


  constructor(itemView: View, listener: OnItemClickListener?) : this(itemView) {
    itemView.setOnClickListener { view -> dispatchClick(listener, this, view) }
  }

  abstract fun bind(item: T)

  interface OnItemClickListener {
    fun onItemClick(position: Int)
  }

  companion object {

    private fun dispatchClick(listener: OnItemClickListener?, holder: BaseViewHolder<*>, v: View?) {
      listener?.onItemClick(holder.adapterPosition)
    }
  }

}
