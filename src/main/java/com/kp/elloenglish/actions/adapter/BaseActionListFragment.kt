/*
 * A base screen that lists ActionItem rows in a vertical RecyclerView and leaves row taps to the
 * subclass. initViews asks the subclass for rows through getActions, wraps a copy of them in an
 * ActionAdapter with this fragment as the click listener, and attaches it. Subclasses read rows
 * back through getAdapter when handling onItemClick.
 */
package com.kp.elloenglish.actions.adapter

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kp.ello_english_study.R
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseFragment
import com.kp.elloenglish.base.BaseViewHolder

abstract class BaseActionListFragment : BaseFragment(), BaseViewHolder.OnItemClickListener {

    /**
     * Null until initViews runs, so callers of getAdapter must handle null.
     */
    private var adapter: ActionAdapter? = null
    override fun getLayoutResId(): Int {
        return R.layout.fragment_list
    }


    override fun initViews(view: View, bundle: Bundle?) {
        // toMutableList makes a new list, so the adapter does not hold the list that getActions
        // returned.
        adapter = ActionAdapter(getActions().toMutableList(), this)
        view.findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
    }

    abstract fun getActions(): MutableList<ActionItem>

    fun getAdapter(): ActionAdapter? {
        return adapter
    }

    /**
     * Both progress helpers do nothing when the fragment has no view.
     */
    protected fun hideProgress() {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
    }

    protected fun showProgress() {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.VISIBLE
    }
}
