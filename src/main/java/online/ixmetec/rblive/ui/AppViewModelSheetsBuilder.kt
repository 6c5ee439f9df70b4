/*
 * Wraps comments, direct messages and optional selections into one AppViewModel.Sheets value.
 */
package online.ixmetec.rblive.ui

import online.ixmetec.rblive.model.Comment
import online.ixmetec.rblive.model.Conversation
import online.ixmetec.rblive.model.DirectMessage

/**
 * Arguments are passed positionally, so order must match Sheets's constructor.
 */
internal fun buildSheets(c: List<Comment>,
                       t: List<DirectMessage>,
                       oc: String?,
                       ot: Conversation?,
                       cm: String?) = AppViewModel.Sheets(c, t, oc, ot, cm)
