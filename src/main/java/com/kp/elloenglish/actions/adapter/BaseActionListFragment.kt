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

/**
 * Subclasses supply the rows, and the fragment itself handles clicks by position.
 */
abstract class BaseActionListFragment : BaseFragment(), BaseViewHolder.OnItemClickListener {

    private var adapter: ActionAdapter? = null
    override fun getLayoutResId(): Int {
        return R.layout.fragment_list
    }


    override fun initViews(view: View, bundle: Bundle?) {
        // getActions runs once per initViews, and toMutableList gives the adapter its own list.
        adapter = ActionAdapter(getActions().toMutableList(), this)
        (this.view?.findViewById<RecyclerView>(ViewIds.recyclerView) as RecyclerView).setHasFixedSize(true)
        (this.view?.findViewById<RecyclerView>(ViewIds.recyclerView) as RecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        (this.view?.findViewById<RecyclerView>(ViewIds.recyclerView) as RecyclerView).adapter = adapter
    }

    abstract fun getActions(): MutableList<ActionItem>

    /**
     * Null until initViews has run.
     */
    fun getAdapter(): ActionAdapter? {
        return adapter
    }

    /**
     * Does nothing when the view is gone or the layout has no progress bar.
     */
    protected fun hideProgress() {
        if (view?.findViewById<ProgressBar>(ViewIds.progressBar) != null)
            (view?.findViewById<ProgressBar>(ViewIds.progressBar) as ProgressBar).visibility = View.GONE
    }

    protected fun showProgress() {
        if (view?.findViewById<ProgressBar>(ViewIds.progressBar) != null)
            (view?.findViewById<ProgressBar>(ViewIds.progressBar) as ProgressBar).visibility = View.VISIBLE
    }
}
