/*
 * Answers the transfer question asked after the document was left incomplete, with the same effect
 * as TransferConfirmListener: no sets BELGE_DURUM to "Y" and yes sets it to "H". Both answers then
 * post belgeQ and restart HizliFatura.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.BtMesEventListener

class TransferRejectListener(val parent: FisTamamlaListener): BtMesEventListener
{
    override fun BtMesHayirClick() {
        parent.belgeQ.FieldByName("BELGE_DURUM").AsString = "Y"
        parent.belgeQ.Post()
        parent.fatura.runOnUiThread(RestartAfterSaveRunnable(parent))
    }

    override fun BtMesEvetClick() {
        parent.belgeQ.FieldByName("BELGE_DURUM").AsString = "H"
        parent.belgeQ.Post()
        parent.fatura.runOnUiThread(RestartAfterSaveRunnable(parent))
    }
}
