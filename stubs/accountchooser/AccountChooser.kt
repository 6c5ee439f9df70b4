// Stand-in for Google's account chooser (Play services' sign-in, which can't run here). Asked for an ID token
// for a web client id, it answers for the account that the system property "rblive.account" names, as
// "uid|name|photoUrl", or as cancelled (null) when none is set.
package accountchooser

object AccountChooser {
    const val ACCOUNT_PROPERTY = "rblive.account"

    /** An ID token for [webClientId], or null when the user cancels. */
    fun requestIdToken(webClientId: String): String? {
        val account = System.getProperty(ACCOUNT_PROPERTY)?.takeIf { it.isNotBlank() } ?: return null
        return "$webClientId#$account"
    }
}
