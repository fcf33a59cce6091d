package com.obvatia.atikerp10.ozelEkran

import com.obvatia.BitekTools.BtAltForm

// ana menüden açılan ekran; içeriği bu projede yok
class OzelEkranListe : BtAltForm()
