package com.obvatia.bitekmobil

import android.os.Bundle
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.RehberGrid

// resimli rehber (BitekBt.resimli): rehber listesi tam ekran açılır, çift dokunulan satır seçilip ekran kapanır
class RehberResimli : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = KayitliVeriString("RehberTitle", this)
        val grid = RehberGrid(this) { finish() }
        setContentView(grid)
        grid.Open()
    }

    override fun onDestroy() {
        VeriKaydetBool(true, "RehberKontrol", this)
        super.onDestroy()
    }
}
