/*
 * Shows the POS printer progress message on the listener's invoice screen.
 */
package com.obvatia.atikerp10

class FaturaPosYazdirBaslik(val dinleyici: FaturaPosYazdirDinleyici): Runnable {
    override fun run() {
        dinleyici.fatura.ProgressStart("Pos Yazıcı Çıktısı Oluşturuluyor...")
    }
}
