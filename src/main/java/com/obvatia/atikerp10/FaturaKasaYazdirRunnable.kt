/*
 * Builds a cash collection receipt as plain text from company data, the invoice form's fields and
 * the customer balance, then shows it in a dialog that can send it to a paired Bluetooth printer.
 * The builder runnable first posts a progress runnable to the UI thread, assembles the text, and
 * then posts FaturaKasaYazdirUiRunnable with itself, so the UI side reaches the same fatura and
 * evrakVeBelgeNo. The UI runnable lays the text out with YaziciDizayn, lists the bonded devices
 * and, on a pick, opens an RFCOMM socket and writes the text line by line. Closing the dialog
 * needs a confirmation and then calls fatura.FaturaKasaPosFaturaYazdir with "Kasa" and the same
 * document numbers.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.SayiyiYaziyaCevir
import com.obvatia.atikerp10.Libs.firmaBilgiQuery
import com.obvatia.atikerp10.Libs.offlineCiktiTarih
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.getChildsForm
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID

/**
 * Builds the cash collection receipt as plain text with 42-character print lines, then hands it to
 * FaturaKasaYazdirUiRunnable on the UI thread.
 */
class FaturaKasaYazdirRunnable(val fatura: Fatura, val evrakVeBelgeNo:ArrayList<String>) : Runnable {
    /**
     * Posts the progress runnable before any query runs, so progress is shown while the data is
     * gathered; the finished text is handed over only at the end.
     */
    override fun run() {
        fatura.runOnUiThread(FaturaKasaYazdirProgressRunnable(fatura))

        val bilgileri = firmaBilgiQuery()
        val tarih = offlineCiktiTarih()
        // The balance is a string here; it is printed padded and is also passed to
        // SayiyiYaziyaCevir for the amount in words.
        val cariBakiye = fatura.pesinSatisCariBakiye()
        var devam = " -----------KASA TAHSILAT MAKBUZU------------\n"
        devam+= "  "+SonunaEkle(bilgileri.unvan,42,' ')+"\n"
        // An address shorter than 42 characters takes one line; otherwise the first 42 characters
        // come first and the loop prints the rest. For example, a 100-character address gives p =
        // 0 and 1, printing characters 42–84 and 84–100.
        if (bilgileri.adres.length < 42) {
            devam+= "  "+bilgileri.adres+"\n"
        }
        else {
            devam+= "  "+bilgileri.adres.substring(0,42)+"\n"
            if (bilgileri.adres.length > 42) {
                // Remaining address text is printed in 42-character lines
                for (p in 0..bilgileri.adres.length / 42 - 1) {
                    devam+= "  "+bilgileri.adres.substring((p+1)*42,minOf((p+2)*42,bilgileri.adres.length))+"\n"
                }
            }
        }
        // The website is padded to 21 columns and the phone number padded by BasinaEkle to 16, so
        // the phone sits after a fixed "TEL: " label.
        devam+= "  "+SonunaEkle(bilgileri.webSite,21,' ')+"TEL: "+BasinaEkle(bilgileri.telefon,16,' ')+"\n"
        devam+= " -------------- BELGE BİLGİLERİ -------------- \n"

        // Reads index 2, so evrakVeBelgeNo must hold at least three entries or this throws.
        devam+="  Belge Numarası : "+evrakVeBelgeNo[2]+"\n"
        devam+="  Çıktı Tarihi   : "+tarih+"\n"
        devam+= " ------------- Müşteri BİLGİLERİ ------------- \n"

        // The customer block is printed once when the invoice has lines; with none only the
        // header and signature lines are printed.
        if (fatura.kalemVeriler.size > 0) {
             // Values come straight from the invoice form's BtEdit fields, not from the stored
             // invoice lines.
             devam+="   Müşteri Adı      : "+BasinaEkle(fatura.findViewById<BtEdit>(R.id.CARI_ADI).BtDataText(),21,' ')+"\n"
             devam+="   Belge Tipi       : "+ BasinaEkle("Cari Tahsilat",21,' ')+"\n"
             // Rounded half-up; for example 12.345 prints as "12,35" with a
             // comma decimal separator.
             devam+="   Tutar            : "+BasinaEkle(BigDecimal(fatura.findViewById<BtEdit>(R.id.GENEL_TOPLAM).BtDataText()).setScale(2,BigDecimal.ROUND_HALF_UP).toString().replace(".",",",false),18,' ')+" TL\n"
             // This rule line and the one after the amount in words frame the balance block.
             devam+=" ¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯\n"

             // The unpaid balance is the value from pesinSatisCariBakiye, printed without further
             // rounding or formatting.
             devam+="  Ödenmemiş Bakiye : "+BasinaEkle(cariBakiye,19,' ')+" TL\n"
             // Padding to 66 characters keeps both substring calls below within range when the
             // amount in words is short; the second line goes on from the 34th character.
             val yazi = SonunaEkle(SayiyiYaziyaCevir(cariBakiye),66,' ')
             devam+="  Yalnız:"+yazi.substring(0,33)+"\n"
             // Text in words beyond 66 characters is cut off and not printed.
             devam+="          "+yazi.substring(33,66)
             devam+="\n ¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯\n"
        }
        // The signature block is printed whether or not the customer block was.
        devam+="  TESLIM EDEN                TESLIM ALAN  \n"
        // The salesperson name from the form and then the app user name are both placed in the
        // right column, under "TESLIM ALAN".
        devam+="                             "+fatura.findViewById<BtEdit>(R.id.BELGE_PLASIYER_ADI).BtDataText()+"\n\n"
        devam+="                             "+appInfo.appUserName+"\n"
        devam+="      IMZA                       IMZA\n\n\n\n"
        // Passes this runnable itself so the UI side can read fatura and evrakVeBelgeNo.
        fatura.runOnUiThread(FaturaKasaYazdirUiRunnable(this,devam))

    }
}

