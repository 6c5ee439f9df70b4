/*
 * Tests the profile tab: header stats, coin history, profile edits, referral claims, verification,
 * skins, wall comments, and links out to other screens. Data is seeded before tab("me"), so the
 * tab reads it when it opens. The first test uses updateChildren so that the name and refCode
 * written by signIn survive; set would replace the whole user record.
 */
package online.ixmetec.rblive

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import online.ixmetec.rblive.Seed.ME
import online.ixmetec.rblive.Seed.get
import online.ixmetec.rblive.Seed.set
import org.junit.Assert.assertEquals
import org.junit.Test

class MeTest : AppTest() {
    @Test fun profileHeaderAndCoinHistory() {
        Seed.db.getReference("users/$ME").updateChildren(mapOf("bio" to "Bingo queen", "verified" to true, "bingoWins" to 3,
            "loginStreak" to 4, "points" to 12_345, "referralCount" to 2))
        set("rbCoinHistory/$ME/h1", mapOf("type" to "earn", "amount" to 25000, "label" to "Referral bonus", "timestamp" to 5))
        set("friends/$ME/a", true)
        set("redemptions/r1", mapOf("uid" to ME, "item" to "Cash Out via GCash", "amount" to 20, "timestamp" to 9))
        tab("me")
        shows("Mara ✔")
        // The bio is shown in two places on the tab.
        compose.onAllNodes(hasText("Bingo queen")).assertCountEquals(2)
        // Points are formatted with thousands separators, and the friend count comes from the
        // friends/ME node.
        shows("12,345 pts · 3 wins · 4-day streak · 1 friends")
        // signIn gives each user the refCode REF followed by the uid.
        shows("Referral code: REF$ME · 2 referred")
        shows("Referral bonus")
        // An earn entry is shown with a plus sign and a separated amount.
        shows("+25,000")
        shows("₱20")
    }

    @Test fun editsNameAndBio() {
        tab("me")
        type("Name", "Mara Cruz")
        type("Bio", "Hi all")
        click("Save profile")
        assertEquals(listOf("Mara Cruz", "Hi all"), listOf(get("users/$ME/name"), get("users/$ME/bio")))
        compose.onAllNodes(hasText("Mara Cruz")).assertCountEquals(2)
    }

    @Test fun referralOwnCodeRefusedThenClaimed() {
        set("users/r", mapOf("name" to "Rex", "refCode" to "REX1"))
        tab("me")
        type("Friend's code", "REF$ME")
        click("Claim")
        shows("You cannot use your own code.")
        click("Dismiss")
        compose.onNodeWithText("You cannot use your own code.").assertDoesNotExist()
        // The lower-case rex1 claims Rex's REX1, so the code is matched regardless of case.
        type("Friend's code", "rex1")
        click("Claim")
        shows("Rex got 25,000 pts bonus!")
    }

    @Test fun verificationShowsWhatIsUnmet() {
        tab("me")
        click("Request verification")
        // The message can list other unmet conditions, so only a substring is matched.
        shows("At least 10 friends (you have 0)", substring = true)
    }

    @Test fun equipsAnOwnedFrame() {
        set("users/$ME/ownedSkins", listOf("default", "pink"))
        tab("me")
        click("pink")
        // Clicking an owned skin marks it with a tick and stores it as equippedSkin.
        shows("pink ✓")
        shows("Skin equipped")
        assertEquals("pink", get("users/$ME/equippedSkin"))
    }

    @Test fun wallCommentSentAndShown() {
        set("socialPosts/post1", mapOf("uid" to ME, "content" to "My wall post", "timestamp" to 1))
        tab("me")
        click("Comments 0")
        type("Say something…", "Thanks all")
        click("Send")
        shows("Thanks all")
        // A comment sent from the wall is stored under postComments for that post, with the
        // commenter's uid.
        assertEquals(ME, ((get("postComments/post1") as Map<*, *>).values.single() as Map<*, *>)["uid"])
    }

    @Test fun opensStoreInboxAndLiveChat() {
        tab("me")
        click("Store")
        shows("MARKETPLACE")
        tab("me")
        click("Inbox")
        shows("No conversations yet", substring = true)
        tab("me")
        click("Live chat")
        shows("Live Chat")
    }

    @Test fun signOutReturnsToSignIn() {
        tab("me")
        click("Sign out")
        shows("Sign in with Google")
    }
}
