/*
 * Draws the live bingo round from a BingoState: status and online players, the last called ball,
 * the drawn numbers, winner, jackpot and sponsor lines, the main and extra cards, and the
 * leaderboard and tournament lists. Data arrives only as parameters, and every action leaves
 * through a callback. The only local state is the sponsor text and the ball's animation values.
 * When it enters composition, the screen requests the current leaderboard and the tournaments.
 * Ball colours and animates the last call by its column letter, and CardGrid lays a flat list of
 * cells out as rows of five.
 */
package online.ixmetec.rblive.ui.bingo

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import online.ixmetec.rblive.data.BingoRepository
import online.ixmetec.rblive.model.BingoState
import online.ixmetec.rblive.model.RankRow
import online.ixmetec.rblive.model.TournamentRow
import online.ixmetec.rblive.model.UserProfile
import online.ixmetec.rblive.ui.home.Chip
import online.ixmetec.rblive.ui.theme.Like
import online.ixmetec.rblive.ui.theme.Surface1
import online.ixmetec.rblive.ui.theme.accent
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.gold
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2

/**
 * One palette per column letter. Ball uses hi, mid and lo as the gradient stops, glow for the rim
 * and ink for the text, and N's palette is also the fallback for a number with no letter here.
 */
private val palettes = mapOf(
    "B" to BallPalette(Color(0xFF93C5FD), Color(0xFF3B82F6), Color(0xFF1E3A8A), Color(0x663B82F6), Color.White),
    "I" to BallPalette(Color(0xFFFCA5A5), Color(0xFFEF4444), Color(0xFF7F1D1D), Color(0x66EF4444), Color.White),
    "N" to BallPalette(Color(0xFFFFFFFF), Color(0xFFD1D5DB), Color(0xFF6B7280), Color(0x66FFFFFF), Color(0xFF111827)),
    "G" to BallPalette(Color(0xFF86EFAC), Color(0xFF22C55E), Color(0xFF14532D), Color(0x6622C55E), Color.White),
    "O" to BallPalette(Color(0xFFFDE68A), Color(0xFFF59E0B), Color(0xFF78350F), Color(0x66F59E0B), Color(0xFF111827)),
)

