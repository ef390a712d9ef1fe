/*
 * Drives MainActivity under Robolectric to check first-run choices and push notices. The tests
 * cover the display-mode question and its stored answer, the welcome slides reached from the
 * options page, turning the notice topic on and off, and how OceanPushService turns topic messages
 * into notifications. Each test checks the screen and also reads the ocean_display and ocean_push
 * preferences that the app writes. Pages are opened through the activity's OceanModel rather than
 * by finding their buttons, and notifications are counted through Robolectric's shadow of
 * NotificationManager.
 */
package com.symerex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val ui = createEmptyComposeRule()
    @get:Rule val fresh = FreshApp()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, so every read looks up the preferences again from the context.
     */
    private val display get() = app.getSharedPreferences("ocean_display", Context.MODE_PRIVATE)
    private val push get() = app.getSharedPreferences("ocean_push", Context.MODE_PRIVATE)

    /**
     * A null mode writes nothing, so the app starts with no stored choice and asks for one. Any
     * other value is committed before launch, so the first screen already sees it.
     */
    private fun start(mode: String?): ActivityScenario<MainActivity> {
        mode?.let { display.edit().putString("mode", it).commit() }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    // Opens the options page the way the app's own buttons do (model.options()).
    private fun options(scenario: ActivityScenario<MainActivity>) {
        // The model comes from the activity's own view-model store. waitForIdle lets the
        // composition catch up before the next node lookup.
        scenario.onActivity { ViewModelProvider(it)[OceanModel::class.java].options() }
        ui.waitForIdle()
    }

    /**
     * Scrolls the entry into view before clicking, since entries on the options page may lie
     * beyond the visible area.
     */
    private fun click(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()

    @Test fun displayModeIsAskedStoredAndChangeable() {
        val scenario = start(null)
        ui.onNodeWithText("¿Dónde vas a usar Ocean TV?").assertExists()
        ui.onNodeWithText("TV").performClick()
        ui.onNodeWithText("Entrar").performClick()
        // The choice is stored under the mode key as the text TV, and later as PHONE for the phone
        // choice.
        assertEquals("TV", display.getString("mode", null))
        // recreate destroys and rebuilds the activity, and the question must not come back once a
        // mode is stored.
        scenario.recreate()
        ui.onNodeWithText("¿Dónde vas a usar Ocean TV?").assertDoesNotExist()
        // The TV login keeps its button reachable by the remote even with empty fields.
        ui.onNodeWithText("Iniciar sesión").assertIsEnabled()
        // Choosing the device type from options reopens the same question, and a second answer
        // overwrites the stored mode.
        options(scenario)
        click("Tipo de dispositivo")
        ui.onNodeWithText("¿Dónde vas a usar Ocean TV?").assertExists()
        ui.onNodeWithText("Celular").performClick()
        ui.onNodeWithText("Entrar").performClick()
        assertEquals("PHONE", display.getString("mode", null))
    }

    /**
     * The welcome has three slides: Siguiente steps forward and Empezar on the last one closes it.
     * Opened again, Cambiar vista leads to the mode question, Volver leaves it, and Salir then
     * closes the welcome with the options page still shown.
     */
    @Test fun welcomeSlidesStepAndClose() {
        val scenario = start("TV")
        options(scenario)
        click("Ver la bienvenida")
        ui.onNodeWithText("Ingresa con tu cuenta").assertExists()
        ui.onNodeWithText("Siguiente").performClick()
        ui.onNodeWithText("Reproduce a tu ritmo").assertExists()
        ui.onNodeWithText("Siguiente").performClick()
        ui.onNodeWithText("Configura el control parental").assertExists()
        ui.onNodeWithText("Empezar").performClick()
        ui.onNodeWithText("Configura el control parental").assertDoesNotExist()
        click("Ver la bienvenida")
        ui.onNodeWithText("Cambiar vista").performClick()
        ui.onNodeWithText("¿Dónde vas a usar Ocean TV?").assertExists()
        click("Volver")
        ui.onNodeWithText("Salir").performClick()
        ui.onNodeWithText("Ingresa con tu cuenta").assertDoesNotExist()
        ui.onNodeWithText("Opciones").assertExists()
    }

    // Firebase queues topic operations here until its servers answer (never, offline).
    private fun topicQueue() = app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")!!

    /**
     * Turning notices on stores firebase_subscribed, enables Firebase auto-init and queues an S!
     * entry for OceanPush.TOPIC. Turning them off reverses all three with a U! entry. waitUntil
     * allows five seconds because the queue entry is not written at the moment of the click.
     */
    @Test fun noticesSubscribeAndUnsubscribe() {
        val scenario = start("TV")
        options(scenario)
        click("Activar avisos")
        ui.onNodeWithText("Desactivar avisos").assertExists()
        assertTrue(push.getBoolean("firebase_subscribed", false))
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
        ui.waitUntil(5_000) { "S!${OceanPush.TOPIC}" in topicQueue() }
        click("Desactivar avisos")
        ui.onNodeWithText("Activar avisos").assertExists()
        assertFalse(push.getBoolean("firebase_subscribed", true))
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
        ui.waitUntil(5_000) { "U!${OceanPush.TOPIC}" in topicQueue() }
    }

    /**
     * Calls onMessageReceived directly with a RemoteMessage built from a Bundle, so no Firebase
     * delivery is involved. The first message with a UUID-shaped id from the notice topic is
     * shown. After cancelAll, the same id, an id that is not UUID-shaped and a fresh id from
     * another topic must all add nothing.
     */
    @Test fun topicMessageIsShownOnce() {
        push.edit().putBoolean("firebase_subscribed", true).commit()
        val service = Robolectric.buildService(OceanPushService::class.java).create().get()
        fun send(id: String, from: String = "/topics/${OceanPush.TOPIC}") = service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", from); putString("id", id); putString("title", "Final"); putString("body", "Hoy a las 20:00")
        }))
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val shown = shadowOf(manager)
        val id = "0f8e7d6c-5b4a-4392-8170-a1b2c3d4e5f6"
        send(id)
        assertEquals(1, shown.allNotifications.size)
        assertEquals("Final", shown.allNotifications[0].extras.getString(Notification.EXTRA_TITLE))
        manager.cancelAll() // dismissed: a redelivery must not bring it back
        send(id)
        send("not-an-id")
        send("1f8e7d6c-5b4a-4392-8170-a1b2c3d4e5f6", from = "/topics/otro")
        // Zero after three more sends: the repeated id, the malformed id and the other topic each
        // produced no notification.
        assertEquals(0, shown.allNotifications.size)
    }
}
