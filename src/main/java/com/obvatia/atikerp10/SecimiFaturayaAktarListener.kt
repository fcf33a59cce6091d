/*
 * On click, each selected order line becomes a new invoice line. kayitIndexList and kayitVeriList
 * are parallel lists: position i holds a record number and its chosen quantity. For each pair, the
 * source line in KAYNAK_BELGEHR is copied into a new row of the invoice line table and overlaid
 * with the header panel, the quantity and links back to the order. The same quantity is then added
 * to the order line's delivered amount. Afterwards the line list and totals are refreshed, and the
 * progress indicator and dialog always close.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.GetCariRecID
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtXCopyRecord
import com.obvatia.bitekmobil.SQLQuery

class SecimiFaturayaAktarListener(private val kalemBilgileri: KalemBilgileri, private val kayitIndexList: ArrayList<Int>, private val KAYNAK_BELGEHR: String, private val kayitVeriList: ArrayList<Double>, private val dialog: AlertDialog): View.OnClickListener
{
    override fun onClick(v: View?)
    {
        kalemBilgileri.fatura.ProgressStart("Lütfen Bekleyiniz...")

        if (!kayitIndexList.isEmpty())
        {
            // Indexing kayitVeriList by i requires it to be at least as long as kayitIndexList.
            for (i in 0 until kayitIndexList.size)
            {
                val sip = BtQuery()
                sip.SQL.setText("SELECT * FROM TBLMOBSIPARISHAREKET WHERE KAYIT_NO = ${kayitIndexList[i]}")
                sip.Open()

                // Empty result set used only to insert a new invoice line
                val hedef = BtQuery()
                hedef.SQL.setText("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE 1=2")
                hedef.Open()
                hedef.Insert()
                // The returned query is the one written and posted below, so every field set after
                // this call overrides the copied value.
                val query = BtXCopyRecord(SQLQuery("SELECT * FROM $KAYNAK_BELGEHR WHERE REC_NO = ${kayitIndexList[i]}"), hedef)
                // Header panel values are applied after the copy, so they take precedence over the
                // source line's own header fields.
                BtPanelToFields(kalemBilgileri.fatura.findViewById<BtPanel>(R.id.PnlFatUst), query)
                query.FieldByName("GCMIK").setAsFloat(kayitVeriList[i])
                query.FieldByName("ILK_BELGE_NO").setAsString(sip.FieldByName("BELGE_NO").AsString())
                query.FieldByName("ILK_REC_NO").setAsInteger(kayitIndexList[i])
                query.FieldByName("BELGE_TIPI").setAsInteger(ASFatPrm.Rec_BELGE_TIPI)
                query.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(kalemBilgileri.fatura.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()))

                // Foreign-currency pricing applies only when the currency box is visible and its
                // value is not "0".
                if (kalemBilgileri.fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).BtVisible && kalemBilgileri.fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).BtDataText() != "0")
                {
                    // The rate box is read as a number, as its other reads are: blank or not a number gives 0.
                    query.FieldByName("DOV_KUR").setAsFloat(kalemBilgileri.fatura.findViewById<BtEdit>(R.id.KUR_DEGERI).GetAsFloat())
                    // The local net price is rate times currency price: a rate of 30 and
                    // DOV_STOK_BF of 2 give STOK_NF 60.
                    query.FieldByName("STOK_NF").setAsFloat(query.FieldByName("DOV_KUR").AsFloat() * query.FieldByName("DOV_STOK_BF").AsFloat())
                }

                query.Post()
                query.Close()

                // Record the delivered quantity on the order line
                sip.Edit()
                sip.FieldByName("TESLIM_MIKTAR").setAsFloat(sip.FieldByName("TESLIM_MIKTAR").AsFloat() + kayitVeriList[i])
                // KALAN uses the delivered amount just updated: BAGLANTI 100, TESLIM 40 and a
                // selection of 25 give TESLIM 65 and KALAN 35.
                sip.FieldByName("KALAN").setAsFloat(sip.FieldByName("BAGLANTI_MIKTAR").AsFloat() - sip.FieldByName("TESLIM_MIKTAR").AsFloat())
                sip.Post()
                sip.Close()
            }

            // The list refresh and totals run only when something was transferred.
            kalemBilgileri.fatura.KalemListeYenile()
            kalemBilgileri.fatura.SatirToplam()
        }

        kalemBilgileri.fatura.ProgressStop()

        dialog.dismiss()
    }
}

