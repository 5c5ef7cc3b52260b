package com.talsato.smsgateway

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.telephony.SubscriptionManager
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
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

/** A validated Wi-Fi network, told to the callbacks that track it (WorkManager's among them). */
fun online() {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    val net = cm.activeNetwork!!
    shadowOf(cm).setNetworkCapabilities(net, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) }
}

/**
 * WorkManager and the sent-box watcher keep their state in statics, which outlive each test's
 * Application: before each test, every test class cancels and drops the ones that belong to an
 * earlier test's Application (threads a test leaves running may have made them), as a new process
 * would.
 */
fun resetSingletons() {
    // SendEngine's retry phase sleeps on its own thread for up to an hour, then flushes through
    // WorkManager with its own Application: an earlier test's is ended first.
    Thread.getAllStackTraces().filter { (_, stack) -> stack.any { "retryUnanswered" in it.methodName } }
        .keys.forEach { it.interrupt(); it.join(5_000) }
    val stale = WorkManagerImpl.getInstance()
    if (stale != null && stale.applicationContext !== app) {
        stale.cancelAllWork()
        for (f in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
    }
    ManualSendWatcher.unregister(app)
}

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

/** Polls [cond] while running the main looper, its clock kept moving (delayed work); fails after [ms]. */
fun waitFor(ms: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

/** Runs one [W] through the app's WorkManager, as its schedule would, and waits for its success. */
inline fun <reified W : ListenableWorker> runWorker() {
    val work = OneTimeWorkRequestBuilder<W>().build()
    WorkManager.getInstance(app).enqueue(work)
    waitFor(what = W::class.java.simpleName) { WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }
}
