package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// ana menüden açılan ekran; içeriği bu projede yok
class RutPlanKonumRaporu : BtAltForm() {
    object GlobalRutPlanKonumBilgileri {
        var globalRutPlanKonumPlasiyerAdi = ""
        var globalRutPlanKonumPlasiyerKodu = ""
        var globalRutPlanKonumPlasiyerRecNo = ""
    }
}
