/*
 * Starts Firebase, builds the themed Compose tree and picks a screen from the signed-in user in
 * AppViewModel's state: the Google sign-in screen while no user is set, otherwise MainShell.
 * MainShell hosts a NavHost with five bottom-bar tabs and four more routes that screens reach only
 * by navigate calls. State goes down as a State holder that each destination reads, and user
 * actions go back to the view model, either directly or through callback objects built from it.
 */
package online.ixmetec.rblive

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.google.firebase.FirebaseApp
import online.ixmetec.rblive.ui.AppUiState
import online.ixmetec.rblive.ui.AppViewModel
import online.ixmetec.rblive.ui.beats.BeatsScreen
import online.ixmetec.rblive.ui.bingo.BingoScreen
import online.ixmetec.rblive.ui.games.GameActivity
import online.ixmetec.rblive.ui.games.GamesScreen
import online.ixmetec.rblive.ui.home.CommentsSheet
import online.ixmetec.rblive.ui.theme.Gold
import online.ixmetec.rblive.ui.theme.RbLiveTheme
import online.ixmetec.rblive.ui.theme.Surface1
import online.ixmetec.rblive.ui.theme.bg
import online.ixmetec.rblive.ui.theme.text1
import online.ixmetec.rblive.ui.theme.text2

/** Signed out it shows the Google sign-in; signed in, the shell with its routes. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent, because viewModel() inside the content builds AppViewModel,
        // whose fields call FirebaseAuth.getInstance() at construction.
        FirebaseApp.initializeApp(this)
        setContent {
            RbLiveTheme {
                val vm: AppViewModel = viewModel()
                // Reading state.value recomposes this block on every emission, and only user picks
                // the screen, so a sign-out from any route falls back to SignInScreen.
                val state = vm.state.collectAsState()
                if (state.value.user == null) SignInScreen(state.value) { vm.signIn(getString(R.string.default_web_client_id)) }
                else MainShell(state, vm)
            }
        }
    }
}

@Composable
private fun SignInScreen(state: AppUiState, onSignIn: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(bg).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.size(72.dp))
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.app_name), color = text1, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text("Live bingo, games and friends", color = text2)
        Spacer(Modifier.height(24.dp))
        // signIn sets signingIn true before it requests a token and false after the attempt ends,
        // so the button cannot start a second attempt while one is running.
        Button(onClick = onSignIn, enabled = !state.signingIn, colors = ButtonDefaults.buttonColors(containerColor = Color.White)) {
            Image(painterResource(R.drawable.ic_google_g), null, Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text("Sign in with Google", color = Color(0xFF1F1F1F), fontWeight = FontWeight.Bold)
        }
        // signIn resets the error to an empty string at each start and stores the exception
        // message on failure, so this line shows only after a failure with a non-blank message.
        if (state.signInError.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(state.signInError, color = Color(0xFFFB7185))
        }
    }
}

/**
 * Each pair is a route and a label written as icon, space, name, so "🎱 Bingo" splits into the icon
 * "🎱" and the label "Bingo". Every route here must also be declared in the NavHost.
 */
private val tabs = listOf("home" to "🏠 Home", "bingo" to "🎱 Bingo", "games" to "🎮 Games", "beats" to "🎬 Beats", "me" to "👤 Me")

@Composable
private fun MainShell(stateHolder: State<AppUiState>, vm: AppViewModel) {
    val nav = rememberNavController()
    // This is null until the graph is set. On inbox, thread, store or livechat no tab matches, so
    // none is shown as selected.
    val current = nav.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        containerColor = bg,
        bottomBar = {
            NavigationBar(containerColor = Surface1) {
                // launchSingleTop stops a tap on the tab already on top from stacking a second
                // copy of it; any other tab is pushed onto the back stack.
                tabs.forEach { (route, label) ->
                    NavigationBarItem(
                        modifier = Modifier.testTag("tab-$route"),
                        selected = current == route,
                        onClick = { nav.navigate(route) { launchSingleTop = true } },
                        icon = { Text(label.substringBefore(' ')) },
                        label = { Text(label.substringAfter(' '), color = if (current == route) Gold else text2) },
                    )
                }
            }
        },
    ) { pad ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad)) {
            // Each destination reads stateHolder.value in its own lambda, so it recomposes when
            // new state arrives. The route object is built from that state and invoked with the
            // AnimatedContentScope receiver and the back-stack entry.
            composable("home") { HomeRouteContent(stateHolder.value, vm, nav)(this, it) }
            composable("bingo") { BingoRoute(stateHolder.value, vm) }
            composable("games") {
                val ctx = LocalContext.current
                // Games open in GameActivity with the chosen game's id as EXTRA_GAME, so they sit
                // outside this NavHost's back stack.
                GamesScreen { game -> ctx.startActivity(Intent(ctx, GameActivity::class.java).putExtra(GameActivity.EXTRA_GAME, game.id)) }
            }
            composable("beats") { BeatsRoute(stateHolder.value, vm) }
            composable("me") { MeRouteContent(stateHolder.value, nav, vm)(this, it) }
            // These routes have no tab; MeScreen's callbacks navigate to inbox, store and
            // livechat. Screen runs with the route object as its receiver.
            composable("inbox") { with(InboxRoute(stateHolder.value, vm, nav)) { Screen(it) } }
            composable("thread") { with(ThreadRoute(stateHolder.value, vm, nav)) { Screen(it) } }
            composable("store") { with(StoreRoute(stateHolder.value, vm, nav)) { Screen(it) } }
            composable("livechat") { with(LiveChatRoute(stateHolder.value, vm)) { Screen(it) } }
        }
    }
}

@Composable
private fun BingoRoute(state: AppUiState, vm: AppViewModel) {
    // The Triple holds the selected leaderboard field, the rank rows and the tournaments, in the
    // order BingoScreen reads them as first, second and third.
    BingoScreen(
        bingo = state.bingo,
        me = state.profile,
        board = Triple(state.leaderboardField, state.leaderboard, state.tournaments),
        onNewCard = NewCardFunction(vm),
        onBuyExtraCard = BuyExtraCardFunction(vm),
        onChangeExtraCard = ChangeExtraCardFunction(vm),
        onSetSkip = SetSkipFunction(vm),
        onSponsor = SubmitSponsorFunction(vm),
        onLoadLeaderboard = LoadLeaderboardFunction(vm),
        onLoadTournaments = LoadTournamentsFunction(vm),
    )
}

@Composable
private fun BeatsRoute(state: AppUiState, vm: AppViewModel) {
    // An upload becomes a public post with empty text and the chosen video, and no mood, image or
    // poll. It goes through createPost, so failures land in postError.
    BeatsScreen(
        state.beats,
        onLike = LikePostAction(vm),
        onComment = OpenCommentsAction(vm),
        onUpload = { vm.createPost("", null, null, it, "public", null, null) },
    )
    // The sheet shows whenever openCommentsFor holds a post id, whichever screen set it; the close
    // action and signOut both clear it.
    if (state.openCommentsFor != null) CommentsSheet(state.comments, SendCommentAction(vm), CloseCommentsAction(vm))
}
