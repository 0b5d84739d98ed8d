package me.evrevik.stil

import android.app.Activity
import android.os.Bundle

/**
 * Start der App und Ziel der Widget- und Meldungs-Taps. Übernimmt die Einstellungen, die Anmeldung
 * und Einstellungen als Extras mitgeben, plant den Morgen und frischt ein platziertes Widget auf.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        // Only the settings handed in are stored; the others keep their values.
        val neu = StilStand.INSTANCE.prefs(this).edit()
        for (name in listOf("basis", "token")) if (extras.containsKey(name)) neu.putString(name, extras.getString(name))
        if (extras.containsKey("morgen_an")) neu.putBoolean("morgen_an", extras.getBoolean("morgen_an"))
        for (name in listOf("stunde", "minute")) if (extras.containsKey(name)) neu.putInt(name, extras.getInt(name))
        neu.apply()

        Planer.morgenPlanen(this)
        // A probe run notifies whether or not a widget is placed.
        val probe = extras.getBoolean("probe")
        if (probe || Planer.widgetDa(this)) Planer.widgetJetzt(this, melden = probe)
    }
}
