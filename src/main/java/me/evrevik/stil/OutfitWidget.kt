/*
 * Draws the home-screen outfit widget from a JSON file and image files already on the device,
 * without network access. onUpdate first draws every widget instance through alleZeichnen and then
 * asks Planer for an immediate fetch. onEnabled and onDisabled start and stop the periodic fetch
 * as the first widget appears and the last one disappears. alleZeichnen reads the stored JSON,
 * formats its date and weather line, orders its parts by slot and fills up to four image views.
 * When there is no data or no token, it shows a hint text instead. wetterZeile and geordnet are
 * not private, so other callers can reuse the same formatting and ordering.
 */
package me.evrevik.stil

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.RemoteViews

import java.io.File
import java.util.Calendar

import org.json.JSONObject

/** Zeichnet das Widget selbst – billig und ohne Netz. Bilder liegen schon da,
 * geholt hat sie der Weckdienst. */
class OutfitWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Drawing from local files comes first, so the widget shows the stored state without
        // waiting for the fetch enqueued below.
        alleZeichnen(context)
        // Beim Aufspielen einmal gleich holen, nicht erst beim nächsten Takt.
        Planer.widgetJetzt(context)
    }

    /**
     * Android calls onEnabled when the first instance of this widget is placed and onDisabled when
     * the last one is removed, so the periodic fetch exists only while a widget does.
     */
    override fun onEnabled(context: Context) { Planer.taktStarten(context) }
    override fun onDisabled(context: Context) { Planer.taktStoppen(context) }

    companion object {
        /**
         * There are four image slots, so parts beyond the fourth after sorting are never drawn.
         */
        private val BILDER = intArrayOf(R.id.teil1, R.id.teil2, R.id.teil3, R.id.teil4)
        /**
         * Position in this list is the sort key used by geordnet, and slots not listed sort after
         * all of these.
         */
        internal val REIHE = listOf("outerwear", "schicht2", "oberteil", "kleid", "bottom", "schuhe")
        /**
         * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar counts Sunday as 1.
         */
        private val TAGE = listOf("Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag")
        /**
         * Indexed directly by Calendar.MONTH, which is zero-based.
         */
        private val MONATE = listOf("Januar", "Februar", "März", "April", "Mai", "Juni",
            "Juli", "August", "September", "Oktober", "November", "Dezember")

        private fun datumText(obj: JSONObject): String {
            val datum = Calendar.getInstance()
            val datumText = obj.optString("datum")
            // Year, month and day are read at fixed positions (characters 0–3, 5–6 and 8–9), and
            // the separators are not checked. All three are parsed before set is called, so one
            // non-numeric field leaves the date entirely at today.
            if (datumText.length >= 10) {
                try {
                    datum.set(
                        datumText.substring(0, 4).toInt(),
                        datumText.substring(5, 7).toInt() - 1,
                        datumText.substring(8, 10).toInt()
                    )
                } catch (_: NumberFormatException) {}
            } else if (obj.optString("fuer") == "morgen") {
                // This applies only when no usable datum string exists, and add rolls over month
                // and year ends.
                datum.add(Calendar.DAY_OF_YEAR, 1)
            }
            // Produces the German weekday, then the day number followed by a period, then the
            // German month name.
            return "${TAGE[datum.get(Calendar.DAY_OF_WEEK) - 1]}, " +
                "${datum.get(Calendar.DAY_OF_MONTH)}. ${MONATE[datum.get(Calendar.MONTH)]}"
        }

        /** Eine gleichmäßige Kachel breit, damit es nicht matscht. */
        private fun klein(datei: File, breit: Int = 220): Bitmap? {
            // A missing file yields null, which the caller replaces with the placeholder drawable.
            if (!datei.exists()) return null
            val pass = BitmapFactory.Options()
            // The first pass reads only the dimensions, without allocating pixels.
            pass.inJustDecodeBounds = true
            BitmapFactory.decodeFile(datei.path, pass)
            var f = 1
            // Doubles the sample size while both halved dimensions stay at least breit. For a
            // 1000×800 image and breit 220: at f=1 the halves are 500 and 400, both fit, so f
            // becomes 2. At f=2 the halves are 250 and 200, and 200 is too small, so the image
            // decodes at 500×400. If the size could not be read, the loop never runs and f stays
            // 1.
            while (pass.outWidth / (f * 2) >= breit && pass.outHeight / (f * 2) >= breit) f *= 2
            return BitmapFactory.decodeFile(datei.path, BitmapFactory.Options().apply { inSampleSize = f })
        }

        /** Temperatur fest, Regen nur wenn’s regnet und gewünscht ist. */
        fun wetterZeile(obj: JSONObject, mitRegen: Boolean = true): String {
            val teile = mutableListOf<String>()
            val ort = obj.optString("ort")
            if (obj.has("temp") && !obj.isNull("temp")) {
                // Math.round on a double returns a Long, so the temperature always shows as a
                // whole number.
                var temp = "${Math.round(obj.optDouble("temp"))}°"
                if (obj.has("temp_max") && !obj.isNull("temp_max")) {
                    val hoch = Math.round(obj.optDouble("temp_max"))
                    // The maximum is compared against the rounded current temperature. With temp
                    // 12.4 and temp_max 15.6, the values round to 12 and 16, the gap of 4 reaches
                    // 3, and the result is "12°, bis 16°". A gap of 2 or less adds nothing.
                    if (hoch - Math.round(obj.optDouble("temp")) >= 3) {
                        temp += ", bis $hoch°"
                    }
                }
                // The place name prefixes the temperature only when it is present. Without temp,
                // the place is left out as well.
                teile += if (ort.isBlank()) temp else "$ort $temp"
            }
            val regen = obj.opt("regen")
            // regen may be a boolean flag or a ready-made text. A false value or any other type
            // adds nothing.
            if (mitRegen) when {
                regen is Boolean && regen -> teile += "Regen"
                regen is String && regen.isNotBlank() -> teile += regen
            }
            // Returns an empty string when neither temperature nor rain applied.
            return teile.joinToString(", ")
        }

        fun geordnet(obj: JSONObject): List<JSONObject> {
            // A missing or non-array teile value gives an empty list.
            val liste = obj.optJSONArray("teile") ?: return emptyList()
            // Array entries that are not JSON objects are dropped.
            val teile = (0 until liste.length()).mapNotNull { liste.optJSONObject(it) }
            // Unknown or missing slots get 99 and go last. sortedBy is stable, so parts with equal
            // keys keep their array order.
            return teile.sortedBy { REIHE.indexOf(it.optString("slot")).let { i -> if (i < 0) 99 else i } }
        }

        /**
         * Redraws every instance of this widget at once with one shared RemoteViews, and returns
         * early when no widget is placed.
         */
        fun alleZeichnen(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, OutfitWidget::class.java))
            if (ids.isEmpty()) return

            val rahmen = RemoteViews(context.packageName, R.layout.outfit_widget)
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
            // FLAG_UPDATE_CURRENT updates the existing PendingIntent for request code 1 instead of
            // creating another one.
            val zurApp = PendingIntent.getActivity(
                context, 1,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            rahmen.setOnClickPendingIntent(R.id.widget_wurzel, zurApp)

            // Any read or parse failure counts as no data, so a corrupt file shows the hint
            // instead of crashing the widget.
            val stand = try {
                val datei = StilStand.INSTANCE.heuteDatei(context)
                if (datei.exists()) JSONObject(datei.reader().use { it.readText() }) else null
            } catch (e: Exception) { null }

            val verbunden = StilStand.INSTANCE.token(context) != null

            // Without data or without a token, the widget shows today's date, blank weather and a
            // hint that depends on the login state, and it hides all images.
            if (stand == null || !verbunden) {
                // An empty object has no datum, so this always shows the current day.
                rahmen.setTextViewText(R.id.datum, datumText(JSONObject()))
                rahmen.setTextViewText(R.id.wetter, "")
                rahmen.setTextViewText(
                    R.id.hinweis,
                    if (verbunden) "Öffne Stilanker, dann liegt hier dein Outfit."
                    else "Melde dich in Stilanker an."
                )
                rahmen.setViewVisibility(R.id.hinweis, View.VISIBLE)
                BILDER.forEach { rahmen.setViewVisibility(it, View.GONE) }
                manager.updateAppWidget(ids, rahmen)
                return
            }

            rahmen.setTextViewText(R.id.datum, datumText(stand))
            // Rain is left out here, so the widget line shows only place and temperature.
            rahmen.setTextViewText(R.id.wetter, wetterZeile(stand, mitRegen = false))
            val hinweis = stand.optString("hinweis")
            rahmen.setTextViewText(R.id.hinweis, hinweis)
            // GONE removes the hint view from the layout when the data carries no hint.
            rahmen.setViewVisibility(R.id.hinweis, if (hinweis.isBlank()) View.GONE else View.VISIBLE)

            val geordnet = geordnet(stand)
            val ordner = StilStand.INSTANCE.bildOrdner(context)
            // Typed, so that Companion names HeuteWorker's field and not its nested class.
            val werker: HeuteWorker.Companion = HeuteWorker.Companion
            // Each view takes the part at its sorted index. A view with no part is hidden, and a
            // part without a loadable image gets the placeholder drawable. The part's name becomes
            // the view's content description.
            BILDER.forEachIndexed { i, ansichtId ->
                val teil = geordnet.getOrNull(i)
                val name = werker.bildVon(teil)
                // An empty name skips the file lookup and leaves bild null.
                val bild = if (name.isEmpty()) null else klein(File(ordner, werker.dateiName(name)))
                when {
                    teil == null -> rahmen.setViewVisibility(ansichtId, View.GONE)
                    else -> {
                        rahmen.setViewVisibility(ansichtId, View.VISIBLE)
                        if (bild != null) rahmen.setImageViewBitmap(ansichtId, bild)
                        else rahmen.setImageViewResource(ansichtId, R.drawable.widget_leer)
                        rahmen.setContentDescription(ansichtId, teil.optString("name"))
                    }
                }
            }
            manager.updateAppWidget(ids, rahmen)
        }
    }
}
