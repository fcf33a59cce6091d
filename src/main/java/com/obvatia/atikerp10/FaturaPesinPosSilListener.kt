/*
 * When OK is clicked, deletes the rows in the HR and SB record tables whose BELGE_NO matches the
 * Fatura screen's BELGE_NO field. It then posts FaturaPesinPosSilTamamRunnable to the UI thread to
 * reload the screen.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.BtMesEventListener

class FaturaPesinPosSilListener(val fatura:Fatura):BtMesEventListener
{
    override fun BtMesTamamClick() {
        val sHR = SQLQuery("SELECT * FROM "+ASFatPrm.Rec_BelgeHR+" WHERE BELGE_NO = " +fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
        sHR.Delete()

        val sSB = SQLQuery("SELECT * FROM "+ASFatPrm.Rec_BelgeSB+" WHERE BELGE_NO = " +fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
        sSB.Delete()

        // The screen reload is posted only after both deletes have returned.
        fatura.runOnUiThread(FaturaPesinPosSilTamamRunnable(this))
    }
}
