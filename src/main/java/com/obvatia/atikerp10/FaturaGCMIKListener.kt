/*
 * Handles entering and leaving the GCMIK field on the Fatura screen. On entry with a CEVRIM_BR
 * value, it copies CEVRIM_DEGERI into GCMIK and selects that unit in OLCU_BR. Leaving the field
 * passes it to fatura.GCMIKExit.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener

class FaturaGCMIKListener(private val fatura: Fatura) : BtEditEventListener
{

    override fun BtEnter()
    {

        if (fatura.findViewById<BtEdit>(R.id.CEVRIM_BR).BtDataText().length > 0)
            {
                fatura.findViewById<BtEdit>(R.id.GCMIK).SetText(fatura.findViewById<BtEdit>(R.id.CEVRIM_DEGERI).BtDataText())
                fatura.findViewById<BtComboBox>(R.id.OLCU_BR).SetSelection(fatura.findViewById<BtEdit>(R.id.CEVRIM_BR).BtDataText())
            }

        // The flag is reset inside the posted block, so it stays true until the UI thread runs
        // that block.
        if (fatura.tartilidanCiktim == true) fatura.runOnUiThread {

            fatura.findViewById<BtEdit>(R.id.STOK_KODU).Focus()
            fatura.KullaniciDepoIslemleri();
            fatura.tartilidanCiktim = false;
        }
    }

    override fun BtExit()
    {

        println("ben çağırdım 2");

        fatura.GCMIKExit(fatura.findViewById(R.id.GCMIK))

    }
}
