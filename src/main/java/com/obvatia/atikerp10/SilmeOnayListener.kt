/*
 * Deletes the line held by the given query once the user answers yes. It first moves focus to
 * STOK_KODU, then closes the query, reloads the line list and totals, clears the line entry panel
 * and resets the working line block.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp10.Libs.TStokHr_Blok
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class SilmeOnayListener(
    private val query: BtQuery,
    private val kalemBilgileri: KalemBilgileri
) : BtMesEventListener {
    override fun BtMesEvetClick() {
        kalemBilgileri.fatura.findViewById<BtEdit>(R.id.STOK_KODU).Focus()
        kalemBilgileri.fatura.findViewById<BtEdit>(R.id.STOK_KODU).requestFocus()
        query.Delete()
        query.Close()
        kalemBilgileri.fatura.KalemListeYenile()
        kalemBilgileri.fatura.SatirToplam()
        kalemBilgileri.fatura.findViewById<BtPanel>(R.id.PnlKalem).BtClearValues()
        kalemBilgileri.fatura.sthar_Row = TStokHr_Blok()
    }
}

