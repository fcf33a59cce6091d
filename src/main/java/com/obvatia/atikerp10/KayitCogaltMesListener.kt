/*
 * Duplicates the current invoice line. On confirmation, if the stored count BtMesIntVal is
 * positive, the row whose REC_NO is in the invoice's REC_NO field is copied that many times into
 * the same line table. The line list, working line block and totals are then refreshed.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.TStokHr_Blok
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtXCopyRecord
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.SQLQuery

class KayitCogaltMesListener(private val kalemBilgileri: KalemBilgileri) : BtMesEventListener {
    override fun BtMesTamamClick() {
        if (KayitliVeriInt("BtMesIntVal") > 0) {
            val kaynakKayitQuery =
                SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE REC_NO = ${kalemBilgileri.fatura.findViewById<BtEdit>(R.id.REC_NO).SQLText()}")
            if (kaynakKayitQuery.Found()) {
                // Copy the current line as many times as requested
                for (x in 0 until KayitliVeriInt("BtMesIntVal")) {
                    val yeniKayitQuery = BtQuery()
                    // WHERE 1=2 matches no rows, so the query opens empty with the table's
                    // columns, and Insert adds a blank record for BtXCopyRecord to fill and post.
                    yeniKayitQuery.SQL.setText("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE 1=2")
                    yeniKayitQuery.Open()
                    yeniKayitQuery.Insert()
                    BtXCopyRecord(kaynakKayitQuery, yeniKayitQuery).Post()
                }
                kalemBilgileri.fatura.KalemListeYenile()
            }
            kalemBilgileri.fatura.sthar_Row = TStokHr_Blok()
            kalemBilgileri.fatura.SatirToplam()
        }
    }
}

