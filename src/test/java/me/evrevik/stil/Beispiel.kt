/*
 * Starts MainActivity under Robolectric with a test WorkManager and one placed widget, handing it
 * the settings given as system properties. After onCreate has enqueued its work, each run then
 * enqueued is released once through the test driver, and the widget texts, visible tiles, image
 * folder and any notification are printed rather than asserted.
 */
package me.evrevik.stil

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Startet die App unter Robolectric, ihrem Wirt hier, und tut nur dessen Teil: die Einstellungen von
 * der Befehlszeile, ein Widget, jeder geplante Lauf einmal. Läuft nur mit eigenem Befehl (README):
 *
 *     mvn -q test -Dtest=Beispiel -Dbasis=http://127.0.0.1:8080 -Dtoken=geheim [-Dmorgen_an=true] [-Dprobe=true]
 */
@RunWith(RobolectricTestRunner::class)
class Beispiel {

    @Test
    fun starten() {
        val context = RuntimeEnvironment.getApplication()
        // WorkManager's test helper and its TestDriver stand in for the device's scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // A placed widget makes MainActivity refresh it, and its id is needed later to read back
        // the drawn views.
        val id = manager.createWidget(OutfitWidget::class.java, R.layout.outfit_widget)

        val intent = Intent(context, MainActivity::class.java)
        // An unset property adds no extra, so MainActivity keeps the stored value; toBoolean gives
        // true only for "true" in any case, and toInt throws on a non-number.
        for (name in listOf("basis", "token")) System.getProperty(name)?.let { intent.putExtra(name, it) }
        for (name in listOf("morgen_an", "probe")) System.getProperty(name)?.let { intent.putExtra(name, it.toBoolean()) }
        for (name in listOf("stunde", "minute")) System.getProperty(name)?.let { intent.putExtra(name, it.toInt()) }
        Robolectric.buildActivity(MainActivity::class.java, intent).create()

        // Only runs enqueued at this moment are collected; work that these runs enqueue in turn is
        // not run.
        val geplant = WorkManager.getInstance(context)
            .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        for (lauf in geplant) laufen(context, lauf.id)

        val widget = manager.getViewFor(id)
        for ((name, ansicht) in listOf("Datum" to R.id.datum, "Wetter" to R.id.wetter, "Hinweis" to R.id.hinweis)) {
            println("$name: ${widget.findViewById<TextView>(ansicht)!!.text}")
        }
        for (kachel in listOf(R.id.teil1, R.id.teil2, R.id.teil3, R.id.teil4).map { widget.findViewById<ImageView>(it)!! }) {
            if (kachel.visibility != View.VISIBLE) continue
            // A tile showing the widget_leer resource is a part without a local image.
            println("Kachel: ${kachel.contentDescription} (${if (shadowOf(kachel.drawable).createdFromResId == R.drawable.widget_leer) "Platzhalter" else "Bild"})")
        }
        // list() returns null when the folder is absent, and the !! then fails.
        println("Bildordner: ${StilStand.INSTANCE.bildOrdner(context).list()!!.sorted()}")
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(HeuteWorker.MELDUNG_ID)?.let {
            println("Meldung: ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}")
        }
    }
}
