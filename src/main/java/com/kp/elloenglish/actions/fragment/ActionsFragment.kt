/*
 * Builds the fixed list of study actions and opens the matching content when a row is tapped.
 * getActions gives a row a new badge when its feature has not been opened yet. onItemClick matches
 * rows only by position, opens the screen and marks the feature opened under the same key, so the
 * badge is gone the next time the list is built. The order of rows in getActions and the cases in
 * onItemClick must stay in step.
 */
package com.kp.elloenglish.actions.fragment

import android.annotation.SuppressLint
import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.actions.adapter.BaseActionListFragment
import com.kp.elloenglish.data.EventNames
import com.kp.elloenglish.storage.AppPreferences
import com.kp.elloenglish.storage.NewFeatures
import com.kp.elloenglish.v2.ui.lesson_list.ParseMode
import com.kp.elloenglish.v2.ui.lesson_list.openLessonList
import com.kp.elloenglish.v2.ui.new_grammar_tutorial.NewGrammarTutorialActivity

class ActionsFragment : BaseActionListFragment() {

    /**
     * Rows are added in a fixed order, and each index is the position onItemClick switches on, so
     * inserting or reordering a row shifts every later case.
     */
    override fun getActions(): MutableList<ActionItem> {
        val actions = mutableListOf<ActionItem>()
        // The "new" badge stays until the feature has been opened once
        val isTutorialNew =
            !AppPreferences.obtain(requireContext())
                .isFeatureOpened(NewFeatures.grammarTutorialFeature)
        // The link is null because position 0 starts NewGrammarTutorialActivity directly instead
        // of loading a page.
        actions.add(
            ActionItem(
                "http://www.lessons.example/Assets/grammar-thumbs/L1-09-subject-pronouns.png",
                "New Grammar Tutorials",
                "Watch 50 new videos teaching various grammar points.", null,
                isTutorialNew
            )
        )
        val isNewsNew =
            !AppPreferences.obtain(requireContext())
                .isFeatureOpened(NewFeatures.newsAcademicFeature)
        actions.add(
            ActionItem(
                "http://www.lessons.example/Assets/act-promo/thumb-news.jpg",
                "News Center",
                "Animated news stories to learn academic English.",
                "http://www.lessons.example/english/news/index.html",
                isNewsNew
            )
        )
        // This row reads the newsAcademicNoLimitFeature key, and position 2 in onItemClick marks
        // that same key, which is what clears its badge.
        val isSixPicsNew =
            !AppPreferences.obtain(requireContext())
                .isFeatureOpened(NewFeatures.newsAcademicNoLimitFeature)
        actions.add(
            ActionItem(
                "http://www.lessons.example/Assets/act-promo/thumb-games.jpg",
                "Game - Six Pics",
                "Listen to audio about various topics and " +
                        "choose the picture that best matches the audio! Great for beginners!",
                "http://www.lessons.example/english/Games/index.htm",
                isSixPicsNew
            )
        )
        // The remaining rows pass false, so they never show a badge and onItemClick does no
        // feature bookkeeping for them.
        actions.add(
            ActionItem(
                "https://www.lessons.example/Assets/images/best/Holiday-Special.jpg",
                "Holiday Listening Lessons",
                "Watch 30 videos of people talking about the holidays.",
                "http://www.lessons.example/english/best/index.html",
                false
            )
        )
        actions.add(
            ActionItem(
                "https://lessons.example/Assets/level-thumbs/LVL-240/Level-1G-240.png",
                "Level 1 - Grammar Listening",
                "CEFR A1 - Conversations with grammar points for low-beginners.",
                "http://www.lessons.example/english/grammar/index-level1.htm",
                false
            )
        )
        actions.add(
            ActionItem(
                "https://lessons.example/Assets/level-thumbs/LVL-240/Level-2G-240.png",
                "Level 2 - Grammar Listening",
                "CEFR A1 - Conversations with grammar points for mid-beginners.",
                "https://lessons.example/english/grammar/index-level2.htm",
                false
            )
        )
        actions.add(
            ActionItem(
                "https://lessons.example/Assets/level-thumbs/LVL-240/Level-3G-240.png",
                "Level 3 - Grammar Listening",
                "CEFR A2 - Conversations with grammar points for high-beginners.",
                "https://lessons.example/english/grammar/index-level3.htm",
                false
            )
        )
        actions.add(
            ActionItem(
                "https://lessons.example/Assets/level-thumbs/LVL-240/Level-4G-240.png",
                "Level 4 - Grammar Listening",
                "CEFR B1 - Lessons that feature grammar for intermediate learners.",
                "https://lessons.example/english/grammar/index-level4.htm",
                false
            )
        )
        actions.add(
            ActionItem(
                "https://lessons.example/Assets/level-thumbs/LVL-240/Level-5G-240.png",
                "Level 5 - Grammar",
                "CEFR B2 - Lessons that feature grammar for intermediate learners.",
                "https://lessons.example/english/grammar/index-level5.htm",
                false
            )
        )
        // Nine rows in total, at positions 0 to 8.
        return actions
    }

