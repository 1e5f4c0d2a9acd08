/*
 * A Compose device-information app with a settings screen, an in-app web page, a premium license
 * check against a remote server, and a self-update download. AppNavigation owns the screen choice,
 * theme, ad-free flag and update state in remembered holders, and hands them to the screens as
 * plain values plus callbacks that write back. PremiumManager persists the license key, the
 * ad-free flag and the last server version. At startup, one LaunchedEffect asks the server for the
 * current version and rechecks any saved key. Each info tab is built fresh by a get…Info function
 * into an InfoCategory, which InfoDetailsList renders as a header card and one card per row.
 */
package com.example.deviceinfo

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.SdStorage
import androidx.compose.material.icons.rounded.Sensors
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Base endpoint; checkLicenseKey appends the package name, the URL-encoded key and a millisecond
 * timestamp as query parameters.
 */
const val API_URL = "https://apps.vendorhub.example/api.php"

/**
 * Hosts the whole Compose tree. Switching screens is state inside AppNavigation rather than
 * separate activities, so there is no back stack beyond this activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppNavigation() }
    }
}

/**
 * Navigation targets. The when in AppNavigation covers exactly these three objects, so a new
 * screen needs a matching branch there.
 */
sealed class Screen {
    object Home : Screen()
    object Settings : Screen()
    object WebView : Screen()
}

/**
 * One row for DetailRow; both parts are already formatted display strings.
 */
data class InfoItem(val label: String, val value: String)

/**
 * One info page. The color tints the header card and icon, and the size of items is shown as "N
 * Parameter".
 */
data class InfoCategory(val title: String, val icon: ImageVector, val color: Color, val items: List<InfoItem>)

/**
 * Reply of checkLicenseKey. The version "Unknown" marks a request that failed or a reply without a
 * version, and callers test for that literal before storing or comparing it. An empty apkUrl means
 * there is no download link.
 */
data class LicenseResult(val isValid: Boolean, val version: String, val apkUrl: String)

val BluePrimary = Color(0xFF2196F3)
val BluePrimaryDark = Color(0xFF82B1FF)
val BlueSecondary = Color(0xFF03A9F4)
/**
 * Dark scheme; it is the default because AppNavigation starts with isDarkTheme set to true.
 */
val DarkColors: ColorScheme = darkColorScheme(
    primary = BluePrimaryDark,
    onPrimary = Color.Black,
    secondary = BlueSecondary,
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E),
    onSurface = Color.White
)
/**
 * Light scheme. It sets surfaceVariant explicitly because the settings cards draw on that color at
 * 50% alpha.
 */
val LightColors: ColorScheme = lightColorScheme(
    primary = BluePrimary,
    onPrimary = Color.White,
    secondary = BlueSecondary,
    background = Color(0xFFF5F5F5),
    surface = Color(0xFFFFFFFF),
    onSurface = Color.Black,
    surfaceVariant = Color(0xFFE0E0E0),
    onSurfaceVariant = Color.Black
)

/**
 * Root composable: holds all app-level state, runs the startup server check once, and picks the
 * screen from currentScreen while wrapping everything in the chosen color scheme.
 */
