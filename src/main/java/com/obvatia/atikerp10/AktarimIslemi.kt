package com.obvatia.atikerp10

import com.obvatia.bitekmobil.KayitliVeriBool

// FaturaPesinAktarimBaslat'ın başlattığı aktarımın bitmesini ("AnlıkAktarım") bekler, faturayı yeni numaralarıyla yazdırır
class AktarimIslemi(private val baslat: FaturaPesinAktarimBaslat, private val liste: ArrayList<String>) : Runnable {
    override fun run() {
        while (!KayitliVeriBool("AnlıkAktarım")) Thread.sleep(50)
        baslat.kontrol.onay.fatura.FaturaKasaPosFaturaYazdir("Fatura", liste)
    }
}
