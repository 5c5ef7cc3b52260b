/*
 * Main screen of the SMS gateway. It shows permission and schedule status and lists local log
 * entries. Its buttons start a send, a report sync or an update check. onCreate wires the buttons
 * and runs one automatic update check, and onResume refreshes the status and log views and calls
 * GatewayService.ensureRunning once the config is ready. The update path runs checkForUpdate, then
 * showUpdateDialog, then startUpdate to download and verify, then installOrRequestPermission. That
 * last step either installs at once or keeps the file in pendingInstall until the
 * install-permission screen returns. Network and file work run on plain threads, and UI changes
 * are posted back with runOnUiThread.
 */
package com.talsato.smsgateway

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.talsato.smsgateway.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var cfg: ConfigStore
    private lateinit var log: LogStore
    /**
     * Verified APK waiting for the install permission. It is set in installOrRequestPermission and
     * cleared only once installPermLauncher finds the permission granted.
     */
    private var pendingInstall: java.io.File? = null

    /**
     * The result only refreshes the status row, so the user has to press run again after granting.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refreshStatus() }

    private val installPermLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // If the user comes back without granting, the file stays pending and nothing is
            // installed. A later grant followed by a new return through this launcher can still
            // install it.
            val f = pendingInstall
            if (f != null && UpdateManager.canInstall(this)) { pendingInstall = null; UpdateManager.installApk(this, f) }
        }

    /**
     * SimpleDateFormat is not thread-safe. These two formatters are used only from bindRow on the
     * UI thread.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.US)
    private val dateFmt = SimpleDateFormat("dd/MM", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        cfg = ConfigStore(this)
        log = LogStore(this)

        binding.btnRunNow.setOnClickListener { runNow() }
        binding.btnSync.setOnClickListener { syncReports() }
        binding.btnCheckUpdate.setOnClickListener { checkForUpdate(manual = true) }
        binding.btnClearLog.setOnClickListener { log.clear(); refreshLog() }
        binding.tvVersion.text =
            getString(R.string.version_fmt, UpdateManager.currentVersionName(this), UpdateManager.currentVersionCode(this))

        // savedInstanceState is non-null after a rotation or a restore, so the automatic check
        // runs only on a fresh launch.
        if (savedInstanceState == null) checkForUpdate(manual = false)  // one-time auto check on open

        // Fresh creation only: play the intro overlay, ignoring any failure.
        if (savedInstanceState == null) {
            runCatching { IntroOverlay.play(this) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { menuInflater.inflate(R.menu.main_menu, menu); return true }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_settings -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
        R.id.action_check_update -> { checkForUpdate(manual = true); true }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume(); refreshStatus(); refreshLog()
        // The service is started only when the config is ready, so an unconfigured install never
        // runs it.
        if (cfg.isReady) GatewayService.ensureRunning(this)
    }

    private fun runNow() {
        // Permissions are checked before the config. A missing permission opens the system prompt
        // and stops here, even if the config is also incomplete.
        if (!Permissions.allGranted(this)) { permLauncher.launch(Permissions.RUNTIME); toast(getString(R.string.toast_grant_first)); return }
        if (!cfg.isReady) { toast(getString(R.string.toast_need_config)); return }
        AlarmScheduler.runNow(this); toast(getString(R.string.toast_sending))
    }

    private fun syncReports() {
        if (!cfg.isReady) { toast(getString(R.string.toast_need_config)); return }
        // The thread keeps the application context rather than the activity, so a long scan does
        // not hold a destroyed activity.
        val app = applicationContext
        // Both calls run one after the other on the same background thread, with the scan first.
        // The toast below shows at once and does not wait for them.
        Thread { ManualSendWatcher.scanSafely(app); Scheduler.flushNow(app) }.start()
        toast(getString(R.string.toast_syncing))
    }

    private fun refreshStatus() {
        val ok = Permissions.allGranted(this)
        binding.tvPerm.text = getString(if (ok) R.string.status_granted else R.string.status_missing)
        binding.tvPerm.setTextColor(ContextCompat.getColor(this, if (ok) R.color.success else R.color.danger))
        val ready = cfg.isReady
        binding.tvSched.text = if (ready)
            // Each slot is zero-padded, so hour 7 and minute 5 give "07:05".
            getString(R.string.status_scheduled_two, "%02d:%02d".format(cfg.hourFor(1), cfg.minuteFor(1)), "%02d:%02d".format(cfg.hourFor(2), cfg.minuteFor(2)))
        else getString(R.string.status_not_scheduled)
        binding.tvSched.setTextColor(ContextCompat.getColor(this, if (ready) R.color.success else R.color.muted))
    }

    /** Rebuild the activity list from the local log. */
    private fun refreshLog() {
        val entries = log.entries()
        // Old rows are removed before rebuilding, so repeated calls do not duplicate entries.
        binding.llLog.removeAllViews()
        binding.tvLogEmpty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
        val inflater = layoutInflater
        for (e in entries) {
            // attachToRoot is false, so the row is only added by the addView call below.
            val row = inflater.inflate(R.layout.item_log_row, binding.llLog, false)
            bindRow(row, e)
            binding.llLog.addView(row)
        }
    }

    private fun bindRow(row: View, e: LogEntry) {
        val (statusText, colorRes) = statusMeta(e)
        val color = ContextCompat.getColor(this, colorRes)
        row.findViewById<View>(R.id.dot).backgroundTintList = ColorStateList.valueOf(color)

        // For send and reply entries, a non-null secondary is appended after a middle dot, so
        // primary "A" with secondary "B" gives "A  ·  B". A null secondary shows primary alone.
        val title = when (e.kind) {
            "send", "reply" -> { val r = e.secondary; if (r != null) "${e.primary}  ·  $r" else e.primary }
            else -> e.primary
        }
        row.findViewById<TextView>(R.id.tvTitle).text = title

        val st = row.findViewById<TextView>(R.id.tvStatus)
        // statusMeta returns an empty string for unknown statuses, which hides the status label
        // for that row.
        if (statusText.isBlank()) st.visibility = View.GONE
        else { st.visibility = View.VISIBLE; st.text = statusText; st.setTextColor(color) }

        val ts = Date(e.ts)
        row.findViewById<TextView>(R.id.tvWhen).text = "${timeFmt.format(ts)} ${dateFmt.format(ts)}"
    }

    private fun statusMeta(e: LogEntry): Pair<String, Int> {
        // Report entries are matched by kind before any status check. A null secondary shows as
        // "(0)".
        if (e.kind == "report") return Pair("${getString(R.string.log_reported)} (${e.secondary ?: "0"})", R.color.success)
        return when (e.status) {
            "delivered" -> Pair(getString(R.string.log_delivered), R.color.success)
            "sent" -> Pair(getString(R.string.log_sent), R.color.teal_600)
            "failed" -> Pair(getString(R.string.log_failed), R.color.danger)
            "undelivered" -> Pair(getString(R.string.log_undelivered), R.color.danger)
            "reply" -> Pair(getString(R.string.log_reply), R.color.teal_700)
            "error" -> Pair(getString(R.string.log_error), R.color.danger)
            else -> Pair("", R.color.muted)
        }
    }

    // ---------- In-app update ----------

    private fun checkForUpdate(manual: Boolean) {
        val base = cfg.baseUrl
        // An empty base URL skips the check. Only a manual check tells the user.
        if (base.isBlank()) { if (manual) toast(getString(R.string.upd_check_failed)); return }
        if (manual) toast(getString(R.string.upd_checking))
        Thread {
            val info = UpdateManager.fetchLatest(base)
            runOnUiThread {
                // The activity may have finished while the request ran, and in that case no dialog
                // or toast is shown.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A null result means the fetch failed. The automatic check stays silent about it.
                if (info == null) {
                    if (manual) toast(getString(R.string.upd_check_failed))
                } else if (UpdateManager.isNewer(this, info)) {
                    showUpdateDialog(info)
                } else if (manual) {
                    toast(getString(R.string.upd_up_to_date, UpdateManager.currentVersionName(this)))
                }
            }
        }.start()
    }

    private fun showUpdateDialog(info: UpdateManager.UpdateInfo) {
        val msg = buildString {
            append(getString(R.string.upd_available_msg, info.versionName))
            if (!info.notes.isNullOrBlank()) append("\n\n").append(info.notes)
        }
        // A mandatory update cannot be dismissed by back or an outside tap. With no Later button,
        // the only choice is to update.
        val b = AlertDialog.Builder(this)
            .setTitle(R.string.upd_available_title)
            .setMessage(msg)
            .setCancelable(!info.mandatory)
            .setPositiveButton(R.string.upd_update_now) { _, _ -> startUpdate(info) }
        if (!info.mandatory) b.setNegativeButton(R.string.upd_later, null)
        b.show()
    }

    private fun startUpdate(info: UpdateManager.UpdateInfo) {
        // A determinate bar from 0 to 100. The download callback posts each percentage to the UI
        // thread.
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; isIndeterminate = false
        }
        val col = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Padding of 20 dp is converted to pixels, so a density of 2.0 gives 40 px.
            val pad = (20 * resources.displayMetrics.density).toInt(); setPadding(pad, pad, pad, pad)
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(TextView(this@MainActivity).apply { text = getString(R.string.upd_downloading) })
            addView(bar)
        }
        // The dialog cannot be cancelled while the download runs. It closes only on success, a
        // failed check or an exception.
        val dialog = AlertDialog.Builder(this).setView(col).setCancelable(false).create()
        dialog.show()

        Thread {
            try {
                val file = UpdateManager.downloadApk(this, info) { pct -> runOnUiThread { bar.progress = pct } }
                // The downloaded file is compared against the expected SHA-256. If they do not
                // match, the user gets a toast and nothing is installed.
                val ok = UpdateManager.verify(file, info.sha256)
                runOnUiThread {
                    dialog.dismiss()
                    if (!ok) { toast(getString(R.string.upd_verify_failed)) }
                    else installOrRequestPermission(file)
                }
            } catch (e: Exception) {
                // Any exception from the download or the check closes the progress dialog and
                // shows one generic failure toast.
                runOnUiThread { dialog.dismiss(); toast(getString(R.string.upd_download_failed)) }
            }
        }.start()
    }

    private fun installOrRequestPermission(file: java.io.File) {
        if (UpdateManager.canInstall(this)) {
            UpdateManager.installApk(this, file)
        } else {
            // The file is kept so that installPermLauncher's callback can install it after the
            // user returns from settings.
            pendingInstall = file
            AlertDialog.Builder(this)
                .setTitle(R.string.upd_allow_title)
                .setMessage(R.string.upd_allow_msg)
                .setPositiveButton(R.string.upd_open_settings) { _, _ ->
                    installPermLauncher.launch(UpdateManager.installPermissionIntent(this))
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    /**
     * Every message in this screen uses the long toast duration.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
