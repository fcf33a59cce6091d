/*
 * Builds and shows the print preview dialog for a Fatura; it touches views directly, so it must
 * run on the UI thread. The dialog has no title, a transparent background and a read-only field
 * holding yaziciStr. Yazdir prints that text, and Kapat asks for confirmation before dismissing,
 * finishing the activity as well when ekranKapat is true. Once shown, progress is stopped and the
 * invoice print button is enabled again.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.view.View
import android.view.Window
import android.widget.Button
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.Sor

class YaziciPopUpTask(private val fatura: Fatura,
                      private val yaziciBuilder : AlertDialog.Builder,
                      private val yaziciView: View,
                      private val yaziciStr : String,
                      private val ekranKapat : Boolean)
    : Runnable {

    override fun run() {

        val ShowAlert = yaziciBuilder.create()
        ShowAlert.requestWindowFeature(Window.FEATURE_NO_TITLE)
        ShowAlert
            .window!!
            .setBackgroundDrawableResource(
                android.R.color.transparent)
        // Back presses and outside taps cannot close it, so closing goes through the Kapat
        // confirmation.
        ShowAlert.setCancelable(false)

        ShowAlert.setView(yaziciView)

        yaziciView.findViewById<BtEdit>(R.id.edtYazici)
            .setText(yaziciStr)
        yaziciView.findViewById<BtEdit>(R.id.edtYazici)
            .keyListener = null

        yaziciView.findViewById<Button>(R.id.BtnKapat)
            .setOnClickListener {

                Sor("Çıkış",
                    "Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?",
                    null,
                    object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            if (ekranKapat) {
                                ShowAlert.dismiss()
                                fatura.finish()
                            } else {
                                ShowAlert.dismiss()
                            }
                        }
                    })

            }

        yaziciView.findViewById<Button>(R.id.BtnYazdir)
            .setOnClickListener {
                fatura.Yazdir(yaziciStr)
            }


        ShowAlert.show()

        yaziciView.findViewById<BtEdit>(R.id.edtYazici)
            .textSize = 10f

        fatura.ProgressStop()

        fatura
            .findViewById<Button>(R.id.BtnFaturaYazdir)
            .isEnabled = true

    }
}
