/*
 * Schedules background runs of HeuteWorker through WorkManager under three unique work names, so
 * each kind of run replaces or keeps only its own kind. morgenPlanen sets one delayed run at a
 * stored hour and minute. taktStarten and taktStoppen manage a three-hourly periodic run, and
 * widgetJetzt queues an immediate run. Every request needs a connected network, and the requests
 * differ in timing and in the melden and probe input flags.
 */
package me.evrevik.stil

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Plant den Weckdienst. */
object Planer {

    /**
     * Each unique name identifies one kind of run, so enqueue and cancel calls affect only that
     * kind.
     */
    private const val MORGEN = "morgen_hinweis"
    private const val TAKT = "widget_takt"
    private const val SOFORT = "widget_sofort"

    /**
     * Shared by all requests, so a run waits until a network connection exists.
     */
    private val mitNetz = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun morgenPlanen(context: Context) {
        val manager = WorkManager.getInstance(context)
        // Switching the morning run off also cancels any run already pending.
        if (!StilStand.INSTANCE.morgenAn(context)) { manager.cancelUniqueWork(MORGEN); return }

        val jetzt = Calendar.getInstance()
        // The target is today at the stored hour and minute, with seconds cleared. At 07:59:30
        // with a target of 08:00, the target is only 30 s ahead, within the one-minute margin, so
        // it moves to tomorrow and the delay becomes about 24 hours.
        val ziel = (jetzt.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, StilStand.INSTANCE.stunde(context))
            set(Calendar.MINUTE, StilStand.INSTANCE.minute(context))
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // Liegt der Zeitpunkt höchstens eine Minute voraus, gilt erst morgen.
            if (timeInMillis <= jetzt.timeInMillis + 60_000L) add(Calendar.DAY_OF_YEAR, 1)
        }
        // The delay is the millisecond gap to the target. A failed run is retried after linear
        // backoff starting at 10 minutes.
        val anfrage = OneTimeWorkRequestBuilder<HeuteWorker>()
            .setInitialDelay(ziel.timeInMillis - jetzt.timeInMillis, TimeUnit.MILLISECONDS)
            .setConstraints(mitNetz)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
            .setInputData(workDataOf("melden" to true))
            .build()
        // REPLACE, nicht KEEP: der neue Zeitpunkt muss greifen.
        manager.enqueueUniqueWork(MORGEN, ExistingWorkPolicy.REPLACE, anfrage)
    }

    fun taktStarten(context: Context) {
        val anfrage = PeriodicWorkRequestBuilder<HeuteWorker>(3, TimeUnit.HOURS)
            .setConstraints(mitNetz)
            .build()
        // KEEP leaves an existing periodic run and its timing untouched, so calling this again
        // does not restart the three-hour cycle.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            TAKT, ExistingPeriodicWorkPolicy.KEEP, anfrage
        )
    }

    /**
     * Returns the Operation so callers can wait on the cancellation, and onDisabled ignores it.
     */
    fun taktStoppen(context: Context): Operation =
        WorkManager.getInstance(context).cancelUniqueWork(TAKT)

    /** Steht überhaupt ein Widget auf dem Bildschirm? */
    fun widgetDa(context: Context): Boolean =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, OutfitWidget::class.java)).isNotEmpty()

    /**
     * Holt das Outfit jetzt, statt auf den nächsten Takt zu warten. Wartet auf Netz und
     * ersetzt einen schon geplanten Lauf.
     */
    fun widgetJetzt(context: Context, melden: Boolean = false) {
        // Both flags receive the same value, so probe is set exactly when melden is. The call from
        // onUpdate uses the default, which is false.
        val anfrage = OneTimeWorkRequestBuilder<HeuteWorker>()
            .setConstraints(mitNetz)
            .setInputData(workDataOf(
                "melden" to melden,
                "probe" to melden,
            ))
            .build()
        // With REPLACE, rapid repeated calls leave only the newest request pending under this
        // name.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SOFORT, ExistingWorkPolicy.REPLACE, anfrage
        )
    }
}
