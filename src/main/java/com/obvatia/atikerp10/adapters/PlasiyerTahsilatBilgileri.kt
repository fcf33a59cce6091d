package com.obvatia.atikerp10.adapters

// plasiyer tahsilat raporunun bir satırı: belge numarası ve tahsilatın tipi
class PlasiyerTahsilatBilgileri(val belgeNo: String, val belgeTipAdi: String) {
    override fun toString() = "$belgeTipAdi  $belgeNo"
}
