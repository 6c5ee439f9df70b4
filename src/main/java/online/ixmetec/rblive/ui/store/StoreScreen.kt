/*
 * Renders the marketplace screen, where a header shows the user's points and their peso value, and
 * three tabs switch between cash-out, skin and task panes. The selected tab lives in local state,
 * and every pane draws from the same nullable profile, treating null as zero points and no owned
 * skins. No pane changes points or ownership itself: each action goes to a callback the caller
 * passes in, and the caller's result text comes back as message, shown under whichever pane is
 * open.
 */
package online.ixmetec.rblive.ui.store

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.ixmetec.rblive.model.SkinItem
import online.ixmetec.rblive.model.UserProfile
import online.ixmetec.rblive.ui.theme.accent
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.gold
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2
import online.ixmetec.rblive.ui.theme.text3

/**
 * Fixed skin list in display order. Ids are matched against the profile's owned and equipped
 * skins, and cost is what the buy callback receives. The zero-cost "default" entry is always
 * treated as owned.
 */
private val Catalog = listOf(
    SkinItem("default", "Classic", 0, "⬜"),
    SkinItem("pink", "Kawaii Pink", 25_000, "💗"),
    SkinItem("neon", "Neon City", 50_000, "🌃"),
    SkinItem("kitty", "Hello Kitty", 75_000, "🎀"),
    SkinItem("doraemon", "Doraemon", 75_000, "🔵"),
    SkinItem("spongebob", "SpongeBob", 75_000, "🧽"),
    SkinItem("kuromi", "Kuromi", 75_000, "💜"),
    SkinItem("gold", "Luxury Gold", 100_000, "👑"),
)

/**
 * The caller owns all data and side effects. This composable holds only the tab choice and shows
 * the message string it is given.
 */
