/*
 * Handles the yes/no answer to the completion question for a HizliFatura document. Yes marks the
 * belgeQ record complete with the salesperson code and item count; no marks it incomplete with
 * zero counts. For documents of class 9 that need confirmation on the other side, a second
 * question is asked and its listener posts the record. Otherwise the record is posted here and the
 * form is restarted on the UI thread.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appInfo

class FisTamamlaListener(
    val fatura: HizliFatura,
    val belgeQ: BtQuery,
) : BtMesEventListener {
    override fun BtMesEvetClick() {
        belgeQ.FieldByName("BELGE_PLASIYER_KODU").AsString = appInfo.userSettings.rec_PLASIYER_KODU.toString()
        belgeQ.FieldByName("PLASIYER_KODU").AsString = appInfo.userSettings.rec_PLASIYER_KODU.toString()
        belgeQ.FieldByName("BELGE_ISLEM").AsString = "1" // Tamamlanmış belge.
        belgeQ.FieldByName("AKTAR_KONTROL").AsInteger = 1
        // The count is the number of entries in fatura.kalemVeriler; for example, three lines give
        // 3.
        belgeQ.FieldByName("TOP_KALEM").AsInteger = fatura.kalemVeriler.size
        belgeQ.FieldByName("FATURA_TIPI").AsString = "1"
        if (fatura.ASFatPrm.Rec_BELGE_SINIF_KODU == 9) {
            if (fatura.ASFatPrm.Rec_TRANSFER_KARSIDA_ONAYLANSIN) {
                Sor(
                    null,
                    "Transfer Belgesini Tamamladınız Mı?",
                    null,
                    TransferConfirmListener(this)
                )
            } else {

                // Post runs before the restart runnable is queued, because that runnable finishes
                // the activity.
                belgeQ.Post()
                fatura.runOnUiThread(RestartAfterSaveRunnable(this))
            }
        } else {


            belgeQ.Post()
            fatura.runOnUiThread(RestartAfterSaveRunnable(this))
        }
    }

    override fun BtMesHayirClick() {
        belgeQ.FieldByName("BELGE_ISLEM").AsString = "0" // Tamamlanmamış belge.
        belgeQ.FieldByName("AKTAR_KONTROL").AsInteger = 0
        belgeQ.FieldByName("TOP_KALEM").AsInteger = 0
        if (fatura.ASFatPrm.Rec_BELGE_SINIF_KODU == 9) {
            if (fatura.ASFatPrm.Rec_TRANSFER_KARSIDA_ONAYLANSIN) {
                Sor(
                    null,
                    "Transfer Belgesini Tamamladınız Mı?",
                    null,
                    TransferRejectListener(this)
                )
            } else {

                belgeQ.Post()
                fatura.runOnUiThread(RestartAfterCancelRunnable(this))
            }
        } else {


            belgeQ.Post()
            fatura.runOnUiThread(RestartAfterCancelRunnable(this))
        }
    }
}
