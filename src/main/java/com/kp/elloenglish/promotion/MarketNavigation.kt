/*
 * Builds a market details URI for a package and starts a view activity for it; the Activity
 * extension passes itself as the context.
 */
package com.kp.elloenglish.promotion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the store page of the given package.
 */
fun openMarket(context: Context, packageName: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

fun Activity.openMarket(packageName: String) = openMarket(this, packageName)
