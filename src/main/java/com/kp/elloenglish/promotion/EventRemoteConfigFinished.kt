/*
 * EventBus message posted after each remote config fetch, carrying whether it succeeded.
 */
package com.kp.elloenglish.promotion

data class EventRemoteConfigFinished(val isSuccess: Boolean)
