package com.taltadex.kidzoon.utils

import android.app.Application
import android.content.Context

/**
 * The manifest's Application. It keeps the application context for code that has no other
 * context at hand; callers read it both as appContext and through getAppContext().
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = applicationContext
    }

    companion object {
        @get:JvmName("appContext")
        lateinit var appContext: Context
        private lateinit var instance: MyApplication

        fun getAppContext(): Context = appContext
        fun getInstance(): MyApplication = instance
    }
}
