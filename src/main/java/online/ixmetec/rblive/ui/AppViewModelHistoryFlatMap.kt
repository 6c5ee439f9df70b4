/*
 * Picks the history stream from the sign-in state: with no user the collector gets one empty list,
 * and otherwise it gets every emission of feedRepo.observeHistory.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.emitAll

class AppViewModelHistoryFlatMap(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(
    it: kotlinx.coroutines.flow.FlowCollector<Any>,
    user: com.google.firebase.auth.FirebaseUser?,
) {
        if (user == null) it.emitAll(kotlinx.coroutines.flow.flowOf(emptyList<Any>()))
        else it.emitAll(model.feedRepo.observeHistory())
    }
}
