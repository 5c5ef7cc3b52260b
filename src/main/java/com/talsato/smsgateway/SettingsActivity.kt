package com.talsato.smsgateway

import android.Manifest
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.talsato.smsgateway.databinding.ActivitySettingsBinding

/** Server, linked channels, each SIM's schedule, language and the device permissions. */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var cfg: ConfigStore

    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { addChannel(it, "") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        cfg = ConfigStore(this)

        binding.etBaseUrl.setText(cfg.baseUrl)
        binding.etSim1Time.setText(hhmm(cfg.hour, cfg.minute))
        binding.etSim2Time.setText(hhmm(cfg.sim2Hour, cfg.sim2Minute))
        binding.etSim1Interval.setText(cfg.intervalSeconds.toString())
        binding.etSim2Interval.setText(cfg.sim2IntervalSeconds.toString())
        binding.swSim1DupGuard.isChecked = cfg.duplicateGuard
        binding.swSim2DupGuard.isChecked = cfg.sim2DuplicateGuard
        binding.etSim1Time.setOnClickListener { pickTime(binding.etSim1Time) }
        binding.etSim2Time.setOnClickListener { pickTime(binding.etSim2Time) }
        if (Permissions.has(this, Manifest.permission.READ_PHONE_STATE)) showSim2(SimResolver.activeSims(this))

        binding.langGroup.check(if (cfg.language == "ar") R.id.btnLangAr else R.id.btnLangEn)
        binding.langGroup.addOnButtonCheckedListener { _, id, checked ->
            if (checked) setLanguage(if (id == R.id.btnLangAr) "ar" else "en")
        }

        binding.btnAddChannel.setOnClickListener { showChannelDialog(null) }
        binding.btnScanChannel.setOnClickListener {
            scanLauncher.launch(
                ScanOptions().setPrompt(getString(R.string.scan_prompt)).setBeepEnabled(false)
                    .setOrientationLocked(true).setCaptureActivity(PortraitCaptureActivity::class.java)
            )
        }
        binding.btnDetectSims.setOnClickListener { detectSims() }
        binding.btnPermissions.setOnClickListener { permLauncher.launch(Permissions.RUNTIME) }
        binding.btnBattery.setOnClickListener {
            open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        binding.btnAutostart.setOnClickListener { openAutostart() }
        binding.btnSave.setOnClickListener { save() }
        renderChannels()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun renderChannels() {
        val box = binding.channelsContainer
        box.removeAllViews()
        val channels = cfg.channels
        if (channels.isEmpty()) {
            box.addView(TextView(this).apply { setText(R.string.no_channels); setTextColor(color(R.color.muted)) })
        }
        channels.forEachIndexed { i, ch ->
            box.addView(TextView(this).apply {
                text = ch.name.ifBlank { ch.slug }
                setTextColor(color(R.color.ink))
                textSize = 16f
                val pad = (10 * resources.displayMetrics.density).toInt()
                setPadding(0, pad, 0, pad)
                setOnClickListener { showChannelDialog(i) }
            })
        }
    }

    /** The add dialog, or for [index] the edit dialog with delete. */
    private fun showChannelDialog(index: Int?) {
        val ch = index?.let { cfg.channels[it] }
        val link = EditText(this).apply { setHint(R.string.dialog_link_hint); if (ch != null) setText("${ch.slug} ${ch.token}") }
        val name = EditText(this).apply { setHint(R.string.dialog_name_hint); setText(ch?.name ?: "") }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * resources.displayMetrics.density).toInt(); setPadding(pad, pad / 2, pad, 0)
            addView(link); addView(name)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (ch == null) R.string.dialog_add_title else R.string.dialog_edit_title)
            .setView(col)
            .setPositiveButton(R.string.save) { _, _ -> addChannel(link.text.toString(), name.text.toString(), index) }
            .setNegativeButton(R.string.cancel, null)
        if (index != null) dialog.setNeutralButton(R.string.delete) { _, _ ->
            cfg.channels = cfg.channels.filterIndexed { i, _ -> i != index }; renderChannels()
        }
        dialog.show()
    }

    /** A feed link or "slug token" from a dialog or a scan; [replace] is the index being edited. */
    private fun addChannel(text: String, name: String, replace: Int? = null) {
        val parsed = ChannelLinkParser.parse(text)
        if (parsed == null) { toast(getString(R.string.bad_link)); return }
        if (parsed.baseUrl != null && binding.etBaseUrl.text.isNullOrBlank()) binding.etBaseUrl.setText(parsed.baseUrl)
        val ref = ChannelRef(parsed.slug, parsed.token, name.trim())
        val list = cfg.channels.filterIndexed { i, c -> i != replace && c.slug != parsed.slug }.toMutableList()
        list.add(replace?.coerceAtMost(list.size) ?: list.size, ref)
        cfg.channels = list
        renderChannels()
    }

    private fun pickTime(field: EditText) {
        val (h, m) = parseTime(field.text.toString()) ?: (cfg.hour to cfg.minute)
        TimePickerDialog(this, { _, hour, minute -> field.setText(hhmm(hour, minute)) }, h, m, true)
            .apply { setTitle(R.string.pick_time) }.show()
    }

    private fun detectSims() {
        if (!Permissions.has(this, Manifest.permission.READ_PHONE_STATE)) {
            toast(getString(R.string.toast_grant_phone)); return
        }
        val sims = SimResolver.activeSims(this)
        showSim2(sims)
        val lines = sims.joinToString("\n") { "SIM ${it.slot}: ${it.number ?: it.iccid ?: "#${it.subscriptionId}"}" }
        AlertDialog.Builder(this).setTitle(R.string.btn_detect_sims)
            .setMessage(lines.ifBlank { "—" }).setPositiveButton(android.R.string.ok, null).show()
    }

    private fun showSim2(sims: List<SimResolver.Sim>) {
        binding.sim2Container.visibility = if (sims.any { it.slot == 2 }) View.VISIBLE else View.GONE
    }

    private fun setLanguage(lang: String) {
        if (cfg.language == lang) return
        cfg.language = lang
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(lang))
    }

    /** The maker's autostart screen where one answers, else the app's details screen. */
    private fun openAutostart() {
        for (c in AUTOSTART) {
            try { startActivity(Intent().setComponent(ComponentName(c[0], c[1]))); return } catch (_: Exception) { }
        }
        toast(getString(R.string.autostart_fallback))
        open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }

    /** Saves every field; a time or interval that does not parse keeps the saved value. */
    private fun save() {
        cfg.baseUrl = binding.etBaseUrl.text.toString()
        parseTime(binding.etSim1Time.text.toString())?.let { (h, m) -> cfg.hour = h; cfg.minute = m }
        binding.etSim1Interval.text.toString().trim().toIntOrNull()?.let { cfg.intervalSeconds = it }
        cfg.duplicateGuard = binding.swSim1DupGuard.isChecked
        // SIM 2 keeps mirroring SIM 1 until a second SIM is there to be set.
        if (binding.sim2Container.visibility == View.VISIBLE) {
            parseTime(binding.etSim2Time.text.toString())?.let { (h, m) -> cfg.sim2Hour = h; cfg.sim2Minute = m }
            binding.etSim2Interval.text.toString().trim().toIntOrNull()?.let { cfg.sim2IntervalSeconds = it }
            cfg.sim2DuplicateGuard = binding.swSim2DupGuard.isChecked
        }
        if (cfg.isReady) {
            toast(getString(R.string.toast_saved))
            GatewayService.ensureRunning(this)
            AlarmScheduler.scheduleDaily(this)
            Scheduler.schedulePeriodicFlush(this)
        } else {
            toast(getString(R.string.toast_saved_incomplete))
            Scheduler.cancelAll(this)
        }
    }

    private fun open(intent: Intent) { try { startActivity(intent) } catch (_: Exception) { } }

    private fun color(res: Int) = ContextCompat.getColor(this, res)

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        private val TIME = Regex("""(\d{1,2}):(\d{2})""")

        private val AUTOSTART = listOf(
            arrayOf("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            arrayOf("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            arrayOf("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            arrayOf("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            arrayOf("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        )

        fun hhmm(h: Int, m: Int) = "%02d:%02d".format(h, m)

        fun parseTime(s: String): Pair<Int, Int>? {
            val m = TIME.matchEntire(s.trim()) ?: return null
            val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
            return if (h in 0..23 && min in 0..59) h to min else null
        }
    }
}
