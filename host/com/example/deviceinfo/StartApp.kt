// The README's start: MainActivity launched under Robolectric, which is the app's Android here, with
// the host's part done (licence server stand-in, routing, downloads). It runs the steps of -Dsteps,
// then prints what the screen shows and writes target/screen.png.
package com.example.deviceinfo

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Runs as a JUnit test so that Robolectric supplies the Android framework; NATIVE graphics makes
 * the PNG a real rendering, and the qualifiers fix the window at 411 by 891 dp, which decides what
 * fits on screen and so what the picture shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * An empty rule, because the activity is launched by ActivityScenario inside start() after the
     * server is up, not by the rule.
     */
    @get:Rule val compose = Host.composeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // -Dpublish sets the version the server publishes; without it the server publishes the
        // installed versionName, read from the package manager.
        val version = System.getProperty("publish") ?: app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        // The server outlives the scenario: the inner use closes the activity first, then the
        // outer use stops the server; the file given is what the server serves as the update APK.
        Host.start(version, File("target/resources.ap_")).use { server ->
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                settle()
                // Catches a toast raised by the start-up check before any step runs.
                printNewToast()
                // Steps, ';'-separated: "click:<text or icon description>", "type:<field label>=<text>", "download".
                for (step in System.getProperty("steps", "").split(';').filter { it.isNotBlank() }) {
                    // The limit of 2 keeps later colons in the argument, so "type:Code=A:B" gives
                    // verb "type" and argument "Code=A:B"; a step with no colon, such as
                    // "download", gets an empty argument.
                    val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    // For "type", the text before the first '=' picks the field and the rest is
                    // typed, so "Code=X=Y" types "X=Y" into the field showing "Code".
                    when (verb) {
                        // A click through the semantics action reaches what lies outside the small window too.
                        "click" -> compose.onNode(hasText(arg) or hasContentDescription(arg)).performSemanticsAction(SemanticsActions.OnClick)
                        "type" -> compose.onNode(hasText(arg.substringBefore('='))).performTextInput(arg.substringAfter('='))
                        "download" -> Host.completeDownloads(app)
                        else -> error("unknown step: $step")
                    }
                    // Each step is settled before it is echoed, so any toast it raised is printed
                    // under its own "> step" line.
                    settle()
                    println("> $step")
                    printNewToast()
                }
                // Lists every query the server received, the start-up check included.
                println("Licence server requests: ${server.requests}")
                // Shows the first started activity not yet taken from Robolectric's queue, such as
                // an installer intent after a download step.
                shadowOf(app).nextStartedActivity?.let { println("Started: $it") }
                println("Screen:")
                // The unmerged tree keeps each node's texts apart, so the list follows the
                // semantics tree depth-first, parents before children.
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
                // onActivity runs on the main thread, where the decor view may be drawn; the
                // quality argument has no effect on PNG.
                scenario.onActivity { activity ->
                    File("target/screen.png").outputStream().use { Host.screenshot(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Picture: target/screen.png")
            }
        }
    }

    /**
     * How many toasts had been shown when the last one was printed; shared by the start-up print
     * and every step.
     */
    private var toastsPrinted = 0

    /**
     * Only the latest toast is printed, so if a step shows two toasts only the second appears,
     * while the count still catches up to both.
     */
    private fun printNewToast() {
        if (ShadowToast.shownToastCount() == toastsPrinted) return
        toastsPrinted = ShadowToast.shownToastCount()
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    // Network replies arrive off the main thread: give them time, and frames to show them.
    private fun settle() = repeat(10) {
        // Ten rounds of 100 ms give background replies about one second of real time, and each
        // round moves the test clock one frame and waits for Compose to finish it.
        Thread.sleep(100)
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    /**
     * Each node yields its text joined by spaces, its editable text in brackets and its
     * description in parentheses, followed by its children's lines; a field labelled "Code"
     * holding "X" gives "Code" then "[X]".
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "), node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" }) + node.children.flatMap { texts(it) }
}
