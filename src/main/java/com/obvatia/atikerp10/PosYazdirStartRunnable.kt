/*
 * Run on the UI thread, this disables the invoice print button and starts the wait progress.
 */
package com.obvatia.atikerp10

import android.widget.Button

class PosYazdirStartRunnable(
    private val owner: PosYazdirRunnable
) : Runnable {
    override fun run() {
        owner.fatura.findViewById<Button>(R.id.BtnFaturaYazdir).isEnabled = false
        owner.fatura.ProgressStart("Lütfen Bekleyiniz..")
    }
}