@Composable
fun AppNavigation() {
    val context = LocalContext.current
    /**
     * Not persisted, so every launch starts in dark mode.
     */
    val isDarkTheme = remember { mutableStateOf(true) }
    val currentScreen = remember { mutableStateOf<Screen>(Screen.Home )}
    /**
     * Seeded from the stored flag so the banner is right before the server answers; the startup
     * check may overwrite it.
     */
    val isAdFree = remember { mutableStateOf(PremiumManager.isAdFree(context))}
    /**
     * Last version the server reported. The settings update button shows it in its label.
     */
    val serverVersion = remember { mutableStateOf(PremiumManager.getServerVersion(context)) }
    val updateAvailable = remember { mutableStateOf(false) }
    val updateUrl = remember { mutableStateOf("") }
    /**
     * Written together with webViewTitle by onOpenWebView just before switching to Screen.WebView,
     * so the web screen always reads a matching pair.
     */
    val webViewUrl = remember { mutableStateOf("")}
    val webViewTitle = remember { mutableStateOf("") }

    /**
     * Keyed on Unit, so it runs once while AppNavigation stays in composition. checkLicenseKey
     * moves the network call onto the IO dispatcher.
     */
    LaunchedEffect(Unit) {
        val savedKey = PremiumManager.getLicenseKey(context)
        // With no saved key, an empty key is still sent, so the reply still carries the version
        // used for the update check.
        val keyToSend = savedKey ?: ""
        val result = checkLicenseKey(context, keyToSend)
        // The update comparison runs only on a usable reply. The key handling below runs whatever
        // the version says.
        if (result.version != "Unknown") {
            PremiumManager.setServerVersion(context, result.version)
            serverVersion.value = result.version
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val currentVersion = pInfo.versionName
                // Each dot-separated part keeps only its leading digits, and a part with none
                // becomes 0. For example "1.10.2-beta" becomes [1, 10, 2] and "1.9" becomes [1,
                // 9].
                val (server, current) = listOf(result.version, currentVersion!!).map { version -> version.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 } }
                // Parts are compared left to right, with the shorter list padded with 0, and the
                // first non-zero difference decides. [1, 10, 2] against [1, 9] gives differences
                // [0, 1, 2], so the result is 1 and an update is offered. "1.2" against "1.2.0"
                // gives 0, so no update is offered.
                val difference = (0 until maxOf(server.size, current.size)).map { server.getOrElse(it) { 0 } - current.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
                if (difference > 0) {
                    updateAvailable.value = true
                    updateUrl.value = result.apkUrl
                }
            } catch (e: Exception) {}
        }
        // Only a saved key is rechecked. In that case the stored flag, the in-memory flag and the
        // key itself all follow the server's isValid, and a false answer deletes the key.
        if (savedKey != null) {
            PremiumManager.setAdFree(context, result.isValid)
            isAdFree.value = result.isValid
            if (!result.isValid) {
                PremiumManager.removeLicenseKey(context)
                Toast.makeText(context, "Premium Status abgelaufen.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Toggling isDarkTheme recomposes the whole tree under the other scheme.
     */
    val colors = if (isDarkTheme.value) DarkColors else LightColors
    MaterialTheme(colorScheme = colors) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            when (currentScreen.value) {
                Screen.Home -> DeviceInfoScreen(
                    isAdFree = isAdFree.value,
                    updateAvailable = updateAvailable.value,
                    updateUrl = updateUrl.value,
                    onSettingsClick = { currentScreen.value = Screen.Settings }
                )
                // Settings receives both the values to show and the callbacks that write back into
                // this function's holders.
                Screen.Settings -> SettingsScreen(
                    isDarkTheme = isDarkTheme.value,
                    isAdFree = isAdFree.value,
                    serverVersion = serverVersion.value,
                    updateAvailable = updateAvailable.value,
                    updateUrl = updateUrl.value,
                    onThemeChange = { isDarkTheme.value = it },
                    onAdFreeStatusChanged = { status, _ -> isAdFree.value = status },
                    onBack = { currentScreen.value = Screen.Home },
                    onOpenWebView = { url, title ->
                        webViewUrl.value = url
                        webViewTitle.value = title
                        currentScreen.value = Screen.WebView
                    }
                )
                // Closing the web view returns to Settings, the only screen that opens it.
                Screen.WebView -> WebViewScreen(webViewUrl.value, webViewTitle.value) { currentScreen.value = Screen.Settings }
            }
        }
    }
}
    /**
     * Shows nothing but a zero-height spacer when ad-free, so the bottom bar takes no space.
     * Otherwise it draws a centered banner above the navigation bar inset.
     */
    @Composable
    fun AdmobBanner(isAdFree: Boolean, modifier: Modifier = Modifier) {
    if (isAdFree) { Spacer(modifier = Modifier.height(0.dp)); return }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .padding(bottom = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // The factory runs when the AndroidView first enters composition, so the ad request is
        // made then, not on every recomposition.
        AndroidView(
            factory = { context -> AdView(context).apply { setAdSize(AdSize.BANNER); adUnitId = "ca-app-pub-3940256099942544/6300978111"; loadAd(AdRequest.Builder().build()) } }
        )
    }
}
    /**
     * The url is read only inside the factory. A new url passed while this screen stays composed
     * does not reload the page.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun WebViewScreen(url: String, title: String, onClose: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, "Schließen") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background, titleContentColor = MaterialTheme.colorScheme.onBackground)
            )
        }
    ) { padding ->
        AndroidView(
            modifier = Modifier.padding(padding).fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // Pages loaded here may run JavaScript.
                    settings.javaScriptEnabled = true
                    // A plain WebViewClient keeps link taps inside this WebView instead of handing
                    // them to an external browser.
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            }
        )
    }
}
/**
 * Tabbed info screen. A pager and a scrollable tab row share one pagerState, an optional update
 * banner sits above the tabs, and the ad banner is the bottom bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceInfoScreen(isAdFree: Boolean, updateAvailable: Boolean, updateUrl: String, onSettingsClick: () -> Unit) {
    val context = LocalContext.current
    // The order here must match the page indices in the when inside the pager: index 0 is System
    // through index 6 Datenträger.
    val tabData = listOf(
        "System" to Icons.Rounded.Android,
        "CPU" to Icons.Rounded.Memory,
        "Display" to Icons.Rounded.Smartphone,
        "RAM" to Icons.Rounded.Memory,
        "Akku" to Icons.Rounded.BatteryFull,
        "Sensoren" to Icons.Rounded.Sensors,
        "Datenträger" to Icons.Rounded.SdStorage
    )
    // The page count is read from the same list as the tabs, so tabs and pages stay equal in
    // number.
    val pagerState = rememberPagerState(pageCount = { tabData.size })
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("Systeminformationen", style = MaterialTheme.typography.titleLarge) },
                    actions = {
                        IconButton(onClick = onSettingsClick) { Icon(Icons.Rounded.Settings, "Einstellungen") }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background, titleContentColor = MaterialTheme.colorScheme.onBackground, actionIconContentColor = MaterialTheme.colorScheme.onBackground)
                )
                // Shown only when the startup check found a newer server version. Tapping anywhere
                // on the row starts downloadAndInstallApk with the stored URL.
                if (updateAvailable) {
                    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFE65100))) {
                        Row(modifier = Modifier.padding(12.dp).clickable { downloadAndInstallApk(context, updateUrl) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.SystemUpdate, "Update", tint = Color.White)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Eine neue Version ist verfügbar!", color = Color.White, fontWeight = FontWeight.Bold)
                            }
                            Icon(Icons.Rounded.Download, "Laden", tint = Color.White)
                        }
                    }
                }
                // The indicator is drawn only while currentPage is a valid index into
                // tabPositions, because tabIndicatorOffset indexes the list directly; an empty
                // list, for example, would otherwise throw.
                ScrollableTabRow(selectedTabIndex = pagerState.currentPage, containerColor = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.primary, edgePadding = 16.dp, indicator = { tabPositions -> if (pagerState.currentPage < tabPositions.size) TabRowDefaults.SecondaryIndicator(modifier = Modifier.tabIndicatorOffset(pagerState.currentPage, tabPositions), color = MaterialTheme.colorScheme.primary) }) {
                // A tap scrolls the pager with an animation in a coroutine, and a swipe changes
                // currentPage. Both directions drive selection through the same pagerState.
                tabData.forEachIndexed { index, (title, icon) -> Tab(selected = pagerState.currentPage == index, onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index) } }, text = { Text(title) }, icon = { Icon(icon, null) }, selectedContentColor = MaterialTheme.colorScheme.primary, unselectedContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)) }
                }
            }
        },
        bottomBar = {
            AdmobBanner(isAdFree = isAdFree)
        }
    ) { padding ->
        HorizontalPager(state = pagerState, modifier = Modifier.padding(padding).fillMaxSize()) { page ->
            val category = when (page) {
                // The category is rebuilt whenever a page's content is composed, so values such as
                // battery level or uptime are re-read then but are not live-updated in between.
                0 -> getSystemInfo(context); 1 -> getCpuInfo(); 2 -> getDisplayInfo(context); 3 -> getMemoryInfo(context); 4 -> getBatteryInfo(context); 5 -> getSensorInfo(context); 6 -> getDiskInfo(context); else -> getSystemInfo(context)
            }
            // isAdFree is passed through so the list knows whether to add trailing space for the
            // banner.
            InfoDetailsList(category, isAdFree)
        }
    }
}

/**
 * Settings: a theme switch, a support link, premium key entry, and the app version or update
 * button. Only promoCode and isChecking are local; everything else comes from AppNavigation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(isDarkTheme: Boolean, isAdFree: Boolean, serverVersion: String, updateAvailable: Boolean, updateUrl: String, onThemeChange: (Boolean) -> Unit, onAdFreeStatusChanged: (Boolean, String) -> Unit, onBack: () -> Unit, onOpenWebView: (String, String) -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // The typed key. The checkbox below also reads it, so it shows checked whenever the field has
    // text.
    val promoCode = remember { mutableStateOf("") }
    // True while a server check runs; it disables both the text field and the Aktivieren button to
    // prevent a second request.
    val isChecking = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Einstellungen") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background, navigationIconContentColor = MaterialTheme.colorScheme.onBackground, titleContentColor = MaterialTheme.colorScheme.onBackground)
            )
        },
        bottomBar = {
            AdmobBanner(isAdFree = isAdFree)
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
            Text("Darstellung", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.height(16.dp))

            Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))) {
                Row(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Rounded.DarkMode, "Theme", tint = MaterialTheme.colorScheme.onSurfaceVariant); Spacer(modifier = Modifier.width(16.dp)); Text("Dunkler Modus", style = MaterialTheme.typography.bodyLarge) }
                    Switch(checked = isDarkTheme, onCheckedChange = onThemeChange)
                }
            }
            Spacer(modifier = Modifier.height(32.dp))
            Text("Hilfe & Support", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.height(16.dp))
            Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))) {
                // Opens the support page in the in-app WebViewScreen through onOpenWebView rather
                // than in an external browser.
                Row(modifier = Modifier.padding(16.dp).fillMaxWidth().clickable { onOpenWebView("https://vendorhub.example/index.php/about-apps/", "About Vendorhub") }, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.HelpOutline, "Support", tint = MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(16.dp))
                    Column {
                        Text("Support & Code kaufen", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                        Text("Öffnet vendorhub.example", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                    }
                }
            }
            Spacer(modifier = Modifier.height(32.dp))
            Text("Werbefreiheit (Premium)", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.height(16.dp))
            Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))) {
                Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                    if (isAdFree) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.CheckCircle, "Ja", tint = Color.Green)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("Premium aktiv", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                        }
                        // Deactivating only reports false through the callback.
                        Button(onClick = { onAdFreeStatusChanged(false, "") }, modifier = Modifier.padding(top = 8.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Deaktivieren") }
                    } else {
                        Text("Aktuell sind Werbebanner aktiv. Geben Sie Ihren Premium-Schlüssel ein:", color = MaterialTheme.colorScheme.onSurface)
                        Spacer(modifier = Modifier.height(12.dp))
                        OutlinedTextField(value = promoCode.value, onValueChange = { promoCode.value = it }, label = { Text("Premium-Schlüssel") }, placeholder = { Text("XYZ-12345-XYZ") }, leadingIcon = { Icon(Icons.Rounded.Key, "Key") }, singleLine = true, enabled = !isChecking.value)
                        Spacer(modifier = Modifier.height(16.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("Kauf vor Besuch bestätigen", style = MaterialTheme.typography.bodyMedium)
                            // The checked state follows whether the key field has text, and its
                            // change handler is empty.
                            Checkbox(checked = promoCode.value.isNotEmpty(), onCheckedChange = { })
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        // Hides the keyboard and ignores a blank key. It then sets isChecking,
                        // awaits the server and clears the flag, and stores any known version. On
                        // a valid key it stores the trimmed key before switching state to ad-free;
                        // otherwise it reports false and shows the error toast. The key is trimmed
                        // at every use, so surrounding spaces never reach the server or storage.
                        Button(onClick = { keyboardController?.hide(); if (promoCode.value.trim().isEmpty()) return@Button; coroutineScope.launch { isChecking.value = true; val result = checkLicenseKey(context, promoCode.value.trim()); isChecking.value = false; if (result.version != "Unknown") { PremiumManager.setServerVersion(context, result.version) }; if (result.isValid) { PremiumManager.setLicenseKey(context, promoCode.value.trim()); onAdFreeStatusChanged(true, promoCode.value.trim()); Toast.makeText(context, "Premium aktiviert!", Toast.LENGTH_SHORT).show() } else { onAdFreeStatusChanged(false, ""); Toast.makeText(context, "Server: Schlüssel ungültig oder nicht gefunden.", Toast.LENGTH_SHORT).show() } } }, modifier = Modifier.fillMaxWidth(0.7f).align(Alignment.CenterHorizontally), shape = RoundedCornerShape(12.dp), enabled = !isChecking.value) {
                            if (isChecking.value) { Text("Prüfe Online...", color = Color.White) } else { Text("Aktivieren", color = Color.White) }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))) {
                // The card receives the same promoCode and isChecking holders as the premium card
                // above, and the value returned by the call is invoked at once inside the card.
                SettingsScreenCardContent(isAdFree, keyboardController, coroutineScope, context, onAdFreeStatusChanged, onOpenWebView, promoCode, isChecking)()
            }
            Spacer(modifier = Modifier.height(32.dp))
            Text("Über die App", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.height(16.dp))

            // The package info is looked up on every recomposition of this column. A null
            // versionName is shown as an empty string.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName
            Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))) {
                Column(
                    modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                        // When an update exists, the version row is replaced by the download
                        // button, which is labelled with the server version.
                        if (updateAvailable) {
                            Button(onClick = { downloadAndInstallApk(context, updateUrl) }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFA000))) { Text("Update auf $serverVersion laden", color = Color.White) }
                        } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Column {
                                Text("Version", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(versionName ?: "", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                            }
                        } }
                    }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

// Asks the license server whether the key is valid; the reply also carries the latest app version.
suspend fun checkLicenseKey(context: Context, key: String): LicenseResult {
    // Runs on the IO dispatcher, so composables can call it from a coroutine without blocking the
    // main thread.
    return withContext(Dispatchers.IO) {
        try {
            val packageName = context.packageName
            // The key is URL-encoded so spaces or "&" cannot break the query. The changing _t
            // value makes each URL unique, which keeps caches from answering with an older reply.
            val urlString = "$API_URL?package=$packageName&key=${URLEncoder.encode(key, "UTF-8")}&_t=${System.currentTimeMillis()}"
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Five seconds each for connecting and reading; a timeout throws and ends in the
            // fallback result.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Any status other than 200 skips parsing and falls through to the fallback result.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()
                val json = JSONObject(response.toString())
                // Missing fields take defaults: valid false, version "Unknown", apk_url empty. A
                // reply without a version therefore looks like a failed request to the callers.
                val valid = json.optBoolean("valid", false)
                val version = json.optString("version", "Unknown")
                val apkUrl = json.optString("apk_url", "")
                return@withContext LicenseResult(valid, version, apkUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return@withContext LicenseResult(false, "Unknown", "")
    }
}

/**
 * Queues the APK at the given URL with DownloadManager into the public Downloads folder. When the
 * matching download completes, it installs the file only if the archive declares this app's
 * package name.
 */
fun downloadAndInstallApk(context: Context, url: String) {
    // Reached, for example, when the server sent no apk_url.
    if (url.isEmpty()) {
        Toast.makeText(context, "Kein Download-Link verfügbar", Toast.LENGTH_SHORT).show()
        return
    }
    Toast.makeText(context, "Download gestartet...", Toast.LENGTH_SHORT).show()
    // The old update.apk is removed first so the new download can take that name.
    val destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/update.apk"
    val file = File(destination)
    if (file.exists()) {
        file.delete()
    }
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle("App Update")
        .setDescription("Lade Update herunter...")
    // The request asks for Downloads/update.apk; the name actually used is read back from
    // DownloadManager after completion.
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk")
    request.setMimeType("application/vnd.android.package-archive")
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The returned id is the only link between this request and the completion broadcast.
    val downloadId = manager.enqueue(request)
    val onComplete = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            // ACTION_DOWNLOAD_COMPLETE fires for every download, so broadcasts for other ids are
            // ignored.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
            // Unregistered on the first matching broadcast, before any check, so the receiver runs
            // once even when the download failed.
            ctxt.unregisterReceiver(this)
            // The file DownloadManager stored, which may have another name than asked for when an old one remained.
            val apkFile = manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
                val successful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                // Only a row with STATUS_SUCCESSFUL yields a File. A missing row, a failed status
                // or a URI without a path returns without installing.
                if (successful) Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).path?.let(::File) else null
            } ?: return
            // Reads the package name declared inside the downloaded archive; an unparsable archive
            // yields null.
            val archivePackage = try {
                ctxt.packageManager.getPackageArchiveInfo(apkFile.path, 0)?.packageName
            } catch (e: Exception) {
                null
            }
            // Installation goes ahead only when the archive's package equals this app's package,
            // so a different or broken file is never handed to the installer.
            if (archivePackage != ctxt.packageName) return
            // The content URI comes from a FileProvider with the authority "<package>.provider";
            // getUriForFile throws if no provider with that authority covers the file.
            val fileUri = FileProvider.getUriForFile(ctxt, "${ctxt.applicationContext.packageName}.provider", apkFile)
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is needed
                // because the context given to a receiver is not necessarily an activity.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            ctxt.startActivity(install)
        }
    }
    // Registered on the caller's context. It stays registered until the matching completion
    // broadcast arrives.
    context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
}

