/*
 * Orders SocialPost values newest first by passing b's timestamp before a's to compareValues.
 */
package online.ixmetec.rblive.data

import online.ixmetec.rblive.model.SocialPost

class SocialPostTimestampDescending : Comparator<SocialPost> {
    override fun compare(a: SocialPost, b: SocialPost): Int =
        compareValues(b.timestamp, a.timestamp)
}
