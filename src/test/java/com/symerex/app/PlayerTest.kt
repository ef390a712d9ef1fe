/*
 * Tests the video player against an in-process JDK HttpServer that records every requested URI in
 * `hits`, so tests can assert which addresses the player opened and in what order. start() stores
 * the phone display mode, launches MainActivity and takes its model from ViewModelProvider. Tests
 * then drive playback through model methods and check the controls by content description, and the
 * position by its "m:ss / m:ss" label. One test uses VideoSession directly, without an activity.
 * until and await drain the main looper while polling.
 */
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val ui = createEmptyComposeRule()
    @get:Rule val fresh = FreshApp()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Handler threads append while the test thread reads, so the list must tolerate concurrent
     * use. Entries are path plus query, which the resume check relies on.
     */
    private val hits = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var address: String
    /**
     * Stays null when a test never calls start, so stop() only closes a scenario that exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // /list.m3u lists two live channels; /movie* answers a sized two-minute file, /live/* an unsized
    // live flow, anything else 404.
    @Before fun serve() {
        // Port 0 picks a free port; the backlog of 0 leaves the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits += exchange.requestURI.toString()
            // Movie and live answers share the same 2048-byte body.
            val body = ByteArray(2048) { it.toByte() }
            when {
                path == "/list.m3u" -> {
                    // Builds an M3U with "Canal a" and "Canal b" in group "Noticias", each at
                    // /live/<x>.m3u8. `address` is read when the request arrives, after serve()
                    // has set it.
                    val list = "#EXTM3U\n" + listOf("a", "b").joinToString("") { "#EXTINF:-1 group-title=\"Noticias\",Canal $it\n$address/live/$it.m3u8\n" }
                    // A length of 0 makes HttpServer send the body chunked, with no fixed size.
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.write(list.toByteArray())
                }
                path.startsWith("/movie") -> {
                    exchange.responseHeaders.add("X-Content-Duration", "120")
                    // Unlike the live answer, the movie answer declares its exact length.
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
        // Built from the port the server actually bound.
        address = "http://127.0.0.1:${server.address.port}"
    }

    // Closing the activity ends the model's work, so none of it reaches the next test.
    @After fun stop() {
        scenario?.close()
        server.stop(0)
    }

    /**
     * commit stores the mode synchronously, so a launch or recreate right after reads it.
     */
    private fun display(mode: String) = app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", mode).commit()

    private fun start(): Pair<ActivityScenario<MainActivity>, OceanModel> {
        display("PHONE")
        val launched = ActivityScenario.launch(MainActivity::class.java)
        scenario = launched
        lateinit var model: OceanModel
        launched.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        return launched to model
    }

    // Results of the model's background work are posted to the main looper: run it while waiting.
    private fun until(condition: () -> Boolean) = ui.waitUntil(5_000) { ShadowLooper.idleMainLooper(); condition() }

    private fun await(matcher: SemanticsMatcher) = until { ui.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the control first, because player controls appear only once playback has reached
     * the right state.
     */
    private fun press(label: String) {
        await(hasContentDescription(label))
        ui.onNodeWithContentDescription(label).performClick()
    }

    /**
     * Builds a live item titled "Canal <id>" whose playback URL is the stub's /live/<id>.m3u8.
     */
    private fun channel(id: String) = Media(id, "Canal $id", "Noticias", MediaKind.LIVE, playback = "$address/live/$id.m3u8")

    @Test fun moviePlaysPausesSeeksAndResumesAfterRecreation() {
        val (scenario, model) = start()
        model.playMovie(Media("m1", "Película", "Cine", MediaKind.MOVIE, playback = "$address/movie.mp4"))
        // Pressing "Pausar" requires playback to have started, since that control only then
        // exists.
        press("Pausar")
        press("Reproducir")
        await(hasContentDescription("Pausar"))
        ui.onNodeWithContentDescription("Posición").performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        // The label is the position over the length: 30 s of the two minutes.
        await(hasText("0:30 / 2:00"))
        // Recreating the activity keeps the same view model, and the position and playing state
        // are expected back.
        scenario.recreate()
        await(hasText("0:30 / 2:00"))
        ui.onNodeWithContentDescription("Pausar").assertExists()
    }

    // A movie reopened to drop its audio comes back where it was.
    @Test fun movieReopenedOnMuteKeepsItsPosition() {
        val session = VideoSession(app, "$address/movie.mp4", null, false, false, false, "m1", true)
        // The session is driven directly, without an activity or model.
        session.activate()
        until { session.phase == VideoPhase.PLAYING }
        // Seeks to 30 s, then reconfigures the session before reading the position again.
        session.seek(30_000)
        session.configure(true, false)
        until { session.phase == VideoPhase.PLAYING }
        assertEquals(30_000L, session.position)
        session.close()
    }

    @Test fun brokenAddressFallsBackAndBrokenPairFails() {
        val (_, model) = start()
        // The first address gets a 404, so the player moves on to the second one, which plays.
        model.play("Película", "$address/missing", "$address/movie.mp4")
        press("Pausar")
        // Exactly two requests, in order: the failing address, then the fallback.
        assertEquals(listOf("/missing", "/movie.mp4"), hits)
        model.back()
        // Both addresses fail, so an error with a retry control is expected instead of playback.
        model.play("Película", "$address/missing", "$address/gone")
        await(hasText("No se pudo reproducir este contenido."))
        ui.onNodeWithContentDescription("Reintentar").assertExists()
    }

    @Test fun liveChannelStepsWrapsPausesWithStillFrameAndResumes() {
        val (_, model) = start()
        val channels = listOf(channel("a"), channel("b"), channel("c"))
        // Opening with the channel list lets the player step through it.
        model.open(channels[0], channels = channels)
        await(hasContentDescription("Pausar"))
        ui.onNode(hasText("Canal a") and isSelected()).assertExists()
        // Next goes from a to b, previous from b to a, and previous from a wraps round to the last
        // channel, c.
        for ((step, selected) in listOf("Canal siguiente" to "b", "Canal anterior" to "a", "Canal anterior" to "c")) {
            press(step)
            await(hasContentDescription("Pausar"))
            ui.onNode(hasText("Canal $selected") and isSelected()).assertExists()
        }
        press("Pausar")
        // Pausing a live flow shows a still frame in place of the video.
        await(hasContentDescription("Imagen en pausa"))
        press("Reproducir")
        await(hasContentDescription("Pausar"))
        ui.onNodeWithContentDescription("Imagen en pausa").assertDoesNotExist()
        val live = hits.filter { it.startsWith("/live/") }
        // dropLast(1) removes the request made on resume, which is checked on its own below.
        assertEquals(listOf("/live/a.m3u8", "/live/b.m3u8", "/live/a.m3u8", "/live/c.m3u8"), live.dropLast(1))
        // Resuming asks for the flow afresh under a new address.
        assertTrue(live.last().startsWith("/live/c.m3u8?ocean_live="))
    }

    @Test fun homeLivePreviewsPlayAndTheMuteToggleReopensTheFlow() {
        // The source is stored before start, so the app loads this list from storage on launch.
        val source = Source(mode = SourceMode.M3U, address = "$address/list.m3u")
        OceanStorage(app).saveSources(SavedSources(listOf(source), source.id))
        val (scenario, model) = start()
        until { model.state.value.catalog.items.isNotEmpty() }
        model.selectShelf(Shelf.LIVE)
        // The first request under /live/ is the home preview opening its channel.
        until { hits.any { it.startsWith("/live/") } }
        val preview = hits.first { it.startsWith("/live/") }
        // "Silenciar" sets the preview muted, and the control then offers "Activar sonido".
        press("Silenciar")
        await(hasContentDescription("Activar sonido"))
        assertTrue(model.state.value.livePreviewMuted)
        // The phone banner drops the audio by opening the flow again.
        until { hits.count { it == preview } == 2 }
        // The TV home previews its carousel channel (muted, with no toggle).
        model.selectShelf(Shelf.HOME)
        // Only requests made after this count: the TV layout must open a live flow of its own.
        val before = hits.size
        display("TV")
        // Recreating makes the activity read the TV display mode just stored.
        scenario.recreate()
        until { hits.drop(before).any { it.startsWith("/live/") } }
    }
}
