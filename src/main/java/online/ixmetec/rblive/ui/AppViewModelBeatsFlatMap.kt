/*
 * Picks the beats stream from the sign-in state: a null user gets a single empty list, and a
 * signed-in user gets every emission of socialRepo.observeBeats.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.emitAll

class AppViewModelBeatsFlatMap(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(
    it: kotlinx.coroutines.flow.FlowCollector<Any>,
    user: com.google.firebase.auth.FirebaseUser?,
) {
        if (user == null) it.emitAll(kotlinx.coroutines.flow.flowOf(emptyList<Any>()))
        else it.emitAll(model.socialRepo.observeBeats())
    }
}
