/*
 * Holds the result of parsing one lesson page: the audio URL, the title and the transcript text.
 * The empty-string defaults match what the parser returns for missing parts. text is private, so
 * outside code sees it only through toString and equality.
 */
package com.kp.elloenglish.data

class LinkInfo(
    val url: String = "",
    val title: String = "",
    private val text: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkInfo) return false
        if (url != other.url) return false
        if (title != other.title) return false
        if (text != other.text) return false
        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + text.hashCode()
        return result
    }

    override fun toString(): String {
        return "LinkInfo(url=$url, title=$title, text=$text)"
    }
}
