package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// plasiyerin tahsilat raporu; içeriği yazdırma ile gelir
class PlasiyerTahsilatRaporu : BtAltForm()
