/*
 * A RelativeLayout that, once its own XML children are inflated, inflates the subclass layout into
 * itself as further children and then calls initAttributes with null attributes.
 */
package com.kp.elloenglish.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

abstract class BaseRelativeLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : RelativeLayout(context, attrs, defStyleAttr) {

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  protected abstract fun initAttributes(attrs: AttributeSet?)

  protected abstract fun getLayoutId(): Int

  override fun onFinishInflate() {
    super.onFinishInflate()

    LayoutInflater.from(context).inflate(getLayoutId(), this, true)

    initAttributes(null)
  }

}