// Places the tab indicator under the tab of the given page.
@Composable
fun Modifier.tabIndicatorOffset(currentPage: Int, tabPositions: List<TabPosition>): Modifier {
    // Indexes the list directly, so currentPage must be within range; the tab row checks this
    // before calling.
    val currentTab = tabPositions[currentPage]
    // Pins the indicator to the bottom-left of the row, then moves it to the tab's left edge and
    // matches its width.
    return this
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = currentTab.left)
        .width(currentTab.width)
}

/**
 * One lazy list: the header, then one card per item, then a footer item.
 */
@Composable
fun InfoDetailsList(category: InfoCategory, isAdFree: Boolean) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { CategoryHeader(category) }
        items(category.items) { item -> DetailRow(item) }
        // The footer adds 60dp of space only while ads are shown; ad-free users get an empty item.
        item { if (!isAdFree) { Spacer(modifier = Modifier.height(60.dp)) } }
    }
}

@Composable
fun CategoryHeader(category: InfoCategory) {
    // The background is the category color at 15% alpha, and the icon uses the full color.
    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = category.color.copy(alpha = 0.15f))) {
        Row(modifier = Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = category.icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = category.color)
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(text = category.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                Text(text = "${category.items.size} Parameter", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
            }
        }
    }
}

/**
 * Label above value; the value may span several lines, as the sensor details do.
 */
