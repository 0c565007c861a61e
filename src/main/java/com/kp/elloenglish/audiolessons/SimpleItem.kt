/*
 * Holds a lesson title and its link, and equality and hashing use both fields. name is var because
 * the fragment rewrites it after sorting, which also changes the item's hash.
 */
package com.kp.elloenglish.audiolessons

class SimpleItem(
    var name: String,
    val url: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SimpleItem) return false
        if (name != other.name) return false
        if (url != other.url) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "SimpleItem(name=$name, url=$url)"
    }
}
