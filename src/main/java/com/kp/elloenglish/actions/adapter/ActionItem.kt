/*
 * Display data for one action row; iconUrl and link may be null.
 */
package com.kp.elloenglish.actions.adapter

data class ActionItem(
    val iconUrl: String?,
    val name: String,
    val content: String,
    val link: String? = null,
    val isNew: Boolean = false
)
