package com.symerex.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.symerex.stubs.ProviderServer
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerExploreTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    @After fun stop() { FirebaseApp.clearInstancesForTest() }

    private fun explore(mode: String) {
        val server = ProviderServer(File("stubs/provider-sample.json")).start()
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", mode).commit()
        val source = Source(address = server.address, username = "demo", password = "oceano")
        OceanStorage(app).saveSources(SavedSources(listOf(source), source.id))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var model: OceanModel
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        ui.waitUntil(10_000) { !model.state.value.loading && model.state.value.catalog.items.isNotEmpty() }
        ui.waitForIdle()
        println("=== $mode HOME\n" + ui.onRoot(useUnmergedTree = false).printToString(maxDepth = 60))
        model.selectShelf(Shelf.LIVE)
        ui.waitForIdle()
        println("=== $mode LIVE\n" + ui.onRoot(useUnmergedTree = false).printToString(maxDepth = 60))
        println("=== state preview=${model.state.value.previewId} muted=${model.state.value.livePreviewMuted}")
        server.stop()
    }

    @Test fun phone() = explore("PHONE")
    @Test fun tv() = explore("TV")
}
