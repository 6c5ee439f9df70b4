/*
 * Wraps the user, profile, posts and bingo state into one AppViewModel.Session value.
 */
package online.ixmetec.rblive.ui

import com.google.firebase.auth.FirebaseUser
import online.ixmetec.rblive.model.BingoState
import online.ixmetec.rblive.model.SocialPost
import online.ixmetec.rblive.model.UserProfile

/**
 * Arguments are passed positionally, so their order must match Session's constructor.
 */
internal fun buildSession(
    user: FirebaseUser?,
    profile: UserProfile?,
    posts: List<SocialPost>,
    bingo: BingoState
) = AppViewModel.Session(user, profile, posts, bingo)
