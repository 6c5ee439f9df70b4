package online.ixmetec.rblive.ui

import online.ixmetec.rblive.model.RankRow
import online.ixmetec.rblive.model.TournamentRow

/**
 * Flattens the grouped inputs into one AppUiState. Every field comes straight from an input, and
 * nothing is derived.
 */
internal fun combineUiState(
    pack: Triple<AppViewModel.Session, AppViewModel.Extra, AppViewModel.Sheets>,
    flags: Triple<Boolean, Boolean, String>,
    board: Triple<String, List<RankRow>, List<TournamentRow>>,
    home: AppViewModel.HomeBits,
    me: AppViewModel.MeBits,
): AppUiState {
    // Destructuring is positional, so this relies on sessionExtraSheets' argument order.
    val (session, extra, sheets) = pack
    // The flags and board values are unnamed, so they must sit exactly at their parameter positions
    // after cashoutMessage. Reordering a triple or the constructor can silently mix same-typed
    // values.
    return AppUiState(
        user = session.user,
        profile = session.profile,
        posts = session.posts,
        bingo = session.bingo,
        stories = extra.stories,
        beats = extra.beats,
        liveChat = extra.liveChat,
        inbox = extra.inbox,
        comments = sheets.comments,
        thread = sheets.thread,
        openCommentsFor = sheets.openCommentsFor,
        openThread = sheets.openThread,
        cashoutMessage = sheets.cashoutMessage,
        flags.first,
        flags.second,
        flags.third,
        board.first,
        board.second,
        board.third,
        cashouts = home.cashouts,
        friendRequests = home.friendRequests,
        notifications = home.notifications,
        postError = home.postError,
        friendsCount = me.friendsCount,
        history = me.history,
        meNotice = me.meNotice,
        tickets = me.tickets,
    )
}