/** The live round: status, last ball, the cards with their marks, the round's controls and the rankings. */
@Composable
fun BingoScreen(
    bingo: BingoState,
    me: UserProfile?,
    board: Triple<String, List<RankRow>, List<TournamentRow>>,
    onNewCard: () -> Unit,
    onBuyExtraCard: () -> Unit,
    onChangeExtraCard: (Int) -> Unit,
    onSetSkip: (Boolean) -> Unit,
    onSponsor: (Long) -> Unit,
    onLoadLeaderboard: (String) -> Unit,
    onLoadTournaments: () -> Unit,
) {
    var sponsor by remember { mutableStateOf("100000") }
    // Keyed on Unit, so this runs once each time the screen enters composition, such as on every
    // return to the Bingo tab, and not when the field changes; later reloads come from the chips.
    LaunchedEffect(Unit) {
        // board.first is the field last chosen, so returning to the tab reloads the same ordering,
        // which is points by default.
        onLoadLeaderboard(board.first)
        onLoadTournaments()
    }
    Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("LIVE BINGO", color = text1, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text("Status: ${bingo.status} · ${bingo.pattern}", color = text2)
                // The names suffix is added only when the list is non-empty: count 3 with names x
                // and y reads "Online: 3 · x, y", and with no names just "Online: 3".
                Text("Online: ${bingo.onlineCount}" + bingo.onlineNames.joinToString(", ").let { if (it.isEmpty()) "" else " · $it" }, color = text2, fontSize = 12.sp)
                // "%,d" groups digits using the default locale, so 1234567 shows as 1,234,567 in
                // an English locale; a missing profile shows 0.
                Text("Your points: ${"%,d".format(me?.points ?: 0L)}", color = gold, fontSize = 12.sp)
            }
            Ball(bingo.lastCalled)
        }
        Text("Drawn (${bingo.drawn.size}): " + bingo.drawn.joinToString(" "), color = text2, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
        // winnerName alone decides whether a result line shows; youWon only changes its wording.
        bingo.winnerName?.let { Text(if (bingo.youWon) "BINGO! You won!" else "Winner: $it", color = gold, fontSize = 18.sp, fontWeight = FontWeight.Black) }
        if (bingo.jackpotActive) Text("JACKPOT ${"%,d".format(bingo.jackpotPoints)} pts", color = gold, fontWeight = FontWeight.Bold)
        bingo.sponsorName?.let { Text("Sponsored by $it · ${"%,d".format(bingo.sponsorAmount)} pts", color = gold) }
        bingo.lastWinner?.let { Text("Last winner: ${it.name} · ${"%,d".format(it.prize)} pts", color = text2) }
        if (bingo.puroNames.isNotEmpty()) Text("PURO: " + bingo.puroNames.joinToString(", "), color = Like)
        if (bingo.lateJoin) Text("You joined late: wait for the next round.", color = text2)
        bingo.notice?.let { Text(it, color = gold, modifier = Modifier.padding(vertical = 6.dp)) }

        // Fewer than 25 cells counts as no card, because CardGrid draws five rows of five.
        if (bingo.card.size < 25) Text("No card yet.", color = text2)
        else CardGrid("card", bingo.card, bingo.marked, bingo.winningLine, bingo.puroIndex)
        // puroIndex is a cell index into the main card. getOrNull skips the line when the index
        // falls outside the card; otherwise the cell's number is shown.
        bingo.puroIndex?.let { i -> bingo.card.getOrNull(i)?.let { Text("PURO! One more: $it", color = Like, fontWeight = FontWeight.Bold) } }
        Row(Modifier.padding(vertical = 8.dp)) {
            Chip("New card") { onNewCard() }
            Chip("Buy extra card") { onBuyExtraCard() }
            // While the player is skipping, a highlighted Join round chip clears the skip;
            // otherwise Skip round sets it.
            if (bingo.skipRound) Chip("Join round", true) { onSetSkip(false) } else Chip("Skip round") { onSetSkip(true) }
        }
        // Extra cards are labelled from #2 because the main card is #1, while the callback and
        // test tag use the zero-based index: the first extra shows "#2", uses tag prefix extra0
        // and calls onChangeExtraCard(0).
        bingo.extraCards.forEachIndexed { i, extra ->
            Text("Extra card #${i + 2}", color = text1, fontWeight = FontWeight.Bold)
            CardGrid("extra$i", extra.numbers, extra.marked, extra.winningLine, extra.puroIndex)
            Chip("Change card #${i + 2}") { onChangeExtraCard(i) }
        }

        Text("Sponsor this round", color = text1, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(sponsor, { sponsor = it }, Modifier.weight(1f), label = { Text("Points") },
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = text1, unfocusedTextColor = text1))
            // Blank, non-numeric or out-of-range text, such as "1e5", parses to null and is sent
            // as 0.
            Chip("Sponsor", true) { onSponsor(sponsor.toLongOrNull() ?: 0L) }
        }

        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Leaderboard", color = text1, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The chip strings are the field names passed to the repository, and comparing them
            // with board.first highlights the active one.
            Chip("By points", board.first == "points") { onLoadLeaderboard("points") }
            Chip("By wins", board.first == "bingoWins") { onLoadLeaderboard("bingoWins") }
        }
        board.second.forEachIndexed { i, r -> Text("${i + 1}. ${r.name} · ${"%,d".format(r.score)}", color = text1) }
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Tournaments", color = text1, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Chip("Reload") { onLoadTournaments() }
        }
        if (board.third.isEmpty()) Text("No tournaments yet.", color = text2)
        board.third.forEach { t -> Text("${t.title} · ${t.status}" + (if (t.prize.isBlank()) "" else " · ${t.prize}"), color = text1) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Ball(lastCalled: String) {
    // A lastCalled that is not an integer, such as an empty string, leaves number and letter null,
    // so the ball shows "--" in N's colours and does not animate.
    val number = lastCalled.toIntOrNull()
    val letter = number?.let { BingoRepository.letterFor(it) }
    val palette = palettes[letter] ?: palettes.getValue("N")
    val face = remember { Animatable(1f) }
    val rot = remember { Animatable(0f) }
    val scl = remember { Animatable(1f) }
    // Restarts whenever lastCalled changes. The previous run's child coroutines are cancelled, so
    // a new call interrupts an unfinished animation. Face alpha is snapped to 0 first, so the new
    // number starts hidden, and then the three animations run in parallel.
    LaunchedEffect(lastCalled) {
        if (number == null) return@LaunchedEffect
        face.snapTo(0f)
        launch { bingoBallFace(face, true) }
        launch { bingoBallRotate(rot, true) }
        launch { bingoBallScale(scl, true) }
    }
    // The animated values are read inside graphicsLayer, so each frame updates the layer without
    // recomposing the Box.
    Box(
        Modifier.size(84.dp).graphicsLayer { rotationZ = rot.value; scaleX = scl.value; scaleY = scl.value }
            .border(4.dp, palette.glow, CircleShape).clip(CircleShape)
            .background(Brush.radialGradient(listOf(palette.hi, palette.mid, palette.lo))),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (letter == null) "--" else "$letter $number", color = palette.ink, fontSize = 20.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.graphicsLayer { alpha = face.value })
    }
}

@Composable
private fun CardGrid(tag: String, cells: List<String>, marked: Set<Int>, line: Set<Int>, puro: Int?) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Surface1).padding(6.dp)) {
        Row { "BINGO".forEach { Text(it.toString(), Modifier.weight(1f).padding(2.dp), color = gold, fontWeight = FontWeight.Black) } }
        // chunked(5) turns the flat list into rows of five, and the index is rebuilt as r * 5 + c.
        // For example, row 2, column 3 is cell 13, matching the indices in marked, line and puro.
        cells.chunked(5).forEachIndexed { r, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(vertical = 2.dp)) {
                row.forEachIndexed { c, value ->
                    val i = r * 5 + c
                    // Priority runs winning line, then puro, then marked, then background, so a
                    // marked cell on the winning line shows gold; gold cells get dark text for
                    // contrast.
                    val fill = when { i in line -> gold; i == puro -> Like; i in marked -> accent; else -> bg }
                    // Tags read like card-12 or extra0-12, and the selected semantics follow
                    // marked alone, whatever colour the cell has.
                    Box(
                        Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(fill)
                            .testTag("$tag-$i").semantics { selected = i in marked },
                        contentAlignment = Alignment.Center,
                    ) { Text(value, color = if (fill == gold) bg else text1, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                }
            }
        }
    }
}
