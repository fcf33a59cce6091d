/*
 * When EVRAK_NO_ARA changes, this finds the BELGE_NO row for the invoice's account and evrak
 * number, and selects it in BELGE_NO_ARA. It then runs the grid refresh action.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtQuery

class EvrakNoComboListener(val kalemBilgileri: KalemBilgileri,
                         val view: View,
                         val grdYenile: GrdYenileAction) : BtComboBoxEventListener
{
    override fun BtAfterChange()
    {
        var q = BtQuery()
        q.SQL.setText("SELECT BELGE_NO FROM TBLMOBSIPARISHAREKET WHERE 1=1 ")
        // Rec_GCKOD 'C' or 'G' limits the document types; any other value adds no type filter.
        when (ASFatPrm.Rec_GCKOD)
        {
            'C' -> q.SQL.Add(" AND BELGE_TIPI IN (21,23) ")
            'G' -> q.SQL.Add(" AND BELGE_TIPI IN (22,24) ")
        }

        // Currency filters only while DOVIZ_TIPI is visible. Its data text is inserted unquoted,
        // and a null DOV_TIP counts as 0.
        if (kalemBilgileri.fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).btVisible)
        {
            q.SQL.Add(" AND IFNULL(DOV_TIP, 0) = " + kalemBilgileri.fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).BtDataText() + " ")
        }

        q.SQL.Add(" AND CARI_KODU = '" + kalemBilgileri.fatura.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText().replace("'", "''") + "' ")
        q.SQL.Add(" AND EVRAK_NO = '" + view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).BtDataText().replace("'", "''") + "' ")
        q.Open()

        // With no match, BELGE_NO_ARA keeps its previous selection.
        if (q.Found())
        {
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).SetSelection(q.FieldByName("BELGE_NO").AsString())
        }

        q.Close()

        grdYenile()
    }
}
