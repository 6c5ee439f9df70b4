/*
 * Chooses the feed from the sign-in state: a null user yields one empty list, and otherwise every
 * emission of feedRepo.observeFeed passes straight through.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.emitAll

class AppViewModelFeedFlatMap(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(
    it: kotlinx.coroutines.flow.FlowCollector<Any>,
    user: com.google.firebase.auth.FirebaseUser?,
) {
        if (user == null) it.emitAll(kotlinx.coroutines.flow.flowOf(emptyList<Any>()))
        else it.emitAll(model.feedRepo.observeFeed())
    }
}