@Composable
fun DetailRow(item: InfoItem) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
        Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
            Text(text = item.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f))
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = item.value, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/**
 * Builds the System page from Build fields, a settings value and uptime. Every item is present, in
 * a fixed order.
 */
fun getSystemInfo(context: Context): InfoCategory {
    val items = mutableListOf<InfoItem>()

    // The user-set device name. A failed lookup gives null, and null or blank both switch to the
    // fallback below.
    val deviceName = try {
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
    } catch (_: Exception) {
        null
    }

    val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
    val model = Build.MODEL

    // Avoids repeating the maker when the model already starts with it. With manufacturer "acme",
    // model "Acme X1" stays "Acme X1", while model "X1" becomes "Acme X1".
    val fallbackName = if (model.startsWith(manufacturer, ignoreCase = true)) {
        model.replaceFirstChar { it.uppercase() }
    } else {
        "$manufacturer $model"
    }

    val finalName = if (!deviceName.isNullOrBlank()) deviceName else fallbackName

    items.add(InfoItem("Gerätename", finalName))
    items.add(InfoItem("Modellnummer", model))
    items.add(InfoItem("Hersteller", manufacturer))

    items.add(InfoItem("Marke (Brand)", Build.BRAND.replaceFirstChar { it.uppercase() }))
    items.add(InfoItem("Produktname", Build.PRODUCT))

    items.add(InfoItem("Android Version", Build.VERSION.RELEASE))
    items.add(InfoItem("API Level (SDK)", Build.VERSION.SDK_INT.toString()))
    items.add(InfoItem("Sicherheitspatch", Build.VERSION.SECURITY_PATCH))
    items.add(InfoItem("Build ID", Build.ID))
    // Cut to the first 20 characters, and "..." is appended even when the fingerprint is shorter.
    items.add(InfoItem("Fingerprint", "${Build.FINGERPRINT.take(20)}..."))

    val uptime = android.os.SystemClock.elapsedRealtime()
    // elapsedRealtime counts milliseconds since boot, deep sleep included. For 9,000,000 ms that
    // is 9,000 s, giving 2 hours and 1,800 s left over, so 30 minutes. Hours are not folded into
    // days.
    val hours = (uptime / 1000) / 3600
    val minutes = ((uptime / 1000) % 3600) / 60
    items.add(InfoItem("Systemlaufzeit", "$hours Std $minutes Min"))

    return InfoCategory("System Info", Icons.Rounded.Android, Color(0xFF9C27B0), items)
}

