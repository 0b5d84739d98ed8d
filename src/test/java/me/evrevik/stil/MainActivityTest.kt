/*
 * Starts MainActivity under Robolectric with chosen extras and checks which settings it stores and
 * which unique runs it enqueues, using the shared wartend helper and a fresh test WorkManager per
 * test.
 */
package me.evrevik.stil

import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun einrichten() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    /**
     * Each extra is put by its type; a value that is no String, Boolean or Int is left out.
     */
    private fun starten(vararg extras: Pair<String, Any>) {
        val intent = Intent(context, MainActivity::class.java)
        for ((name, wert) in extras) when (wert) {
            is String -> intent.putExtra(name, wert)
            is Boolean -> intent.putExtra(name, wert)
            is Int -> intent.putExtra(name, wert)
        }
        Robolectric.buildActivity(MainActivity::class.java, intent).create()
    }

    @Test
    fun uebernimmtEinstellungenUndPlant() {
        starten("basis" to "http://127.0.0.1:1", "token" to "geheim")
        // Without a placed widget, probe or morgen_an, the first start enqueues neither run.
        assertEquals(null, wartend(context, "widget_sofort"))
        assertEquals(null, wartend(context, "morgen_hinweis"))

        shadowOf(AppWidgetManager.getInstance(context)).createWidget(OutfitWidget::class.java, R.layout.outfit_widget)
        // Clears any earlier immediate run so the one checked below comes from the second start.
        WorkManager.getInstance(context).cancelUniqueWork("widget_sofort")
        starten("morgen_an" to true, "stunde" to 6, "minute" to 30)
        val prefs = StilStand.INSTANCE.prefs(context)
        // Basis and token were not handed in again and keep the values from the first start.
        assertEquals("geheim", StilStand.INSTANCE.token(context))
        assertEquals("http://127.0.0.1:1", StilStand.INSTANCE.basis(context))
        assertEquals(6 to 30, prefs.getInt("stunde", 0) to prefs.getInt("minute", 0))
        assertEquals(true, wartend(context, "morgen_hinweis")!!.input.keyValueMap["melden"])
        // Without probe the immediate widget run does not notify.
        assertEquals(false, wartend(context, "widget_sofort")!!.input.keyValueMap["melden"])
    }

    @Test
    fun probeLaeuftAuchOhneWidget() {
        starten("basis" to "http://127.0.0.1:1", "token" to "geheim", "probe" to true)
        assertEquals(mapOf("melden" to true, "probe" to true), wartend(context, "widget_sofort")!!.input.keyValueMap)
    }
}
