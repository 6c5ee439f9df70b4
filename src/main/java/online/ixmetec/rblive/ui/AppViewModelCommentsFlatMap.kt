/*
 * Streams comments for a key: a null key emits one empty list, and any other key forwards
 * socialRepo.observeComments(key) unchanged.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.emitAll

class AppViewModelCommentsFlatMap(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(it: kotlinx.coroutines.flow.FlowCollector<Any>, key: String?) {
        if (key == null) it.emitAll(kotlinx.coroutines.flow.flowOf(emptyList<Any>()))
        else it.emitAll(model.socialRepo.observeComments(key))
    }
}
