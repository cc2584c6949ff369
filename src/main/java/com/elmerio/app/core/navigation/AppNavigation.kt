/*
 * Builds the app's root Compose UI. It chooses between a loading overlay, login, a
 * suspended-account screen and the signed-in shell from the state that AppViewModel exposes. The
 * signed-in shell hosts four routes in a NavHost under a top bar whose title follows the current
 * route, plus a plan warning banner. A floating dock at the bottom switches routes, and a capture
 * button appears only on the capture route. HomeViewModel and CaptureViewModel are obtained once
 * at the root, warmed with the session's token and email, and then handed to the screens and to
 * the capture button.
 */
package com.elmerio.app.core.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.elmerio.app.core.components.AppTopBar
import com.elmerio.app.core.components.DevBanner
import com.elmerio.app.core.components.LoadingOverlay
import com.elmerio.app.data.model.ProfileData
import com.elmerio.app.data.model.SubscriptionResponse
import com.elmerio.app.domain.model.UserSession
import com.elmerio.app.presentation.app.AppViewModel
import com.elmerio.app.presentation.auth.login.LoginScreen
import com.elmerio.app.presentation.capture.CaptureScreen
import com.elmerio.app.presentation.capture.CaptureViewModel
import com.elmerio.app.presentation.home.HomeScreen
import com.elmerio.app.presentation.home.HomeViewModel
import com.elmerio.app.presentation.profile.ProfileScreen
import com.elmerio.app.presentation.profile.SuspendedAccountScreen
import com.elmerio.app.presentation.returns.ReturnsScreen
import compose.icons.FeatherIcons
import compose.icons.feathericons.Camera
import compose.icons.feathericons.RefreshCcw

/**
 * Root composable. It gates every screen on the resolved session state and starts data loading
 * whenever the session changes.
 */
