/*
 * Shows the login info and restricts the accounting-account guide to TBLMUHSB rows that have a
 * non-empty HESAP_ADI and a HESAP_TURU of 'M'.
 */
package com.obvatia.atikerp10

import android.os.Bundle

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtLabel
import com.obvatia.bitekmobil.GirisBilgi

class CariTipleri : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_tipleri)

        findViewById<BtLabel>(R.id.lblBilgi).setText(GirisBilgi())

        findViewById<BitekBt>(R.id.BtnMUHASEBE_HESABIRehber).btSQL = ("SELECT HESAP_KODU, HESAP_ADI FROM TBLMUHSB  WHERE 1=1    AND  IFNULL(HESAP_ADI,'')  <> '' AND HESAP_TURU ='M'")
    }
}
