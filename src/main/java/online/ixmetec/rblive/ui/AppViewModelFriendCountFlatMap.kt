/*
 * Gives the friend count from the sign-in state: a null user yields a single 0, and otherwise
 * every value from feedRepo.observeFriendCount is forwarded.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.emitAll

class AppViewModelFriendCountFlatMap(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(
    it: kotlinx.coroutines.flow.FlowCollector<Any>,
    user: com.google.firebase.auth.FirebaseUser?,
) {
        if (user == null) it.emitAll(kotlinx.coroutines.flow.flowOf(0))
        else it.emitAll(model.feedRepo.observeFriendCount())
    }
}
