/*
 * Singleton objects keep a customer's name, code and record number and a salesperson's name and
 * code; the values are shared across the whole process and start empty.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// ana menüden açılan ekran; içeriği bu projede yok
class MarketSatis : BtAltForm() {
    object GlobalMarketCariBilgileri {
        var globalMarketCariAdi = ""
        var globalMarketCariKodu = ""
        var globalMarketCariRecNo = ""
    }

    object GlobalMarketPlasiyerBilgileri {
        var globalMarketPlasiyerAdi = ""
        var globalMarketPlasiyerKodu = ""
    }
}
