/*
 * Resets static state through reflection around each test. The view model factory is cleared
 * before and after, and the Firebase apps and the messaging topic store after.
 */
package com.symerex.app

import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import org.junit.rules.ExternalResource

/**
 * Robolectric gives each test a new Application, but the view model factory keeps the first test's
 * one (and so its storage) in a static field, and Firebase keeps its instances and its topic store:
 * all are cleared around every test.
 */
class FreshApp : ExternalResource() {
    override fun before() = clearFactory()

    override fun after() {
        clearFactory()
        FirebaseApp.clearInstancesForTest()
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches").apply { isAccessible = true }.invoke(null)
    }

    private fun clearFactory() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
