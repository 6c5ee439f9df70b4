/*
 * Wraps stories, posts, chat lines and conversations into one AppViewModel.Extra value.
 */
package online.ixmetec.rblive.ui

import online.ixmetec.rblive.model.ChatLine
import online.ixmetec.rblive.model.Conversation
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.model.StoryItem

/**
 * Arguments are passed positionally, so their order must match the Extra constructor's parameter
 * order.
 */
internal fun buildExtra(st: List<StoryItem>,
                      be: List<SocialPost>,
                      chat: List<ChatLine>,
                      box: List<Conversation>) = AppViewModel.Extra(st, be, chat, box)