/**
 * CPU page from Build fields and the runtime. The ABI rows appear only when their lists are
 * non-empty.
 */
fun getCpuInfo(): InfoCategory {
    val items = mutableListOf<InfoItem>()
    // This is the number of processors available to the runtime at the moment of the call.
    val cores = Runtime.getRuntime().availableProcessors()

    items.add(InfoItem("SoC / Board", Build.BOARD))
    items.add(InfoItem("Hardware", Build.HARDWARE))
    items.add(InfoItem("CPU Kerne", "$cores Cores"))
    items.add(InfoItem("Architektur", System.getProperty("os.arch") ?: "N/A"))

    val abis32 = Build.SUPPORTED_32_BIT_ABIS.joinToString(", ")
    val abis64 = Build.SUPPORTED_64_BIT_ABIS.joinToString(", ")

    // A 32-bit-only device, for example, gets no 64-bit row.
    if (abis64.isNotEmpty()) items.add(InfoItem("64-bit ABIs", abis64))
    if (abis32.isNotEmpty()) items.add(InfoItem("32-bit ABIs", abis32))

    items.add(InfoItem("Bootloader", Build.BOOTLOADER))

    return InfoCategory("Prozessor", Icons.Rounded.Memory, Color(0xFF4CAF50), items)
}

/**
 * Display page from the display metrics, with refresh rate and HDR added on API 30 or later.
 */
