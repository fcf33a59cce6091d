package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// cari seçimini CariRehberList'ten alan ekran; içeriği bu projede yok
class CariKonumKayit : BtAltForm() {
    object GlobalKonumCariBilgileri {
        var globalKonumCariAdi = ""
        var globalKonumCariKodu = ""
    }
}
