/*
 * At process start, initializes Firebase first, then OceanNet, then calls OceanPush.restore.
 */
package com.symerex.app

import android.app.Application
import com.google.firebase.FirebaseApp

class OceanApplication : Application() { override fun onCreate() { super.onCreate(); FirebaseApp.initializeApp(this); OceanNet.init(this); OceanPush.restore(this) } }
