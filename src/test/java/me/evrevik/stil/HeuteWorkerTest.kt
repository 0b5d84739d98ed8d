/*
 * Tests HeuteWorker, Planer and OutfitWidget under Robolectric against a local HTTP server process
 * that serves files from a temporary folder and prints each request with its status. The server
 * lives for the whole class; before each test the folder is emptied, pending log lines are drained
 * and the stored basis and token point at the server, so a test writes its files with amServer and
 * reads back only its own requests with anfragen. Runs are enqueued through Planer or the widget,
 * released with the shared laufen helper, and checked in the cached heute file, image folder,
 * preferences, widget views and notifications.
 */
package me.evrevik.stil

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HeuteWorkerTest {

    companion object {
        /**
         * As a class rule the folder exists before serverStarten runs and hands its path to the
         * server.
         */
        @get:ClassRule @JvmStatic val ordner = TemporaryFolder()
        private lateinit var server: Process
        private lateinit var basis: String
        /**
         * Lazy, so the reader over the server's output is opened only after server is assigned.
         */
        private val ausgabe by lazy { server.inputReader() }

        /** Startet den Ersatz des Outfit-Servers aus stubs/, wie das README es tut. */
        @BeforeClass @JvmStatic
        fun serverStarten() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // The java launcher runs the single source file directly, its path resolved against
            // the working directory; port 0 lets the server pick a free port, and the token's
            // space appears as ge+heim in logged query strings.
            server = ProcessBuilder(java, "stubs/OutfitServer.java", "0", "ge heim", ordner.root.path).start()
            basis = ausgabe.readLine().substringAfter("on ")
        }

        @AfterClass @JvmStatic
        fun serverBeenden() = server.destroy()
    }

    private val context = RuntimeEnvironment.getApplication()
    private val werker: HeuteWorker.Companion = HeuteWorker.Companion
    private val prefs = StilStand.INSTANCE.prefs(context)

    @Before
    fun einrichten() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        ordner.root.listFiles()!!.forEach { it.deleteRecursively() }
        // Drains log lines left by earlier tests so the next anfragen() returns only this test's
        // requests.
        anfragen()
        // commit writes synchronously, so the values are in place before any run reads them.
        prefs.edit().putString("basis", basis).putString("token", "ge heim").commit()
    }

    private fun amServer(name: String, inhalt: String) =
        File(ordner.root, name).apply { parentFile!!.mkdirs(); writeText(inhalt) }

    /** Die Anfragen, die der Server seit dem letzten Aufruf bedient hat, mit ihrem Status. */
    private fun anfragen() = generateSequence { if (ausgabe.ready()) ausgabe.readLine() else null }.toList()

    private fun lokal(bild: String) = File(StilStand.INSTANCE.bildOrdner(context), werker.dateiName(bild))

    /**
     * With the test WorkManager's synchronous executor the run has finished when this returns,
     * which the assertions after each call rely on.
     */
    private fun holen(melden: Boolean = false) {
        Planer.widgetJetzt(context, melden)
        laufen(context, "widget_sofort")
    }

    private fun meldung() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(HeuteWorker.MELDUNG_ID)

    @Test
    fun widgetStartetUndBeendetDenTakt() {
        val widget = OutfitWidget()
        widget.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        val takt = wartend(context, "widget_takt")!!
        assertEquals(3 * 3600_000L, takt.intervalDuration)
        // A second enable must leave the same enqueued run in place, not replace it.
        widget.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertEquals(takt.id, wartend(context, "widget_takt")!!.id)
        widget.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertNull(wartend(context, "widget_takt"))
    }

    @Test
    fun holtStandUndBilderUndZeichnet() {
        amServer("heute.json", """{"hinweis": "H1", "teile": [
            {"slot": "schuhe", "bild": "e.png"}, {"slot": "bottom"},
            {"slot": "kleid", "bild": "c d.png"}, {"slot": "oberteil", "bild": "/rel/b.png?v=1"},
            {"slot": "outerwear", "bild": "$basis/abs/a.png"}]}""")
        for (name in listOf("abs/a.png", "rel/b.png", "c d.png", "e.png")) amServer(name, name)
        // A stale copy for the shoes part, which is never fetched, and a leftover .tmp file; the
        // set check below expects both gone.
        lokal("e.png").writeText("alt")
        File(StilStand.INSTANCE.bildOrdner(context), "x.img.tmp").writeText("rest")
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val id = manager.createWidget(OutfitWidget::class.java, R.layout.outfit_widget)

        laufen(context, "widget_sofort")
        // Requests follow outerwear, oberteil, kleid rather than JSON order: an absolute URL on
        // basis is used as is, a path starting with / gets t appended, a bare name goes through
        // /bild?p=. heute and the absolute image pass without t, so their token travels in the
        // header.
        assertEquals(listOf("GET /api/heute 200", "GET /abs/a.png 200", "GET /rel/b.png?v=1&t=ge+heim 200",
            "GET /bild?p=c+d.png&t=ge+heim 200"), anfragen())
        assertEquals("H1", JSONObject(StilStand.INSTANCE.heuteDatei(context).readText()).getString("hinweis"))
        assertEquals("H1", manager.getViewFor(id).findViewById<TextView>(R.id.hinweis)!!.text.toString())
        assertEquals("abs/a.png", lokal("$basis/abs/a.png").readText())
        assertEquals("rel/b.png", lokal("/rel/b.png?v=1").readText())
        assertEquals("c d.png", lokal("c d.png").readText())
        assertEquals(listOf("$basis/abs/a.png", "/rel/b.png?v=1", "c d.png").map { lokal(it).name }.toSet(),
            StilStand.INSTANCE.bildOrdner(context).list()!!.toSet())
        // The ETag sent with the image is stored under etag_ plus the local file name.
        assertNotNull(prefs.getString("etag_" + werker.dateiName("c d.png"), null))
    }

    @Test
    fun behaeltAltesBeiEtagUndFehlern() {
        amServer("heute.json", """{"hinweis": "H1", "teile": [{"slot": "oberteil", "bild": "/a.png"},
            {"slot": "bottom", "bild": "b.png"}]}""")
        amServer("a.png", "A"); amServer("b.png", "B")
        holen()
        // Same ETag: 304 keeps the file. Missing file: fetched without If-None-Match.
        lokal("/a.png").writeText("lokal")
        lokal("b.png").delete()
        holen()
        assertEquals("lokal", lokal("/a.png").readText())
        assertEquals("B", lokal("b.png").readText())

        // A 404 for the image keeps the earlier local copy.
        File(ordner.root, "b.png").delete()
        holen()
        assertEquals("B", lokal("b.png").readText())

        // A 404 for heute, then a 401 from the wrong token, must both leave the cached file with
        // H1.
        File(ordner.root, "heute.json").delete()
        holen()
        prefs.edit().putString("token", "falsch").commit()
        amServer("heute.json", """{"hinweis": "H2"}""")
        holen()
        assertEquals("H1", JSONObject(StilStand.INSTANCE.heuteDatei(context).readText()).getString("hinweis"))
    }

    @Test
    fun plantDenMorgen() {
        val jetzt = Calendar.getInstance()
        // Example: at 14:37 the run is planned for 16:37, two hours minus the seconds already past
        // in this minute, so 7,140,000 to 7,200,000 ms; % 24 wraps 22 and 23 to the next morning,
        // still two hours ahead.
        prefs.edit().putBoolean("morgen_an", true).putInt("stunde", (jetzt.get(Calendar.HOUR_OF_DAY) + 2) % 24)
            .putInt("minute", jetzt.get(Calendar.MINUTE)).commit()
        Planer.morgenPlanen(context)
        val spaeter = wartend(context, "morgen_hinweis")!!
        assertTrue(spaeter.initialDelay in 7_140_000L..7_200_000L)
        assertEquals(true, spaeter.input.keyValueMap["melden"])

        // The current hour and minute lie a few seconds in the past, so the run moves to the next
        // day.
        prefs.edit().putInt("stunde", jetzt.get(Calendar.HOUR_OF_DAY)).commit()
        Planer.morgenPlanen(context)
        assertTrue(wartend(context, "morgen_hinweis")!!.initialDelay > 23 * 3600_000L)

        prefs.edit().putBoolean("morgen_an", false).commit()
        Planer.morgenPlanen(context)
        assertNull(wartend(context, "morgen_hinweis"))
    }

    @Test
    fun morgenlaufMeldetUndPlantNeu() {
        // fuer morgen gives the Morgen title; the blank shoes name is skipped, outerwear comes
        // before bottom, and 4.2 and 8.7 round to 4° and 9°.
        amServer("heute.json", """{"fuer": "morgen", "ort": "Berlin", "temp": 4.2, "temp_max": 8.7,
            "regen": true, "hinweis": "Regen ab Mittag", "teile": [{"slot": "bottom", "name": "Jeans"},
            {"slot": "schuhe", "name": " "}, {"slot": "outerwear", "name": "Mantel"}]}""")
        prefs.edit().putBoolean("morgen_an", true).commit()
        Planer.morgenPlanen(context)
        val erster = wartend(context, "morgen_hinweis")!!.id
        laufen(context, "morgen_hinweis")

        val meldung = meldung()!!
        assertEquals(HeuteWorker.KANAL, meldung.channelId)
        assertEquals("Morgen: Mantel, Jeans", meldung.extras.getString("android.title"))
        assertEquals("Berlin 4°, bis 9°. Regen ab Mittag", meldung.extras.getCharSequence("android.text").toString())
        assertEquals(MainActivity::class.java.name, shadowOf(meldung.contentIntent).savedIntent.component!!.className)
        // The morning run, once done, enqueues a new morning run with a fresh id.
        assertNotEquals(erster, wartend(context, "morgen_hinweis")!!.id)
    }

    @Test
    fun morgenlaufMeldetNichtsOhneNamenOderErlaubnis() {
        // An empty name yields no notification; then a valid name with notifications switched off
        // yields none either.
        amServer("heute.json", """{"teile": [{"slot": "bottom", "name": ""}]}""")
        prefs.edit().putBoolean("morgen_an", true).commit()
        holen(melden = true)
        assertNull(meldung())

        amServer("heute.json", """{"teile": [{"slot": "bottom", "name": "Jeans"}]}""")
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        holen(melden = true)
        assertNull(meldung())
    }

    @Test
    fun morgenlaufVersuchtEsDreimal() {
        // Nothing listens on port 1.
        prefs.edit().putString("basis", "http://127.0.0.1:1").commit()
        // With nothing listening, attempt 2 asks for a retry and attempt 3 ends as success without
        // writing the heute file.
        for ((versuch, ergebnis) in listOf(2 to ListenableWorker.Result.retry(), 3 to ListenableWorker.Result.success())) {
            val lauf = TestListenableWorkerBuilder.from(context, HeuteWorker::class.java)
                .setInputData(workDataOf("melden" to true)).setRunAttemptCount(versuch).build() as HeuteWorker
            assertEquals(ergebnis, lauf.doWork())
        }
        assertFalse(StilStand.INSTANCE.heuteDatei(context).exists())
    }

    @Test
    fun probeMeldetOhneMorgenschalterUndPlantNichts() {
        // Without temp_max, regen adds Regen after the temperature; without fuer the title starts
        // with Heute.
        amServer("heute.json", """{"ort": "Berlin", "temp": 4, "regen": true, "hinweis": "Schal",
            "teile": [{"slot": "oberteil", "name": "Hemd"}]}""")
        holen(melden = true)
        assertEquals("Heute: Hemd", meldung()!!.extras.getString("android.title"))
        assertEquals("Berlin 4°, Regen. Schal", meldung()!!.extras.getCharSequence("android.text").toString())
        // The run notifies though morgen_an is unset, yet plans no morning run.
        assertNull(wartend(context, "morgen_hinweis"))
    }
}
