/*
 * Maps a list index to whatever key returns for the item at that index in items.
 */
package online.ixmetec.rblive.ui.home

class ItemsKeyLookup(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = key(items[itemIndex])
}
