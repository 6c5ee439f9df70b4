/*
 * Collects profile values and, for any profile carrying a uid, pushes its name, photo and points
 * through the view model's bingoRepo, then fetches the messaging token and writes it under users
 * and fcmTokens.
 */
package online.ixmetec.rblive.ui

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.FlowCollector
import online.ixmetec.rblive.model.UserProfile

// Updates presence data and stores the messaging token for the signed-in profile.
internal class AppViewModelProfileCollector(private val viewModel: AppViewModel) : FlowCollector<UserProfile?> {
    override suspend fun emit(me: UserProfile?) {
        // A null profile or missing uid does nothing.
        if (me != null) {
            val uid = me.uid
            if (uid != null) {
                viewModel.bingoRepo.updatePresenceProfile(uid, me.name, me.photo, me.points)
                // The listener runs after emit returns and only on a successful token fetch.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    val db = FirebaseDatabase.getInstance()
                    // updateChildren merges these two fields, leaving the user's other data
                    // untouched.
                    db.getReference("users").child(uid)
                        .updateChildren(mapOf("fcmToken" to token, "fcmUpdatedAt" to System.currentTimeMillis()))
                    db.getReference("fcmTokens").child(uid).setValue(token)
                }
            }
        }
    }
}
