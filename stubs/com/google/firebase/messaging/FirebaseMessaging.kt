/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers: the push token is made
 * once per install and kept; topics are only written to the log.
 */
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {

    @Synchronized
    fun getToken(): Task<String> {
        val prefs = ActivityThread.currentApplication().getSharedPreferences("fcm_stub", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: "fcm-${UUID.randomUUID()}".also {
            prefs.edit().putString("token", it).commit()
        }
        return Task(token)
    }

    fun subscribeToTopic(topic: String): Task<Void> {
        Log.i("FirebaseMessaging", "subscribeToTopic $topic")
        return Task(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
