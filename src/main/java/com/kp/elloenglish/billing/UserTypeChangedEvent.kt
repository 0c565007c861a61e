/*
 * Carries one flag saying whether the user is a subscription user; two events are equal when their
 * flags match, and the hash is 1 for true, 0 for false.
 */
package com.kp.elloenglish.billing

class UserTypeChangedEvent(val isSubscriptionUser: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserTypeChangedEvent) return false
        return isSubscriptionUser == other.isSubscriptionUser
    }
    override fun hashCode(): Int {
        return if (isSubscriptionUser) 1 else 0
    }

    override fun toString(): String {
        return "EventUserTypeChanged(isSubscriptionUser=$isSubscriptionUser)"
    }

}
