/*
 * Shows a progress message and gathers SB and HR documents with belgeAktar on the calling thread.
 * It then runs AktarimIslemi on that list in a new thread.
 */
package com.obvatia.atikerp10

import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.belgeAktar

class FaturaPesinAktarimBaslat(val kontrol: FaturaPesinAktarimKontrol): Runnable {
    override fun run() {
        kontrol.onay.fatura.ProgressStart(kontrol.onay.fatura.belgeMesajBul())
        val liste = belgeAktar(ASFatPrm.Rec_BelgeSB,ASFatPrm.Rec_BelgeHR,true,kontrol.onay.fatura.mobUID)
        Thread(AktarimIslemi(this,liste)).start()
    }
}
