/*
 * Renders the app's first screen against local provider and directory servers, for a look by hand
 * rather than a check. Each address exists only once its server has started, so the order is
 * fixed: start the provider, write its address into a temporary copy of the directory data, start
 * the directory server on that copy, store that server's address, then launch. Nothing is
 * asserted, so the test passes whenever every step runs.
 */
package com.symerex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.symerex.stubs.OceanNetServer
import com.symerex.stubs.ProviderServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the stand-in servers with their sample data, the app's OceanNet setting pointed at
 * them, then MainActivity. Saves target/start-screen.png and prints the texts shown.
 * Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * createEmptyComposeRule sets no content itself; it finds the composition that MainActivity
     * creates once the scenario launches it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val provider = ProviderServer(File("stubs/provider-sample.json")).start()
        // The sample directory names the provider at its usual port; point it at this run's one.
        val directory = File.createTempFile("oceannet", ".json").apply {
            writeText(File("stubs/oceannet-sample.json").readText().replace("http://127.0.0.1:8081", provider.address))
        }
        val oceanNet = OceanNetServer(directory).start()
        // commit writes before it returns, so oceannet_url is already stored when MainActivity
        // starts.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ocean_settings", Context.MODE_PRIVATE)
            .edit().putString("oceannet_url", oceanNet.address).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            // The target folder must already exist, because outputStream throws when the parent
            // directory is missing.
            File("target/start-screen.png").outputStream().use { out ->
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            println("Proveedor IPTV: ${provider.address}  OceanNet: ${oceanNet.address}")
            // useUnmergedTree keeps each Text node separate, so texts merged into a button's
            // semantics are still printed one by one.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        }
        oceanNet.stop()
        provider.stop()
    }
}
