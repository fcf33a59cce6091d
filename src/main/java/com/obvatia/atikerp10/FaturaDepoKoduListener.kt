/*
 * Fills the DEPO_ADI field from the code typed in DEPO_KODU when that field is left. It clears the
 * name, then, if a code is present, looks it up in TBLSTOKDEPOSB. On a match it shows the name;
 * otherwise an error message's OK button returns focus to DEPO_KODU.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.SQLQuery

class FaturaDepoKoduListener(private val fatura: Fatura) : BtEditEventListener
{

    override fun BtExit()
    {

        // Cleared first so no stale name is left when the code is emptied or not found.
        fatura.findViewById<BtEdit>(R.id.DEPO_ADI).SetText("");

        if (fatura.findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText().length > 0)
        {
            val m = SQLQuery(
                    "SELECT DEPO_ADI FROM TBLSTOKDEPOSB WHERE DEPO_KODU = " + fatura.findViewById<BtEdit>(
                            R.id.DEPO_KODU
                    ).SQLText()
            );
            if (m.Found()) fatura.findViewById<BtEdit>(R.id.DEPO_ADI)
                    .SetText(m.FieldByName("DEPO_ADI").AsString()); else
            {
                BtMes("Hata",
                      "Aranan Depo Kodu [ " + fatura.findViewById<BtEdit>(R.id.DEPO_KODU).BtDataText() + " ] için \n Referans Tablosunda Tanım Bulunamadı...",
                      listener = object : BtMesEventListener {
                          override fun BtMesTamamClick()
                          {
                              fatura.findViewById<BtEdit>(R.id.DEPO_KODU).Focus();
                          }
                      });
            }

            // Called after every lookup with a non-empty code, whether or not it matched.
            fatura.setStokBakiyeEdit();

        }


    }
}
