/*
 * Picks the message stream for a conversation: null emits one empty list, otherwise the repository
 * thread observed by partnerUid.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import online.ixmetec.rblive.model.Conversation
import online.ixmetec.rblive.model.DirectMessage

internal fun AppViewModel.threadFlatMapLatest(conv: Conversation?): Flow<List<DirectMessage>> =
    if (conv == null) flowOf(emptyList())
    else socialRepo.observeThread(conv.partnerUid)
