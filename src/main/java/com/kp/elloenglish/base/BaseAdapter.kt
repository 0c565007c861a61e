/*
 * Backs a RecyclerView with a mutable list and one item layout: onCreateViewHolder inflates that
 * layout and hands the view to the subclass's createViewHolder, and onBindViewHolder passes the
 * item at that position to the holder's bind. setItems replaces all items and redraws every row,
 * while remove deletes one item and notifies only that row.
 */
package com.kp.elloenglish.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T>(private var list: MutableList<T>?,
														private var layoutResId: Int) : RecyclerView.Adapter<BaseViewHolder<T>>() {


	fun setItems(data: Collection<T>) {
		list!!.clear()
		list!!.addAll(data)
		notifyDataSetChanged()
	}


	/**
	 * Returns null for a null list or a position outside 0 until size, e.g. position 3 with 3
	 * items.
	 */
	fun getItem(position: Int): T? {
		return if (list == null || position < 0 || position >= list!!.size) {
			null
		} else list!![position]
	}

	protected fun getLayoutResId(viewType: Int): Int {
		return layoutResId
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
		val layoutId = getLayoutResId(viewType)
		val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

		return createViewHolder(view)
	}

	abstract fun createViewHolder(view: View): BaseViewHolder<T>

	override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
		val item = getItem(position)
		holder.bind(item!!)
	}

	override fun getItemCount(): Int {
		return list?.size ?: 0
	}

	protected fun getList(): MutableList<T>? {
		return list
	}

	fun remove(item: T) {
		val index = list!!.indexOf(item)
		if (index == -1) return
		list!!.removeAt(index)
		notifyItemRemoved(index)
	}

}
