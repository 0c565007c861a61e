package com.kp.elloenglish.data.models;

import io.objectbox.b;
import io.objectbox.e_2;

public class MyObjectBox {

    /**
     * Only DownloadLesson_ is registered; a new entity needs adding both here and in getModel.
     */
    public static b builder() {
        b builder = new b(getModel());
        builder.e(DownloadLesson_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        e_2 modelBuilder = new e_2();
        modelBuilder.d(1, 3513655464386499421L);
        modelBuilder.e(0, 0);
        modelBuilder.f(0, 0);
        buildEntityDownloadLesson(modelBuilder);
        return modelBuilder.a();
    }

    private static void buildEntityDownloadLesson(e_2 modelBuilder) {
        e_2.a entityBuilder = modelBuilder.c("DownloadLesson");
        entityBuilder.d(1, 3513655464386499421L);
        // This pair repeats isMp3's number 8 and its value; 8 is the highest property number.
        entityBuilder.e(8, 4487863783764055689L);
        e_2.b propertyBuilder;
        // The second argument follows the Java type: 6 for long, 9 for String, 1 for boolean, 5
        // for int.
        propertyBuilder = entityBuilder.f("id", 6);
        propertyBuilder.d(1, 2528822379904345792L);
        propertyBuilder.c(1);
        propertyBuilder = entityBuilder.f("webUrl", 9);
        // Each first number matches the second constructor number in DownloadLesson_, for example
        // webUrl 2 and vocabHtml 7.
        propertyBuilder.d(2, 2902417821682079606L);
        propertyBuilder = entityBuilder.f("contentText", 9);
        propertyBuilder.d(3, 5275899458813025000L);
        propertyBuilder = entityBuilder.f("vocabHtml", 9);
        propertyBuilder.d(7, 1158803272175495565L);
        propertyBuilder = entityBuilder.f("name", 9);
        propertyBuilder.d(4, 6825704417284781729L);
        propertyBuilder = entityBuilder.f("mediaUrl", 9);
        propertyBuilder.d(6, 5272008956250573219L);
        propertyBuilder = entityBuilder.f("isMp3", 1);
        propertyBuilder.d(8, 4487863783764055689L);
        propertyBuilder.c(4);
        propertyBuilder = entityBuilder.f("downloadProgress", 5);
        propertyBuilder.d(5, 1890379831345591566L);
        propertyBuilder.c(4);
        entityBuilder.c();
    }
}
