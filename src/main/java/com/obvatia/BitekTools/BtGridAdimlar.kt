package com.obvatia.BitekTools

import android.widget.TableRow

// BtGridOpenTask'ın ekrana işlediği adımlar (ekranın iş parçacığında, gönderildikleri sırayla çalışır)

// başlangıçta ve sonuç boşsa: tablo temizlenir
internal class openStep1(private val task: BtGridOpenTask) : Runnable {
    override fun run() = task.grid.Temizle()
}

internal typealias openStep3 = openStep1

internal class openStep6(private val task: BtGridOpenTask) : Runnable {
    override fun run() = task.grid.BaslikKur()
}

// satırın sıra numarası
internal class openStep7(private val rw: TableRow, private val lbl: BtLabel) : Runnable {
    override fun run() = rw.addView(lbl)
}

// satırın bir hücresi; dokunuş satırı seçer
internal class openStep8(private val task: BtGridOpenTask, private val lbl: BtLabel, private val satir: Int, private val rw: TableRow) : Runnable {
    override fun run() {
        lbl.setOnClickListener { task.grid.HucreTiklandi(satir, lbl) }
        rw.addView(lbl)
    }
}

internal class openStep9(private val task: BtGridOpenTask, private val rw: TableRow) : Runnable {
    override fun run() = task.grid.govdeTablo.addView(rw)
}

internal class openStep11(private val task: BtGridOpenTask) : Runnable {
    override fun run() = task.grid.GenislikVer()
}

internal class openStep12(private val task: BtGridOpenTask) : Runnable {
    override fun run() = task.grid.SayfaCubuguKur()
}
