/*
 * Provides the app's stored settings from one private SharedPreferences file, plus the locations
 * of the cached day file and the widget picture folder in the app's files directory. Getters fall
 * back to defaults when a key has never been set.
 */
package me.evrevik.stil;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class StilStand {

    private static final String DATEI = "stilanker_nativ";

    public static final StilStand INSTANCE = new StilStand();

    private StilStand() {}

    public final String basis(Context context) {
        // This stays null until configured; HeuteWorker treats a null here or in token as not set
        // up.
        return prefs(context).getString("basis", null);
    }

    /** Ordner für die Widget-Bilder; wird bei Bedarf angelegt. */
    public final File bildOrdner(Context context) {
        File ordner = new File(context.getFilesDir(), "widget");
        // The result of mkdirs is ignored; it also returns false when the folder already exists.
        ordner.mkdirs();
        return ordner;
    }

    public final File heuteDatei(Context context) {
        return new File(context.getFilesDir(), "heute.json");
    }

    public final int minute(Context context) {
        return prefs(context).getInt("minute", 0);
    }

    public final boolean morgenAn(Context context) {
        // This is off by default, so scheduled runs post nothing until it is enabled, unless a
        // probe run forces it.
        return prefs(context).getBoolean("morgen_an", false);
    }

    public final SharedPreferences prefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(DATEI, 0);
    }

    public final int stunde(Context context) {
        // Together with minute, an unset time means 7:00.
        return prefs(context).getInt("stunde", 7);
    }

    public final String token(Context context) {
        return prefs(context).getString("token", null);
    }
}
