package online.ixmetec.rblive.ui

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

// Starts presence for each signed-in user and follows their profile; emits null when signed out.
internal fun AppViewModel.profileFlow(source: Flow<FirebaseUser?>) =
    source.flatMapLatest { user -> if (user == null) flowOf(null) else bingoRepo.run { startPresence(user.uid); observeUser() } }
