/*
 * Follows the signed-in user and yields their notifications, or an empty list while signed out.
 */
package online.ixmetec.rblive.ui

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Each new user value cancels the previous notifications subscription.
 */
internal fun AppViewModel.notificationsFlow(source: Flow<FirebaseUser?>) =
    source.flatMapLatest { user -> if (user == null) flowOf(emptyList()) else socialRepo.observeNotifications() }
