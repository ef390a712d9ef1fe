package com.symerex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.symerex.stubs.ProviderServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowserTest {
    @get:Rule val ui = createEmptyComposeRule()
    @get:Rule val files = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: ProviderServer

    private val movies = (1..12).joinToString(",") { """{"stream_id": ${100 + it}, "name": "Película $it", "category_id": "2", "container_extension": "mp4", "added": "${1_700_000_000 + it}"}""" }
    private val data = """{"users": [{"username": "ana", "password": "clave", "status": "Active"}],
        "categories": {"live": [{"category_id": "1", "category_name": "Noticias"}, {"category_id": "4", "category_name": "Deportes"}],
          "vod": [{"category_id": "2", "category_name": "Cine"}, {"category_id": "5", "category_name": "Drama"}], "series": [{"category_id": "3", "category_name": "Series TV"}]},
        "live": [{"stream_id": 11, "name": "Canal Norte", "category_id": "1"}, {"stream_id": 12, "name": "Canal Sur", "category_id": "1"},
          {"stream_id": 41, "name": "ESPN", "category_id": "4"}, {"stream_id": 42, "name": "Fox Sports", "category_id": "4"}],
        "vod": [$movies, {"stream_id": 201, "name": "Tormenta", "category_id": "5", "container_extension": "mp4"}],
        "series": [{"series_id": 31, "name": "Faro", "category_id": "3"}],
        "epg": {"11": [{"title": "Informativo", "from": -600, "to": 1200}]}}"""

    @Before fun setUp() {
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", "PHONE").commit()
        server = ProviderServer(files.newFile().apply { writeText(data) }).start()
    }

    @After fun tearDown() {
        server.stop()
        FirebaseApp.clearInstancesForTest()
    }

    private fun launch(): OceanModel {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var model: OceanModel
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        ui.waitUntil(5_000) { model.state.value.restored && !model.state.value.loading }
        model.connect(Source(address = server.address, username = "ana", password = "clave"), null)
        ui.waitUntil(10_000) { model.state.value.catalog.items.isNotEmpty() && !model.state.value.loading }
        return model
    }

    private fun texts() = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    @Test fun explore() {
        val model = launch()
        ui.waitForIdle()
        File("target/browser-home.png").outputStream().use { ui.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("HOME: " + texts())
        for (shelf in listOf(Shelf.LIVE, Shelf.MOVIES, Shelf.SERIES, Shelf.FAVORITES)) {
            model.selectShelf(shelf); ui.waitForIdle(); Thread.sleep(500); ui.waitForIdle()
            println("$shelf: " + texts())
            File("target/browser-$shelf.png").outputStream().use { ui.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
