// Stand-in for Firebase Messaging's RemoteMessage (a received push message): its data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
