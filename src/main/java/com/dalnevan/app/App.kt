/*
 * Starts the app by initializing Session and then Tracker when the application is created.
 */
package com.dalnevan.app

import android.app.Application
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.Tracker

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
        Tracker.init(this)
    }
}
