package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// ana menüden açılan ekran; içeriği bu projede yok
class PlasiyerZiyaret : BtAltForm() {
    object GlobalZiyaretCari {
        var globalZiyaretCariAdi = ""
        var globalZiyaretCariKodu = ""
        var globalZiyaretCariRecKodu = ""
    }
}
