/*
 * One progressive JSON entry, holding its quality label and URL.
 */
package com.kp.elloenglish.download;

import com.google.gson.annotations.SerializedName;

public class VideoSource {

    @SerializedName("quality")
    public String quality;
    @SerializedName("url")
    public String url;


}
