/*
 * Receives Firebase Cloud Messaging callbacks and hands refreshed tokens and non-empty data
 * payloads to PushDispatcher. Messages without data are ignored.
 */
package com.ralnotra.sdk

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralnotra.sdk.business.down.PushDispatcher

class Flow998_MessageService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if(message.data.isNotEmpty()){
            PushDispatcher.dispatch(message.data)
        }
    }

    override fun onNewToken(token: String) {
        PushDispatcher.updateToken(token)
    }
}