    /**
     * Suppresses lint's MissingPermission warning for the FirebaseAnalytics calls in this method.
     */
    @SuppressLint("MissingPermission")
    override fun onItemClick(position: Int) {
        // For example, tapping the holiday row gives position 3, which opens its link with
        // ParseMode.PARSE_LIST.
        when (position) {
            0 -> {
                requireActivity().startActivity(Intent(requireActivity(), NewGrammarTutorialActivity::class.java))
                // Marks the feature opened and stores its time under the same key getActions
                // reads. The badge already on screen stays until the list is rebuilt, since this
                // method never updates the adapter.
                AppPreferences.obtain(requireContext())
                    .setFeatureOpened(NewFeatures.grammarTutorialFeature)
                AppPreferences.obtain(requireContext())
                    .initFeatureTime(NewFeatures.grammarTutorialFeature)
                // Logs one analytics event per opened feature, with no parameters.
                FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
                    .logEvent(EventNames.openNewGrammarTutorial, null)
            }
            1 -> {
                // The link and title come from the adapter item. If the adapter is still null or
                // has no item, empty strings are passed instead.
                openLessonList(
                    getAdapter()?.getItem(position)?.link ?: "", getAdapter()?.getItem(position)?.name ?: "",
                    ParseMode.PARSE_NEWS_ACADEMY
                )
                AppPreferences.obtain(requireContext())
                    .setFeatureOpened(NewFeatures.newsAcademicFeature)
                AppPreferences.obtain(requireContext())
                    .initFeatureTime(NewFeatures.newsAcademicFeature)
                FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
                    .logEvent(EventNames.openNewsAcademicLesson, null)
            }
            2 -> {
                openLessonList(
                    getAdapter()?.getItem(position)?.link ?: "", getAdapter()?.getItem(position)?.name ?: "",
                    ParseMode.PARSE_SIX_PICS_GAME
                )
                AppPreferences.obtain(requireContext())
                    .setFeatureOpened(NewFeatures.newsAcademicNoLimitFeature)
                AppPreferences.obtain(requireContext())
                    .initFeatureTime(NewFeatures.newsAcademicNoLimitFeature)
                FirebaseAnalytics.getInstance(ElloApplication.INSTANCE)
                    .logEvent(EventNames.openGameSixPics, null)
            }
            // Positions 3 and up have no badge, so they only open the lesson list, with no
            // preference writes and no event. Position 3 passes PARSE_LIST, while the level rows
            // use openLessonList's default mode.
            3 -> openLessonList(
                getAdapter()?.getItem(position)?.link ?: "", getAdapter()?.getItem(position)?.name ?: "",
                ParseMode.PARSE_LIST
            )
            else -> openLessonList(
                getAdapter()?.getItem(position)?.link ?: "", getAdapter()?.getItem(position)?.name ?: ""
            )
        }
    }
}
