/*
 * Turns a row index into a content type by calling contentType on items[index].
 */
package online.ixmetec.rblive.ui.home

internal class StoriesRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
