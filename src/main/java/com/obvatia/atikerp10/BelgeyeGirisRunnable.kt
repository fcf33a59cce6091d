/*
 * Hands the PnlFatUst panel and the query to BtFieldsToPanel, then writes the query's REC_NO field
 * as text into the BELGESB_RECNO edit.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtQuery

internal class BelgeyeGirisRunnable(private val query: BtQuery, private val fatura: Fatura) : Runnable {
    override fun run() {
        val p = fatura.findViewById<BtPanel>(R.id.PnlFatUst)
        BtFieldsToPanel(p, query)
        fatura.findViewById<BtEdit>(R.id.BELGESB_RECNO)
                .SetText(query.FieldByName("REC_NO").AsString())
    }
}
