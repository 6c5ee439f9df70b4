/*
 * An Exception subclass whose only content is a fixed message string.
 */
package online.ixmetec.rblive.data

class SignInCancelled : Exception("Kinancel ang Google sign-in.")
