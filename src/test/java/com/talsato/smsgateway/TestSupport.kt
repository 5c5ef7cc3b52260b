package com.talsato.smsgateway

import android.Manifest
import android.app.Application
import android.content.Context
import android.telephony.SubscriptionManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import BackEnd

/** The back-end stand-in on a free port, serving a copy of stubs/data. */
class Server : AutoCloseable {
    val data: File = Files.createTempDirectory("backend").toFile().also { File("stubs/data").copyRecursively(it) }
    private val http: HttpServer = BackEnd.start(0, data.toPath())
    val baseUrl = "http://127.0.0.1:${http.address.port}"

    fun channel(slug: String) = File(data, "channels/$slug")
    fun token(slug: String) = File(channel(slug), "token").readText().trim()
    /** Lines POSTed to the channel's report or device endpoint. */
    fun posted(slug: String, what: String): List<String> =
        File(channel(slug), "$what.log").takeIf { it.exists() }?.readLines().orEmpty()

    override fun close() = http.stop(0)
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun grantAll() = shadowOf(app).grantPermissions(*Permissions.RUNTIME)

/** Base URL and the given channels saved as the user saves them in Settings. */
fun configure(server: Server, vararg slugs: String) {
    val cfg = ConfigStore(app)
    cfg.baseUrl = server.baseUrl
    cfg.channels = slugs.map { ChannelRef(it, server.token(it), it.uppercase()) }
}

/** Active SIMs: subscription id 10 + slot for each 1-based slot. */
fun sims(vararg slots: Int) {
    val sm = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    shadowOf(sm).setActiveSubscriptionInfos(*slots.map {
        SubscriptionInfoBuilder.newBuilder().setId(10 + it).setSimSlotIndex(it - 1).setIccId("8900$it").buildSubscriptionInfo()
    }.toTypedArray())
}

/** Polls [cond] while running the main looper; fails after [ms]. */
fun waitFor(ms: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

val phonePermission = Manifest.permission.READ_PHONE_STATE