@Composable
fun ColiscanApp(
    appViewModel: AppViewModel = hiltViewModel()
) {
    // Collected with the lifecycle, so updates stop while the host is below the started state;
    // every branch below reads this single snapshot.
    val uiState by appViewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Both view models are obtained here, above the NavHost, so the dashboard, the capture screen
    // and the capture button all share one instance each instead of getting per-destination
    // copies.
    val homeViewModel: HomeViewModel = hiltViewModel()
    val captureViewModel: CaptureViewModel = hiltViewModel()

    // Keyed on the session, so the block runs on first composition and again whenever the session
    // value changes; it is cancelled and restarted rather than run twice concurrently.
    LaunchedEffect(uiState.session) {
        uiState.session?.let {
            // A null session, for example after logout, skips all loading; nothing here clears the
            // data the view models already hold.
            homeViewModel.loadDashboard(it.accessToken, it.email)
            captureViewModel.loadTodayNote(it.accessToken, it.email)
            // A profile photo URL is enqueued on the shared Coil loader so the image is likely
            // cached before a screen displays it; without a URL, no request is made.
            it.photoUrl?.let { url ->
                SingletonImageLoader.get(context).enqueue(ImageRequest.Builder(context).data(url).build())
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            DevBanner()

            // The weight gives this area all the height that DevBanner leaves, so the screens
            // below never overlap it.
            Box(modifier = Modifier.weight(1f)) {
                when {
                    // The loading overlay stays up until the session is resolved and no profile
                    // check is running; this keeps login from flashing while a stored session is
                    // still being read.
                    uiState.isResolved && !uiState.isCheckingProfile -> {
                        if (uiState.session == null) {
                            LoginScreen()
                        } else if (uiState.isSuspended) {
                            // The suspension check comes before the signed-in shell, so a
                            // suspended user with a valid session can only log out.
                            SuspendedAccountScreen(onLogout = appViewModel::logout)
                        } else {
                            // The session passed here is non-null in this branch, but
                            // AuthenticatedApp still takes it as nullable and null-checks its
                            // token and email.
                            AuthenticatedApp(
                                model = appViewModel,
                                homeViewModel = homeViewModel,
                                captureViewModel = captureViewModel,
                                session = uiState.session,
                                profile = uiState.profile,
                                subscription = uiState.subscription,
                                isPlanExpired = uiState.isPlanExpired,
                                isNoPlan = uiState.isNoPlan
                            )
                        }
                    }
                    else -> LoadingOverlay()
                }
            }
        }
    }
}

/**
 * Signed-in shell. One NavController drives the title, the routes, the capture button's visibility
 * and the dock selection through the single derived currentRoute.
 */
@Composable
private fun AuthenticatedApp(
    model: AppViewModel,
    homeViewModel: HomeViewModel,
    captureViewModel: CaptureViewModel,
    session: UserSession?,
    profile: ProfileData?,
    subscription: SubscriptionResponse?,
    isPlanExpired: Boolean,
    isNoPlan: Boolean
) {
    // The controller is remembered in this composable, so the back stack is dropped whenever this
    // branch leaves composition, for example on logout or suspension.
    val navController = rememberNavController()
    val captureUiState by captureViewModel.uiState.collectAsStateWithLifecycle()
    
    // This is observed as state, so a recomposition follows every navigation, which updates the
    // title, dock and button together.
    val currentDestination by navController.currentBackStackEntryAsState()
    // Before the first back stack entry exists, the route falls back to Home, which matches the
    // start destination, so the dock and title never start unselected.
    val currentRoute = remember(currentDestination) {
        currentDestination?.destination?.route ?: MainDestination.Home.route
    }

    Scaffold(
        topBar = {
            Column {
                AppTopBar(
                    title = when(currentRoute) {
                        MainDestination.Capture.route -> "Scanner un Colis"
                        MainDestination.Returns.route -> "Retours Colis"
                        MainDestination.Profile.route -> "Mon Compte"
                        else -> "Coliscan"
                    }
                )
                
                // The banner shows when either flag is set; its text below prefers the no-plan
                // message when both are true.
                AnimatedVisibility(
                    visible = isPlanExpired || isNoPlan,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.errorContainer
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error
                            )
                            // The weight lets the message take the remaining row width after the
                            // icon and wrap onto more lines instead of pushing the icon off.
                            Text(
                                text = if (isNoPlan) "Vous devez prendre un plan pro pour commencer à utiliser nos services."
                                       else "Votre plan est expiré. Veuillez mettre à jour votre mode de paiement pour continuer.",
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
                            )
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Forward navigations slide left and back pops slide right, each fading over 200 ms.
            // The graphicsLayer clip keeps sliding pages inside the padded area, so they do not
            // draw over the top bar.
            NavHost(
                navController = navController,
                startDestination = MainDestination.Home.route,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .graphicsLayer { clip = true },
                enterTransition = { fadeIn(animationSpec = tween(200)) + slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(200)) },
                exitTransition = { fadeOut(animationSpec = tween(200)) + slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(200)) },
                popEnterTransition = { fadeIn(animationSpec = tween(200)) + slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(200)) },
                popExitTransition = { fadeOut(animationSpec = tween(200)) + slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(200)) }
            ) {
                // HomeScreen receives the shared view model that the root LaunchedEffect already
                // asked to load the dashboard.
                composable(MainDestination.Home.route) {
                    HomeScreen(session = session, viewModel = homeViewModel)
                }
                // The token may be null here; ReturnsScreen receives it as is.
                composable(MainDestination.Returns.route) {
                    ReturnsScreen(session?.accessToken)
                }
                composable(MainDestination.Capture.route) {
                    // The capture screen stays composed during exit transitions, so visibility
                    // comes from currentRoute; it turns false as soon as navigation leaves this
                    // route, before the slide finishes.
                    CaptureScreen(
                        isVisibleToUser = currentRoute == MainDestination.Capture.route,
                        accessToken = session?.accessToken,
                        userId = session?.email,
                        viewModel = captureViewModel
                    )
                }
                // Logout goes through the root view model, whose session change moves ColiscanApp
                // back to the login branch.
                composable(MainDestination.Profile.route) {
                    ProfileScreen(
                        session = session,
                        profile = profile,
                        subscription = subscription,
                        onLogout = { model.logout() }
                    )
                }
            }

            // A gradient scrim fills the bottom 18% of the screen so content scrolling under the
            // dock fades out; it is drawn after the NavHost, so it sits on top of it.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.18f)
                    .graphicsLayer { alpha = 0.99f }
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                MaterialTheme.colorScheme.background.copy(alpha = 0.95f)
                            )
                        )
                    )
            )

            // Drawn last, so the capture button and dock sit above both the pages and the scrim;
            // navigationBarsPadding lifts them clear of the system navigation bar.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The button only exists on the capture route and scales in and out with it; its
                // click reaches the same CaptureViewModel that CaptureScreen uses.
                AnimatedVisibility(
                    visible = currentRoute == MainDestination.Capture.route,
                    enter = fadeIn() + scaleIn(),
                    exit = fadeOut() + scaleOut()
                ) {
                    ProCaptureButton(
                        isPaused = captureUiState.isCameraPaused,
                        onClick = { captureViewModel.requestCapture() }
                    )
                }

                // Every dock tap goes through navigateSingleTopTo, so switching tabs never grows
                // the back stack beyond the start destination plus one entry.
                TelegramStyleDock(
                    currentRoute = currentRoute,
                    onNavigate = { route -> navController.navigateSingleTopTo(route) }
                )
            }
        }
    }
}

/**
 * Tab-style navigation. It pops back to the graph's start destination, saving the state of the
 * popped entries, then pushes the route unless it is already on top, restoring any state saved for
 * it. For example, Home then Capture then Returns leaves the stack as Home and Returns, and going
 * back to Capture later restores its saved state.
 */
private fun NavHostController.navigateSingleTopTo(route: String) =
    this.navigate(route) {
        // findStartDestination resolves nested graphs to their real start, so the pop target stays
        // correct if the graph gains nesting.
        popUpTo(this@navigateSingleTopTo.graph.findStartDestination().id) { saveState = true }
        // This stops a repeated tap on the current tab from pushing a duplicate entry.
        launchSingleTop = true
        restoreState = true
    }

