/*
 * Handles taps in a mobile lesson list. Positions 0 to 2 open the online lesson detail directly.
 * Later positions either show an upgrade dialog or start DetailLauncher with the item's link and
 * name.
 */
package com.kp.elloenglish.v2.ui.lesson_list

import android.text.TextUtils
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.storage.NewFeatures
import com.kp.elloenglish.v2.ui.lesson_detail.openOnlineLessonDetail
import com.kp.elloenglish.v2.ui.new_grammar_tutorial.detail.DetailLauncher

// Mobile list variant where only the first three items open freely;
// the rest pass a subscription/feature check and open in DetailLauncher.
class GatedLessonList : MobileLessonList() {

    override fun onItemClick(position: Int) {
        val adapter = getAdapter() ?: return
        val item = adapter.getItem(position) as ActionItem? ?: return
        if (position in 0..2) {
            openOnlineLessonDetail(
                item.link.orEmpty(),
                if (!TextUtils.isEmpty(item.name)) item.name else item.content
            )
            return
        }

        // The dialog appears only when both calls return false: the user is not a subscription
        // user, and isFeatureExpired reports false for the news academic feature. In every other
        // case the tap falls through to DetailLauncher.
        if (!AppPreferences.obtain(requireContext()).isSubscriptionUser() &&
            !AppPreferences.obtain(requireContext()).isFeatureExpired(NewFeatures.newsAcademicFeature)
        ) {
            showUpgradeDialog(NewFeatures.newsAcademicFeature.limitInDays)
            return
        }
        DetailLauncher.start(requireActivity(), item.link.orEmpty(), item.name)
    }
}
