/*
 * Exit listener for the salesperson code field on the Fatura screen, filling in the matching name.
 * The name field is blanked first, so an empty or unknown code never leaves an old name behind. A
 * non-empty code is looked up in TBLPLASIYERSB as a bound parameter; on a match the name is shown,
 * otherwise a message names the code and its OK button returns focus to the code field.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appInfo

class PlasiyerEditListener(private val fatura: Fatura) : BtEditEventListener {

    override fun BtExit() {

        var sorgu = ""
        fatura.findViewById<BtEdit>(R.id.BELGE_PLASIYER_ADI).SetText("")

        if (fatura.findViewById<BtEdit>(R.id.BELGE_PLASIYER_KODU).BtDataText().length > 0) {

            // With branches on and at least one branch configured, a row matches only if
            // ACIK_SUBELER lists the current branch in parentheses or is null/empty; for example,
            // branch 3 matches '(1)(3)'.
            sorgu = "SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE 1=1 AND PLASIYER_KODU = ? " +
                    if (appInfo.getSubeSettings()!!.subeliSistem &&
                        appInfo.getSubeSettings()!!.appSubeSayisi > 0
                    )
                        "AND ((ACIK_SUBELER LIKE '%(" + appInfo.appSube_Kodu + ")%') " +
                                "OR IFNULL(ACIK_SUBELER, '') = '')" else ""

            val tbCari = SQLQuery(sorgu, fatura.findViewById<BtEdit>(R.id.BELGE_PLASIYER_KODU).BtDataText())

            if (tbCari.Found()) {

                fatura.findViewById<BtEdit>(R.id.BELGE_PLASIYER_ADI)
                    .SetText(tbCari.FieldByName("PLASIYER_ADI").AsString())

            } else {
                BtMes("Aranan Plasiyer [ " +
                        fatura.findViewById<BtEdit>(R.id.BELGE_PLASIYER_KODU).BtDataText() +
                        " ] için \n Referans Tablosunda Tanım Bulunamadı...", null, null,
                    object : BtMesEventListener {
                        override fun BtMesTamamClick() {
                            fatura
                                .findViewById<BtEdit>(R.id.BELGE_PLASIYER_KODU).Focus()
                        }
                    })
            }
        }

    }
}
