/*
 * Maps a list index to whatever contentType returns for the item at that index in items.
 */
package online.ixmetec.rblive.ui.home

class ItemsContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
