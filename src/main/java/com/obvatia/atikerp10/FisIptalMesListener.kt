/*
 * On a yes answer, cancels the current document. It calls Delete on queries over Rec_BelgeHR and
 * Rec_BelgeSB filtered by the form's BELGE_NO. It then updates the numbering row for this branch,
 * EVRAK_NO and FATURA_BELGE_TIPI in TBLFATBELGENUMSB. Last, it replaces the screen with a new
 * Fatura.
 */
package com.obvatia.atikerp10

import android.content.Intent
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.EvrakNumarasiOlustur
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

class FisIptalMesListener(private val fatura: Fatura) : BtMesEventListener {
    override fun BtMesEvetClick() {
        var q = SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE BELGE_NO = ${fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}")
        q.Delete()
        q = SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = ${fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}")
        q.Delete()

        q = BtQuery()
        // Single quotes in the EVRAK_NO text are doubled so the value stays inside the SQL
        // literal; for example, O'K becomes 'O''K'.
        q.SQL.text = "SELECT FATIRS_SONNO, FATIRSIP_NO FROM TBLFATBELGENUMSB " +
                "WHERE SUBE_KODU = ${appInfo.appSube_Kodu} AND FATIRSIP_NO = '${fatura.findViewById<BtEdit>(R.id.EVRAK_NO).BtDataText().replace("'", "''")}' " +
                "AND FATIRSIP = $FATURA_BELGE_TIPI"
        q.Open()
        // With no matching numbering row, nothing is edited and the query is just closed.
        if (q.Found()) {
            q.Edit()
            // New numbers are made only when both fields are empty. Later cancels on the same
            // Fatura reuse the stored pair.
            if (fatura.afterFatirSipNo == "" && fatura.afterFatirSonNo == "") {
                EvrakNumarasiOlustur(ASFatPrm.Rec_BELGE_TIPI, true, ASFatPrm.Rec_OTOMATIK_NUMARA, ASFatPrm.Rec_NUMARA_BOY, false)
                fatura.afterFatirSipNo = KayitliVeriString("afterFatirSipNo")
                fatura.afterFatirSonNo = KayitliVeriString("afterFatirSonNo")
            }
            q.FieldByName("FATIRSIP_NO").AsString = fatura.afterFatirSipNo
            q.FieldByName("FATIRS_SONNO").AsString = fatura.afterFatirSonNo
            q.Post()
        }
        q.Close()

        // On the main thread, the current Fatura is finished and a new one started, then the
        // progress indicator is stopped.
        fatura.runOnUiThread {
            val intent = Intent(appContext, Fatura::class.java)
            fatura.finish()
            fatura.startActivity(intent)
            fatura.ProgressStop()
        }
    }
}
