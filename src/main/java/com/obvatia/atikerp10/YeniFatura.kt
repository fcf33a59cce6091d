package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// cari seçimini CariRehberList'ten alan ekran; içeriği bu projede yok
class YeniFatura : BtAltForm() {
    object GlobalCariYeniFaturaBilgileri {
        var globalCariYeniFaturaAdi = ""
        var globalCariYeniFaturaKodu = ""
        var globalCariYeniFaturaRecNo = ""
    }
}