fun getDisplayInfo(context: Context): InfoCategory {
    val items = mutableListOf<InfoItem>()
    val metrics = context.resources.displayMetrics

    val widthPx = metrics.widthPixels
    val heightPx = metrics.heightPixels
    val xdpi = metrics.xdpi
    val ydpi = metrics.ydpi
    val density = metrics.densityDpi

    // Physical size per axis is pixels divided by that axis's dpi, and the diagonal follows from
    // Pythagoras. 1080 px at 400 dpi is 2.7 in and 2400 px at 400 dpi is 6 in, giving sqrt(7.29 +
    // 36) ≈ 6.58 in.
    val widthInches = widthPx / xdpi
    val heightInches = heightPx / ydpi
    val diagonalInches = sqrt(widthInches.pow(2) + heightInches.pow(2))

    // At most two decimals with trailing zeros dropped, so 6.0 prints as "6".
    val df = DecimalFormat("#.##")

    items.add(InfoItem("Auflösung", "${widthPx}x${heightPx} px"))
    items.add(InfoItem("Pixeldichte (DPI)", "$density dpi"))
    items.add(InfoItem("Logische Skalierung", "${metrics.scaledDensity}x"))
    items.add(InfoItem("Bildschirmdiagonale (ca.)", "${df.format(diagonalInches)}\" Zoll"))

    // Context.display exists only from API 30 (R), so the two rows are skipped on older systems.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val display = context.display
        items.add(InfoItem("Bildwiederholrate", "${display?.refreshRate?.toInt()} Hz"))
        items.add(InfoItem("HDR Unterstützung", if (display?.isHdr == true) "Ja" else "Nein"))
    }

    val orient = if (context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) "Querformat" else "Hochformat"
    items.add(InfoItem("Orientierung", orient))

    return InfoCategory("Display & Grafik", Icons.Rounded.Smartphone, Color(0xFFFF9800), items)
}

/**
 * RAM page from ActivityManager.MemoryInfo, plus this process's heap figures.
 */
fun getMemoryInfo(context: Context): InfoCategory {
    val items = mutableListOf<InfoItem>()
    val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memInfo = ActivityManager.MemoryInfo()
    actManager.getMemoryInfo(memInfo)

    items.add(InfoItem("RAM Gesamt", formatBytes(memInfo.totalMem)))
    items.add(InfoItem("RAM Verfügbar", formatBytes(memInfo.availMem)))
    // Used memory is derived as total minus available rather than read directly.
    items.add(InfoItem("RAM Benutzt", formatBytes(memInfo.totalMem - memInfo.availMem)))
    items.add(InfoItem("Low Memory", if (memInfo.lowMemory) "Ja" else "Nein"))

    val runtime = Runtime.getRuntime()
    // maxMemory is the heap limit for this process; totalMemory is what the heap currently holds.
    items.add(InfoItem("JVM Max Heap", formatBytes(runtime.maxMemory())))
    items.add(InfoItem("JVM Alloc Heap", formatBytes(runtime.totalMemory())))

    return InfoCategory("RAM (Arbeitsspeicher)", Icons.Rounded.Memory, Color(0xFF2196F3), items)
}

