/*
 * Saves a refreshed messaging token for the signed-in user on the user's record, with an update
 * time, and also under fcmTokens. Incoming messages are ignored.
 */
package online.ixmetec.rblive.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RbMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Without a signed-in user, the token is not stored.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val db = FirebaseDatabase.getInstance()
        db.getReference("users").child(uid).updateChildren(
            mapOf("fcmToken" to token, "fcmUpdatedAt" to System.currentTimeMillis())
        )
        db.getReference("fcmTokens").child(uid).setValue(token)
    }

    override fun onMessageReceived(message: RemoteMessage) = Unit
}
