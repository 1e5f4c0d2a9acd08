/*
 * Drives MainActivity under Robolectric with the Compose test rule. The tests check each tab
 * against values placed in Robolectric's shadows, check dark mode by reading a rendered pixel, and
 * check the banner and the key, serial-code and update flows against LicenceServer. Each launch
 * starts the server through Host.start before the activity, and stop closes both after every test.
 * State the app reads at start, such as preferences, is set before launch. The helpers search the
 * window's View tree for classic views and wait up to 5 s on toasts or semantics nodes.
 */
package com.example.deviceinfo

import android.app.ActivityManager
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.AdView
import java.io.File
import kotlinx.coroutines.runBlocking
import licenceserver.LicenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * NATIVE graphics gives backgroundPixel real colours; the window size decides which rows
 * assertIsDisplayed counts as on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h2000dp")
class AppTest {
    /**
     * Effects resume on the test scheduler on the main thread, as in StartApp.
     */
    @get:Rule val compose = Host.composeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: LicenceServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The server must be up before the activity starts, because the start-up check sends the first
     * request in server.requests. The default "1.0" matches the manifest version checked in
     * aboutCardShowsTheManifestVersion, and a null apk makes the published apk_url empty.
     */
    private fun launch(version: String = "1.0", apk: File? = null) {
        server = Host.start(version, apk)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /**
     * The guards cover tests that never launch, such as deviceNameFallsBackToMakerAndModel and
     * unreachableServerGivesUnknownVersionAndNoStatus.
     */
    @After fun stop() {
        if (::scenario.isInitialized) scenario.close()
        if (::server.isInitialized) server.close()
    }

    /**
     * scenario.onActivity runs the block on the main thread before returning, so result is set by
     * the time it is read. The unchecked cast, unlike !!, lets T itself be nullable, as view()
     * needs.
     */
    private fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: T? = null
        scenario.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /**
     * reified lets the is-check test the real class; null when the window holds no such view.
     */
    private inline fun <reified V : View> view(): V? = onActivity { find(it.window.decorView) { v -> v is V } as V? }

    /**
     * Searches depth-first with a parent before its children and returns the first view that
     * matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), match) } }

    /**
     * The pixel at x=1, half-way down, is read after waitForIdle, so a scheme change has been
     * drawn before the screenshot.
     */
    private fun backgroundPixel(): Int = compose.waitForIdle().let { onActivity { val bitmap = Host.screenshot(it.window.decorView); bitmap.getPixel(1, bitmap.height / 2) } }

    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertIsDisplayed() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openSettings() = compose.onNodeWithContentDescription("Einstellungen").performClick()

    @Test fun startOpensHomeWithSevenTabsDarkAndBanner() {
        launch()
        shows("Systeminformationen", "System Info")
        for (tab in listOf("System", "CPU", "Display", "RAM", "Akku", "Sensoren", "Datenträger")) compose.onNodeWithText(tab).assertExists()
        // Dark scheme by default: 0xFF121212 at the sampled pixel.
        assertEquals(0xFF121212.toInt(), backgroundPixel())
        val ad = view<AdView>()!!
        // isShown needs the view and every ancestor visible; the AdView's height comes from its
        // 320 by 50 dp banner measure.
        assertTrue(ad.isShown && ad.height > 0)
    }

    @Test fun systemTabShowsDeviceNameAndBuild() {
        // Written before launch so the System tab reads this name instead of falling back to maker
        // and model.
        Settings.Global.putString(context.contentResolver, Settings.Global.DEVICE_NAME, "Mein Testgerät")
        launch()
        shows("Mein Testgerät", Build.VERSION.RELEASE, "${Build.VERSION.SDK_INT}", Build.ID)
    }

    @Test fun deviceNameFallsBackToMakerAndModel() {
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("Phone 7")
        // Without a device name, the maker is capitalised and put before the model: "acme" and
        // "Phone 7" give "Acme Phone 7". A model that already starts with the maker is used alone,
        // capitalised, so "acme phone" gives "Acme phone".
        assertEquals("Acme Phone 7", getSystemInfo(context).items[0].value)
        ShadowBuild.setModel("acme phone")
        assertEquals("Acme phone", getSystemInfo(context).items[0].value)
    }

    @Test fun cpuTabShowsCoresAndArchitecture() {
        launch()
        click("CPU")
        shows("Prozessor", "${Runtime.getRuntime().availableProcessors()} Cores", System.getProperty("os.arch")!!)
    }

    @Test fun displayTabShowsResolutionRefreshRateAndOrientation() {
        launch()
        click("Display")
        // The expected figures come from the activity's own display metrics, so they follow the
        // configured qualifiers.
        val metrics = onActivity { it.resources.displayMetrics }
        shows("${metrics.widthPixels}x${metrics.heightPixels} px", "${metrics.densityDpi} dpi", "60 Hz", "Nein", "Hochformat")
    }

    @Test fun ramTabShowsMemoryInfo() {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // 8 GiB total and 2 GiB available show as 8 GB and 2 GB, with 8 − 2 = 6 GB in use;
        // lowMemory shows as "Ja".
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 2L shl 30; lowMemory = true })
        launch()
        click("RAM")
        shows("8 GB", "2 GB", "6 GB", "Ja")
    }

    @Test fun batteryTabReadsTheStickyBroadcast() {
        // Sent sticky before launch so the tab still finds it later. Level 21 of scale 50 gives
        // 42%, temperature 315 in tenths gives 31.5 °C, and 4123 mV gives 4.123 V.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-poly").putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 4123))
        launch()
        click("Akku")
        shows("42%", "Lädt", "USB", "Li-poly", "31.5 °C", "4.123 V")
    }

    @Test fun sensorTabListsEachSensorWithDescription() {
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        // Both sensors are registered before launch, so the tab counts 2.
        for ((type, name) in listOf(Sensor.TYPE_ACCELEROMETER to "Accel 1", 65599 to "Vendor X")) {
            val sensor = ShadowSensor.newInstance(type)
            shadowOf(sensor).setName(name)
            // Vendor and power are written straight into the Sensor's fields and appear in the
            // description as "Hersteller" and "Power", with 0.25f shown as 0.25 mA.
            ReflectionHelpers.setField(sensor, "mVendor", "Bosch")
            ReflectionHelpers.setField(sensor, "mPower", 0.25f)
            sensors.addSensor(sensor)
        }
        launch()
        click("Sensoren")
        shows("2", "Accel 1", "Vendor X")
        compose.onNodeWithText("Misst Beschleunigungskräfte inklusive Schwerkraft (Bewegung & Neigung).\n\nHersteller: Bosch\nPower: 0.25 mA").assertIsDisplayed()
        compose.onNodeWithText("Spezialsensor des Herstellers.", substring = true).assertIsDisplayed()
    }

    @Test fun diskTabShowsInternalStorageAndEachVolume() {
        // With 4096-byte blocks, as the expected figures require, 2^20 blocks make 4 GB and 2^18
        // free blocks make 1 GB. That leaves 3 GB used, which is 75%.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 18, 1 shl 18)
        launch()
        // The external files dir is taken from the running activity, and its stats and volume are
        // added before the tab is clicked, so the tab picks them up when it is opened. Here 2^17
        // blocks give 512 MB and 2^7 blocks give 512 KB.
        val external = onActivity { it.getExternalFilesDirs(null)[0] }
        ShadowStatFs.registerStats(external, 1 shl 17, 1 shl 7, 1 shl 7)
        shadowOf(context.getSystemService(StorageManager::class.java))
            .addStorageVolume(StorageVolumeBuilder("sd", external, "SD-Karte", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build())
        click("Datenträger")
        shows("4 GB", "3 GB", "1 GB", "75%", "SD-Karte (Extern (SD/USB))", "Status: mounted", "512 MB", "512 KB")
    }

    @Test fun gearOpensSettingsAndBackReturnsHome() {
        launch()
        openSettings()
        shows("Einstellungen", "Darstellung")
        compose.onNodeWithContentDescription("Zurück").performClick()
        shows("Systeminformationen")
    }

    @Test fun darkModeSwitchChangesTheSchemeBothWays() {
        launch()
        openSettings()
        // The first toggleable node on the settings screen is the dark-mode switch.
        val switch = compose.onAllNodes(isToggleable()).onFirst()
        switch.performClick()
        // Light scheme: 0xFFF5F5F5; the second click must return to the dark value.
        assertEquals(0xFFF5F5F5.toInt(), backgroundPixel())
        switch.performClick()
        assertEquals(0xFF121212.toInt(), backgroundPixel())
    }

    /**
     * Shared by both link tests: the card opens a screen with a WebView whose last loaded URL is
     * checked, and the close icon returns to settings.
     */
    private fun linkOpensWebViewAndCloseReturns(link: String, title: String, url: String) {
        launch()
        openSettings()
        click(link)
        shows(title)
        assertEquals(url, shadowOf(view<WebView>()).lastLoadedUrl)
        compose.onNodeWithContentDescription("Schließen").performClick()
        shows("Einstellungen")
    }

    @Test fun helpCardOpensTheAboutPageAndCloseReturns() =
        linkOpensWebViewAndCloseReturns("Support & Code kaufen", "About Vendorhub", "https://vendorhub.example/index.php/about-apps/")

    /**
     * No AdView exists anywhere in the window, either on the home screen or in settings.
     */
    @Test fun noBannerWhileAdFree() {
        PremiumManager.setAdFree(context, true)
        launch()
        assertNull(view<AdView>())
        openSettings()
        assertNull(view<AdView>())
    }

    /**
     * Deactivating clears premium in place: the key form returns and the banner shows again.
     */
    @Test fun deactivateBringsBackBannerAndKeyForm() {
        PremiumManager.setAdFree(context, true)
        launch()
        openSettings()
        shows("Premium aktiv")
        click("Deaktivieren")
        shows("Premium-Schlüssel")
        assertTrue(view<AdView>()!!.isShown)
    }

    @Test fun aboutCardShowsTheManifestVersion() {
        launch()
        openSettings()
        // "1.0" is the manifest versionName, which launch's default also publishes.
        shows("Version", "1.0")
    }

    /**
     * Polls for up to 5000 ms and compares only the most recent toast's text.
     */
    private fun waitForToast(text: String) = compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == text }

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(5000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test fun premiumKeyIsSentToTheServerWhichRefusesIt() {
        launch()
        openSettings()
        click("Aktivieren")
        compose.waitForIdle()
        // The click with an empty field must add no request beyond the start-up check.
        assertEquals(1, server.requests.size) // only the start-up check: an empty key sends nothing
        compose.onNodeWithText("Premium-Schlüssel").performTextInput("ABC-123")
        click("Aktivieren")
        waitForToast("Server: Schlüssel ungültig oder nicht gefunden.")
        // LicenceServer refuses every key, so the refusal toast follows and the key is not stored.
        assertTrue(server.requests.last().contains("key=ABC-123"))
        assertNull(PremiumManager.getLicenseKey(context))
        assertTrue(view<AdView>()!!.isShown)
    }

    @Test fun serialCodeIsSentToTheServerWhichRefusesIt() {
        launch()
        openSettings()
        compose.onNodeWithText("Prüfen").assertIsNotEnabled()
        compose.onNodeWithText("Code").performTextInput("CODE 1")
        compose.onNodeWithText("Prüfen").assertIsEnabled().performClick()
        // URLEncoder turns the space into '+', so the query holds code=CODE+1.
        compose.waitUntil(5000) { server.requests.any { it.contains("code=CODE+1") } }
        waitFor(hasText("Prüfen") and isEnabled()) // enabled again once the reply is handed over
        // The server answers ad_free_status false, so the offer to remove ads stays.
        shows("Werbung entfernen")
        assertTrue(view<AdView>()!!.isShown)
    }

    @Test fun licenceShopLinkOpensTheShopAndCloseReturns() =
        linkOpensWebViewAndCloseReturns("Noch keinen Code? Lizenz kaufen", "Lizenz Shop", "https://apps.vendor.example/index.php?package=com.example.deviceinfo")

    /**
     * A stored key is checked at start; the server refuses it, so the app drops the key and clears
     * ad-free.
     */
    @Test fun savedKeyIsCheckedAtStartAndRemovedWhenRefused() {
        PremiumManager.setLicenseKey(context, "OLD-KEY")
        PremiumManager.setAdFree(context, true)
        launch()
        waitForToast("Premium Status abgelaufen.")
        // Exactly one request, the start-up check, carrying the stored key.
        assertTrue(server.requests.single().contains("key=OLD-KEY"))
        assertNull(PremiumManager.getLicenseKey(context))
        assertFalse(PremiumManager.isAdFree(context))
        // Lets the cleared ad-free state recompose before the banner is looked for.
        compose.waitForIdle()
        assertTrue(view<AdView>()!!.isShown)
    }

    @Test fun newerServerVersionShowsTheUpdateNotice() {
        // Newer by number, though "10.0" sorts before "9.0" as text.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "9.0"
        // The server publishes "10.0" against the installed "9.0".
        launch(version = "10.0")
        waitFor(hasText("Eine neue Version ist verfügbar!"))
        openSettings()
        shows("Update auf 10.0 laden")
    }

    @Test fun unreachableServerGivesUnknownVersionAndNoStatus() {
        // The port property still names the stopped server, so both calls below hit a port with no
        // listener and fail.
        Host.start("9.9", null).close()
        // checkLicenseKey is expected to fall back to version "Unknown" and no status.
        assertEquals(LicenseResult(false, "Unknown", ""), runBlocking { checkLicenseKey(context, "K") })
        assertEquals(RedeemResponse(null, null), runBlocking { ApiClient.redeemSerialCode(context, "C") })
    }

    @Test fun updateIsDownloadedAndHandedToTheInstaller() {
        // The file given is served as /update.apk; the test only needs it to be non-empty.
        launch(version = "9.9", apk = File("target/resources.ap_"))
        waitFor(hasText("Eine neue Version ist verfügbar!"))
        click("Eine neue Version ist verfügbar!")
        // The host fetches the queued URL into the request's destination and broadcasts
        // completion; the app answers by starting the installer.
        Host.completeDownloads(context)
        val install = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI under the app's provider authority.
        assertTrue(install.data.toString().startsWith("content://com.example.deviceinfo.provider/"))
        // update.apk lands in the public Downloads folder, which Host.start placed under external
        // storage.
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update.apk").length() > 0)
    }

    @Test fun updateWithoutLinkOnlySaysSo() {
        launch(version = "9.9")
        waitFor(hasText("Eine neue Version ist verfügbar!"))
        click("Eine neue Version ist verfügbar!")
        // The server published an empty apk_url, so clicking the notice only toasts.
        assertEquals("Kein Download-Link verfügbar", ShadowToast.getTextOfLatestToast())
        // No DownloadManager request is ever made.
        assertEquals(0, shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount)
    }
}
