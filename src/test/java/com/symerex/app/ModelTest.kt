/*
 * Runs the app end to end under Robolectric against a local provider stub that serves the JSON in
 * `data`, and checks the view model's state and the Compose screen after each user step. Each test
 * starts MainActivity through launch(), which waits until the model has restored what was saved
 * and has stopped loading. addServer then fills the server form through the UI and waits for
 * loading to end again. Every stub started by serve is kept in `servers` and stopped after the
 * test. setUp stores the phone display mode before any activity starts, so labels are looked up in
 * the phone layout.
 */
package com.symerex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.symerex.stubs.ProviderServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * An empty rule starts no activity: each test starts MainActivity itself, and this rule only
     * finds nodes and waits.
     */
    @get:Rule val ui = createEmptyComposeRule()
    @get:Rule val fresh = FreshApp()
    /**
     * Gives each stub server its own JSON file, deleted after the test.
     */
    @get:Rule val files = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Holds every stub started by serve so tearDown can stop them all; the restart test stops and
     * empties it early.
     */
    private val servers = mutableListOf<ProviderServer>()
    /**
     * Base URL of the stub started in setUp; tests append "/player_api.php" or an M3U path to it,
     * or pass it bare.
     */
    private lateinit var address: String

    // One account (password with a space), three live channels (one adult), a movie and a series.
    private val data = """{"users": [{"username": "ana", "password": "clave 1", "status": "Active"}],
        "categories": {"live": [{"category_id": "1", "category_name": "Noticias"}, {"category_id": "9", "category_name": "Adultos"}],
          "vod": [{"category_id": "2", "category_name": "Cine"}], "series": [{"category_id": "3", "category_name": "Drama"}]},
        "live": [{"stream_id": 11, "name": "ES | Canal Norte | HD", "category_id": "1"}, {"stream_id": 12, "name": "Canal Sur", "category_id": "1"},
          {"stream_id": 19, "name": "Noche", "category_id": "9", "is_adult": "1"}],
        "vod": [{"stream_id": 21, "name": "La ola", "category_id": "2", "container_extension": "mp4", "plot": "Una tormenta.", "duration_secs": 120}],
        "series": [{"series_id": 31, "name": "Faro", "category_id": "3",
          "episodes": {"2": [{"id": "321", "episode_num": 1, "title": "Vuelta"}], "1": [{"id": "312", "episode_num": 2, "title": "Marea"}, {"id": "311", "episode_num": 1, "title": "Piloto"}]}}],
        "epg": {"11": [{"title": "Ayer", "from": -7200, "to": -3600}, {"title": "Informativo", "from": -600, "to": 1200}]}}"""

    /**
     * Writes json to a new temporary file and starts a ProviderServer on it. The server is
     * recorded for tearDown and returned, so callers can read its address.
     */
    private fun serve(json: String) = ProviderServer(files.newFile().apply { writeText(json) }).start().also { servers += it }

    @Before fun setUp() {
        // commit writes synchronously, so the mode is stored before the activity starts in launch.
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", "PHONE").commit()
        address = serve(data).address
    }

    @After fun tearDown() {
        servers.forEach { it.stop() }
    }

    /**
     * The model comes from the activity's ViewModelProvider, so it is the same instance the screen
     * uses; onActivity runs its block before returning, which sets `model` before the wait reads
     * it.
     */
    private fun launch(): Pair<ActivityScenario<MainActivity>, OceanModel> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var model: OceanModel
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        // Each poll drains the Robolectric main looper, so work the model posts there runs while
        // the test waits; the start counts as done only once state is restored and loading is
        // false.
        ui.waitUntil(5_000) { ShadowLooper.idleMainLooper(); model.state.value.restored && !model.state.value.loading }
        return scenario to model
    }

    /**
     * Allows 10 s rather than 5 because a connection round trip to the stub happens inside.
     */
    private fun settle(model: OceanModel) = ui.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !model.state.value.loading }
    /**
     * Finds the field by its label, scrolls to it and replaces its whole text. Earlier input is
     * therefore overwritten, which the failure test relies on when it refills the same form.
     */
    private fun field(label: String, value: String) = ui.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    private fun click(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Waits until at least one node has the text; unlike onNodeWithText it does not fail when the
     * text appears more than once.
     */
    private fun shows(text: String) = ui.waitUntil(5_000) { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // Fills the server page the way a user does and saves it.
    private fun addServer(model: OceanModel, server: String, user: String? = null, password: String? = null) {
        // Opens the server page; waitForIdle lets Compose show it before its fields are searched.
        model.edit()
        ui.waitForIdle()
        // Without a user the entry is an M3U list: choosing the M3U tab first is what makes the
        // first field carry the M3U URL label instead of "Servidor".
        if (user == null) click("M3U")
        field(if (user == null) "URL de la lista M3U" else "Servidor", server)
        user?.let { field("Usuario", it) }
        password?.let { field("Contraseña", it) }
        click("Guardar y conectar")
        // Saving starts the connection, so the caller reads state only after loading has ended.
        settle(model)
    }

    @Test fun xtreamAccountLoadsItsCatalog() {
        val (_, model) = launch()
        // Xtream form: the server field gets the player_api.php URL and the credentials go in
        // their own fields.
        addServer(model, "$address/player_api.php", "ana", "clave 1")
        val state = model.state.value
        assertEquals(Page.Browser, state.page)
        // The saved active URL is expected to equal the bare address, without the
        // "/player_api.php" that was typed.
        assertEquals(address, state.saved.active?.url().toString())
        val items = state.catalog.items
        // The order follows the provider's lists: live channels, then movies, then series. Each
        // category name comes from the item's category_id.
        assertEquals(listOf("ES | Canal Norte | HD", "Canal Sur", "Noche", "La ola", "Faro"), items.map { it.title })
        assertEquals(listOf("Noticias", "Noticias", "Adultos", "Cine", "Drama"), items.map { it.category })
        // The full title "ES | Canal Norte | HD" is expected to show as just "Canal Norte".
        assertEquals("Canal Norte", items[0].displayTitle)
        assertEquals(listOf("Noche"), items.filter { it.isAdult }.map { it.title })
        // The adult channel is in the catalog but left out of visibleItems, because no PIN has
        // been entered.
        assertFalse(state.visibleItems.any { it.isAdult })
        // The space in the password is percent-encoded as %20. The movie URL takes its extension
        // from container_extension, while the live alternate is expected to end in .ts.
        assertEquals("$address/movie/ana/clave%201/21.mp4", items[3].playback)
        assertEquals("$address/live/ana/clave%201/11.ts", items[0].alternate)
        // The guide row's programme, the movie's synopsis and the series' seasons come from the provider.
        runBlocking {
            // Of the two EPG entries for stream 11, only "Informativo" has a from/to range that
            // spans zero, and it is the programme expected.
            assertEquals("Informativo", model.programme(items[0])?.title)
            // Stream 12 has no EPG entry, so no programme is expected.
            assertEquals(null, model.programme(items[1]))
            assertEquals("Una tormenta.", movieSynopsis(state.saved.active!!, "21"))
            val seasons = seriesEpisodes(Page.Details(items[4], state.saved.active))
            // Seasons come back sorted by number and episodes by episode_num, even though the data
            // lists season 2 first and episode 2 before episode 1.
            assertEquals(listOf("1" to listOf("Piloto", "Marea"), "2" to listOf("Vuelta")), seasons.map { s -> s.number to s.episodes.map { it.title } })
            // An episode plays from /series/ under its own id (311), not under the series id.
            assertEquals("$address/series/ana/clave%201/311.mp4", seasons[0].episodes[0].playback)
        }
    }

    /**
     * An M3U entry has no user, so addServer takes the M3U path.
     */
    @Test fun m3uListLoadsItsCatalog() {
        val (_, model) = launch()
        addServer(model, "$address/get.php?username=ana&password=clave%201&type=m3u_plus")
        val items = model.state.value.catalog.items
        assertEquals(Page.Browser, model.state.value.page)
        // Seven items where the Xtream catalog had five: the series shows up as three SERIES
        // entries, one for each episode in the data.
        assertEquals(listOf(MediaKind.LIVE, MediaKind.LIVE, MediaKind.LIVE, MediaKind.MOVIE) + List(3) { MediaKind.SERIES }, items.map { it.kind })
        assertEquals(listOf("Canal Sur", "Noticias"), items[1].let { listOf(it.title, it.category) })
        assertEquals("$address/movie/ana/clave%201/21.mp4", items[3].playback)
        // Item 2 is the channel from the adult category, and the M3U path must still flag it.
        assertTrue(items[2].isAdult)
    }

    /**
     * Checks three failure kinds on the same form in turn: a rejected account, an unreachable
     * server and a list with no content.
     */
    @Test fun failedConnectionsShowTheirMessage() {
        val (_, model) = launch()
        // "mala" is not the account's password, so the stub rejects it.
        addServer(model, address, "ana", "mala")
        shows("El usuario o la contraseña no son válidos, o la cuenta está inactiva.")
        // Binding port 0 picks a free port, and `use` closes it again, leaving a port that nobody
        // listens on.
        val closed = ServerSocket(0).use { it.localPort }
        // After a failure the page stays on the server form, so the same fields are refilled in
        // place.
        field("Servidor", "http://127.0.0.1:$closed")
        field("Contraseña", "clave 1")
        click("Guardar y conectar")
        settle(model)
        shows("No se pudo conectar con el servidor. Revisa la dirección y tu conexión.")
        // This stub knows the account but serves no categories or streams.
        val empty = serve("""{"users": [{"username": "ana", "password": "clave 1"}]}""").address
        click("M3U")
        field("URL de la lista M3U", "$empty/get.php?username=ana&password=clave%201")
        click("Guardar y conectar")
        settle(model)
        shows("La lista no contiene contenido disponible.")
        // After all three failures the page is still the server form and nothing was saved.
        assertTrue(model.state.value.page is Page.Server)
        assertEquals(emptyList<Source>(), model.state.value.saved.entries)
    }

    /**
     * Checks what survives a full restart: saved servers, a favourite, a movie's position, and the
     * catalog even while the provider is down.
     */
    @Test fun favouritesProgressAndServersComeBackOnTheNextStart() {
        val (first, model) = launch()
        addServer(model, address, "ana", "clave 1")
        val saved = model.state.value.saved
        // By the data's order, item 1 is "Canal Sur" and item 3 is the movie "La ola".
        val (channel, movie) = model.state.value.catalog.items.let { it[1] to it[3] }
        model.favorite(channel)
        // The player keeps the position the movie was moved to.
        model.playMovie(movie)
        ui.waitUntil(5_000) { ui.onAllNodes(hasContentDescription("Pausar")).fetchSemanticsNodes().isNotEmpty() }
        // SetProgress takes milliseconds here: 30_000f is 30 s into the two-minute movie.
        ui.onNodeWithContentDescription("Posición").performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        // Leaving the player and closing the first activity happen before the restart, so the
        // position is taken at 30 s.
        model.back()
        first.close()
        // With the provider gone the saved catalog is still shown on the next start.
        servers.forEach { it.stop() }
        servers.clear()
        val (_, restored) = launch()
        val state = restored.state.value
        assertEquals(saved, state.saved)
        // Favourites are stored as the sha256 of the item's mediaKey, not as the key itself.
        assertEquals(listOf(sha256(state.mediaKey(channel))), state.favorites.toList())
        assertEquals(5, state.catalog.items.size)
        // The stored position is in milliseconds and matches the 30_000 that was set.
        assertEquals(30_000L, restored.movieProgress(movie))
        restored.open(movie)
        // The details page offers to resume because progress was stored for this movie.
        shows("Continuar")
    }

    /**
     * Covers the PIN rules: format and confirmation checks, locking on leaving the app, and a
     * one-minute block after five misses.
     */
    @Test fun adultPinRules() {
        val (scenario, model) = launch()
        addServer(model, address, "ana", "clave 1")
        model.options()
        // With a confirmation it creates a PIN; without one it tries to unlock with the PIN
        // already set.
        fun enter(pin: String, confirmation: String? = null) {
            field("PIN", pin)
            confirmation?.let { field("Confirmar PIN", it) }
            click(if (confirmation != null) "Crear PIN" else "Desbloquear")
        }
        // Contains a letter, so it is refused although both entries match.
        enter("12a4", "12a4")
        shows("Introduce un PIN de 4 a 8 dígitos.")
        // Nine digits is one more than the eight allowed.
        enter("123456789", "123456789")
        shows("Introduce un PIN de 4 a 8 dígitos.")
        enter("1234", "4321")
        shows("Los PIN no coinciden.")
        enter("1234", "1234")
        shows("Desbloqueado en esta sesión.")
        assertTrue(model.state.value.visibleItems.any { it.title == "Noche" })
        // Leaving the app locks again.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        shows("Introduce tu PIN para desbloquearlo.")
        assertFalse(model.state.value.visibleItems.any { it.isAdult })
        // Four misses each only report a wrong PIN.
        repeat(4) { enter("0000"); shows("El PIN no coincide.") }
        val before = System.currentTimeMillis()
        // The fifth miss starts the block, and the right PIN right after it is refused as well.
        enter("0000")
        enter("1234")
        shows("Espera un minuto antes de intentarlo de nuevo.")
        // The fifth miss blocks for a minute; once it has passed the right PIN opens again.
        val stored = app.getSharedPreferences("ocean_storage", Context.MODE_PRIVATE)
        // The retry time is stored in "ocean_storage" as an absolute epoch time in milliseconds.
        // It is expected about 60 s after `before`; the extra second allows for time spent between
        // `before` and the write.
        assertTrue(stored.getLong("adult_retry_after", 0) - before in 60_000..61_000)
        // Setting the retry time 1 ms in the past ends the block without waiting a minute.
        stored.edit().putLong("adult_retry_after", System.currentTimeMillis() - 1).commit()
        enter("1234")
        shows("Desbloqueado en esta sesión.")
    }

    @Test fun demoStartShowsTheDemoCatalog() {
        // buildActivity creates the activity without moving it through its lifecycle, so
        // start(demo = true) can be called before setup() shows anything.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val model = ViewModelProvider(controller.get())[OceanModel::class.java]
        model.start(demo = true)
        controller.setup()
        val state = model.state.value
        assertTrue(state.demo)
        assertEquals(listOf("Océano", "Horizonte", "Costa Noticias", "Pacífico Deportes", "Angel One"), state.catalog.items.map { it.title })
        // The demo preview id is expected as "demo:1".
        assertEquals("demo:1", state.previewId)
        shows("Océano")
        // A demo session keeps no favourites.
        model.favorite(state.catalog.items[0])
        // A new OceanStorage reads what is stored, and it holds no favourite after the tap.
        assertTrue(OceanStorage(app).favorites.isEmpty())
        // This activity came from a controller rather than ActivityScenario, so its lifecycle is
        // ended by hand.
        controller.pause().stop().destroy()
    }
}
