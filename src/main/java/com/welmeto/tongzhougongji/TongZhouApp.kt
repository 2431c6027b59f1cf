/*
 * Builds the app's root Compose UI, choosing between a session-loading screen, the login screen
 * and the signed-in shell from the repository's session state. TongZhouApp owns the persisted
 * display settings and passes a user-scaled density and the contrast flag down to everything it
 * draws. AuthenticatedApp keeps the navigation state (tab, settings pane, course import, video
 * playback) and two course lists: a local one collected from CourseRepository and a server one
 * fetched through refreshCourses. Course-related state is keyed on the signed-in user's id, so a
 * different account starts with a fresh server list, error and refresh flag.
 */
package com.welmeto.tongzhougongji

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.data.course.CourseRepository
import com.welmeto.tongzhougongji.data.remote.ApiException
import com.welmeto.tongzhougongji.data.remote.AuthSession
import com.welmeto.tongzhougongji.navigation.AppTab
import com.welmeto.tongzhougongji.ui.auth.AuthScreen
import com.welmeto.tongzhougongji.ui.auth.SessionLoadingScreen
import com.welmeto.tongzhougongji.ui.community.CommunityScreen
import com.welmeto.tongzhougongji.ui.course.CourseScreen
import com.welmeto.tongzhougongji.ui.courseimport.CourseImportRoute
import com.welmeto.tongzhougongji.ui.growth.GrowthScreen
import com.welmeto.tongzhougongji.ui.home.HomeScreen
import com.welmeto.tongzhougongji.ui.player.VideoPlayerScreen
import com.welmeto.tongzhougongji.ui.settings.AppSettings
import com.welmeto.tongzhougongji.ui.settings.AppSettingsStore
import com.welmeto.tongzhougongji.ui.settings.SettingsScreen
import com.welmeto.tongzhougongji.ui.theme.TongZhouGongJiTheme
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.softRed
import com.welmeto.tongzhougongji.ui.theme.textSecondary
import com.welmeto.tongzhougongji.ui.training.TrainingScreen
import com.welmeto.tongzhougongji.update.AppUpdateManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Root entry point: waits for the stored session to be restored, then shows either authentication
 * or the signed-in app, with settings-driven text scale and contrast applied to both.
 */
@Composable
fun TongZhouApp(
    appRepository: AppRepository,
    courseRepository: CourseRepository,
    updateManager: AppUpdateManager,
    onCourseImportSucceeded: () -> Unit,
    onOpenAudio: (String) -> Unit,
) {
    val context = LocalContext.current
    // The store gets the application context, and it is rebuilt only if the composition's context
    // changes.
    val settingsStore = remember(context) { AppSettingsStore(context.applicationContext) }
    // Settings are read from the store once and then held in memory. Each later change goes
    // through onSettingsChange below, which updates this state and saves it together.
    var settings by remember { mutableStateOf(settingsStore.load()) }
    val baseDensity = LocalDensity.current
    // Only fontScale is multiplied, so sp text grows while dp sizes stay the same. For example, a
    // system font scale of 1.15 and a textScale of 1.2 give 1.38.
    val scaledDensity =
        remember(baseDensity, settings.textScale) {
            Density(
                density = baseDensity.density,
                fontScale = baseDensity.fontScale * settings.textScale,
            )
        }
    val session by appRepository.session.collectAsState()
    var sessionReady by remember { mutableStateOf(false) }
    // The flag flips only after restoreSession returns, so a user with a stored session sees the
    // loading screen instead of a brief login screen.
    LaunchedEffect(appRepository) {
        appRepository.restoreSession()
        sessionReady = true
    }
    // The scaled density is provided outside the theme so every screen below, the login screen
    // included, reads the adjusted font scale.
    CompositionLocalProvider(LocalDensity provides scaledDensity) {
        TongZhouGongJiTheme(highContrast = settings.highContrast) {
            if (!sessionReady) {
                SessionLoadingScreen()
            } else {
                // Copied to a local val because session is a delegated property, and Kotlin can't
                // smart-cast it to non-null.
                val activeSession = session
                if (activeSession == null) {
                    AuthScreen(
                        onLogin = appRepository::login,
                        onRegister = appRepository::register,
                    )
                } else {
                    AuthenticatedApp(
                        session = activeSession,
                        appRepository = appRepository,
                        courseRepository = courseRepository,
                        updateManager = updateManager,
                        settings = settings,
                        onSettingsChange = { newSettings ->
                            settings = newSettings
                            settingsStore.save(newSettings)
                        },
                        onCourseImportSucceeded = onCourseImportSucceeded,
                        onOpenAudio = onOpenAudio,
                    )
                }
            }
        }
    }
}

