/*
 * When the confirmation is accepted, it posts the query and then runs FaturaPesinAktarimKontrol on
 * the invoice's UI thread.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class FaturaPesinAktarimOnay (val query: BtQuery, val fatura: Fatura): BtMesEventListener {
    override fun BtMesTamamClick() {
        query.Post()
        fatura.runOnUiThread(FaturaPesinAktarimKontrol(this))
    }

}
