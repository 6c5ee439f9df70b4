package online.ixmetec.rblive.ui.me

import androidx.compose.runtime.Composer
import online.ixmetec.rblive.model.UserProfile

/**
 * Invokes MeScreenKt.`BadgeGridSection$lambda$67` with its 14 captured values in field order, then
 * the Composer and Int arguments. Changing that function's parameter list means changing these
 * fields too. Wrongly typed arguments throw ClassCastException on the casts.
 */
class MeScreenKtExternalSyntheticLambda32(@JvmField val `f$0`: UserProfile, @JvmField val `f$1`: List<*>, @JvmField val `f$2`: Function0<*>, @JvmField val `f$3`: Function0<*>, @JvmField val `f$4`: Function1<*, *>, @JvmField val `f$5`: Function0<*>, @JvmField val `f$6`: Function0<*>, @JvmField val `f$7`: Function0<*>, @JvmField val `f$8`: Function1<*, *>, @JvmField val `f$9`: Function0<*>, @JvmField val `f$10`: Function2<*, *, *>, @JvmField val `f$11`: Int, @JvmField val `f$12`: Int, @JvmField val `f$13`: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return MeScreenKt.`BadgeGridSection$lambda$67`(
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
            obj as Composer,
            obj2 as Int,
        )
    }
}
