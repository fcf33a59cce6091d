package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// fatura ve belge ekranı
class Fatura : BtAltForm() {
    object GlobalCariBilgileri {
        var globalCariKodu = ""
        var globalCariAdi = ""
        var globalAltCariKodu = ""
        var globalAltCariAdi = ""
    }
}
