/*
 * Turns a fetched lesson list page into action items and restricts which lessons open.
 * parseLessons reads each floatleftpro block under the first main element and skips blocks without
 * a link. From the third kept item onward, it adds a premium suffix while the feature is not
 * expired and the user has no subscription. onItemClick always opens the first two positions; for
 * later positions it shows the upgrade dialog under that same condition and otherwise opens the
 * lesson.
 */
package com.kp.elloenglish.v2.ui.new_grammar_tutorial.remote

import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.storage.NewFeatures
import com.kp.elloenglish.v2.ui.lesson_list.LessonListFragment
import com.kp.elloenglish.v2.ui.new_grammar_tutorial.detail.DetailLauncher
import org.jsoup.nodes.Document

class RemoteGrammarTutorialFragment : LessonListFragment() {

    override fun parseLessons(document: Document): List<ActionItem> {
        val isExpired = AppPreferences.obtain(requireContext())
            .isFeatureExpired(NewFeatures.grammarTutorialFeature)
        val isSubscriptionUser = AppPreferences.obtain(requireContext()).isSubscriptionUser()

        val lessonItems = mutableListOf<ActionItem>()
        val main = document.getElementsByClass("main").firstOrNull()
        main?.getElementsByClass("floatleftpro")?.forEach { element ->
            val icon = element.getElementsByClass("pro-title").firstOrNull()?.select("img")?.firstOrNull()?.attr("src") ?: ""
            val pageName = element.getElementsByClass("pro-image").firstOrNull()?.text() ?: ""
            val link = element.getElementsByClass("pro-image").firstOrNull()?.select("a")?.firstOrNull()?.attr("href") ?: ""
            val description = element.getElementsByClass("pro-blurb").firstOrNull()?.text() ?: ""
            // Blocks with an empty link are dropped, so item positions count only the kept blocks.
            if (link.isEmpty().not()) {
                // Items after the first two are marked as premium for users without access
                val grammarItem = ActionItem(
                    icon,
                    if (lessonItems.size > 1 && !isExpired && !isSubscriptionUser) "$pageName (Premium)" else pageName,
                    description,
                    link
                )
                lessonItems.add(grammarItem)
            }
        }
        return lessonItems
    }

    override fun onItemClick(i: Int) {
        getAdapter()?.getItem(i)?.let { item ->
            if (i == 0 || i == 1) {
                DetailLauncher.start(
                    requireActivity(),
                    item.link ?: "",
                    item.name
                )
            } else if (
                AppPreferences.obtain(requireContext())
                    .isSubscriptionUser().not()
                && AppPreferences.obtain(requireContext())
                    .isFeatureExpired(NewFeatures.grammarTutorialFeature).not()
            ) {
                // Shows the upgrade dialog, passing the feature's day limit.
                showUpgradeDialog(NewFeatures.grammarTutorialFeature.limitInDays)
            } else {
                DetailLauncher.start(
                    requireActivity(),
                    item.link ?: "",
                    item.name
                )
            }
        }
    }
}
