package com.obvatia.atikerp10

import android.content.Intent
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext

internal class TamamlaCloseRunnable(private val host: TamamlaCloseAction) : Runnable {
    override fun run() {
        // Replaces the current Fatura with a new instance, then stops the progress indicator.
        val intent = Intent(appContext, Fatura::class.java)
        host.action.fatura.finish()
        host.action.fatura.startActivity(intent)
        host.action.fatura.ProgressStop()
    }
}

// tamamlama sorusunun cevabı: belge sorgusu ve ekranı
interface FisTamamlaAction {
    val fatura: Fatura
    val query: BtQuery
}

// risk limiti aşımında belgeyi durduran mesajın dinleyicisi
interface TamamlaCloseAction {
    val action: FisTamamlaAction
}
