package me.evrevik.stil

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID

/** Der wartende Lauf des eindeutigen Namens [name], oder null, wenn keiner wartet. */
fun wartend(context: Context, name: String): WorkSpec? {
    val info = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
        .singleOrNull { it.state == WorkInfo.State.ENQUEUED } ?: return null
    return WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(info.id.toString())
}

/** Lässt den wartenden Lauf [name] laufen, wie es der Planer des Geräts täte: Frist und Netz sind da. */
fun laufen(context: Context, name: String) = laufen(context, UUID.fromString(wartend(context, name)!!.id))

/** Lässt den Lauf [id] laufen: Frist und Netz sind da. */
fun laufen(context: Context, id: UUID) {
    val treiber = WorkManagerTestInitHelper.getTestDriver(context)!!
    treiber.setInitialDelayMet(id)
    treiber.setAllConstraintsMet(id)
}
