/*
 * Empty marker posted on the EventBus after the player view finishes hiding.
 */
package com.kp.elloenglish.ui.lessonplayer

class MediaViewHiddenEvent
