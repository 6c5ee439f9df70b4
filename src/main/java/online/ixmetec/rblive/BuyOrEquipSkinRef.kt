/*
 * Wraps the view model's skin buy-or-equip action as a two-argument function, passing id and price
 * unchanged.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

/** Callback that forwards to [AppViewModel.buyOrEquipSkin]. */
internal class BuyOrEquipSkinRef(private val vm: AppViewModel) : Function2<String, Long, Unit> {
  override fun invoke(skinId: String, price: Long) {
    vm.buyOrEquipSkin(skinId, price)
  }
}
