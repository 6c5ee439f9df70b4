/*
 * Orders notifications newest first by swapping the arguments to compareValues.
 */
package online.ixmetec.rblive.data

import online.ixmetec.rblive.model.AppNotif

class NotificationsByTimeDescending : Comparator<AppNotif> {

    override fun compare(a: AppNotif, b: AppNotif): Int =
        compareValues(b.time, a.time)
}
