/*
 * Marks a subscription valid only when its expire time, in epoch seconds, is still ahead and
 * status equals 1.
 */
package com.elravo.chat

class SubscriptionIsValid (subscription: Subscription) {
    var isValid: Boolean?
    init {
        isValid = if (subscription.expire!! > (System.currentTimeMillis() / 1000).toInt()) {
            if (subscription.status == 1){
                true
            }else{
                false
            }
        } else {
            false
        }
    }
}
