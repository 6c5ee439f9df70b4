/*
 * Orders support tickets newest first; equal times compare as equal.
 */
package online.ixmetec.rblive.data

import online.ixmetec.rblive.model.SupportTicket

class TicketsByTimeDescending : Comparator<SupportTicket> {

    override fun compare(a: SupportTicket, b: SupportTicket): Int =
        compareValues(b.time, a.time)
}