/**
 * Shows the finished receipt in a dialog and owns the print and close buttons. It must run on the
 * UI thread, because it inflates views and shows dialogs.
 */
class FaturaKasaYazdirUiRunnable(private val kasaYazdir: FaturaKasaYazdirRunnable, private val yaziciString: String) : Runnable {
    override fun run() {
        // YaziciDizayn produces the displayed text, and that text, not the raw string, is what
        // gets sent to the printer.
        val yaziciText = YaziciDizayn(yaziciString, getChildsForm(kasaYazdir.fatura.cl), kasaYazdir.fatura.pnlList)
        val builder = AlertDialog.Builder(appContext)
        // appContext must be an Activity here, or the cast throws.
        val layoutInflaterAndroid = (appContext as Activity).layoutInflater
        val cardView = layoutInflaterAndroid.inflate(R.layout.yazici_dizayn, null)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // The dialog is not cancelable, so it closes only through the close button's confirmation.
        dialog.setCancelable(false)
        dialog.setView(cardView)
        val edtYazici = cardView.findViewById<BtEdit>(R.id.edtYazici)
        edtYazici.setText(yaziciText)
        // Removing the key listener keeps the text from being edited while it stays visible.
        edtYazici.keyListener = null
        val btnPaylas = cardView.findViewById<Button>(R.id.BtnPaylas)
        // Sharing and PDF are hidden for this receipt; only print and close stay.
        btnPaylas.visibility = View.GONE
        val btnPDF = cardView.findViewById<Button>(R.id.BtnPDF)
        btnPDF.visibility = View.GONE
        val btnYazdir = cardView.findViewById<Button>(R.id.BtnYazdir)
        btnYazdir.setOnClickListener(object : View.OnClickListener {
            // These fields keep the chosen device, socket and streams for the nested item-click
            // listener; each print click resets them.
            private var mmDevice: BluetoothDevice? = null
            private var mmSocket: BluetoothSocket? = null
            private var mmOutputStream: OutputStream? = null
            private var mmInputStream: InputStream? = null
            override fun onClick(v: View) {
                mmDevice = null
                mmSocket = null
                mmOutputStream = null
                mmInputStream = null
                try {
                    val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    // Three cases: no adapter shows a message, a disabled adapter asks the user to
                    // enable Bluetooth, and only an enabled adapter goes on to list devices.
                    if (mBluetoothAdapter == null) {
                        BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
                    } else if (!mBluetoothAdapter.isEnabled) {
                        // No result is handled here, so after enabling Bluetooth the user has to
                        // press print again.
                        val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        (appContext as BtAltForm).startActivityForResult(enableBluetooth, 0)
                    } else {
                        val pairedDevices = mBluetoothAdapter.bondedDevices
                        if (pairedDevices.size <= 0) {
                            BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                        } else {

                            // Paired devices
                            val eslestirilmisCihazlar = ArrayList<String?>()
                            // Names are collected in the same iteration order; the pick is later
                            // matched back by name, so with duplicate names the first matching
                            // device wins.
                            for (device in pairedDevices) {
                                eslestirilmisCihazlar.add(device.name)
                            }

                            //ListView ile göster
                            val builderYaziciListe = AlertDialog.Builder(appContext)
                            val layoutInflaterAndroidYaziciListe = kasaYazdir.fatura.layoutInflater
                            val cardViewYaziciListe = layoutInflaterAndroidYaziciListe.inflate(R.layout.yazici_liste, null)
                            val dialogYaziciListe = builderYaziciListe.create()
                            dialogYaziciListe.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            dialogYaziciListe.setView(cardViewYaziciListe)
                            val CihazListesi = ArrayAdapter(
                                    appContext as Activity,
                                    android.R.layout.simple_expandable_list_item_1,
                                    eslestirilmisCihazlar)
                            val listViewYazici = cardViewYaziciListe.findViewById<ListView>(R.id.lvYaziciListe)
                            listViewYazici.setAdapter(CihazListesi)
                            // This is the same list view as above, found again by its id.
                            val lvYaziciListe = cardViewYaziciListe.findViewById<ListView>(R.id.lvYaziciListe)
                            lvYaziciListe.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                                override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                                    (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz));

                                    // Maps the clicked position back to a device by comparing
                                    // names, stopping at the first match.
                                    for (device in pairedDevices) {
                                        if (eslestirilmisCihazlar[position] == device.name) {
                                            mmDevice = device
                                            break
                                        }
                                    }

                                    try {
                                        val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
                                        //Standard SerialPortService ID
                                        mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
                                        // The socket must connect before its streams are taken; a
                                        // connect failure jumps to the catch.
                                        mmSocket!!.connect()
                                        mmOutputStream = mmSocket!!.getOutputStream()
                                        mmInputStream = mmSocket!!.getInputStream()
                                        var veri: String = yaziciText
                                        // Turkish letters are first mapped to lowercase ASCII and
                                        // i to dotless ı, so the uppercase step that follows gives
                                        // plain letters under any locale. For example, "Fatura
                                        // İşlem" becomes "Fatura ıslem" and then "FATURA ISLEM".
                                        veri = veri
                                                .replace("ş", "s")
                                                .replace("Ş", "s")
                                                .replace("ü", "u")
                                                .replace("ö", "o")
                                                .replace("ğ", "g")
                                                .replace("ç", "c")
                                                .replace("Ü", "u")
                                                .replace("Ö", "o")
                                                .replace("Ğ", "g")
                                                .replace("Ç", "c")
                                                .replace("i", "ı")
                                                .replace("İ", "ı")

                                        veri  = veri.uppercase(Locale.getDefault())
                                        // Each line split on '\n' is written as windows-1254 bytes
                                        // and followed by CR and LF.
                                        for (s in BtDelimitter(veri, '\n')) {
                                            mmOutputStream!!.write(s.toByteArray(Charset.forName("windows-1254")))
                                            mmOutputStream!!.write(13) // satır başı (CR)
                                            mmOutputStream!!.write("\n".toByteArray(Charset.forName("windows-1254")))
                                        }
                                        // The socket is closed only after every line is written,
                                        // and then the device list is dismissed; the finally block
                                        // below stops the progress on both success and failure.
                                        mmSocket!!.close()
                                        (appContext as BtAltForm).ProgressStop();
                                        dialogYaziciListe.dismiss()
                                    } catch (ex: Exception) {
                                        // A failed connect or write closes the socket and its
                                        // streams before another pick.
                                        mmSocket?.close()
                                        // The device list stays open after an error, so another
                                        // printer can be picked.
                                        BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                                    } finally {
                                        (appContext as BtAltForm).ProgressStop();
                                    }
                                }
                            })
                            // The list dialog appears over the receipt dialog, which stays open.
                            dialogYaziciListe.show()
                        }
                    }
                } catch (e: Exception) {
                    // Failures while listing devices or building the list dialog are printed and
                    // shown to the user.
                    println(">>" + e.message)
                    // A null exception message is shown as an empty text.
                    BtMes(appContext!!.getString(R.string.Hata), e.message ?: "")
                }
            }
        })
        // Closing asks for confirmation through Sor; only the yes answer dismisses the dialog and
        // calls FaturaKasaPosFaturaYazdir.
        val btnKapat = cardView.findViewById<Button>(R.id.BtnKapat)
        btnKapat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val mListener = object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        dialog.dismiss()
                        kasaYazdir.fatura.FaturaKasaPosFaturaYazdir("Kasa", kasaYazdir.evrakVeBelgeNo)
                    }

                }
                Sor("Çıkış", "Kasa Yazdırma Ekranını Kapatmak İstediğinize Emin Misiniz?", mListener = mListener)
            }
        })
        dialog.show()
        // The text size is set after show(), on the same edit view found again by its id.
        cardView.findViewById<BtEdit>(R.id.edtYazici).textSize = 10f
    }
}