@Composable
fun StoreScreen(
    me: UserProfile?,
    message: String?,
    onCashout: (String, String, String, Double) -> Unit,
    onBuySkin: (String, Long) -> Unit,
    onInvite: () -> Unit,
    onOpenHome: () -> Unit,
) {
    // Holds "cashout", "skins" or "earn"; any other value falls through to the cash-out pane in
    // the when below.
    var tab by remember { mutableStateOf("cashout") }
    val pts = me?.points ?: 0L
    // Uses the same rate as the cash-out pane, 100,000 pts per peso; for example, 2,500,000 pts
    // shows as ₱25.00.
    val peso = pts / 100_000.0

    Column(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.padding(16.dp)) {
            Text("MARKETPLACE", color = text1, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text("Redeem, shop skins, or earn", color = text2, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            Text("${"%,d".format(pts)} pts", color = gold, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text("≈ ₱${"%.2f".format(peso)}", color = text2, fontSize = 13.sp)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            StoreTab("Cash Out", tab == "cashout") { tab = "cashout" }
            StoreTab("Skins", tab == "skins") { tab = "skins" }
            StoreTab("Tasks", tab == "earn") { tab = "earn" }
        }
        // weight(1f) gives this scrolling area all the height left under the header and tabs, so
        // only the pane content scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            when (tab) {
                "skins" -> SkinsPane(me, onBuySkin)
                "earn" -> TasksPane(onInvite, onOpenHome)
                else -> CashoutPane(me, onCashout)
            }
            // The message is not tied to a tab, so it stays visible after switching panes until
            // the caller changes it.
            if (!message.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                // Text containing "Insufficient" (case-sensitive) or "fail" (any case) turns red;
                // every other message shows in gold as a success.
                Text(message, color = if (message.contains("Insufficient") || message.contains("fail", true)) Color(0xFFFB7185) else gold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun StoreTab(label: String, on: Boolean, onClick: () -> Unit) {
    Text(label, Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) accent else Color(0x14FFFFFF)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp), color = if (on) Color.White else text2, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * Keeps its form fields in local remembered state and passes gateway, trimmed account number and
 * name, and the peso amount to onCashout. It does not check the minimum or the balance before
 * calling.
 */
@Composable
private fun CashoutPane(me: UserProfile?, onCashout: (String, String, String, Double) -> Unit) {
    var gateway by remember { mutableStateOf("gcash") }
    var acctNum by remember { mutableStateOf("") }
    var acctName by remember { mutableStateOf("") }
    var pesos by remember { mutableStateOf("20") }
    // Text that does not parse, such as "" or "20a", counts as ₱0, so the preview reads 0 pts.
    val pesoVal = pesos.toDoubleOrNull() ?: 0.0
    // 100,000 pts = ₱1
    val ptsCost = (pesoVal * 100_000).toLong()

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x1A10B981)).border(1.dp, Color(0x4D10B981), RoundedCornerShape(14.dp)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("YOUR BALANCE", color = text3, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
        Text("${"%,d".format(me?.points ?: 0L)} pts", color = Color(0xFF34D399), fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text("Min cashout ₱20 · 100,000 pts = ₱1", color = text2, fontSize = 11.sp)
        Text("Processing 24–48 hours. Double-check your account details.", color = Color(0xFFFCA5A5), fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    }
    Spacer(Modifier.height(16.dp))
    Text("CASHOUT VIA", color = text3, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        MethodChip("💚 GCash", gateway == "gcash") { gateway = "gcash" }
        MethodChip("💜 Maya", gateway == "maya") { gateway = "maya" }
    }
    Spacer(Modifier.height(10.dp))
    // Only the label depends on the gateway; the typed number is kept when switching between GCash
    // and Maya.
    Field(acctNum, { acctNum = it }, if (gateway == "maya") "Maya number" else "GCash number")
    Field(acctName, { acctName = it }, "Account name")
    Field(pesos, { pesos = it }, "Amount to receive (₱)")
    // Points use the full amount, but the peso figure is shown with no decimals, so a fractional
    // amount appears as a whole peso here.
    Text("${"%,d".format(ptsCost)} pts will be deducted for ₱${"%.0f".format(pesoVal)}", color = gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    // Keyed on pesoVal, so the lambda is rebuilt when the amount changes. Gateway and the account
    // fields are delegated state, so their current values are read when the button is pressed.
    val onClickCashout = remember(onCashout, pesoVal) { { onCashout(gateway, acctNum.trim(), acctName.trim(), pesoVal) } }
    Button(onClick = onClickCashout, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))) { Text("Review & Cash Out", fontWeight = FontWeight.ExtraBold) }
}

@Composable
private fun MethodChip(label: String, on: Boolean, onClick: () -> Unit) {
    // Same pill pattern as StoreTab but in green, with a border that is brighter when selected.
    Text(label, Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) Color(0x2610B981) else Color(0x14FFFFFF)).border(1.dp, if (on) Color(0x9910B981) else Color(0x14FFFFFF), RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp), color = if (on) Color(0xFF34D399) else text2, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String) {
    // Text colour is set for both focus states so typed text uses the theme's text1 colour.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(label) }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = text1, unfocusedTextColor = text1))
}

/**
 * Lays the catalog out two cards per row. Each card's button label reflects ownership, but it
 * always calls onBuySkin with the skin's id and cost, so the caller must tell buying from
 * equipping.
 */
@Composable
private fun SkinsPane(me: UserProfile?, onBuySkin: (String, Long) -> Unit) {
    Text("Customize your Bingo Card. Look rich, play rich.", color = text2, fontSize = 12.sp)
    Spacer(Modifier.height(12.dp))
    Catalog.chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            row.forEach { skin ->
                val owned = me?.ownedSkins?.contains(skin.id) == true || skin.id == "default"
                val equipped = me?.equippedSkin == skin.id
                Column(Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Color(0xFF161B28)).border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(14.dp)).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(skin.emoji, fontSize = 36.sp)
                    Text(skin.name, color = text1, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(if (skin.cost == 0L) "Free" else "${"%,d".format(skin.cost)} pts", color = gold, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(if (equipped) Color(0xFF10B981) else accent)
                            .clickable { onBuySkin(skin.id, skin.cost) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Equipped takes precedence over owned, so an equipped skin never shows
                        // "EQUIP".
                        Text(when { equipped -> "EQUIPPED"; owned -> "EQUIP"; else -> "BUY" },
                            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
            // Keeps a lone last item at half width
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        // Gap between card rows; it is added after the last row as well.
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Lists three fixed task cards. Two forward to caller callbacks, and the middle one opens a web
 * page from here.
 */
@Composable
private fun TasksPane(onInvite: () -> Unit, onOpenHome: () -> Unit) {
    val ctx = LocalContext.current
    Text("Complete tasks to earn points.", color = text2, fontSize = 12.sp)
    Spacer(Modifier.height(12.dp))
    TaskCard("Invite a friend", "Share your referral code — they join, you earn 25,000 pts", "+25,000 pts", Color(0xFF10B981), "INVITE", onInvite)
    // Remembered per context so the same lambda is reused across recompositions; ACTION_VIEW hands
    // the URL to whatever app handles it.
    val openSite = remember(ctx) { { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://bingo-site.example"))) } }
    TaskCard("Premium Offer", "Complete a simple offer in the browser", "+1,500 pts", accent, "GO", openSite)
    TaskCard("Post on Home", "Share a win, photo, or shoutout in the community feed", "+activity", gold, "OPEN FEED", onOpenHome)
}

@Composable
private fun TaskCard(title: String, sub: String, reward: String, color: Color, cta: String, onClick: () -> Unit) {
    // The vertical padding comes before clip and background, so it spaces cards apart outside
    // their border instead of inside. The border is the accent colour at 35% alpha.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF161B28)).border(1.dp, color.copy(alpha=0.35f), RoundedCornerShape(14.dp)).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = text1, fontWeight = FontWeight.Bold)
            Text(sub, color = text2, fontSize = 12.sp)
            Text(reward, color = color, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 4.dp))
        }
        // Only this button is clickable, not the whole card. It uses the card's accent colour as
        // its fill.
        Text(cta, Modifier.clip(RoundedCornerShape(8.dp)).background(color).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
}
