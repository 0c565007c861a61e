/*
 * Gives activities a fixed start-up order and shared cleanup: onCreate runs the
 * beforeSetContentView hook, inflates the subclass layout, then calls initViews, so views exist
 * only from initViews on. Subscriptions added to disposables are disposed in onDestroy, and
 * calling setupToolbar makes the toolbar's up arrow finish the activity.
 */
package com.kp.elloenglish.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.reactivex.disposables.CompositeDisposable

abstract class BaseActivity : AppCompatActivity() {
  val disposables: CompositeDisposable = CompositeDisposable()
  /**
   * Set only by setupToolbar; while it is false, onSupportNavigateUp falls back to the default
   * handling.
   */
  private var upNavigationEnabled: Boolean = false


  protected abstract fun getLayoutResId(): Int

  protected open fun beforeSetContentView(savedInstanceState: Bundle?) {
  }

  protected abstract fun initViews(savedInstanceState: Bundle?)

  protected fun setupToolbar(toolbar: Toolbar) {
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    upNavigationEnabled = true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    beforeSetContentView(savedInstanceState)
    setContentView(getLayoutResId())
    initViews(savedInstanceState)
  }


  override fun onDestroy() {
    super.onDestroy()
    disposables.dispose()
  }


  override fun onSupportNavigateUp(): Boolean {
    if (upNavigationEnabled) {
      finish()
      return true
    }
    return super.onSupportNavigateUp()
  }
}