/**
 * Signed-in shell: a top bar, a bottom tab bar and the selected tab's screen. Course import and
 * video playback replace the whole shell while they are active.
 */
@Composable
private fun AuthenticatedApp(
    session: AuthSession,
    appRepository: AppRepository,
    courseRepository: CourseRepository,
    updateManager: AppUpdateManager,
    settings: AppSettings,
    onSettingsChange: (AppSettings) -> Unit,
    onCourseImportSucceeded: () -> Unit,
    onOpenAudio: (String) -> Unit,
) {
    // The tab is kept as its enum name so rememberSaveable can store it. selectedTab below falls back
    // to Home when no entry has that name.
    var selectedTabName by rememberSaveable { mutableStateOf(AppTab.Home.name) }
    // These flags use rememberSaveable, so the import flow, settings pane and pending course
    // selection survive configuration changes.
    var isImportingCourse by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var selectedCourseId by rememberSaveable {
        mutableStateOf<String?>(null)
    }
    // Null means the local flow hasn't emitted yet. That is different from an empty list, and the
    // loading flag for CourseScreen depends on the difference.
    var localCourses by remember(courseRepository) { mutableStateOf<List<Course>?>(null) }
    // Keyed on the user id, so these values reset when a different account signs in. The
    // MutableState holders themselves are kept because CompleteCourseProgressAction receives the
    // holders rather than their values.
    val courseErrorState = remember(session.user.id) { mutableStateOf<String?>(null) }
    var courseError by courseErrorState
    var isRefreshingCourses by remember(session.user.id) { mutableStateOf(false) }
    val remoteCoursesState = remember(session.user.id) { mutableStateOf<List<Course>?>(null) }
    var remoteCourses by remoteCoursesState
    val updatingCourseIdState = remember(session.user.id) { mutableStateOf<String?>(null) }
    // Plain remember, unlike the saveable flags above, so an open video is dropped when the
    // activity is recreated.
    var videoCourse by remember { mutableStateOf<Course?>(null) }
    val selectedTab =
        AppTab.entries.firstOrNull { it.name == selectedTabName } ?: AppTab.Home
    val scope = rememberCoroutineScope()
    val updateState by updateManager.state.collectAsState()
    // The same title feeds the top bar text and the content pane's accessibility paneTitle.
    val title = if (showSettings) "设置" else selectedTab.title
    // The server list wins over the local one. Both being null gives an empty list, and CourseScreen's
    // loading argument tells that case apart from a truly empty list.
    val courses = remoteCourses ?: localCourses ?: emptyList()

    // Mirrors the repository's local course flow into state for as long as this composable stays
    // in the composition.
    LaunchedEffect(courseRepository) {
        courseRepository.courses.collect { localCourses = it }
    }

    // Fetches the server course list on first composition and again for each new user id. A
    // running fetch is cancelled when the id changes.
    LaunchedEffect(session.user.id) {
        refreshCourses(
            appRepository = appRepository,
            setRefreshing = { isRefreshingCourses = it },
            setError = { courseError = it },
            setCourses = { remoteCourses = it },
        )
    }

    // While importing, only the import route is composed, and the early return skips the Scaffold
    // entirely.
    if (isImportingCourse) {
        CourseImportRoute(
            courseRepository = courseRepository,
            onBack = { isImportingCourse = false },
            onImportSucceeded = onCourseImportSucceeded,
        )
        return
    }

    // The player takes over only when the chosen course has a video URL. Otherwise composition
    // falls through to the normal shell.
    videoCourse?.let { course ->
        course.videoUrl?.let { videoUrl ->
            VideoPlayerScreen(
                title = course.name,
                videoUrl = videoUrl,
                onBack = { videoCourse = null },
            )
            return
        }
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = title,
                showBack = showSettings,
                onBack = { showSettings = false },
            )
        },
        bottomBar = {
            if (!showSettings) {
                // Not composed while the settings pane is open, so settings has only the top bar's
                // back button for leaving.
                NavigationBar(containerColor = paper) {
                    // Tapping a tab stores the tab's name, matching the saveable string state
                    // above.
                    AppTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab == tab,
                            onClick = {
                                selectedTabName = tab.name
                                showSettings = false
                            },
                            icon = {
                                Icon(
                                    imageVector = tabIcon(tab),
                                    contentDescription = null,
                                )
                            },
                            label = { Text(tab.label, maxLines = 1) },
                            colors =
                                NavigationBarItemDefaults.colors(
                                    selectedIconColor = brandRed,
                                    selectedTextColor = brandRed,
                                    indicatorColor = softRed,
                                    unselectedIconColor = textSecondary,
                                    unselectedTextColor = textSecondary,
                                ),
                        )
                    }
                }
            }
        },
        containerColor = pageBackground,
    ) { contentPadding ->
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(contentPadding)
                    .semantics { paneTitle = title },
        ) {
            if (showSettings) {
                // Logout clears the session in the repository. That makes the root composable's
                // session null, which brings back AuthScreen, so no navigation happens here.
                SettingsScreen(
                    settings = settings,
                    username = session.user.username,
                    email = session.user.email,
                    currentVersion = BuildConfig.VERSION_NAME,
                    updateState = updateState,
                    onSettingsChange = onSettingsChange,
                    onCheckUpdate = updateManager::checkForUpdate,
                    onDownloadUpdate = updateManager::downloadUpdate,
                    onInstallUpdate = updateManager::installUpdate,
                    onLogout = {
                        scope.launch {
                            // The local session is cleared even when the server call fails, so
                            // that failure ends here and the login screen still follows.
                            try {
                                appRepository.logout()
                            } catch (e: ApiException) {
                            }
                        }
                    },
                )
            } else {
                // An exhaustive when over AppTab, so a new tab entry won't compile until it gets a
                // screen here.
                when (selectedTab) {
                    // Continuing a course records its id and switches to the Course tab, where
                    // CourseScreen receives it as initialSelectedCourseId.
                    AppTab.Home ->
                        HomeScreen(
                            displayName = session.user.displayName,
                            courses = courses,
                            onOpenTab = { tab -> selectedTabName = tab.name },
                            onContinueCourse = { course ->
                                selectedCourseId = course.id
                                selectedTabName = AppTab.Course.name
                            },
                        )

                    // loading is true only before either course source has produced a list. After
                    // that, an empty list is shown as empty, not as loading.
                    AppTab.Course ->
                        CourseScreen(
                            courses = courses,
                            loading =
                                remoteCourses == null && localCourses == null,
                            refreshing = isRefreshingCourses,
                            errorMessage = courseError,
                            onRefresh = {
                                scope.launch {
                                    // A manual refresh uses the same helper and state setters as
                                    // the automatic fetch, so errors and the spinner behave the
                                    // same way.
                                    refreshCourses(
                                        appRepository = appRepository,
                                        setRefreshing = { isRefreshingCourses = it },
                                        setError = { courseError = it },
                                        setCourses = { remoteCourses = it },
                                    )
                                }
                            },
                            onImportClick = { isImportingCourse = true },
                            onPlayCourse = { course ->
                                if (course.videoUrl != null) {
                                    // Courses without a video URL are ignored here, which matches
                                    // the null check done before the player is shown.
                                    videoCourse = course
                                }
                            },
                            onCompleteCourse = { course ->
                                scope.launch {
                                    // Builds the action from the course and the shared state
                                    // holders, then calls it with the trailing (). The holders are
                                    // passed instead of values, so the action reads and writes the
                                    // current state after it suspends.
                                    CompleteCourseProgressAction(
                                        course, appRepository, updatingCourseIdState, remoteCoursesState, courseErrorState,
                                    )()
                                }
                            },
                            updatingCourseId = updatingCourseIdState.value,
                            initialSelectedCourseId = selectedCourseId,
                        )

                    // Training gets the current settings, so display changes reach it on
                    // recomposition.
                    AppTab.Training ->
                        TrainingScreen(appRepository = appRepository, settings = settings)

                    // Community screen; audio opening is handed up to the host through
                    // onOpenAudio.
                    AppTab.Community ->
                        CommunityScreen(
                            repository = appRepository,
                            onOpenAudio = onOpenAudio,
                        )

                    // Growth is the only way into the settings pane in this shell, through
                    // onOpenSettings.
                    AppTab.Growth ->
                        GrowthScreen(
                            displayName = session.user.displayName,
                            username = session.user.username,
                            email = session.user.email,
                            onUpdateDisplayName = appRepository::updateDisplayName,
                            onOpenSettings = {
                                showSettings = true
                            },
                        )
                }
            }
        }
    }
}

