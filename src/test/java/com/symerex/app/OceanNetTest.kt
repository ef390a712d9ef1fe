/*
 * Tests the OceanNet directory, a stub service that serves a JSON file listing provider servers,
 * each with an optional featured selection, plus an update offer. Its address is written to the
 * "oceannet_url" setting before the app starts. Provider stubs built by provider() each hold one
 * account and some live channels. Sign-in goes through the app's email and password form, and the
 * app picks the server that accepts the account. Everything started adds a stop action to `stops`.
 * launch puts the activity's close at the front, so the activity closes before the servers stop.
 */
package com.symerex.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.symerex.stubs.OceanNetServer
import com.symerex.stubs.ProviderServer
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OceanNetTest {
    @get:Rule val ui = createEmptyComposeRule()
    @get:Rule val fresh = FreshApp()
    @get:Rule val files = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Run in order by tearDown; launch inserts at index 0, so the activity closes first.
     */
    private val stops = mutableListOf<() -> Unit>()

    @Before fun setUp() {
        app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE).edit().putString("mode", "PHONE").commit()
    }

    @After fun tearDown() {
        stops.forEach { it() }
    }

    /**
     * Writes the value's toString to a new temporary file, so JSONObject and JSONArray values can
     * be passed directly.
     */
    private fun file(json: Any) = files.newFile().apply { writeText(json.toString()) }

    // A provider with one account and the given live channels.
    private fun provider(user: String, password: String, vararg channels: String) = ProviderServer(file(JSONObject()
        .put("users", JSONArray().put(JSONObject().put("username", user).put("password", password).put("status", "Active")))
        .put("categories", JSONObject().put("live", JSONArray().put(JSONObject().put("category_id", "1").put("category_name", "Noticias"))))
        .put("live", JSONArray(channels.mapIndexed { i, name -> JSONObject().put("stream_id", i + 1).put("name", name).put("category_id", "1") }))))
        .start().also { stops += it::stop }

    // The OceanNet data listing [servers] (name, address, featured json) and offering [version].
    private fun oceanData(servers: List<Triple<String, String, String?>>, version: String = "1.0.0", data: File = files.newFile()) = data.apply {
        val entries = servers.map { (name, address, featured) -> JSONObject().put("name", name).put("address", address).put("featured", featured?.let(::JSONObject)) }
        // The update offer lists a size of 5000, which the download test expects as the length of
        // the downloaded file.
        writeText(JSONObject().put("servers", JSONArray(entries))
            .put("update", JSONObject().put("version", version).put("package", "ocean.apk").put("size", 5000)).toString())
    }

    // The OceanNet service serving that data; the app's setting points at it.
    private fun oceanNet(servers: List<Triple<String, String, String?>>, version: String = "1.0.0") = oceanData(servers, version).also {
        val server = OceanNetServer(it).start()
        stops += server::stop
        // The address is stored before launch, where the app reads it.
        setAddress(server.address)
    }

    /**
     * commit writes synchronously, so a later call takes effect for the very next request, as in
     * the unreachable-service test.
     */
    private fun setAddress(address: String) =
        app.getSharedPreferences("ocean_settings", Context.MODE_PRIVATE).edit().putString("oceannet_url", address).commit()

    private fun launch(): Pair<ActivityScenario<MainActivity>, OceanModel> {
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { stops.add(0, it::close) }
        lateinit var model: OceanModel
        scenario.onActivity { model = ViewModelProvider(it)[OceanModel::class.java] }
        // Waits only for the restore: with no saved account the app opens on sign-in and has
        // nothing to load.
        waitFor { model.state.value.restored }
        return scenario to model
    }

    // Runs the main looper while waiting: results of background work are posted to it.
    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "condition not met in 10 s" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun shows(text: String) = waitFor { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fires the OnClick semantics action directly rather than a touch, so a node is clicked even
     * if something covers it.
     */
    private fun click(text: String) = ui.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun signIn(model: OceanModel, user: String, password: String) {
        // The fields are found by their label text, and the whole text is replaced.
        ui.onNodeWithText("Email").performTextReplacement(user)
        ui.onNodeWithText("Contraseña").performTextReplacement(password)
        click("Iniciar sesión")
        waitFor { !model.state.value.loading }
    }

    // The account is tried on the directory's servers; a wrong password is rejected by all, the right one
    // is accepted by the second server, whose catalog shows.
    @Test fun accountSignsInOnTheServerThatAcceptsIt() {
        // Both providers listed in the directory: north holds a different account ("eva"), and
        // only south holds "ana".
        val north = provider("eva", "norte", "Canal Norte")
        val south = provider("ana", "sur", "Canal Sur")
        oceanNet(listOf(Triple("Norte", north.address, null), Triple("Sur", south.address, null)))
        val (_, model) = launch()
        signIn(model, "ana", "mala")
        shows("El usuario o la contraseña no son válidos, o la cuenta está inactiva.")
        signIn(model, "ana", "sur")
        shows("Canal Sur")
        val active = model.state.value.saved.active!!
        // The saved account carries the directory's name for its server ("Sur") and is marked as
        // managed.
        assertEquals("Sur" to true, active.iromanName to active.managed)
        assertEquals(south.address, active.url().toString())
    }

    // On restart a managed account is routed again (the directory now has it on another server),
    // but not twice within a minute; what was starred stays starred across the move.
    @Test fun restartReroutesManagedAccountOncePerMinute() {
        // Both providers accept the same account, so the app can move it between them.
        val north = provider("ana", "sur", "Canal Norte")
        val south = provider("ana", "sur", "Canal Sur")
        val data = oceanNet(listOf(Triple("Sur", south.address, null)))
        val (scenario, model) = launch()
        signIn(model, "ana", "sur")
        // The south provider lists exactly one channel, so single() cannot throw.
        model.favorite(model.state.value.catalog.items.single())
        // Moving to CREATED and back to RESUMED stands in for a restart of the screen; the
        // function returns the active server's directory name once loading ends.
        fun restart(): String? {
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor { !model.state.value.loading }
            return model.state.value.saved.active?.iromanName
        }
        // The running service now lists the account only on "Norte".
        oceanData(listOf(Triple("Norte", north.address, null)), data = data)
        // Advances the Robolectric clock by a minute, so the next restart is past the one-minute
        // limit and may reroute.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        assertEquals("Norte", restart())
        // Both channels have stream id 1 on their servers, and the favourite stored for "Canal
        // Sur" is expected to match the hash for "Canal Norte".
        model.state.value.run { assertEquals(setOf(sha256(mediaKey(catalog.items.single()))), favorites) }
        // The listing goes back to "Sur", but the clock does not move, so the next restart falls
        // inside the minute and keeps "Norte".
        oceanData(listOf(Triple("Sur", south.address, null)), data = data)
        assertEquals("Norte", restart())
    }

    // The directory's featured selection for the account's server picks the home channels: only
    // "Canal Tres" leads the home screen, "Canal Dos" (shown without a selection) is left out.
    @Test fun featuredSelectionShowsOnHome() {
        val south = provider("ana", "sur", "Canal Uno", "Canal Dos", "Canal Tres")
        // The featured JSON names only "Canal Tres" under home_live.
        oceanNet(listOf(Triple("Sur", south.address, """{"home_live": ["Canal Tres"]}""")))
        val (_, model) = launch()
        signIn(model, "ana", "sur")
        shows("Canal Tres")
        // No node at all shows "Canal Dos", on home or anywhere else on screen.
        assertEquals(0, ui.onAllNodes(hasText("Canal Dos")).fetchSemanticsNodes().size)
        assertEquals(listOf("Canal Tres"), model.state.value.catalog.featured?.homeLive)
    }

    // A newer version is offered on a phone without covering its tabs or buttons, and again where
    // "Actualizaciones" is asked for in Options; accepting downloads it and hands its content URI
    // to the installer.
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun newerVersionDownloadsAndOpensTheInstaller() {
        val south = provider("ana", "sur", "Canal Sur")
        oceanNet(listOf(Triple("Sur", south.address, null)), version = "1.0.10")
        val (scenario, model) = launch()
        signIn(model, "ana", "sur")
        shows("Nueva versión 1.0.10 disponible.")
        // Real touches, which reach only what the offer leaves uncovered.
        ui.onNode(hasText("LIVE") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        ui.waitUntil(5_000) { model.state.value.shelf == Shelf.LIVE }
        // Dismissing with a real touch also shows that the offer's own button is reachable.
        ui.onNodeWithText("Ahora no").performClick()
        waitFor { ui.onAllNodes(hasText("Nueva versión 1.0.10 disponible.")).fetchSemanticsNodes().isEmpty() }
        model.options()
        ui.onNodeWithText("Actualizaciones").performScrollTo().performClick()
        shows("Nueva versión 1.0.10 disponible.")
        click("Actualizar")
        lateinit var started: () -> Intent?
        scenario.onActivity { activity -> started = { shadowOf(activity).peekNextStartedActivity() } }
        waitFor { started() != null }
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The package is handed over as a content URI, not a file path, and the installer gets
        // read access through the grant flag.
        assertEquals("content://com.symerex.app.updates/updates/ocean-tv-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The downloaded file lands in cacheDir/updates, and its length matches the size in the
        // update offer.
        assertEquals(5000L, File(app.cacheDir, "updates/ocean-tv-update.apk").length())
    }

    // The same version shows as current; once the service is gone the next check fails.
    @Test fun equalVersionIsCurrentAndUnreachableServiceFails() {
        // No servers are listed, so the test stays on the sign-in screen, where the update check
        // is offered.
        oceanNet(emptyList(), version = "1.0")
        launch()
        click("Revisar actualizaciones")
        shows("Ocean TV está actualizada.")
        // Points the setting at a port that was just freed and has no listener, so the second
        // check cannot reach the service.
        setAddress("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        click("Revisar actualizaciones")
        shows("No se pudo comprobar si hay actualizaciones.")
    }
}
