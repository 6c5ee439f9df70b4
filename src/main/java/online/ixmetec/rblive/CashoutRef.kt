/*
 * Wraps the view model's cashout action as a four-argument function, forwarding method, account,
 * account name and amount in order.
 */
package online.ixmetec.rblive

import online.ixmetec.rblive.ui.AppViewModel

/** Callback that forwards to [AppViewModel.cashout]. */
internal class CashoutRef(private val vm: AppViewModel) :
  Function4<String, String, String, Double, Unit> {
  override fun invoke(method: String, account: String, accountName: String, amount: Double) {
    vm.cashout(method, account, accountName, amount)
  }
}
