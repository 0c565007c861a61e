/*
 * Fixed NewFeature entries; both academic entries share one name and therefore share their stored
 * values.
 */
package com.kp.elloenglish.storage

object NewFeatures {
    val grammarTutorialFeature = NewFeature("FEATURE_NEW_GRAMMAR_TUTORIAL", 14)
    val newsAcademicFeature = NewFeature("FEATURE_NEWS_ACADEMIC", 14)
    val newsAcademicNoLimitFeature = NewFeature("FEATURE_NEWS_ACADEMIC", 0)
}
