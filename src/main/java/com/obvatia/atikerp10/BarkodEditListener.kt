/*
 * When the BARKOD edit is left, this looks up the stock code for the typed barcode by joining the
 * barcode and stock tables. On a match it filters GrdSiparisSecim by that code and stores it in
 * the caller's shared Ref. It then always runs the grid refresh action.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtQuery
import kotlin.jvm.internal.Ref

class BarkodEditListener(val view: View,
                         val barkodStokKodu: Ref.ObjectRef<String>,
                         val grdYenile: GrdYenileAction) : BtEditEventListener
{
    override fun BtExit()
    {
        var q = BtQuery()
        // Single quotes are doubled so a barcode containing ' stays inside the SQL string literal.
        q.SQL.setText("SELECT STOK_KODU FROM TBLSTOKBARSB, TBLSTOKSB WHERE BARKOD = '" + view.findViewById<BtEdit>(R.id.BARKOD).BtDataText().replace("'", "''") + "' AND STOK_KODU_RECID = TBLSTOKSB.REC_NO")
        q.Open()

        if (q.Found())
        {
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).RefreshData(q.FieldByName("STOK_KODU").AsString(), "STOK_KODU")
            barkodStokKodu.element = q.FieldByName("STOK_KODU").AsString()
        }
        else
        {
            // With no match, both the field and the shared Ref are cleared, so no earlier
            // barcode's stock code is left behind.
            view.findViewById<BtEdit>(R.id.BARKOD).SetText("")
            barkodStokKodu.element = ""
        }

        q.Close()

        grdYenile()
    }
}
