package com.elmerio.app

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import com.elmerio.app.domain.repository.ParcelArchiveRepository
import com.elmerio.app.presentation.capture.CaptureViewModel
import com.elmerio.stubs.CameraStandIn
import com.elmerio.stubs.GoogleAccount
import com.elmerio.stubs.GoogleSignInStandIn
import com.elmerio.stubs.StubServer
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone does, from MainActivity, with the replacement server of stubs/ running
 * and the `elmerio.server` setting pointing at it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    val server = StubServer()

    private val serverRule = object : ExternalResource() {
        override fun before() {
            // Robolectric starts no content provider of the manifest, as a phone does at launch.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elmerio.app.androidx-startup")
            server.start()
            System.setProperty("elmerio.server", server.baseUrl)
            GoogleSignInStandIn.reset()
            CameraStandIn.reset()
            // The operator accepted the camera prompt.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        }
        override fun after() {
            server.stop()
            System.clearProperty("elmerio.server")
        }
    }

    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(serverRule).around(rule)

    fun waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForNoText(text: String, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    /** Signs in through the Login screen with the Google stand-in's account. */
    fun signIn(email: String, name: String = "Jeanne Martin", expect: String = "Version de développement") {
        waitForText("Se connecter avec Google")
        GoogleSignInStandIn.account = GoogleAccount(email, name)
        click("Se connecter avec Google")
        waitForText(expect)
    }

    /** Makes the account paid and active, as only a test may. */
    fun activate(email: String) {
        server.setActive(email, true)
        server.setSubscription(email, "active", "2026-12-01", "2027-01-01")
    }

    /** Signs in with an active account whose letter of the day is [letter], and opens the Capture tab. */
    fun openCapture(email: String, letter: String) {
        activate(email)
        server.setNote(email, letter)
        signIn(email, expect = "ACCUEIL")
        click("SCANNER")
        waitForText("colis aujourd'hui")
        waitForText(letter, substring = false)
    }

    /** The activity-scoped view model that the root composable gives the Capture screen. */
    val captureViewModel get() = ViewModelProvider(rule.activity)[CaptureViewModel::class.java]

    /** The app's parcel archive, as the capture view model holds it. */
    val archive get() = CaptureViewModel::class.java.getDeclaredField("parcelArchiveRepository")
        .apply { isAccessible = true }.get(captureViewModel) as ParcelArchiveRepository

    /** Shoots [photo] with the camera stand-in by pressing the capture button, once the camera is bound. */
    fun capture(photo: File) {
        rule.waitUntil(20_000) { CameraStandIn.camera != null }
        CameraStandIn.nextPhoto = photo
        click("CAPTURER LE COLIS")
    }

    /** All texts on the screen, in order. */
    fun screenTexts(): List<String> = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    fun screenshot(name: String): File {
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** A 1200x1000 photo of a label, framed in its middle, in the layout the stand-in OCR reads. */
    fun labelPhoto(name: String, phone: String, tracking: String): File {
        val image = BufferedImage(1200, 1000, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = java.awt.Color.WHITE; fillRect(0, 0, 1200, 1000)
            color = java.awt.Color.BLACK; font = Font(Font.SANS_SERIF, Font.BOLD, 44)
            drawString("NOM: $name", 180, 330); drawString("TEL: $phone", 180, 500); drawString("SUIVI: $tracking", 180, 670)
            dispose()
        }
        return File.createTempFile("label", ".jpg").also { ImageIO.write(image, "jpg", it) }
    }
}
