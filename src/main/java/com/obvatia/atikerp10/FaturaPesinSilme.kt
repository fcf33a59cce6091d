/*
 * On confirmation, it deletes the current invoice's rows from the HR table and then the SB table,
 * matching on the BELGE_NO field's SQLText. It then reloads the invoice screen on the UI thread.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.SQLQuery

class FaturaPesinSilme (val fatura: Fatura):BtMesEventListener {
    override fun BtMesTamamClick() {
    SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE BELGE_NO = "+ fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()).Delete()
    SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = "+ fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()).Delete()
    fatura.runOnUiThread(FaturaPesinSilmeYenile(this))
    }
}
