/*
 * Player lifecycle states; the view compares only against Error, to block controls.
 */
package com.kp.elloenglish.ui.lessonplayer

enum class PlayerState {
    Prepared, Played, Paused, Error
}
