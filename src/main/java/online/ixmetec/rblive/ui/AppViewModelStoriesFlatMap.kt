/*
 * Picks the stories stream from the sign-in state: a null user yields a single empty list, and
 * otherwise every emission of socialRepo.observeStories passes through.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.emitAll

class AppViewModelStoriesFlatMap(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(
    it: kotlinx.coroutines.flow.FlowCollector<Any>,
    user: com.google.firebase.auth.FirebaseUser?,
) {
        if (user == null) it.emitAll(kotlinx.coroutines.flow.flowOf(emptyList<Any>()))
        else it.emitAll(model.socialRepo.observeStories())
    }
}
