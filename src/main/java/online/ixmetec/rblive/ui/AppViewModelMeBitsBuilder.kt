/*
 * Wraps a count, transactions, an optional string and support tickets into AppViewModel.MeBits.
 */
package online.ixmetec.rblive.ui

import online.ixmetec.rblive.model.SupportTicket
import online.ixmetec.rblive.model.TxItem

/**
 * Order must match MeBits's constructor.
 */
internal fun buildMeBits(f: Int,
                       h: List<TxItem>,
                       n: String?,
                       t: List<SupportTicket>) = AppViewModel.MeBits(f, h, n, t)
