/*
 * Runs MainActivity as a 960x540 dp landscape television under Robolectric, against provider and
 * directory servers built fresh for each test from inline JSON. serve starts ProviderServer,
 * writes a directory naming its address, starts OceanNetServer and stores that address in
 * ocean_settings before any activity launches. stop closes the scenario, if one was launched, and
 * both servers. Most tests reach the home screen through home(), which connects the model straight
 * to the provider and waits for loading to end. The tests then check shortcuts, category filters,
 * remote-key navigation and the login page against both the screen and OceanModel's state.
 */
package com.symerex.app

import android.content.Context
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.symerex.stubs.OceanNetServer
import com.symerex.stubs.ProviderServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TelevisionTest {
    @get:Rule val ui = createEmptyComposeRule()
    @get:Rule val fresh = FreshApp()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var provider: ProviderServer
    private lateinit var oceanNet: OceanNetServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * launch assigns model. Helpers such as settled, page and home read it, so launch must run
     * before any of them.
     */
    private lateinit var model: OceanModel

    // A provider with three live channels (one of sports), two movies and one account, listed in
    // the OceanNet directory with "Canal Dos" and "Arrecifes" featured; no newer app version.
    @Before fun serve() {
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
        provider = ProviderServer(providerData).start()
        // The directory lists one server at the provider's address, so a sign-in routed through it
        // reaches the provider's single account. Its update version, 1.0.0, is the one the login
        // test expects to be reported as current.
        val directory = File.createTempFile("oceannet", ".json").apply {
            writeText("""{"servers": [{"name": "Ocean Prueba", "address": "${provider.address}",
              "featured": {"live": ["Canal Dos"], "movie": ["Arrecifes"], "series": []}}],
              "update": {"version": "1.0.0", "package": "ocean.apk", "size": 64}}""")
        }
        oceanNet = OceanNetServer(directory).start()
        // Stored before any test launches, so the activity finds the directory server on its first
        // start.
        app.getSharedPreferences("ocean_settings", Context.MODE_PRIVATE).edit().putString("oceannet_url", oceanNet.address).commit()
    }

    @After fun stop() {
        // Tests can fail before launch leaves scenario set, and isInitialized avoids the exception
        // that reading an unset lateinit would throw.
        if (::scenario.isInitialized) scenario.close()
        provider.stop()
        oceanNet.stop()
    }

    private fun launch(mode: String) {
        // The mode is committed before launch, so the activity starts straight into the TV or
        // phone layout without asking.
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", mode).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // onActivity runs the block on the main thread before returning, so model is set when
        // launch returns.
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
    }

    /**
     * await polls the merged tree until some node carries exactly this text and fails after ten
     * seconds. shown checks once, without waiting.
     */
    private fun await(text: String) = ui.waitUntil(10_000) { shown(text) }
    private fun shown(text: String) = ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = ui.onNodeWithText(text).performClick()

    // A remote key press as the system hands it to the activity: down, then up.
    private fun press(code: Int) {
        // dispatchKeyEvent sends the key through the activity as a real key would be sent.
        // waitForIdle then lets focus moves and page changes settle before the next assertion.
        scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        ui.waitForIdle()
    }

    /**
     * The home text can appear while the rest of the catalog is still loading, so home() also
     * waits until both flags are false.
     */
    private fun settled() = model.state.value.run { !loading && !loadingRemainingCatalog }

    private fun home() {
        launch("TV")
        // Connects straight to the provider with its one account, skipping the login form and the
        // directory.
        scenario.onActivity { model.connect(Source(address = provider.address, username = "ana", password = "mar"), null) }
        await("Canales en vivo")
        ui.waitUntil(10_000) { settled() }
    }

    private val page get() = model.state.value.page

    /**
     * Each shortcut must replace the home with its results, and Inicio must bring the home back
     * before the next shortcut. The expected lists follow the data: Destacados shows the featured
     * live and movie titles, Deportes the one channel in category 2, Estrenos both movies, and
     * Favoritos its empty message, since nothing was marked.
     */
    @Test fun homeShowsCarouselShortcutsAndTheirResults() {
        home()
        // The carousel (its play target) and the four shortcuts below it.
        listOf("Ver canal", "Destacados", "Deportes", "Estrenos", "Favoritos").forEach { assertTrue(it, shown(it)) }
        val results = mapOf(
            "Destacados" to listOf("Canal Dos", "Arrecifes"),
            "Deportes" to listOf("Gol TV"),
            "Estrenos" to listOf("Ola", "Arrecifes"),
            "Favoritos" to listOf("Sin favoritos"),
        )
        results.forEach { (shortcut, titles) ->
            click(shortcut)
            titles.forEach { await(it) }
            // The home's own heading being gone proves the results replaced the home rather than
            // opening over it.
            assertTrue(shortcut, !shown("Canales en vivo"))
            click("Inicio")
            await("Canales en vivo")
        }
    }

    // The feed version of the home: "Buscar" pressed again while search is open refocuses the field.
    @Test fun compactHomeSearchPressedAgainRefocusesTheField() {
        home()
        // Replaces the activity's whole content with TvHomeScreenCompact, given the state as it is
        // now and the model for its actions.
        scenario.onActivity { it.setContent { TvHomeScreenCompact(model.state.value, model) } }
        // A node that is both focused and accepts text input can only be the search field while it
        // holds focus.
        val field = hasSetTextAction() and isFocused()
        ui.onNodeWithContentDescription("Buscar").performClick()
        ui.waitUntil(5_000) { ui.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // Moving focus to Opciones must leave no focused field, so the second Buscar press has
        // focus to restore.
        ui.onNodeWithContentDescription("Opciones").requestFocus()
        ui.onNode(field).assertDoesNotExist()
        ui.onNodeWithContentDescription("Buscar").performClick()
        ui.onNode(field).assertExists()
    }

    /**
     * Películas opens the movie shelf with its category row, and LIVE switches it to channels.
     * Choosing Deportes must then drop Canal Uno, which is in category 1, while keeping Gol TV.
     */
    @Test fun categoryRowAndGridFilterTheShelf() {
        home()
        click("Películas")
        listOf("Películas destacadas", "Todos", "Cine", "Documentales", "Arrecifes").forEach { await(it) }
        click("LIVE")
        listOf("Noticias", "Deportes", "Canal Uno", "Canal Dos", "Gol TV").forEach { await(it) }
        click("Deportes")
        // waitUntil rather than an immediate assert, because the filtered shelf appears only after
        // recomposition.
        ui.waitUntil(5_000) { !shown("Canal Uno") }
        assertTrue(shown("Gol TV"))
    }

    /**
     * Keys go through the activity as a remote would send them. Right moves to the next result and
     * centre opens it. In the player, up and down step through the live channels in the provider's
     * order: up from Canal Dos gives Canal Uno, and two presses down from there reach Gol TV.
     */
    @Test fun remoteMovesFocusAndOpensAndStepsLiveChannels() {
        home()
        click("Estrenos")
        // The first result takes focus; right moves it to the next one and centre opens it.
        ui.waitUntil(5_000) { ui.onAllNodes(isFocused() and hasText("Ola")).fetchSemanticsNodes().isNotEmpty() }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        ui.onNode(isFocused() and hasText("Arrecifes")).assertExists()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The cast fails the test with a ClassCastException if the centre key opened any page
        // other than Details.
        assertEquals("Arrecifes", (page as Page.Details).item.title)
        // Leaves the details page through the model before returning home.
        scenario.onActivity { model.back() }
        click("Inicio")
        await("Ver canal")
        // The carousel's channel is expected to be Canal Dos, the one featured live title in the
        // directory.
        click("Ver canal")
        // A lambda, so each call reads the page as it is after the last key press.
        val channel = { (page as Page.Player).title }
        assertEquals("Canal Dos", channel())
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Canal Uno", channel())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Gol TV", channel())
    }

    /**
     * refused is true only when nothing is loading and no account is active. A click that started
     * a sign-in, or finished one, would make it false.
     */
    @Test fun loginSignsInWithAnOceanNetAccountAndRefusesEmptyFields() {
        launch("TV")
        await("Iniciar sesión")
        // An empty user, then an empty password, starts no sign-in.
        val refused = { model.state.value.run { !loading && saved.active == null } }
        click("Iniciar sesión")
        assertTrue(refused())
        ui.onNodeWithText("Email").performTextInput("ana")
        click("Iniciar sesión")
        assertTrue(refused())
        ui.onNodeWithText("Contraseña").performTextInput("mar")
        click("Iniciar sesión")
        await("Canales en vivo")
        // The account was routed to the directory's server that accepted it.
        assertEquals("Ocean Prueba", model.state.value.saved.active!!.iromanName)
    }

    /**
     * Runs the same path for the TV and the phone layouts in one test. The TV scenario is closed
     * before the phone pass because launch opens a new one. On the phone the login button is
     * disabled while the fields are empty.
     */
    @Test fun loginButtonsReachWhatTheyName() {
        for (mode in listOf("TV", "PHONE")) {
            if (mode == "PHONE") scenario.close()
            launch(mode)
            await("Iniciar sesión")
            if (mode == "PHONE") ui.onNodeWithText("Iniciar sesión").assertIsNotEnabled()
            // Only a requested check tells that the app is current (the service offers 1.0.0).
            click("Revisar actualizaciones")
            await("Ocean TV está actualizada.")
            click("Cerrar")
            click("Elegir plataforma")
            await("¿Dónde vas a usar Ocean TV?")
            // The back press leaves the platform question, so the login page's Configuración
            // button can be reached again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            click("Configuración")
            await("Agregar servidor")
        }
    }
}
