/*
 * Checks what OutfitWidget draws from the stored token and the cached heute file under
 * Robolectric: placing a widget with ShadowAppWidgetManager draws it, and alleZeichnen redraws the
 * placed ones. Tiles take their images from files in the image folder named by HeuteWorker's
 * dateiName, with the widget_leer drawable for parts without one, and a tap on the widget root
 * opens MainActivity.
 */
package me.evrevik.stil

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OutfitWidgetTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var widget: ShadowAppWidgetManager

    @Before
    fun einrichten() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        widget = shadowOf(AppWidgetManager.getInstance(context))
    }

    private fun text(ansicht: View, id: Int) = ansicht.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun zeichnetHinweiseOhneAnmeldungUndOhneStand() {
        val id = widget.createWidget(OutfitWidget::class.java, R.layout.outfit_widget)
        // With no token the hint asks to sign in.
        assertTrue(text(widget.getViewFor(id), R.id.hinweis).startsWith("Melde dich"))

        StilStand.INSTANCE.prefs(context).edit().putString("token", "t").commit()
        OutfitWidget.alleZeichnen(context)
        val ansicht = widget.getViewFor(id)
        // With a token but no cached file the hint changes and the tiles are hidden.
        assertTrue(text(ansicht, R.id.hinweis).startsWith("Öffne"))
        assertEquals(View.GONE, ansicht.findViewById<View>(R.id.teil1)!!.visibility)
    }

    @Test
    fun zeichnetDasOutfitUndOeffnetDieApp() {
        StilStand.INSTANCE.prefs(context).edit().putString("token", "t").commit()
        StilStand.INSTANCE.heuteDatei(context).writeText("""{"datum": "2026-12-17", "ort": "Berlin",
            "temp": 3.4, "temp_max": 7.6, "regen": true, "hinweis": "Schal mitnehmen",
            "teile": [{"slot": "schuhe", "name": "Stiefel", "bild": "s.png"},
                      {"slot": "bottom", "name": "Jeans"},
                      {"slot": "outerwear", "name": "Mantel", "bild": "/m.png"}]}""")
        val werker: HeuteWorker.Companion = HeuteWorker.Companion
        // Local copies exist only for s.png and /m.png; Jeans has none.
        for (bild in listOf("s.png", "/m.png")) {
            File(StilStand.INSTANCE.bildOrdner(context), werker.dateiName(bild))
                .writeBytes(javaClass.getResourceAsStream("/bild.png")!!.readBytes())
        }

        val ansicht = widget.getViewFor(widget.createWidget(OutfitWidget::class.java, R.layout.outfit_widget))
        assertEquals("Donnerstag, 17. Dezember", text(ansicht, R.id.datum))
        // 3.4 and 7.6 round to 3° and 8°, and regen adds nothing to this line.
        assertEquals("Berlin 3°, bis 8°", text(ansicht, R.id.wetter))
        assertEquals("Schal mitnehmen", text(ansicht, R.id.hinweis))
        val kacheln = listOf(R.id.teil1, R.id.teil2, R.id.teil3).map { ansicht.findViewById<ImageView>(it)!! }
        // Tiles run outerwear, bottom, schuhe regardless of JSON order, with the names as content
        // descriptions.
        assertEquals(listOf("Mantel", "Jeans", "Stiefel"), kacheln.map { it.contentDescription })
        // -1 marks a drawable not made from a resource, here the loaded file; the middle tile
        // shows the placeholder.
        assertEquals(listOf(-1, R.drawable.widget_leer, -1), kacheln.map { shadowOf(it.drawable).createdFromResId })
        // Three parts leave the fourth tile hidden.
        assertEquals(View.GONE, ansicht.findViewById<View>(R.id.teil4)!!.visibility)

        ansicht.findViewById<View>(R.id.widget_wurzel)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }
}
