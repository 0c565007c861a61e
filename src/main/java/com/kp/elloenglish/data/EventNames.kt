package com.kp.elloenglish.data

/**
 * Event name strings, kept in one place so callers share a single spelling. They are plain val
 * properties rather than const, so each access goes through the object instance.
 */
object EventNames {
    val openDownloadedLessonDetail = "OpenDownloadedLessonDetail"
    val openWebLesson = "OpenWebLesson"
    val openUpgradePremiumScreen = "OpenUpgradePremiumScreen"
    val upgradeButtonClicked = "UpgradeButtonClicked"
    val purchasedSuccessfully = "PurchasedSuccessfully"
    val reportAnIssue = "ReportAnIusse"
    val shareALesson = "ShareALesson"
    val openContactEmail = "OpenContactEmail"
    val openDownloadScreen = "OpenDownloadScreen"
    val openLessonDetailScreen = "OpenLessonDetailScreen"
    val openQuizDetailScreen = "OpenQuizDetailScreen"
    val openNewsAcademicLesson = "OpenNewsAcademicLesson"
    val openNewGrammarTutorial = "OpenNewGrammarTutorial"
    val openGameSixPics = "OpenGameSixPics"
}
