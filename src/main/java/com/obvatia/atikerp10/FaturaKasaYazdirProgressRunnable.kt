/*
 * Starts the form's progress indicator with the cash printer output message.
 */
package com.obvatia.atikerp10

class FaturaKasaYazdirProgressRunnable(private val fatura: Fatura): Runnable {
    override fun run() {
        fatura.ProgressStart("Kasa Yazıcı Çıktısı Oluşturuluyor...");
    }
}
