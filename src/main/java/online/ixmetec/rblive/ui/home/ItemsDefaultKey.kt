/*
 * A key function that returns null for every item it is given.
 */
package online.ixmetec.rblive.ui.home

object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(listItem: Any?): Nothing? = null
}
