/*
 * Assigns a LessonDownloader to an ElloApplication's downloader field from outside that class.
 */
package com.kp.elloenglish;

import com.kp.elloenglish.ui.download.LessonDownloader;

public final class ElloApplicationInjector {
    public static void setDownloader(ElloApplication app, LessonDownloader downloader) {
        app.downloader = downloader;
    }
}
