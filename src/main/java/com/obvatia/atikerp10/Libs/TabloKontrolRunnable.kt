/*
 * UI-thread Runnable that zeroes the host form's progress and restarts it for table checks. The
 * count is read from the shared IntRef when the Runnable runs, so later changes to it apply.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext
import kotlin.jvm.internal.Ref

class TabloKontrolRunnable(private val tabloKontrolCount: Ref.IntRef) : Runnable {
    override fun run() {
        (appContext!! as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext!! as BtAltForm).PercentProgressReset("Tablolar Kontrol Ediliyor...", tabloKontrolCount.element)
    }
}
