/*
 * Names a feature and how many days it counts as new.
 */
package com.kp.elloenglish.storage

data class NewFeature(val name: String, val limitInDays: Int)
