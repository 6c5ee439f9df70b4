/*
 * Default key function that ignores its argument and always returns null.
 */
package online.ixmetec.rblive.ui.home

private object StoriesRowDefaultKey : Function1<Any, Any?> {
    override fun invoke(it: Any): Any? = null
}
