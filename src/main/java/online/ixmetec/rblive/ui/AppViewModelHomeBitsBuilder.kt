/*
 * Wraps cashouts, friend requests, notifications and an optional string into one
 * AppViewModel.HomeBits value.
 */
package online.ixmetec.rblive.ui

import online.ixmetec.rblive.model.AppNotif
import online.ixmetec.rblive.model.CashoutItem
import online.ixmetec.rblive.model.FriendRequest

/**
 * Arguments are passed positionally, so order must match HomeBits's constructor.
 */
internal fun buildHomeBits(c: List<CashoutItem>,
                         f: List<FriendRequest>,
                         n: List<AppNotif>,
                         e: String?) = AppViewModel.HomeBits(c, f, n, e)