/**
 * Top bar drawn by hand inside a Surface: an optional back button and a title that takes the
 * remaining width.
 */
@Composable
private fun AppTopBar(
    title: String,
    showBack: Boolean,
    onBack: () -> Unit,
) {
    // Zero elevation, so the bar sits flat against the page with no shadow.
    Surface(color = paper, shadowElevation = 0.dp) {
        // statusBarsPadding moves the row below the system status bar before the fixed inner
        // padding is applied.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button appears only when the caller asks for it, which is when the settings
            // pane is open.
            if (showBack) {
                IconButton(onClick = onBack, content = TongZhouAppSlots.backIcon)
            }
            // weight(1f) lets the title fill the space left after the back button, and heading()
            // marks it for accessibility heading navigation.
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp)
                        .semantics { heading() },
            )
        }
    }
}

/**
 * Maps each tab to a Material icon. The when has no else branch, so a new AppTab entry won't
 * compile until it has an icon here.
 */
private fun tabIcon(tab: AppTab): ImageVector =
    when (tab) {
        AppTab.Home -> Icons.Filled.Home
        AppTab.Course -> Icons.AutoMirrored.Filled.List
        AppTab.Training -> Icons.Filled.PlayArrow
        AppTab.Community -> Icons.Filled.Star
        AppTab.Growth -> Icons.Filled.Person
    }

/**
 * Loads the server course list and reports progress through the three setters, so it can be called
 * from a LaunchedEffect or a launched coroutine alike.
 */
internal suspend fun refreshCourses(
    appRepository: AppRepository,
    setRefreshing: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setCourses: (List<Course>) -> Unit,
) {
    // The error is cleared before the request, so a message from an earlier failure doesn't stay
    // visible during a retry.
    setRefreshing(true)
    setError(null)
    try {
        // The list is set only on success. After a failure, the previous server list, or the local
        // fallback, stays on screen.
        setCourses(appRepository.courses())
    } catch (e: CancellationException) {
        // Cancellation has to reach the caller so the coroutine stops.
        throw e
    } catch (e: Exception) {
        // An exception with a null message gets the fixed fallback text instead of an empty error.
        setError(e.message ?: "课程同步失败，请稍后重试")
    } finally {
        // Runs on success, on failure and on cancellation, so the refreshing spinner is cleared in
        // every case.
        setRefreshing(false)
    }
}
