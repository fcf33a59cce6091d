/*
 * Builds a credit card collection receipt as plain text off the UI thread, then shows it in a
 * read-only dialog on the UI thread. PosYazdirStartRunnable locks the print button first. Company
 * data, the output date and the cash-sale customer balance are gathered before the text is
 * assembled line by line. The dialog's print button hands the text to PosYazdirYazdirListener. Its
 * close button, after a yes in the confirmation, dismisses the dialog and passes evrakVeBelgeNo on
 * to FaturaKasaPosFaturaYazdir with "Pos".
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.Window
import android.widget.Button
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.SayiyiYaziyaCevir
import com.obvatia.atikerp10.Libs.firmaBilgiQuery
import com.obvatia.atikerp10.Libs.offlineCiktiTarih
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.getChildsForm
import java.math.BigDecimal

class PosYazdirRunnable(
    val fatura: Fatura,
    private val evrakVeBelgeNo: ArrayList<String>
) : Runnable {
    override fun run() {
        fatura.runOnUiThread(PosYazdirStartRunnable(this))
        var musteriBakiyesi: String
        val firmaBilgisi = firmaBilgiQuery()
        val fisTarih = offlineCiktiTarih()
        // Fetched even when the invoice has no lines, in which case the customer block that prints
        // it is skipped.
        musteriBakiyesi = fatura.pesinSatisCariBakiye()
        var YaziciCiktisi = " ---------KREDİ KARTI TAHSILAT MAKBUZU--------\n"
        YaziciCiktisi += "  " + SonunaEkle(firmaBilgisi.unvan, 42, ' ') + "\n"
        // Addresses of 42 or more characters are cut into 42-character rows; a 100-character
        // address gives row 0-42, then 42-84 and 84-100 from the loop, which runs 100 / 42 = 2
        // times.
        if (firmaBilgisi.adres.length < 42) {
            YaziciCiktisi += "  " + firmaBilgisi.adres + "\n"
        } else {
            YaziciCiktisi += "  " + firmaBilgisi.adres.substring(0, 42) + "\n"
            if (firmaBilgisi.adres.length > 42)
                for (m in 0 until (firmaBilgisi.adres.length / 42)) {
                    YaziciCiktisi += "  " + firmaBilgisi.adres.substring(
                        42 * (m + 1),
                        minOf(42 * (m + 2), firmaBilgisi.adres.length)
                    ) + "\n"
                }
        }
        YaziciCiktisi += "  " + SonunaEkle(
            firmaBilgisi.webSite,
            21,
            ' '
        ) + "" + "TEL: " + BasinaEkle(
            firmaBilgisi.telefon,
            16,
            ' '
        ) + "\n"
        YaziciCiktisi += " -------------- BELGE BİLGİLERİ -------------- \n"
        YaziciCiktisi += "  Belge Numarası : " + evrakVeBelgeNo[2] + "\n"
        YaziciCiktisi += "  Banka İsim     : " + fatura.PosAdi() + "\n"
        YaziciCiktisi += "  Çıktı Tarihi   : " + fisTarih + "\n\n"
        YaziciCiktisi += " ------------- MÜŞTERİ BİLGİLERİ ------------- \n"

        // The customer block is printed once when the invoice has lines. With none it is
        // left out and the signature lines follow straight after.
        if (fatura.kalemVeriler.size > 0) {
            YaziciCiktisi += "  Cari Kodu   :" + BasinaEkle(
                fatura.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText(),
                26,
                ' '
            ) + "\n"
            YaziciCiktisi += "  Cari Adı    :" + BasinaEkle(
                fatura.findViewById<BtEdit>(R.id.CARI_ADI).BtDataText(),
                26,
                ' '
            ) + "\n"
            YaziciCiktisi += "  İşlem Adı   :" + BasinaEkle("Pos Tahsilat", 26, ' ') + "\n"
            // GENEL_TOPLAM is rounded half up to two places and written with a decimal comma, so
            // 1234.5 prints as 1234,50 TL.
            YaziciCiktisi += "  Tutar       :" + BasinaEkle(
                BigDecimal(fatura.findViewById<BtEdit>(R.id.GENEL_TOPLAM).BtDataText()).setScale(
                    2,
                    BigDecimal.ROUND_HALF_UP
                ).toString().replace(".", ","), 23, ' '
            ) + " TL\n"
            // A row of macron characters drawn as a rule above the balance.
            YaziciCiktisi += "  \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
            YaziciCiktisi += "  Müşteri Bakiye :" + BasinaEkle(
                musteriBakiyesi,
                20,
                ' '
            ) + " TL"
            // The balance is also spelled out by SayiyiYaziyaCevir and printed over two
            // 33-character rows after "Yalnız:".
            val sayiyaCevir = SayiyiYaziyaCevir(musteriBakiyesi)
            val yaziyaCevri1 = SonunaEkle(sayiyaCevir, 66, ' ')
            // Both slices need yaziyaCevri1 to be at least 66 characters long, or substring
            // throws; the second line goes on from the 34th character.
            YaziciCiktisi = YaziciCiktisi + "\n  Yalnız:" + yaziyaCevri1.substring(0, 33) + "\n"
            YaziciCiktisi = YaziciCiktisi + "          " + yaziyaCevri1.substring(33, 66) + "\n"
            YaziciCiktisi += "  \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
        }
        // In the signature block, the salesperson name from BELGE_PLASIYER_ADI and then the app
        // user name are indented under the second heading.
        YaziciCiktisi += "  TESLIM EDEN                TESLIM ALAN  \n"
        YaziciCiktisi += "                            " + fatura.findViewById<BtEdit>(
            R.id.BELGE_PLASIYER_ADI
        ).BtDataText() + "\n\n"
        YaziciCiktisi += "                            " + appInfo.appUserName + "\n"
        YaziciCiktisi += "     IMZA                       IMZA\n\n\n\n"

        // Everything touching views or the dialog runs on the UI thread; the text built above is
        // not changed after this point.
        fatura.runOnUiThread(object : Runnable {
            override fun run() {
                //Yazicya Yazdırabilmek için düzenleme işlemleri yapılıyor.
                val yazi = YaziciDizayn(YaziciCiktisi, getChildsForm(fatura.cl), fatura.pnlList)
                val dialog = AlertDialog.Builder(appContext)
                val view = (appContext as Activity).layoutInflater.inflate(
                    R.layout.yazici_dizayn,
                    null
                )
                val alertDialog = dialog.create()
                // Must come before show, which is when the dialog installs its content.
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val window = alertDialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                // With cancel turned off, back presses and outside taps do not close the dialog;
                // the close button below dismisses it after confirmation.
                alertDialog.setCancelable(false)
                alertDialog.setView(view)
                view.findViewById<BtEdit>(R.id.edtYazici).setText(yazi)
                // A null key listener keeps the receipt text from being typed into.
                view.findViewById<BtEdit>(R.id.edtYazici).keyListener = null
                // The share and PDF buttons are hidden for this receipt.
                view.findViewById<Button>(R.id.BtnPaylas).visibility = View.GONE
                view.findViewById<Button>(R.id.BtnPDF).visibility = View.GONE
                view.findViewById<Button>(R.id.BtnYazdir)
                    .setOnClickListener(PosYazdirYazdirListener(this@PosYazdirRunnable, yazi))
                view.findViewById<Button>(R.id.BtnKapat)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            Sor(
                                "Çıkış",
                                "Pos Yazdırma Ekranını Kapatmak İstediğinize Emin Misiniz?",
                                mListener = object : BtMesEventListener {
                                    // Only the yes answer is handled here: it closes the preview
                                    // and then continues with FaturaKasaPosFaturaYazdir.
                                    override fun BtMesEvetClick() {
                                        alertDialog.dismiss()
                                        fatura.FaturaKasaPosFaturaYazdir("Pos", evrakVeBelgeNo)
                                    }
                                })
                        }
                    })
                alertDialog.show()
                // The text size is set after show, once the dialog is on screen.
                view.findViewById<BtEdit>(R.id.edtYazici).textSize = 10f
            }
        })
    }
}
