/*
 * Speeds the player cycles through, each with its MediaPlayer rate multiplier.
 */
package com.kp.elloenglish.ui.lessonplayer

enum class PlaybackSpeed(val speed: Float) {
    Half(0.5f), ThreeQuaters(0.75f), Normal(1f)
}
