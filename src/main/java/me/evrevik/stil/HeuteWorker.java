/*
 * Fetches the day's outfit data from the configured server in the background, caches it, and
 * refreshes every outfit widget. doWork reads the server base and token through StilStand, loads
 * the JSON with holen and writes it to the cached file. bilderHolen then downloads the pictures of
 * the first four ordered items into the picture folder. After the widgets are redrawn, a run
 * flagged "melden" can post a notification through melden and schedule the next morning. Picture
 * downloads are keyed by a hash-derived file name, and their ETags are stored in the shared
 * preferences.
 */
package me.evrevik.stil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker.Result;

import kotlin.collections.ArraysKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

public final class HeuteWorker extends Worker {

    /**
     * The ID is fixed, so each posted notification replaces the previous one instead of stacking.
     */
    public static final int MELDUNG_ID = 7;
    /**
     * The same ID serves both for creating the channel and for the API 26+ builder, so the two
     * must stay equal.
     */
    public static final String KANAL = "morgen";
    /**
     * Holds the helpers bildVon and dateiName, which bilderHolen uses to turn an item into a
     * stable local file name.
     */
    public static final Companion Companion = new Companion();

    public HeuteWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            // "melden" kommt vom geplanten Lauf, "probe" von einem Probelauf.
            boolean melden = getInputData().getBoolean("melden", false);
            boolean probe = getInputData().getBoolean("probe", false);

            String basis = StilStand.INSTANCE.basis(context);
            String token = StilStand.INSTANCE.token(context);
            // Returning success here means WorkManager does not retry an unconfigured app; the
            // widgets are still drawn from whatever is already on disk.
            if (basis == null || token == null) {
                // Noch nicht eingerichtet: das Widget trotzdem zeichnen.
                OutfitWidget.Companion.alleZeichnen(context);
                return Result.success();
            }

            JSONObject heute;
            try {
                heute = holen(basis, token);
            } catch (Exception e) {
                // Beim Meldungslauf bis zu dreimal erneut versuchen.
                if (melden && getRunAttemptCount() < 3) return Result.retry();
                heute = null;
            }
            // heute is also null when the server answered 404, which leaves the cached file and
            // pictures untouched.
            if (heute != null) {
                File datei = StilStand.INSTANCE.heuteDatei(context);
                // The JSON is written and the pictures fetched before alleZeichnen below, so the
                // redraw runs after both are on disk.
                try (FileOutputStream ausgang = new FileOutputStream(datei)) {
                    ausgang.write(heute.toString().getBytes(StandardCharsets.UTF_8));
                }
                bilderHolen(context, basis, token, heute);
            }
            OutfitWidget.Companion.alleZeichnen(context);

