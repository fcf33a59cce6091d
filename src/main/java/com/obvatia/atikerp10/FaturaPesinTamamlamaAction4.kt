/*
 * Chains cash-sale completion as runnables: Step1 stores the transfer flag as false and posts
 * Step2 to the UI thread, which shows progress, runs belgeAktar and starts Step3 on a new thread
 * with its result.
 */
package com.obvatia.atikerp10

import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.bitekmobil.VeriKaydetBool

// peşin satış tamamlamanın adımları: aktarım bayrağı (Step1), belge aktarımı (Step2),
// aktarımın bitmesini bekleyip fatura çıktısı (FaturaPesinTamamlamaAction4Step3)
class FaturaPesinTamamlamaAction4(val owner: Fatura?) : Runnable {
    override fun run() = FaturaPesinTamamlamaAction4Step1(this).run()
}

class FaturaPesinTamamlamaAction4Step1(val owner: FaturaPesinTamamlamaAction4?) : Runnable {
    override fun run() {
        // Stored as false before Step2 is posted, so any true read afterwards was set after this
        // point.
        VeriKaydetBool(false, "AnlıkAktarım")
        owner!!.owner!!.runOnUiThread(FaturaPesinTamamlamaAction4Step2(this))
    }
}

class FaturaPesinTamamlamaAction4Step2(val owner: FaturaPesinTamamlamaAction4Step1?) : Runnable {
    override fun run() {
        val fatura = owner!!.owner!!.owner!!
        fatura.ProgressStart(fatura.belgeMesajBul())
        // belgeAktar runs on the UI thread here, so the new thread starts only after it returns.
        Thread(FaturaPesinTamamlamaAction4Step3(this, belgeAktar(ASFatPrm.Rec_BelgeSB, ASFatPrm.Rec_BelgeHR, true, fatura.mobUID))).start()
    }
}
