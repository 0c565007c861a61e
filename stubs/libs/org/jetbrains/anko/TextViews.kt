// Stand-in for Anko's TextView.textColor (Anko is not served): reads and sets the text colour.
package org.jetbrains.anko

import android.widget.TextView

/**
 * Reading gives currentTextColor in this stub, unlike Anko, whose textColor getter is marked as an
 * error and throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
