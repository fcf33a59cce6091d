package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtAltForm

// CariRehberList'in "Cari Hareketleri" seçiminin açtığı ekran (cari kodu "Cariler_CARI_KODU" ayarında);
// içeriği bu projede yok
class CariHareket : BtAltForm()
