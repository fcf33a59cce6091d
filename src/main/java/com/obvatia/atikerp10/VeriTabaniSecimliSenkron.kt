package com.obvatia.atikerp10

import android.os.Bundle
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp10.Libs.DBCreateWithCor

// "Güncelle" (Veri İşlemleri): yerel veritabanını servisteki tablolardan kurar, ilerlemeyi gösterir
class VeriTabaniSecimliSenkron : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_veri_tabani_secimli_senkron)
        cl = findViewById(R.id.clVeriTabaniSecimliSenkron)
        if (savedInstanceState == null) DBCreateWithCor()
    }
}
