package online.ixmetec.rblive.ui

import online.ixmetec.rblive.model.RankRow
import online.ixmetec.rblive.model.TournamentRow

/**
 * Order is name, ranks, tournaments, matching how combineUiState reads the board triple.
 */
internal fun rankTournamentTriple(name: String, ranks: List<RankRow>, tournaments: List<TournamentRow>) =
    Triple(name, ranks, tournaments)
