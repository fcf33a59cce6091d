package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.BtDelimitter

// veritabanı ilk kez kuruldu mu, son yapılan veri işlemi
var ilkKurulum = false
var islemLog = ""
// ana menüden en son açılan menünün numarası
var menuLog = ""

// lisansın açtığı modüller ("Lisans" ayarı: ';' ile modül kodları)
class TLisansKayit {
    var rec_CRM = false
}

fun LisansDoldur(kayit: TLisansKayit, lisans: String) {
    kayit.rec_CRM = BtDelimitter(lisans, ';').contains("3")
}
