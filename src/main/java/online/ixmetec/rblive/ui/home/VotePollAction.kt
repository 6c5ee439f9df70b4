package online.ixmetec.rblive.ui.home

import online.ixmetec.rblive.model.SocialPost

internal class VotePollAction(private val onVotePoll: (String, Int) -> Unit, private val post: SocialPost) : (Int) -> Unit {
    /**
     * Forwards the option index pickedOption with the post key, without checking its range.
     */
    override fun invoke(pickedOption: Int) { onVotePoll(post.key, pickedOption) }
}
