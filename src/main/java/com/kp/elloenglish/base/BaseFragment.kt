/*
 * Gives fragments a layout-driven view, an initViews hook that runs after the view exists, and
 * typed access to the arguments Bundle. onCreateView inflates getLayoutResId without attaching it
 * to the container, onViewCreated then calls initViews, and the CompositeDisposable handed out by
 * getDisposables is disposed in onDestroy rather than when the view is destroyed.
 */
package com.kp.elloenglish.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {

	private val disposables: CompositeDisposable = CompositeDisposable()

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initViews(view, savedInstanceState)
	}

	protected abstract fun getLayoutResId(): Int

	protected abstract fun initViews(view: View, savedInstanceState: Bundle?)

	protected fun getDisposables(): CompositeDisposable {
		return disposables
	}

	// Only String, Boolean and Int arguments are supported
	protected fun <T> getArgument(key: String, defaultValue: T): T {
		// With no arguments Bundle set, the default comes back unchanged, before its type is
		// checked.
		val arguments: Bundle = getArguments() ?: return defaultValue
		if (defaultValue is String) {
			return arguments.getString(key, defaultValue) as T

		} else if (defaultValue is Boolean) {
			return arguments.getBoolean(key, defaultValue) as T

		} else if (defaultValue is Int) {
			return arguments.getInt(key, defaultValue) as T
		}
		throw RuntimeException("Value is not support: $defaultValue")
	}

	protected fun <T> putArgument(key: String, value: T) {
		// Starts a new Bundle when none is set; a value of any other type is not stored, but the
		// Bundle is still set as the arguments.
		val arguments: Bundle = getArguments() ?: Bundle()

		if (value is String) {
			arguments.putString(key, value)

		} else if (value is Int) {
			arguments.putInt(key, value)

		} else if (value is Boolean) {
			arguments.putBoolean(key, value)
		}
		setArguments(arguments)
	}


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(getLayoutResId(), container, false)
	}

	override fun onDestroy() {
		super.onDestroy()
		disposables.dispose()
	}

}
