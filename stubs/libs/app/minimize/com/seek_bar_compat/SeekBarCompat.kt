// Stand-in for SeekBarCompat (not served): the player's seek bar, a plain AppCompat seek bar.
package app.minimize.com.seek_bar_compat

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

class SeekBarCompat(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs)
