/*
 * Screen that starts the local database build on its first creation only and, when the Gönder
 * button is pressed, sends the locally written records. The list returned by yerelTablolar is
 * passed as both arguments of AnlikKayitGonder.
 */
package com.obvatia.atikerp10

import android.os.Bundle
import android.widget.Button
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp10.Libs.AnlikKayitGonder
import com.obvatia.atikerp10.Libs.DBCreateWithCor
import com.obvatia.atikerp10.Libs.yerelTablolar

// "Güncelle" (Veri İşlemleri): yerel veritabanını servisteki tablolardan kurar, ilerlemeyi gösterir; Gönder yerelde yazılan
// kayıtları servise gönderir
class VeriTabaniSecimliSenkron : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_veri_tabani_secimli_senkron)
        cl = findViewById(R.id.clVeriTabaniSecimliSenkron)
        findViewById<Button>(R.id.btnGonder).setOnClickListener { yerelTablolar().let { AnlikKayitGonder(it, it) } }
        // A non-null bundle means the activity is being recreated, for example after a rotation,
        // so the build does not start a second time.
        if (savedInstanceState == null) DBCreateWithCor()
    }
}
