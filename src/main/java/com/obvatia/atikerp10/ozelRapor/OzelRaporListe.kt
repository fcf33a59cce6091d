package com.obvatia.atikerp10.ozelRapor

import com.obvatia.BitekTools.BtAltForm

// ana menüden açılan ekran; içeriği bu projede yok
class OzelRaporListe : BtAltForm()
