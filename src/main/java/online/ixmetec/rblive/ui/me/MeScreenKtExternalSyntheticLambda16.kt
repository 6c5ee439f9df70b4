package online.ixmetec.rblive.ui.me

import androidx.compose.runtime.Composer
import online.ixmetec.rblive.model.UserProfile

/**
 * Forwards its 23 captured values, in field order, followed by the Composer and the Int passed to
 * invoke, to MeScreenKt.`BadgeGridSection$lambda$67$lambda$63`. That target's parameters must keep
 * exactly this order and count. Passing a first argument that is not a Composer, or a second that
 * is not an Int, throws ClassCastException.
 */
class MeScreenKtExternalSyntheticLambda16(@JvmField val `f$0`: UserProfile, @JvmField val `f$1`: List<*>, @JvmField val `f$2`: Int, @JvmField val `f$3`: List<*>, @JvmField val `f$4`: String, @JvmField val `f$5`: Function0<*>, @JvmField val `f$6`: Function0<*>, @JvmField val `f$7`: Function0<*>, @JvmField val `f$8`: Function0<*>, @JvmField val `f$9`: Function0<*>, @JvmField val `f$10`: Function4<*, *, *, *, *>, @JvmField val `f$11`: Function1<*, *>, @JvmField val `f$12`: Function0<*>, @JvmField val `f$13`: Function0<*>, @JvmField val `f$14`: Function1<*, *>, @JvmField val `f$15`: List<*>, @JvmField val `f$16`: Boolean, @JvmField val `f$17`: Function1<*, *>, @JvmField val `f$18`: Function0<*>, @JvmField val `f$19`: Function2<*, *, *>, @JvmField val `f$20`: Int, @JvmField val `f$21`: Int, @JvmField val `f$22`: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return MeScreenKt.`BadgeGridSection$lambda$67$lambda$63`(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3`,
            this.`f$4`,
            this.`f$5`,
            this.`f$6`,
            this.`f$7`,
            this.`f$8`,
            this.`f$9`,
            this.`f$10`,
            this.`f$11`,
            this.`f$12`,
            this.`f$13`,
            this.`f$14`,
            this.`f$15`,
            this.`f$16`,
            this.`f$17`,
            this.`f$18`,
            this.`f$19`,
            this.`f$20`,
            this.`f$21`,
            this.`f$22`,
            obj as Composer,
            obj2 as Int,
        )
    }
}
