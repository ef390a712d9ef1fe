package com.symerex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val hits = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var address: String

    // Streams: /movie* answers a sized two-minute file, /live/* an unsized live flow, anything else 404.
    @Before fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits += exchange.requestURI.toString()
            val body = ByteArray(2048) { it.toByte() }
            when {
                path.startsWith("/movie") -> {
                    exchange.responseHeaders.add("X-Content-Duration", "120")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
                path.startsWith("/live/") -> {
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.write(body)
                }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        address = "http://127.0.0.1:${server.address.port}"
    }

    @After fun stop() {
        server.stop(0)
        FirebaseApp.clearInstancesForTest()
    }

    private fun start(): Pair<ActivityScenario<MainActivity>, OceanModel> {
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", "PHONE").commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var model: OceanModel
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        return scenario to model
    }

    private fun await(matcher: SemanticsMatcher) = ui.waitUntil(5_000) {
        ui.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun press(label: String) {
        await(hasContentDescription(label))
        ui.onNodeWithContentDescription(label).performClick()
    }

    private fun channel(id: String) = Media(id, "Canal $id", "Noticias", MediaKind.LIVE, playback = "$address/live/$id.m3u8")

    @Test fun moviePlaysPausesSeeksAndResumesAfterRecreation() {
        val (scenario, model) = start()
        model.playMovie(Media("m1", "Película", "Cine", MediaKind.MOVIE, playback = "$address/movie.mp4"))
        press("Pausar")
        press("Reproducir")
        await(hasContentDescription("Pausar"))
        ui.onNodeWithContentDescription("Posición").performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        await(hasText("0:30 / 2:00"))
        scenario.recreate()
        await(hasText("0:30 / 2:00"))
        ui.onNodeWithContentDescription("Pausar").assertExists()
        assertEquals(30_000L, model.movieProgress(Media("m1", "Película", "Cine", MediaKind.MOVIE)))
    }

    @Test fun brokenAddressFallsBackAndBrokenPairFails() {
        val (_, model) = start()
        model.play("Película", "$address/missing", "$address/movie.mp4")
        press("Pausar")
        assertEquals(listOf("/missing", "/movie.mp4"), hits)
        model.back()
        model.play("Película", "$address/missing", "$address/gone")
        await(hasText("No se pudo reproducir este contenido."))
        ui.onNodeWithContentDescription("Reintentar").assertExists()
    }

    @Test fun liveChannelStepsWrapsPausesWithStillFrameAndResumes() {
        val (_, model) = start()
        val channels = listOf(channel("a"), channel("b"), channel("c"))
        model.open(channels[0], channels = channels)
        await(hasContentDescription("Pausar"))
        ui.onNode(hasText("Canal a") and isSelected()).assertExists()
        for ((step, selected) in listOf("Canal siguiente" to "b", "Canal anterior" to "a", "Canal anterior" to "c")) {
            press(step)
            await(hasContentDescription("Pausar"))
            ui.onNode(hasText("Canal $selected") and isSelected()).assertExists()
        }
        press("Pausar")
        await(hasContentDescription("Imagen en pausa"))
        press("Reproducir")
        await(hasContentDescription("Pausar"))
        ui.onNodeWithContentDescription("Imagen en pausa").assertDoesNotExist()
        val live = hits.filter { it.startsWith("/live/") }
        assertEquals(listOf("/live/a.m3u8", "/live/b.m3u8", "/live/a.m3u8", "/live/c.m3u8"), live.dropLast(1))
        // Resuming asks for the flow afresh under a new address.
        assertTrue(live.last().startsWith("/live/c.m3u8?ocean_live="))
    }
}