/**
 * Full-width pill button that fires the capture callback with a haptic tick and switches its icon
 * and label when the camera is paused.
 */
@Composable
private fun ProCaptureButton(isPaused: Boolean, onClick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    
    // The brush is rebuilt on each recomposition; it is cheap and only depends on constants.
    val gradient = Brush.linearGradient(listOf(Color(0xFF003366), Color(0xFF1976D2)))

    // The Surface is transparent, so the gradient Box supplies the fill; the graphicsLayer draws
    // the shadow with the same 30 dp shape and clips to it, keeping the gradient within the
    // rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .height(60.dp)
            .graphicsLayer {
                shadowElevation = 8.dp.toPx()
                shape = RoundedCornerShape(30.dp)
                clip = true
            },
        shape = RoundedCornerShape(30.dp),
        color = Color.Transparent
    ) {
        // Surface passes its minimum constraints to its content, so this Box fills the whole 60 dp
        // pill and the entire pill is clickable.
        Box(
            modifier = Modifier
                .background(gradient)
                .clickable {
                    // Haptic feedback is fired before the callback, so the user feels the press
                    // even if the capture request takes a while.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onClick()
                },
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // When paused, the label and icon offer a restart instead of a capture; the click
                // still calls the same requestCapture, and the view model decides what it means.
                Icon(
                    imageVector = if (isPaused) FeatherIcons.RefreshCcw else FeatherIcons.Camera,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
                
                Text(
                    text = if (isPaused) "RELANCER" else "CAPTURER LE COLIS",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp
                    )
                )
            }
        }
    }
}

/**
 * Floating dock of four equal slots with a sliding highlight pill behind the selected one.
 */
@Composable
private fun TelegramStyleDock(
    currentRoute: String,
    onNavigate: (String) -> Unit
) {
    // The list is remembered once. Its order sets both the slot positions and the pill index, so
    // reordering here moves both consistently.
    val destinations = remember {
        listOf(
            MainDestination.Home,
            MainDestination.Capture,
            MainDestination.Returns,
            MainDestination.Profile
        )
    }
    
    // The index is -1 when the current route is not one of the four destinations, and then no pill
    // is drawn.
    val selectedIndex = destinations.indexOfFirst { it.route == currentRoute }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 4.dp)
    ) {
        // maxWidth is measured after the 4 dp side padding, so the slots tile the inner width
        // exactly. For example, a 320 dp inner width gives 80 dp slots.
        val itemWidth = maxWidth / destinations.size
        
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = CircleShape,
            color = Color.White,
            shadowElevation = 12.dp,
            border = BorderStroke(0.5.dp, Color.LightGray.copy(alpha = 0.2f))
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                
                // Animated pill behind the selected item
                if (selectedIndex != -1) {
                    // The pill's x offset is slot width times index: with 80 dp slots, selecting
                    // index 2 springs the pill to 160 dp. Because the animation lives inside the
                    // if, it restarts from its target when the pill reappears after a -1 index.
                    val pillOffset by animateDpAsState(
                        targetValue = itemWidth * selectedIndex,
                        animationSpec = spring(
                            dampingRatio = 0.85f,
                            stiffness = 200f
                        ),
                        label = "PillOffset"
                    )
                    
                    // This slot-sized Box centres the fixed 56 by 38 dp pill in its slot, so the
                    // pill lines up with the weighted items drawn above it.
                    Box(
                        modifier = Modifier
                            .offset { IntOffset(pillOffset.roundToPx(), 0) }
                            .width(itemWidth)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.Center
                    ) {
                        // The low-alpha primary tint keeps the pill subtle behind the item's own
                        // primary-coloured icon and label.
                        Box(
                            modifier = Modifier
                                .size(width = 56.dp, height = 38.dp)
                                .background(
                                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                                    shape = CircleShape
                                )
                        )
                    }
                }

                // Navigation items
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each item takes weight 1, which matches the itemWidth division used for the
                    // pill, so the pill and the items stay aligned.
                    destinations.forEach { destination ->
                        DockNavItem(
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            destination = destination,
                            isSelected = currentRoute == destination.route,
                            onClick = { onNavigate(destination.route) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single dock entry whose icon and label animate between the primary colour and a fixed grey
 * according to selection.
 */
@Composable
private fun DockNavItem(
    modifier: Modifier,
    destination: MainDestination,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Selection is passed in rather than derived here, so the caller's route comparison is the
    // only source of truth.
    val color = if (isSelected) MaterialTheme.colorScheme.primary else Color(0xFF8E8E93)
    
    // Colour changes animate with the default spec on each selection change, in both directions.
    val animatedColor by animateColorAsState(targetValue = color)

    // The ripple is disabled so the sliding pill is the only selection feedback; the remembered
    // interaction source keeps the clickable stable across recompositions.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // A light haptic tick fires before navigating, including on a tap on the tab that
                // is already selected.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = destination.icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = animatedColor
            )
            // Labels are uppercased for display only; the destination's label is left unchanged.
            Text(
                text = destination.label.uppercase(),
                color = animatedColor,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
