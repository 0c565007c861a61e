package com.kp.elloenglish.data.models;

import io.objectbox.c;
import io.objectbox.g_2;
import io.objectbox.i.a;
import io.objectbox.i.b;

public final class DownloadLesson_ implements c<DownloadLesson> {
    /**
     * Must equal the entity number 1 used in MyObjectBox.getModel.
     */
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "DownloadLesson";
    public static final String __DB_NAME = "DownloadLesson";
    public static final Class<DownloadLesson> __ENTITY_CLASS = DownloadLesson.class;
    public static final a<DownloadLesson> __CURSOR_FACTORY = new DownloadLessonCursor.Factory();

    /**
     * Reads entity IDs for ObjectBox.
     */
    static final DownloadLessonIdGetter __ID_GETTER = new DownloadLessonIdGetter();

    /**
     * Must stay above the property fields: they read __INSTANCE during static initialisation and
     * would capture null if it came later.
     */
    public static final DownloadLesson_ __INSTANCE = new DownloadLesson_();

    /**
     * The first number is the position in __ALL_PROPERTIES. The second must equal the number given
     * to the same property in MyObjectBox, so vocabHtml is 7 and does not follow field order.
     */
    public static final g_2<DownloadLesson> id = new g_2<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final g_2<DownloadLesson> webUrl = new g_2<>(__INSTANCE, 1, 2, String.class, "webUrl");
    public static final g_2<DownloadLesson> contentText = new g_2<>(__INSTANCE, 2, 3, String.class, "contentText");
    public static final g_2<DownloadLesson> vocabHtml = new g_2<>(__INSTANCE, 3, 7, String.class, "vocabHtml");
    public static final g_2<DownloadLesson> name = new g_2<>(__INSTANCE, 4, 4, String.class, "name");
    public static final g_2<DownloadLesson> mediaUrl = new g_2<>(__INSTANCE, 5, 6, String.class, "mediaUrl");
    public static final g_2<DownloadLesson> isMp3 = new g_2<>(__INSTANCE, 6, 8, boolean.class, "isMp3");
    public static final g_2<DownloadLesson> downloadProgress = new g_2<>(__INSTANCE, 7, 5, int.class, "downloadProgress");

    /**
     * Order must follow each property's first number, 0 through 7.
     */
    @SuppressWarnings("unchecked")
    public static final g_2<DownloadLesson>[] __ALL_PROPERTIES = new g_2[]{id, webUrl, contentText, vocabHtml, name, mediaUrl, isMp3, downloadProgress};

    public static final g_2<DownloadLesson> __ID_PROPERTY = id;

    @Override
    public g_2<DownloadLesson>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public g_2<DownloadLesson> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public a<DownloadLesson> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public b<DownloadLesson> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<DownloadLesson> getEntityClass() {
        return __ENTITY_CLASS;
    }

    /**
     * Reads the id straight from the entity; DownloadLessonCursor.getId delegates here.
     */
    static final class DownloadLessonIdGetter implements b<DownloadLesson> {
        @Override
        public long getId(DownloadLesson object) {
            return object.getId();
        }
    }
}
