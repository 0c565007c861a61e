/*
 * Gson mapping for JSON shaped as request.files.progressive, where progressive is an array read
 * into a list of VideoSource.
 */
package com.kp.elloenglish.download;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoResponse {

    @SerializedName("request")
    public Request request;

    public static class Request {

        @SerializedName("files")
        public Files files;

        public static class Files {

            @SerializedName("progressive")
            public List<VideoSource> progressive;
        }
    }
}
