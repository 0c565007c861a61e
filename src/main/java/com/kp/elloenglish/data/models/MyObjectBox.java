/*
 * Builds the ObjectBox model for the single DownloadLesson entity and returns a store builder that
 * knows about it. builder serializes the model through getModel, then registers
 * DownloadLesson_.__INSTANCE so the store can map the entity class to that model entry.
 */
package com.kp.elloenglish.data.models;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(DownloadLesson_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Records entity id 1 as the highest one in use, with the same uid that entityBuilder.id
        // receives below. The zero index and relation ids mean that neither kind exists.
        modelBuilder.lastEntityId(1, 3513655464386499421L);
        modelBuilder.lastIndexId(0, 0);
        modelBuilder.lastRelationId(0, 0);
        buildEntityDownloadLesson(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityDownloadLesson(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DownloadLesson");
        entityBuilder.id(1, 3513655464386499421L);
        // Property id 8 and its uid repeat those of isMp3, which has the highest property id in
        // use. Each id here must equal the one in DownloadLesson_, since the cursor writes values
        // under those ids.
        entityBuilder.lastPropertyId(8, 4487863783764055689L);
        ModelBuilder.PropertyBuilder propertyBuilder;
        propertyBuilder = entityBuilder.property("id", 6);
        propertyBuilder.id(1, 2528822379904345792L);
        propertyBuilder.flags(1);
        propertyBuilder = entityBuilder.property("webUrl", 9);
        propertyBuilder.id(2, 2902417821682079606L);
        propertyBuilder = entityBuilder.property("contentText", 9);
        propertyBuilder.id(3, 5275899458813025000L);
        propertyBuilder = entityBuilder.property("vocabHtml", 9);
        propertyBuilder.id(7, 1158803272175495565L);
        propertyBuilder = entityBuilder.property("name", 9);
        propertyBuilder.id(4, 6825704417284781729L);
        propertyBuilder = entityBuilder.property("mediaUrl", 9);
        propertyBuilder.id(6, 5272008956250573219L);
        propertyBuilder = entityBuilder.property("isMp3", 1);
        propertyBuilder.id(8, 4487863783764055689L);
        propertyBuilder.flags(4);
        propertyBuilder = entityBuilder.property("downloadProgress", 5);
        propertyBuilder.id(5, 1890379831345591566L);
        propertyBuilder.flags(4);
        entityBuilder.entityDone();
    }
}
