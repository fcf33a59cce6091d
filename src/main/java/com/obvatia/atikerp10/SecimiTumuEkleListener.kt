/*
 * Every row in the selection grid is selected with its full remaining quantity KALAN. Rows already
 * in kayitIndexList get their paired entry in kayitVeriList replaced, and new rows are appended to
 * both lists together. Each row is also coloured red and shows the quantity in KAYIT_MIKTAR.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BtGrid
import com.obvatia.bitekmobil.BtMes

class SecimiTumuEkleListener(private val kalemBilgileri: KalemBilgileri, private val view: View, private val kayitIndexList: ArrayList<Int>, private val kayitVeriList: ArrayList<Double>): View.OnClickListener
{
    override fun onClick(v: View?)
    {
        kalemBilgileri.fatura.ProgressStart("Lütfen Bekleyiniz...")

        for (i in 0 until view.findViewById<BtGrid>(R.id.GrdSiparisSecim).RecordCount()) {
            // A row lacking KAYIT_NO or KALAN throws NullPointerException at the !! operators.
            val kayitNo = view.findViewById<BtGrid>(R.id.GrdSiparisSecim).getRowByIndex(i)!!["KAYIT_NO"]!!.toInt()
            val kalan = view.findViewById<BtGrid>(R.id.GrdSiparisSecim).getRowByIndex(i)!!["KALAN"]!!.toDouble()

            var bulundu = false
            var j = 0
            for (s in kayitIndexList)
            {
                if (s == kayitNo) {
                    bulundu = true
                    break
                }
                j++
            }

            // An already selected row gets its quantity replaced, a new one is appended
            if (bulundu)
            {
                // For example, KAYIT_NO 12 already at index 2 with KALAN 8.5 sets kayitVeriList[2]
                // to 8.5, without adding a duplicate.
                kayitVeriList[j] = kalan
            }
            else
            {
                kayitIndexList.add(kayitNo)
                kayitVeriList.add(kalan)
            }

            // The red colour and displayed quantity mirror the list entries.
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).SetRowColorRed(i)
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).setColumnValue(i, "KAYIT_MIKTAR", kalan.toString(), "float")
        }

        kalemBilgileri.fatura.ProgressStop()

        BtMes("İşlem Tamamlandı")
    }
}