/**
 * Storage page. It covers the data partition first, then every volume that has an app-specific
 * external directory. A failure on one part never removes the others.
 */
fun getDiskInfo(context: Context): InfoCategory {
    val items = mutableListOf<InfoItem>()
    val dataDir = Environment.getDataDirectory()
    try {
        val dataStat = StatFs(dataDir.path)
        // Bytes are blocks times block size. For example, 10,000,000 blocks of 4096 bytes is
        // 40,960,000,000 bytes, which formatBytes shows as "38.15 GB".
        val totalInternal = dataStat.blockCountLong * dataStat.blockSizeLong
        val freeInternal = dataStat.availableBlocksLong * dataStat.blockSizeLong
        // "Used" is total minus the blocks available to apps, so space reserved by the system
        // counts as used.
        val usedInternal = totalInternal - freeInternal
        items.add(InfoItem("Interner Speicher", "System & Apps"))
        items.add(InfoItem("  - Gesamt", formatBytes(totalInternal)))
        items.add(InfoItem("  - Belegt", formatBytes(usedInternal)))
        items.add(InfoItem("  - Frei", formatBytes(freeInternal)))
        // The share of total in percent, shown with one decimal, for example 25.04 prints as "25".
        val percent = (usedInternal.toDouble() / totalInternal.toDouble()) * 100
        val df = DecimalFormat("#.#")
        items.add(InfoItem("  - Belegung", "${df.format(percent)}%"))
    } catch (_: Exception) { items.add(InfoItem("Interner Speicher", "Nicht lesbar")) }

    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
    // One app-specific directory per storage volume. Entries are null for volumes that are not
    // available and are skipped.
    val externalDirs = context.getExternalFilesDirs(null)

    for (file in externalDirs) {
        if (file != null) {
            try {
                // Volumes that cannot be resolved or read are skipped silently, with no row.
                val volume = storageManager.getStorageVolume(file)
                if (volume != null) {
                    val isRemovable = volume.isRemovable
                    val desc = volume.getDescription(context)
                    val state = volume.state ?: "Unbekannt"
                    val stat = StatFs(file.path)
                    val total = stat.blockCountLong * stat.blockSizeLong
                    val avail = stat.availableBlocksLong * stat.blockSizeLong
                    val type = if (isRemovable) "Extern (SD/USB)" else "Intern (Gemeinsam)"
                    items.add(InfoItem("$desc ($type)", "Status: $state"))
                    items.add(InfoItem("  - Gesamt", formatBytes(total)))
                    items.add(InfoItem("  - Frei", formatBytes(avail)))
                }
            } catch (_: Exception) { }
        }
    }
    return InfoCategory("Datenträger", Icons.Rounded.SdStorage, Color(0xFF795548), items)
}

/**
 * Battery page read from the last ACTION_BATTERY_CHANGED broadcast. Missing extras fall back to -1
 * or defaults instead of failing.
 */
fun getBatteryInfo(context: Context): InfoCategory {
    val items = mutableListOf<InfoItem>()
    val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    // Passing a null receiver registers nothing; it only returns the sticky intent last broadcast
    // for this filter.
    val batteryStatus: Intent? = context.registerReceiver(null, ifilter)
    val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    // Percent is level * 100 / scale, for example level 57 of scale 100 gives 57%. If either extra
    // is missing, it shows 0%.
    val pct = if (level != -1 && scale != -1) level * 100 / scale.toFloat() else 0f
    items.add(InfoItem("Ladezustand", "${pct.toInt()}%"))
    val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    val statusString = when (status) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "Lädt"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "Entlädt"
        BatteryManager.BATTERY_STATUS_FULL -> "Voll"
        else -> "Unbekannt"
    }
    items.add(InfoItem("Status", statusString))
    val chargePlug = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
    // Any other value, including 0 for unplugged or -1 when missing, is shown as battery power.
    val plugString = when (chargePlug) {
        BatteryManager.BATTERY_PLUGGED_AC -> "Netzteil"
        BatteryManager.BATTERY_PLUGGED_USB -> "USB"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Qi"
        else -> "Batterie"
    }
    items.add(InfoItem("Stromquelle", plugString))
    // "Li-ion" is shown only when the broadcast has no technology extra.
    val tech = batteryStatus?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: "Li-ion"
    items.add(InfoItem("Technologie", tech))
    items.add(InfoItem("Temperatur", getBatteryTemperature(batteryStatus)))
    items.add(InfoItem("Spannung", getBatteryVoltage(batteryStatus)))
    return InfoCategory("Batterie", Icons.Rounded.BatteryFull, Color(0xFFE91E63), items)
}

