/*
 * Small Runnables, each doing one screen step of a grid load for BtGridOpenTask: clearing,
 * building the header, adding row-number labels, cells and finished rows to the body table,
 * setting column widths and building the page bar. Each holds only the references its step needs
 * and touches views, so it has to be posted to the UI thread, where the steps run in the order
 * they were sent.
 */
package com.obvatia.BitekTools

import android.widget.TableRow

// BtGridOpenTask'ın ekrana işlediği adımlar (ekranın iş parçacığında, gönderildikleri sırayla çalışır)

// başlangıçta ve sonuç boşsa: tablo temizlenir
internal class TemizleRunnable(private val task: BtGridOpenTask) : Runnable {
    override fun run() = task.grid.Temizle()
}

internal class BaslikKurRunnable(private val task: BtGridOpenTask) : Runnable {
    override fun run() = task.grid.BaslikKur()
}

// satırın sıra numarası
internal class SatirNoEkleRunnable(private val rw: TableRow, private val lbl: BtLabel) : Runnable {
    override fun run() = rw.addView(lbl)
}

// satırın bir hücresi; dokunuş satırı seçer
internal class HucreEkleRunnable(private val task: BtGridOpenTask, private val lbl: BtLabel, private val satir: Int, private val rw: TableRow) : Runnable {
    override fun run() {
        // The row index satir is captured for each cell, so a touch on any cell passes its own row
        // and label to HucreTiklandi.
        lbl.setOnClickListener { task.grid.HucreTiklandi(satir, lbl) }
        rw.addView(lbl)
    }
}

internal class SatirEkleRunnable(private val task: BtGridOpenTask, private val rw: TableRow) : Runnable {
    override fun run() = task.grid.govdeTablo.addView(rw)
}

internal class GenislikVerRunnable(private val task: BtGridOpenTask) : Runnable {
    override fun run() = task.grid.GenislikVer()
}

internal class SayfaCubuguKurRunnable(private val task: BtGridOpenTask) : Runnable {
    override fun run() = task.grid.SayfaCubuguKur()
}
