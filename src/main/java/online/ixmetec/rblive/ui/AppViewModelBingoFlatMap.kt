/*
 * Supplies bingo state according to sign-in: with no user the collector receives one default
 * BingoState() and nothing more, and otherwise it receives every emission of
 * bingoRepo.observeBingo.
 */
package online.ixmetec.rblive.ui

import kotlinx.coroutines.flow.emitAll

class AppViewModelBingoFlatMap(
    private val model: AppViewModel,
) {
    suspend operator fun invoke(
    it: kotlinx.coroutines.flow.FlowCollector<online.ixmetec.rblive.model.BingoState>,
    user: com.google.firebase.auth.FirebaseUser?,
) {
        if (user == null) it.emitAll(kotlinx.coroutines.flow
                .flowOf(online.ixmetec.rblive.model.BingoState()))
        else it.emitAll(model.bingoRepo.observeBingo())
    }
}
