/*
 * Follows the signed-in user and yields their cashouts, or an empty list while signed out.
 */
package online.ixmetec.rblive.ui

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Each new user value cancels the previous cashouts subscription.
 */
internal fun AppViewModel.cashoutsFlow(source: Flow<FirebaseUser?>) =
    source.flatMapLatest { user -> if (user == null) flowOf(emptyList()) else feedRepo.observeCashouts() }
