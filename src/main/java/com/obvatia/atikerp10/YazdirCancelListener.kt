/*
 * Asks the user to confirm leaving the print screen, and dismisses the given print dialog only
 * when they answer yes.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.view.View
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.Sor

internal class YazdirCancelListener(private val yaziciDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        println("çalışıyorum")
        Sor(
            "Çıkış",
            "Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?",
            listener = object : BtMesEventListener {
                override fun BtMesEvetClick() {
                    yaziciDialog.dismiss()
                }
            })
    }
}
