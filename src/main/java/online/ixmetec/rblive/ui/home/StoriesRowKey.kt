/*
 * Turns a row index into a key by calling key on items[index].
 */
package online.ixmetec.rblive.ui.home

private class StoriesRowKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
