/*
 * Describes the DownloadLesson entity to ObjectBox: its class, entity and database names, entity
 * id 1, cursor factory, id getter and eight properties. BoxStore reads these through the
 * EntityInfo getters, and each getter returns one of the static fields. DownloadLessonCursor takes
 * its property ids from the Property constants here. MyObjectBox registers __INSTANCE with the
 * store builder.
 */
package com.kp.elloenglish.data.models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DownloadLesson_ implements EntityInfo<DownloadLesson> {
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "DownloadLesson";
    public static final String __DB_NAME = "DownloadLesson";
    public static final Class<DownloadLesson> __ENTITY_CLASS = DownloadLesson.class;
    public static final CursorFactory<DownloadLesson> __CURSOR_FACTORY = new DownloadLessonCursor.Factory();

    /**
     * Reads entity IDs for ObjectBox.
     */
    static final DownloadLessonIdGetter __ID_GETTER = new DownloadLessonIdGetter();

    /**
     * This must stay above the Property constants because static fields initialize in textual
     * order. Each Property receives __INSTANCE, which would still be null if it were declared
     * later.
     */
    public static final DownloadLesson_ __INSTANCE = new DownloadLesson_();

    /**
     * The second argument is the position in __ALL_PROPERTIES and the third is the property id, so
     * the two can differ: vocabHtml sits at position 3 with id 7. The ids must match those given
     * in MyObjectBox. The extra true and name arguments mark id as the id property.
     */
    public static final Property<DownloadLesson> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<DownloadLesson> webUrl = new Property<>(__INSTANCE, 1, 2, String.class, "webUrl");
    public static final Property<DownloadLesson> contentText = new Property<>(__INSTANCE, 2, 3, String.class, "contentText");
    public static final Property<DownloadLesson> vocabHtml = new Property<>(__INSTANCE, 3, 7, String.class, "vocabHtml");
    public static final Property<DownloadLesson> name = new Property<>(__INSTANCE, 4, 4, String.class, "name");
    public static final Property<DownloadLesson> mediaUrl = new Property<>(__INSTANCE, 5, 6, String.class, "mediaUrl");
    public static final Property<DownloadLesson> isMp3 = new Property<>(__INSTANCE, 6, 8, boolean.class, "isMp3");
    public static final Property<DownloadLesson> downloadProgress = new Property<>(__INSTANCE, 7, 5, int.class, "downloadProgress");

    /**
     * The array order follows the positions passed to each Property, 0 through 7.
     */
    @SuppressWarnings("unchecked")
    public static final Property<DownloadLesson>[] __ALL_PROPERTIES = new Property[]{id, webUrl, contentText, vocabHtml, name, mediaUrl, isMp3, downloadProgress};

    public static final Property<DownloadLesson> __ID_PROPERTY = id;

    @Override
    public Property<DownloadLesson>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<DownloadLesson> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<DownloadLesson> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<DownloadLesson> getIdGetter() {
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

    static final class DownloadLessonIdGetter implements IdGetter<DownloadLesson> {
        @Override
        public long getId(DownloadLesson object) {
            return object.getId();
        }
    }
}
