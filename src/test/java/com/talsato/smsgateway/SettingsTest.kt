/*
 * Drives SettingsActivity under Robolectric: adding channels from a pasted link or a scanned code,
 * saving the schedule and arming its alarms, and switching the app language. The helpers click and
 * then idle the main looper so dialogs, toasts and listeners settle before the checks read them.
 * Saved values are checked through a new ConfigStore and a freshly built MainActivity.
 */
package com.talsato.smsgateway

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.journeyapps.barcodescanner.CaptureActivity
import com.google.zxing.client.android.Intents
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before fun fresh() = resetSingletons()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun <T : View> Activity.view(id: Int) = findViewById<T>(id)

    private fun click(a: Activity, id: Int) { a.view<View>(id).performClick(); ShadowLooper.idleMainLooper() }

    /**
     * Collects EditTexts depth first in child order, so in the add dialog the link field comes
     * before the name field.
     */
    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types into the add dialog and confirms it. */
    private fun addByDialog(a: Activity, link: String, name: String) {
        click(a, R.id.btnAddChannel)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Destructuring takes the first two fields and throws if the dialog holds fewer.
        val (linkField, nameField) = editTexts(d.window!!.decorView)
        linkField.setText(link); nameField.setText(name)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun aPastedLinkAddsTheChannelAndABadOneShowsBadLink() {
        val a = open()
        addByDialog(a, "http://127.0.0.1:8080/api/channels/north-lot/clients.json?token=n0rthT0ken7", "North")
        assertEquals(listOf(ChannelRef("north-lot", "n0rthT0ken7", "North")), ConfigStore(app).channels)
        // The base URL field, empty before, is filled from the link without its path or query.
        assertEquals("http://127.0.0.1:8080", a.view<TextView>(R.id.etBaseUrl).text.toString())
        assertEquals("North", (a.view<ViewGroup>(R.id.channelsContainer).getChildAt(0) as TextView).text)

        // A link with an empty token must be rejected with a toast and add nothing.
        addByDialog(a, "clients.json?token=", "")
        assertEquals(app.getString(R.string.bad_link), toast())
        assertEquals(1, ConfigStore(app).channels.size)
    }

    @Test
    fun aScannedCodeAddsAChannel() {
        val a = open()
        click(a, R.id.btnScanChannel)
        // The scan runs as a request for a result, so the test answers it through receiveResult as
        // the scanner would.
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, scan.intent.component!!.className)
        assertEquals(app.getString(R.string.scan_prompt), scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
        // A scanned slug and token pair is added with no name.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "south-lot s0uthT0ken9"))
        assertEquals(listOf(ChannelRef("south-lot", "s0uthT0ken9")), ConfigStore(app).channels)
    }

    @Test
    fun savedScheduleComesBackShowsOnTheMainScreenAndArmsTheAlarms() {
        // With phone state readable and two SIMs, the SIM 2 settings are shown.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        sims(1, 2)
        ConfigStore(app).apply { channels = listOf(ChannelRef("north-lot", "t")); sim2IntervalSeconds = 90 }
        val a = open()
        assertEquals(View.VISIBLE, a.view<View>(R.id.sim2Container).visibility)
        a.view<TextView>(R.id.etBaseUrl).text = "http://127.0.0.1:8080/"
        a.view<TextView>(R.id.etSim1Time).text = "06:30"
        a.view<TextView>(R.id.etSim1Interval).text = "45"
        a.view<MaterialSwitch>(R.id.swSim1DupGuard).isChecked = false
        a.view<TextView>(R.id.etSim2Time).text = "08:15"
        // A non-numeric interval is not saved, so the SIM 2 interval keeps its earlier 90.
        a.view<TextView>(R.id.etSim2Interval).text = "soon"
        click(a, R.id.btnSave)

        assertEquals(app.getString(R.string.toast_saved), toast())
        val cfg = ConfigStore(app)
        assertEquals(listOf(6, 30, 45, 8, 15, 90), listOf(cfg.hour, cfg.minute, cfg.intervalSeconds, cfg.sim2Hour, cfg.sim2Minute, cfg.sim2IntervalSeconds))
        assertFalse(cfg.duplicateGuard)
        // Four alarms means a run and a pre-check for each of the two slots.
        assertEquals(4, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("SIM 1 at 06:30 · SIM 2 at 08:15", main.view<TextView>(R.id.tvSched).text.toString())
    }

    @Test
    fun savingWithoutAChannelSaysIncompleteAndCancelsTheAlarms() {
        // Alarms armed beforehand must be cancelled when a save leaves no channel.
        AlarmScheduler.scheduleDaily(app)
        val a = open()
        a.view<TextView>(R.id.etBaseUrl).text = "http://127.0.0.1:8080"
        click(a, R.id.btnSave)
        assertEquals(app.getString(R.string.toast_saved_incomplete), toast())
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun arabicAppliesTheArLocaleAndEnglishTakesItBack() {
        val a = open()
        click(a, R.id.btnLangAr)
        assertEquals("ar", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("ar", ConfigStore(app).language)
        // A new activity is opened for English, which must set the application locales back to en.
        click(open(), R.id.btnLangEn)
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }
}
