/*
 * Runs the transfer-and-print steps on the calling thread without checking the connection. It
 * starts progress, transfers the document, then a new thread waits for the AnlıkAktarım flag
 * before printing.
 */
package com.obvatia.atikerp10

import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.bitekmobil.KayitliVeriBool
import kotlinx.coroutines.runBlocking

class FaturaPesinTamamlamaAction2 : Runnable {
    private var fatura: Fatura? = null

    constructor(owner: Fatura?) {
        fatura = owner
    }

    override fun run() {
        fatura!!.ProgressStart(fatura!!.belgeMesajBul())
        val evrakVeBelgeNo =
            belgeAktar(ASFatPrm.Rec_BelgeSB, ASFatPrm.Rec_BelgeHR, true, fatura!!.mobUID)

        // Nothing here resets the flag, so a true value already saved ends the wait at once.
        Thread {
            runBlocking {
                while (!KayitliVeriBool("AnlıkAktarım")) {
                    Thread.sleep(50) // poll the transfer flag every 50 ms
                }
                fatura!!.FaturaKasaPosFaturaYazdir("Fatura", evrakVeBelgeNo)
            }
        }.start()
    }
}
