/*
 * Writes DownloadLesson entities into an ObjectBox store through a native cursor. ObjectBox gets
 * instances through the nested Factory, which DownloadLesson_ exposes as its cursor factory. The
 * cached property ids come from DownloadLesson_, so each value is stored under the id declared
 * there and in MyObjectBox. put spreads one entity across two collect calls and writes the
 * resulting id back into the entity.
 */
package com.kp.elloenglish.data.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "DownloadLesson".
 */
public final class DownloadLessonCursor extends Cursor<DownloadLesson> {

    static final class Factory implements CursorFactory<DownloadLesson> {
        @Override
        public Cursor<DownloadLesson> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DownloadLessonCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final DownloadLesson_.DownloadLessonIdGetter ID_GETTER = DownloadLesson_.__ID_GETTER;

    private final static int __ID_webUrl = DownloadLesson_.webUrl.id;
    private final static int __ID_contentText = DownloadLesson_.contentText.id;
    private final static int __ID_vocabHtml = DownloadLesson_.vocabHtml.id;
    private final static int __ID_name = DownloadLesson_.name.id;
    private final static int __ID_mediaUrl = DownloadLesson_.mediaUrl.id;
    private final static int __ID_isMp3 = DownloadLesson_.isMp3.id;
    private final static int __ID_downloadProgress = DownloadLesson_.downloadProgress.id;

    public DownloadLessonCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DownloadLesson_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(DownloadLesson entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(DownloadLesson entity) {
        String webUrl = entity.getWebUrl();
        // A property id of 0 tells collect to skip that slot, so a null string is left out rather
        // than stored.
        int __id1 = webUrl != null ? __ID_webUrl : 0;
        String contentText = entity.getContentText();
        int __id2 = contentText != null ? __ID_contentText : 0;
        String vocabHtml = entity.getVocabHtml();
        int __id3 = vocabHtml != null ? __ID_vocabHtml : 0;
        String name = entity.getName();
        int __id4 = name != null ? __ID_name : 0;

        // First pass writes the string properties, the second one completes the put
        collect400000(cursor, 0, 1, __id1, webUrl, __id2, contentText, __id3, vocabHtml, __id4, name);

        String mediaUrl = entity.getMediaUrl();
        int __id5 = mediaUrl != null ? __ID_mediaUrl : 0;
        // An id of 0 asks ObjectBox to assign a new id, while a nonzero id overwrites the stored
        // object that has that id.
        long id = entity.getId();
        long appId = collect313311(cursor, id, 2, __id5, mediaUrl,
                0, null, 0, null,
                0, null, __ID_downloadProgress, entity.getDownloadProgress(),
                __ID_isMp3, entity.isMp3() ? 1 : 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0);
        // Writing the returned id back means a later put of the same object updates it instead of
        // inserting a copy.
        entity.setId(appId);
        return appId;
    }
}