            if (melden) {
                // A probe run notifies even when the morning setting is off, but only if data
                // arrived.
                if (heute != null && (StilStand.INSTANCE.morgenAn(context) || probe)) melden(context, heute);
                // Ein Probelauf plant den nächsten Morgen nicht neu.
                if (!probe) Planer.INSTANCE.morgenPlanen(context);
            }
            return Result.success();
        } catch (IOException e) {
            // An IOException from writing the cache file leaves doWork unchecked instead of
            // producing a Result.
            throw sneakyThrow(e);
        }
    }

    /** Lädt /api/heute; null, wenn der Server 404 meldet. */
    private JSONObject holen(String basis, String token) throws IOException, JSONException {
        HttpURLConnection verbindung = (HttpURLConnection) new URL(basis + "/api/heute").openConnection();
        verbindung.setConnectTimeout(15000);
        verbindung.setReadTimeout(20000);
        verbindung.setRequestProperty("X-Stil-Token", token);
        try {
            int status = verbindung.getResponseCode();
            // 404: nichts vorhanden.
            if (status == 404) return null;
            // Statuses of 400 and above other than 404 throw; doWork catches this like a network
            // error and may retry.
            if (status >= 400) throw new IllegalStateException("HTTP " + status);
            InputStream eingang = verbindung.getInputStream();
            String text = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(eingang, StandardCharsets.UTF_8), 8192));
            return new JSONObject(text);
        } finally {
            // The finally also runs on the early 404 return, so the connection is always released.
            verbindung.disconnect();
        }
    }

    /** Lädt die Bilder der ersten vier Stücke in den Bildordner. Schlägt ein
     *  Bild fehl, bleibt die bisherige Datei stehen. */
    private void bilderHolen(Context context, String basis, String token, JSONObject heute)
            throws UnsupportedEncodingException {
        List<JSONObject> wahl = OutfitWidget.Companion.geordnet(heute);
        SharedPreferences prefs = StilStand.INSTANCE.prefs(context);
        File mappe = StilStand.INSTANCE.bildOrdner(context);
        // File names to keep; anything in the folder not listed here is deleted at the end.
        Set<String> behalten = new LinkedHashSet<>();

        // Nur die ersten vier Stücke.
        List<JSONObject> erste = wahl.subList(0, Math.min(4, wahl.size()));
        for (JSONObject stueck : erste) {
            String link = Companion.bildVon(stueck);
            // An item without a picture adds nothing to behalten, so its old file is removed in
            // the cleanup.
            if (link.length() == 0) continue;
            String dateiName = Companion.dateiName(link);
            behalten.add(dateiName);
            File ziel = new File(mappe, dateiName);

            // The token goes both in the header and, URL-encoded, in the query for server-relative
            // links.
            String token2 = URLEncoder.encode(token, "UTF-8");
            String adresse;
            // Example: "/b/a.jpg" becomes basis + "/b/a.jpg?t=TOKEN", "/b?x=1" gets "&t=TOKEN",
            // and "a.jpg" becomes basis + "/bild?p=a.jpg&t=TOKEN". A full http link is used
            // unchanged, with the token in the header only.
            if (link.startsWith("http")) {
                adresse = link;
            } else if (link.startsWith("/")) {
                char trenner = link.indexOf('?') >= 0 ? '&' : '?';
                adresse = basis + link + trenner + "t=" + token2;
            } else {
                adresse = basis + "/bild?p=" + URLEncoder.encode(link, "UTF-8") + "&t=" + token2;
            }

            try {
                HttpURLConnection verbindung = (HttpURLConnection) new URL(adresse).openConnection();
                verbindung.setConnectTimeout(15000);
                verbindung.setReadTimeout(20000);
                verbindung.setRequestProperty("X-Stil-Token", token);
                // Mit dem gemerkten ETag schickt der Server ein unverändertes
                // Bild nicht erneut.
                String gemerkterEtag = prefs.getString("etag_" + dateiName, null);
                // The ETag is sent only while the file exists; otherwise a 304 answer would leave
                // no picture at all.
                if (gemerkterEtag != null && ziel.exists()) {
                    verbindung.setRequestProperty("If-None-Match", gemerkterEtag);
                }
                try {
                    // Any status but 200, including 304 Not Modified, keeps the existing file; the
                    // finally still disconnects.
                    if (verbindung.getResponseCode() != 200) continue;
                    // Writing to a ".tmp" file first keeps a failed stream from leaving a
                    // half-written picture under the real name. A leftover ".tmp" is not in
                    // behalten and is deleted below.
                    File schreiber = new File(mappe, dateiName + ".tmp");
                    try (InputStream eingang = verbindung.getInputStream();
                         FileOutputStream ausgang = new FileOutputStream(schreiber)) {
                        byte[] puffer = new byte[8192];
                        for (int n = eingang.read(puffer); n >= 0; n = eingang.read(puffer)) {
                            ausgang.write(puffer, 0, n);
                        }
                    }
                    schreiber.renameTo(ziel);
                    // If the response has no ETag, putString with null removes the key, so the
                    // next request sends no If-None-Match.
                    prefs.edit().putString("etag_" + dateiName, verbindung.getHeaderField("ETag")).apply();
                } finally {
                    verbindung.disconnect();
                }
            } catch (Exception ignoriert) {
                // Ein einzelnes Bild darf den Lauf nicht aufhalten.
            }
        }

        // Nicht mehr gebrauchte Dateien aus dem Bildordner entfernen.
        File[] alte = mappe.listFiles();
        if (alte != null) {
            for (File datei : alte) {
                // This also removes pictures of items beyond the fourth and stale ETag-less
                // leftovers, but not their "etag_" preference entries.
                if (!behalten.contains(datei.getName())) datei.delete();
            }
        }
    }

    private void melden(Context context, JSONObject heute) {
        NotificationManager verwalter = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel kanal =
                    new NotificationChannel(KANAL, "Morgenhinweis", NotificationManager.IMPORTANCE_DEFAULT);
            verwalter.createNotificationChannel(kanal);
        }
        // Sind Meldungen abgeschaltet, nichts tun.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;

        // The title lists the names of all ordered items, not only the four with downloaded
        // pictures; blank names are skipped.
        List<JSONObject> wahl = OutfitWidget.Companion.geordnet(heute);
        List<String> namen = new ArrayList<>();
        for (JSONObject stueck : wahl) {
            String name = stueck.optString("name");
            if (!StringsKt.isBlank(name)) namen.add(name);
        }
        if (namen.isEmpty()) return; // nichts zu sagen, nichts zu zeigen

        // Example: "fuer" = "morgen" with items "Jacke" and "Schal" gives the title "Morgen:
        // Jacke, Schal"; any other value gives the "Heute: " prefix.
        boolean morgen = "morgen".equals(heute.optString("fuer"));
        String titel = (morgen ? "Morgen: " : "Heute: ").concat(TextUtils.join(", ", namen));
        String hinweis = heute.optString("hinweis");
        List<String> zeilen = new ArrayList<>();
        // The weather line's second argument is false when the hint mentions "Regen". Blank parts
        // are dropped and the rest are joined with ". ".
        for (String zeile : Arrays.asList(new String[]{
                OutfitWidget.Companion.wetterZeile(heute, !hinweis.contains("Regen")),
                hinweis
        })) {
            if (!StringsKt.isBlank(zeile)) zeilen.add(zeile);
        }
        String text = TextUtils.join(". ", zeilen);

        // Antippen öffnet die App.
        Intent antippen = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is needed on newer Android versions, and FLAG_UPDATE_CURRENT reuses
        // request code 0 for every notification.
        PendingIntent ziel = PendingIntent.getActivity(
            context,
            0,
            antippen,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Titel und Text werden auf 5120 Zeichen gekürzt.
        CharSequence kurzTitel = titel.length() > 5120 ? titel.subSequence(0, 5120) : titel;
        CharSequence kurzText = text.length() > 5120 ? text.subSequence(0, 5120) : text;

        int sdk = Build.VERSION.SDK_INT;
        Notification.Builder meldung = sdk >= 26 ? new Notification.Builder(context, KANAL) : new Notification.Builder(context);
        meldung.setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_launcher_monochrome, 0)
            .setContent(null)
            .setTicker(null, null)
            .setVibrate(null)
            .setLights(0, 0, 0)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setDefaults(0)
            .setContentTitle(kurzTitel)
            .setContentText(kurzText)
            .setContentInfo(null)
            .setContentIntent(ziel)
            .setDeleteIntent(null)
            .setFullScreenIntent(null, false)
            .setNumber(0)
            .setProgress(0, 0, false);
        meldung.setLargeIcon((Icon) null);
        meldung.setSubText(null).setUsesChronometer(false).setPriority(0);
        meldung.setShowWhen(true);
        meldung.setLocalOnly(false);
        meldung.setGroup(null);
        meldung.setSortKey(null);
        meldung.setGroupSummary(false);
        meldung.setCategory(Notification.CATEGORY_REMINDER);
        meldung.setColor(-9745869); // #6b4a33
        meldung.setVisibility(0);
        meldung.setPublicVersion(null);
        meldung.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        meldung.setExtras(null);
        meldung.setRemoteInputHistory((CharSequence[]) null);
        if (sdk >= 26) {
            meldung.setBadgeIconType(Notification.BADGE_ICON_NONE);
            meldung.setSettingsText(null);
            meldung.setShortcutId(null);
            meldung.setTimeoutAfter(0);
            meldung.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // Ton, Licht und Vibration regelt der Kanal.
            if (!TextUtils.isEmpty(KANAL)) {
                meldung.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdk >= 29) {
            meldung.setAllowSystemGeneratedContextualActions(true);
            meldung.setBubbleMetadata(null);
        }
        // Constructing the style with the builder attaches it, so the expanded notification shows
        // the full shortened text rather than one line.
        new Notification.BigTextStyle(meldung).setBigContentTitle(null).bigText(kurzText);
        Notification fertig = meldung.build();
        Bundle extras = fertig.extras;
        if (extras != null) {
            // The marker names the androidx compat BigTextStyle template in the extras of the
            // built notification.
            extras.putString("androidx.core.app.extra.COMPAT_TEMPLATE",
                    "androidx.core.app.NotificationCompat$BigTextStyle");
        }
        try {
            // The notification permission can be missing at posting time even though
            // areNotificationsEnabled was checked above.
            NotificationManagerCompat.from(context).notify(MELDUNG_ID, fertig);
        } catch (SecurityException ignoriert) {
            // Keine Berechtigung für Meldungen.
        }
    }

    /** Wirft eine geprüfte Ausnahme ungeprüft weiter. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {}

        private static CharSequence hex(byte b) {
            // Each byte becomes two lowercase hex digits; for a Byte argument, a negative value
            // such as -1 formats as "ff".
            return String.format("%02x", b);
        }

        /** Bildpfad eines Stücks, oder leer. */
        public final String bildVon(JSONObject stueck) {
            // The explicit isNull check matters because optString on a JSON null returns the text
            // "null" rather than "".
            if (stueck == null || stueck.isNull("bild")) return "";
            return stueck.optString("bild");
        }

        /** Fester Dateiname aus den ersten 16 Hex-Zeichen des SHA-1 des Bildpfads. */
        public final String dateiName(String bild) {
            try {
                MessageDigest hash = MessageDigest.getInstance("SHA-1");
                byte[] bytes = bild.getBytes(StandardCharsets.UTF_8);
                return StringsKt.take(ArraysKt.joinToString(hash.digest(bytes), "", "", "", -1, "...", b -> hex(b)), 16).concat(".img");
            } catch (Exception e) {
                // A missing SHA-1 algorithm surfaces as an unchecked throw.
                throw sneakyThrow(e);
            }
        }
    }
}
