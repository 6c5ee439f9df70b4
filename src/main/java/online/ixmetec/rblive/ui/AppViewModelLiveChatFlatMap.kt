/*
 * Chooses the live chat stream from the sign-in state: a null user gets one empty list, and
 * otherwise socialRepo.observeLiveChat is forwarded until it completes.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.emitAll

class AppViewModelLiveChatFlatMap(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(
    it: kotlinx.coroutines.flow.FlowCollector<Any>,
    user: com.google.firebase.auth.FirebaseUser?,
) {
        if (user == null) it.emitAll(kotlinx.coroutines.flow.flowOf(emptyList<Any>()))
        else it.emitAll(model.socialRepo.observeLiveChat())
    }
}