/**
 * One count row, then one row per sensor whose value holds the description, vendor and power draw
 * on separate lines.
 */
fun getSensorInfo(context: Context): InfoCategory {
    val items = mutableListOf<InfoItem>()
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
    items.add(InfoItem("Anzahl Sensoren", "${sensorList.size}"))
    for (sensor in sensorList) {
        val name = sensor.name
        val desc = getSensorDescription(sensor.type)
        val details = "$desc\n\nHersteller: ${sensor.vendor}\nPower: ${sensor.power} mA"
        items.add(InfoItem(name, details))
    }
    return InfoCategory("Sensoren", Icons.Rounded.Sensors, Color(0xFF009688), items)
}

/**
 * Maps sensor type constants to German descriptions; any type not listed gets the generic
 * manufacturer-sensor text.
 */
fun getSensorDescription(type: Int): String {
    return when (type) {
        Sensor.TYPE_ACCELEROMETER -> "Misst Beschleunigungskräfte inklusive Schwerkraft (Bewegung & Neigung)."
        Sensor.TYPE_LINEAR_ACCELERATION -> "Misst die Beschleunigung OHNE Schwerkraft (z.B. Auto beschleunigt)."
        Sensor.TYPE_GRAVITY -> "Misst ausschließlich die Schwerkraft (Richtung zum Erdmittelpunkt)."
        Sensor.TYPE_GYROSCOPE -> "Misst die Drehgeschwindigkeit (Rotation) des Geräts."
        Sensor.TYPE_MAGNETIC_FIELD -> "Misst das Erdmagnetfeld (Kompassfunktion)."
        Sensor.TYPE_LIGHT -> "Misst die Umgebungshelligkeit (in Lux). Regelt oft die Displayhelligkeit."
        Sensor.TYPE_PROXIMITY -> "Erkennt Objekte in direkter Nähe (schaltet oft das Display beim Telefonieren aus)."
        Sensor.TYPE_HEART_RATE -> "Misst die Herzfrequenz (Puls)."
        Sensor.TYPE_STEP_COUNTER -> "Zählt die Schritte seit dem letzten Neustart."
        Sensor.TYPE_STEP_DETECTOR -> "Löst bei jedem einzelnen Schritt ein Signal aus."
        Sensor.TYPE_ROTATION_VECTOR -> "Kombiniert Sensoren für exakte Orientierung im Raum."
        Sensor.TYPE_GAME_ROTATION_VECTOR -> "Erkennt 3D-Drehungen (ideal für Spiele, ohne Magnetometer)."
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> "Rotationssensor basierend auf Kompass (stromsparend)."
        Sensor.TYPE_PRESSURE -> "Misst den atmosphärischen Luftdruck (Barometer/Höhenmesser)."
        Sensor.TYPE_AMBIENT_TEMPERATURE -> "Misst die Umgebungstemperatur."
        Sensor.TYPE_RELATIVE_HUMIDITY -> "Misst die relative Luftfeuchtigkeit der Umgebung."
        Sensor.TYPE_SIGNIFICANT_MOTION -> "Löst aus, wenn eine größere Bewegung stattfindet."
        Sensor.TYPE_STATIONARY_DETECT -> "Erkennt, wenn das Gerät ruhig liegt."
        Sensor.TYPE_MOTION_DETECT -> "Erkennt, ob das Gerät bewegt wird."
        Sensor.TYPE_HEART_BEAT -> "Erkennt Herzschläge."
        Sensor.TYPE_POSE_6DOF -> "Misst Position und Rotation im Raum (6 Freiheitsgrade)."
        Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> "Rohdaten des Gyroskops ohne Drift-Korrektur."
        Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> "Rohdaten des Magnetfelds ohne Kalibrierung."
        Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> "Rohdaten der Beschleunigung ohne Kalibrierung."
        else -> "Spezialsensor des Herstellers."
    }
}

/**
 * Uses 1024-based units with up to two decimals. 1,572,864 bytes gives "1.5 MB", and anything
 * under 1 MiB is shown in KB, so 512 bytes gives "0.5 KB".
 */
fun formatBytes(bytes: Long): String {
    val df = DecimalFormat("#.##")
    val kb = 1024.0
    val mb = kb * 1024
    val gb = mb * 1024
    return when {
        bytes >= gb -> "${df.format(bytes / gb)} GB"
        bytes >= mb -> "${df.format(bytes / mb)} MB"
        else -> "${df.format(bytes / kb)} KB"
    }
}

/**
 * The extra is in tenths of a degree: 315 gives "31.5 °C". A missing intent or extra gives "0.0
 * °C".
 */
fun getBatteryTemperature(intent: Intent?): String {
    val temp = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
    return "${temp / 10.0} °C"
}

/**
 * The extra is in millivolts: 4123 gives "4.123 V". A missing value gives "0.0 V".
 */
fun getBatteryVoltage(intent: Intent?): String {
    val volt = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
    return "${volt / 1000.0} V"
}
