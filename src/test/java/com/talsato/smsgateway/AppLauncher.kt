package com.talsato.smsgateway

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app under Robolectric as Android would (GatewayApp, then MainActivity)
 * with the channel links given in -Dlinks (comma-separated, as pasted into Settings), and prints
 * what the main screen shows, with the dialog over it if one opened. See the README.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val cfg = ConfigStore(app)
        for (link in System.getProperty("links", "").split(',').filter { it.isNotBlank() }) {
            val p = ChannelLinkParser.parse(link) ?: error("not a channel link: $link")
            if (p.baseUrl != null && cfg.baseUrl.isBlank()) cfg.baseUrl = p.baseUrl
            cfg.channels = cfg.channels + ChannelRef(p.slug, p.token)
        }
        grantAll()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Thread.sleep(1500)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        fun dump(v: android.view.View, depth: Int) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) println("  ".repeat(depth) + v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
        }
        dump(a.findViewById(android.R.id.content), 0)
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let { dump(it.window!!.decorView, 0) }
    }
}
