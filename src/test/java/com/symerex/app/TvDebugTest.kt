package com.symerex.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.symerex.stubs.OceanNetServer
import com.symerex.stubs.ProviderServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvDebugTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test fun debug() {
        val providerData = File.createTempFile("provider", ".json").apply {
            writeText("""{"users": [{"username": "ana", "password": "mar", "status": "Active"}],
              "categories": {"live": [{"category_id": "1", "category_name": "Noticias"}, {"category_id": "2", "category_name": "Deportes"}],
                "vod": [{"category_id": "10", "category_name": "Cine"}, {"category_id": "11", "category_name": "Documentales"}], "series": []},
              "live": [{"stream_id": 101, "name": "Canal Uno", "category_id": "1"}, {"stream_id": 102, "name": "Canal Dos", "category_id": "1"},
                {"stream_id": 201, "name": "Gol TV", "category_id": "2"}],
              "vod": [{"stream_id": 1001, "name": "Ola", "category_id": "10", "container_extension": "mp4", "added": "1717200000"},
                {"stream_id": 1002, "name": "Arrecifes", "category_id": "11", "container_extension": "mp4", "added": "1704067200"}],
              "series": []}""")
        }
        val provider = ProviderServer(providerData).start()
        val directory = File.createTempFile("oceannet", ".json").apply {
            writeText("""{"servers": [{"name": "Ocean Prueba", "address": "${provider.address}",
              "featured": {"live": ["Canal Dos"], "movie": ["Arrecifes"], "series": []}}],
              "update": {"version": "1.1.0", "package": "ocean.apk", "size": 64}}""")
        }
        val oceanNet = OceanNetServer(directory).start()
        app.getSharedPreferences("ocean_settings", Context.MODE_PRIVATE).edit().putString("oceannet_url", oceanNet.address).commit()
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", "TV").commit()
        println("DEBUG storage=" + app.getSharedPreferences("ocean_storage", Context.MODE_PRIVATE).all)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var model: OceanModel
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        scenario.onActivity { model.connect(Source(address = provider.address, username = "ana", password = "mar"), null) }
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Canales en vivo")).fetchSemanticsNodes().isNotEmpty() }
        println("DEBUG featured=" + model.state.value.catalog.featured + " active=" + model.state.value.saved)
        var act: Any? = null
        scenario.onActivity { act = it }
        ui.onNodeWithText("Destacados").performClick()
        ui.waitForIdle()
        println("DEBUG after click\n" + ui.onRoot().printToString())
        Thread.sleep(1500); ui.waitForIdle()
        scenario.onActivity { println("DEBUG same activity " + (act === it)) }
        println("DEBUG later saved=" + model.state.value.saved + "\n" + ui.onRoot().printToString())
    }
}
