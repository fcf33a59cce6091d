/*
 * Every row shown in the selection grid is unselected. Its record number and quantity are removed
 * from the parallel lists, its colour is reset and KAYIT_MIKTAR is set to 0, then a completion
 * message appears. Selections for record numbers not in the grid stay in the lists.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BtGrid
import com.obvatia.bitekmobil.BtMes

class SecimiKaldirListener(private val view: View, private val kayitIndexList: ArrayList<Int>, private val kayitVeriList: ArrayList<Double>): View.OnClickListener
{
    override fun onClick(v: View?)
    {
        for (i in 0 until view.findViewById<BtGrid>(R.id.GrdSiparisSecim).RecordCount())
        {
            val kayitNo = view.findViewById<BtGrid>(R.id.GrdSiparisSecim).getRowByIndex(i)!!["KAYIT_NO"]!!.toInt()

            // j ends at the first matching index, or at the list size when the row was never
            // selected.
            var j = 0
            for (s in kayitIndexList)
            {
                if (s == kayitNo) break
                j++
            }

            // Only rows that were selected are removed from the lists
            if (j < kayitIndexList.size)
            {
                // Both lists lose the same index so positions stay paired; only the first
                // occurrence is removed.
                kayitIndexList.removeAt(j)
                kayitVeriList.removeAt(j)
            }

            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).SetRowColorDef(i)
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).setColumnValue(i, "KAYIT_MIKTAR", 0f.toString(), "float")
        }

        BtMes("İşlem Tamamlandı")
    }
}

