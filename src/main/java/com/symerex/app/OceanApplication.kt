package com.symerex.app

import android.app.Application

/**
 * Runs once per process start, before any activity, service or receiver is created.
 */
class OceanApplication : Application() { override fun onCreate() { super.onCreate(); OceanPush.restore(this) } }
