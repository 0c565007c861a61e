/*
 * Gson target for one promoted app; countries may be null or absent.
 */
package com.kp.elloenglish.promotion

data class AppInfo(
    val name: String,
    val package_name: String,
    val icon: String,
    val text: String,
    val image: List<String>,
    val countries: List<String>?
)
