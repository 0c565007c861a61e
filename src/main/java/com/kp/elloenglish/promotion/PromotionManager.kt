/*
 * Parses the remote promotion JSON into AppInfo entries and, on request, shows a dialog of apps to
 * promote on this device. showDialog narrows appInfos to apps that are not installed, and for apps
 * with a countries list it also requires a matching device language. It then either calls
 * noPromotionApp or builds a dialog with a horizontal, page-snapping list backed by AppAdapter.
 * The list and the Install handler share one layout manager, which tells the handler which card is
 * on screen.
 */
package com.kp.elloenglish.promotion

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.kp.ello_english_study.R
import java.util.Locale

class PromotionManager(json: String) {
    var appInfos: List<AppInfo>? = null

    init {
        // An empty string leaves appInfos null, which sends showDialog down the noPromotionApp
        // path; a non-empty string must be a JSON array of objects.
        if (!TextUtils.isEmpty(json)) {
            appInfos = Gson().fromJson(json, Array<AppInfo>::class.java).toList()
        }
    }

    fun showDialog(context: Activity, noPromotionApp: () -> Unit) {
        LogUtils.e("Language: $language")
        // Only apps that are not installed; apps with a country list also need a matching device language
        val promotedApp = appInfos?.filter {
            val isInstalled = isPackageInstalled(it.package_name, context)
            // Example: with language "en" and countries ["en", "vi"], the app is shown if it is
            // not installed; with countries null or empty, the language is not checked.
            if (!TextUtils.isEmpty(language) && !it.countries.isNullOrEmpty()) {
                !isInstalled && it.countries.any { country -> language == country }
            } else {
                !isInstalled
            }
        }
        if (promotedApp.isNullOrEmpty()) {
            noPromotionApp()
        } else {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.promotion_dialog)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
            val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            dialog.findViewById<RecyclerView>(R.id.recyclerViewAppList).layoutManager = layoutManager
            dialog.findViewById<RecyclerView>(R.id.recyclerViewAppList).setHasFixedSize(true)
            dialog.findViewById<RecyclerView>(R.id.recyclerViewAppList).adapter = AppAdapter(promotedApp)
            val snapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(dialog.findViewById(R.id.recyclerViewAppList))
            // Exit also finishes the host Activity; Cancel below only closes the dialog.
            dialog.findViewById<View>(R.id.btnExit).setOnClickListener {
                dialog.dismiss()
                context.finish()
            }
            dialog.findViewById<View>(R.id.btnCancel).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.btnInstall).setOnClickListener {
                dialog.dismiss()
                // findFirstCompletelyVisibleItemPosition returns -1 when no card is fully visible,
                // and getOrNull turns that into null, so nothing opens.
                val selectedAppInfo = promotedApp.getOrNull(layoutManager.findFirstCompletelyVisibleItemPosition())
                selectedAppInfo?.let {
                    openMarket(context, selectedAppInfo.package_name)
                }
            }
        }

    }


    private fun isPackageInstalled(packageName: String, context: Context): Boolean {
        val pm: PackageManager = context.packageManager
        return try {
            // Throws NameNotFoundException when no package has this name, which is read as not
            // installed.
            pm.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Only the language part of the default locale, e.g. "en" for en-US.
     */
    val language: String
        get() {
            return Locale.getDefault().language
        }

}
