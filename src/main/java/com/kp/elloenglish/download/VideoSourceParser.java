/*
 * Returns the request.files.progressive list from JSON. Malformed JSON, or any missing level on
 * that path, throws inside the try and yields null.
 */
package com.kp.elloenglish.download;

import com.google.gson.Gson;

import java.util.List;

public class VideoSourceParser {

    public static List<VideoSource> parse(String json) {
        try {
            Gson gson = new Gson();
            VideoResponse response = gson.fromJson(json, VideoResponse.class);
            return response.request.files.progressive;
        } catch (Exception e) {
            return null;
        }
    }
}
