/*
 * Drives the app's screens through the UI on a phone-sized configuration against two provider
 * stubs. One holds two accounts, a channel, an adult channel, a movie and two series; the other is
 * read as an M3U list. setUp launches MainActivity before every test and waits until the model has
 * restored state and stopped loading. Tests either fill the server form or call model.connect
 * directly, then check what shows. The helpers match a label by text or by content description, so
 * text buttons and icon buttons are found the same way. oneFile is kept so a test can rewrite
 * provider one's data while it runs.
 */
package com.symerex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.symerex.stubs.ProviderServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    @get:Rule val ui = createEmptyComposeRule()
    @get:Rule val fresh = FreshApp()
    @get:Rule val files = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var model: OceanModel
    /**
     * The file behind provider one; rewriting it changes what the running stub serves.
     */
    private lateinit var oneFile: File
    private lateinit var one: ProviderServer
    private lateinit var two: ProviderServer

    // Provider one: two accounts, a channel, an adult channel, a two-minute movie, a series with two
    // seasons and one without episodes. Provider two: one account and one channel, read as M3U.
    private val data = """{"users": [{"username": "ana", "password": "clave"}, {"username": "luis", "password": "clave"}],
        "categories": {"live": [{"category_id": "1", "category_name": "Noticias"}, {"category_id": "9", "category_name": "Adultos"}],
          "vod": [{"category_id": "2", "category_name": "Cine"}], "series": [{"category_id": "3", "category_name": "Drama"}]},
        "live": [{"stream_id": 11, "name": "Canal Norte", "category_id": "1"}, {"stream_id": 19, "name": "Noche", "category_id": "9", "is_adult": "1"}],
        "vod": [{"stream_id": 21, "name": "La ola", "category_id": "2", "container_extension": "mp4", "plot": "Una tormenta.", "duration_secs": 120}],
        "series": [{"series_id": 31, "name": "Faro", "category_id": "3",
          "episodes": {"1": [{"id": "311", "episode_num": 1, "title": "Piloto"}, {"id": "312", "episode_num": 2, "title": "Marea"}],
            "2": [{"id": "321", "episode_num": 1, "title": "Vuelta"}]}},
          {"series_id": 32, "name": "Vacía", "category_id": "3"}]}"""
    private val other = """{"users": [{"username": "luis", "password": "mar"}], "categories": {"live": [{"category_id": "1", "category_name": "Radio"}]},
        "live": [{"stream_id": 7, "name": "Radio Faro", "category_id": "1"}]}"""
    /**
     * A getter, not a plain val: `two` is assigned in setUp, after property initializers have run,
     * so reading it at construction would fail.
     */
    private val m3u get() = "${two.address}/get.php?username=luis&password=mar"

    @Before fun setUp() {
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", "PHONE").commit()
        oneFile = files.newFile().apply { writeText(data) }
        one = ProviderServer(oneFile).start()
        two = ProviderServer(files.newFile().apply { writeText(other) }).start()
        // The model is the activity's own, from its ViewModelProvider, and onActivity sets it
        // before the wait below.
        ActivityScenario.launch(MainActivity::class.java).onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        until { model.state.value.restored && !model.state.value.loading }
    }

    @After fun tearDown() {
        one.stop()
        two.stop()
    }

    // waitUntil alone leaves the view model's continuations queued on the main looper.
    private fun until(timeout: Long = 5_000, condition: () -> Boolean) = ui.waitUntil(timeout) { ShadowLooper.idleMainLooper(); condition() }
    /**
     * Counts nodes whose text or content description equals the label.
     */
    private fun count(text: String) = ui.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().size
    private fun shows(text: String) = until { count(text) > 0 }
    private fun gone(text: String) = until { count(text) == 0 }
    /**
     * Limits the match to clickable nodes, so plain text with the same label is not picked.
     * runCatching ignores the failure of performScrollTo when the node is not inside a scrollable
     * container.
     */
    private fun click(text: String) = ui.onNode((hasText(text) or hasContentDescription(text)) and hasClickAction())
        .apply { runCatching { performScrollTo() } }.performClick()
    /**
     * hasSetTextAction picks the editable field itself rather than other text equal to its label.
     */
    private fun fill(label: String, value: String) = ui.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)
    private fun settle() = until(10_000) { !model.state.value.loading }
    private fun save() { click("Guardar y conectar"); settle() }
    /**
     * Connects without the form, then waits for the catalog to load.
     */
    private fun connect(source: Source) { model.connect(source, null); settle() }
    /**
     * Throws NoSuchElementException if no catalog item has the title.
     */
    private fun item(title: String) = model.state.value.catalog.items.first { it.title == title }
    private fun saved() = model.state.value.saved.entries

    @Test fun formAddsAnXtreamServerAndAnM3uList() {
        // With nothing saved, "Configuración" opens the server form.
        click("Configuración")
        fill("Servidor", one.address)
        fill("Usuario", "ana")
        fill("Contraseña", "clave")
        save()
        shows("Canal Norte")
        click("Opciones")
        click("Agregar servidor")
        click("M3U")
        fill("URL de la lista M3U", m3u)
        save()
        shows("Radio Faro")
        // The new M3U list becomes the active source, so provider one's channel leaves the screen.
        gone("Canal Norte")
        // The M3U entry is saved with an empty username, even though its URL carries credentials.
        assertEquals(listOf(SourceMode.XTREAM to "ana", SourceMode.M3U to ""), saved().map { it.mode to it.username })
    }

    @Test fun formEditsInPlaceAndShowsItsErrors() {
        connect(Source(address = one.address, username = "ana", password = "clave"))
        connect(Source(mode = SourceMode.M3U, address = m3u))
        // In the order they were saved: the Xtream account first, then the M3U list.
        val (first, second) = saved()
        model.options()
        click("Editar ${first.displayName}")
        fill("Usuario", "luis")
        save()
        // Ids stay the same, so editing changed the entry in place instead of adding one.
        assertEquals(listOf(first.id to "luis", second.id to ""), saved().map { it.id to it.username })
        // The M3U entry can't be turned into the first one.
        model.options()
        click("Editar ${second.displayName}")
        // Turns the M3U entry into an Xtream one with the same address and user as the edited
        // first entry.
        click("Xtream Codes")
        fill("Servidor", one.address)
        fill("Usuario", "luis")
        fill("Contraseña", "clave")
        save()
        shows("Ya hay un servidor guardado con esta dirección y usuario.")
        // Back to Options, then a new form where the server field is left empty.
        model.back()
        click("Agregar servidor")
        fill("Usuario", "ana")
        fill("Contraseña", "clave")
        save()
        shows("Introduce una URL HTTP o HTTPS válida.")
        // Neither failed save changed the stored entries.
        assertEquals(listOf(first.id to "luis", second.id to ""), saved().map { it.id to it.username })
    }

    @Test fun optionsActivateReloadAndRemoveSavedServers() {
        connect(Source(address = one.address, username = "ana", password = "clave"))
        connect(Source(mode = SourceMode.M3U, address = m3u))
        val (first, second) = saved()
        shows("Radio Faro")
        model.options()
        // Tapping a saved server by its name makes it the active one.
        click(first.displayName)
        settle()
        assertEquals(first.id, model.state.value.saved.activeId)
        shows("Canal Norte")
        // A reload picks up what the provider lists now.
        oneFile.writeText(data.replace("Canal Norte", "Canal Nuevo"))
        model.options()
        click("Recargar catálogo")
        settle()
        shows("Canal Nuevo")
        // Removing the inactive M3U entry leaves only the first entry saved.
        click("Eliminar ${second.displayName}")
        settle()
        gone("Eliminar ${second.displayName}")
        assertEquals(listOf(first.id), saved().map { it.id })
        // The welcome screen can be opened again from Options.
        click("Ver la bienvenida")
        shows("Siguiente")
    }

    @Test fun adultPinUnlocksAdultItems() {
        connect(Source(address = one.address, username = "ana", password = "clave"))
        shows("Canal Norte")
        // The adult channel shows nowhere before the PIN is set.
        assertEquals(0, count("Noche"))
        model.options()
        fill("PIN", "1234")
        fill("Confirmar PIN", "1234")
        click("Crear PIN")
        shows("Desbloqueado en esta sesión.")
        shows("Noche")
        // Locking hides adult items right away, and the PIN form is offered again.
        click("Bloquear")
        gone("Noche")
        fill("PIN", "9999")
        click("Desbloquear")
        shows("El PIN no coincide.")
        fill("PIN", "1234")
        click("Desbloquear")
        shows("Noche")
    }

    @Test fun movieDetailsShowTheProvidersSynopsisAndResume() {
        connect(Source(address = one.address, username = "ana", password = "clave"))
        // The synopsis changed since the catalog was read: details ask the provider again.
        oneFile.writeText(data.replace("Una tormenta.", "Una tormenta en la costa."))
        model.open(item("La ola"))
        shows("Una tormenta en la costa.")
        click("Reproducir")
        shows("Pausar")
        ui.onNodeWithContentDescription("Posición").performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        shows("0:30 / 2:00")
        model.back()
        // "Continuar" resumes at the stored 30 s, and "Desde el principio" restarts at 0:00.
        click("Continuar")
        shows("0:30 / 2:00")
        model.back()
        click("Desde el principio")
        shows("0:00 / 2:00")
    }

    @Test fun seriesDetailsListSeasonsAndPlayAnEpisode() {
        connect(Source(address = one.address, username = "ana", password = "clave"))
        model.open(item("Faro"))
        listOf("Temporada 1", "Piloto", "Marea").forEach(::shows)
        // Scrolls the list that holds "Temporada 1" until "Vuelta" from season 2 is composed,
        // since lazy lists compose only what is near the screen.
        ui.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Temporada 1"))).performScrollToNode(hasText("Vuelta"))
        shows("Temporada 2")
        click("Vuelta")
        until { model.state.value.page is Page.Player }
        // The episode plays from /series/ with the episode's id and the account's credentials.
        assertEquals("${one.address}/series/ana/clave/321.mp4", (model.state.value.page as Page.Player).url)
        // One back leaves the player and the second leaves the series details.
        model.back()
        model.back()
        // "Vacía" has no "episodes" key in the data, so the details report that no episodes were
        // returned.
        model.open(item("Vacía"))
        shows("El servidor no devolvió episodios.")
    }
}
