/*
 * When focus leaves the salesperson code field, the name field is cleared and, if a code was
 * entered, the name is looked up in TBLPLASIYERSB and shown. If no matching row is found, a
 * not-found message is raised instead. The class also implements KalemBilgileri, so it exposes the
 * invoice screen it works on as fatura.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appInfo

class PlasiyerKoduExitListener(override val fatura: Fatura): BtEditEventListener, KalemBilgileri
{
    override fun BtExit()
    {
        // The name is cleared first, so a blank or unknown code leaves the name empty instead of
        // keeping the previous salesperson's name.
        fatura.findViewById<BtEdit>(R.id.STOK_PLASIYERADI).SetText("")

        // A blank code runs no query and shows no message.
        if (fatura.findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText().length > 0)
        {
            // In a multi-branch setup only salespeople open to the current branch (or to all branches) are accepted
            val query = SQLQuery("SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE 1=1 AND PLASIYER_KODU = ${fatura.findViewById<BtEdit>(R.id.PLASIYER_KODU).SQLText()} ${if (appInfo.subeSettings.subeliSistem && appInfo.subeSettings.appSubeSayisi > 0) "AND ((ACIK_SUBELER LIKE '%(${appInfo.appSube_Kodu})%') OR IFNULL(ACIK_SUBELER, '') = '')" else ""}")

            if (query.Found())
            {
                fatura.findViewById<BtEdit>(R.id.STOK_PLASIYERADI).SetText(query.FieldByName("PLASIYER_ADI").AsString())
            }
            else
            {
                // The message quotes the entered code and is handed this listener, which carries
                // the invoice screen.
                BtMes("Aranan Plasiyer [ ${fatura.findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()} ] için \n Referans Tablosunda Tanım Bulunamadı...", listener = PlasiyerBulunamadiListener(this))
            }
        }
    }
}
