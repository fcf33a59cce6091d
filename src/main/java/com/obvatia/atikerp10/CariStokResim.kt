/*
 * Lets the user attach images to either an account or a stock item, with the saved
 * "CariStokResimEkle" value choosing which. onCreate sets the labels, table name and field names
 * from that choice and wires the code field. Leaving the field, a guide pick and the location
 * button all run one BtExit handler that looks up the name. The transfer button uploads each image
 * in the document view through a web service procedure on a background thread, then clears the
 * form if every upload succeeded. FormCariDoldur opens a list screen and polls a shared object for
 * the chosen account.
 */
package com.obvatia.atikerp10

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtDocument
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp10.Libs.DoCariRehber
import com.obvatia.atikerp10.Libs.DoStokRehber
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appInfo

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class CariStokResim : BtAltForm() {

    /**
     * True unless the saved value is exactly "Stok", so an empty or any other value selects
     * account mode.
     */
    private var cariMi:Boolean = false
    var tableName:String = ""
    var masterField:String = ""
    var masterFieldAd:String = ""
    /**
     * Baseline image set that the transfer button compares against the document's images; it is
     * cleared after a successful transfer.
     */
    var defImageList = arrayListOf<Bitmap>()

    /**
     * FormCariDoldur waits until globalResimCariAdi is non-empty, reads both values, then resets
     * the name to "" so a later call waits again.
     */
    object GlobalCariResimEkleCari {
        var globalResimCariAdi = ""
        var globalResimCariKodu = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_stok_resim)
        cl = findViewById(R.id.clCariStokResim)

        findViewById<BtLabel>(R.id.lblBilgi).setText(GirisBilgi())
        cariMi = (KayitliVeriString("CariStokResimEkle") != "Stok")

        title = if(cariMi == true) "Cari Resim Ekle" else "Stok Resim Ekle"
        findViewById<BtLabel>(R.id.lblHeader).text = title.toString()
        findViewById<BtLabel>(R.id.KOD_L).text = if(cariMi== true) "Cari Kodu" else "Stok Kodu"
        findViewById<BtLabel>(R.id.AD_L).text = if(cariMi==true) "Cari Adı" else "Stok Adı"

        // These three names are concatenated into the lookup SQL, so stock mode yields SELECT
        // STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = <code>.
        tableName = if(cariMi == true) "TBLCARISB" else "TBLSTOKSB"
        masterField = if(cariMi == true) "CARI_KODU" else "STOK_KODU"
        masterFieldAd = if(cariMi == true) "CARI_ADI" else "STOK_ADI"

        findViewById<BitekBt>(R.id.BtnKODRehber).btMasterFields = masterField

        if(cariMi) {
            DoCariRehber(findViewById(R.id.BtnKODRehber),true,true)
        }else{
            DoStokRehber(findViewById(R.id.BtnKODRehber),true,true)
        }

        findViewById<Button>(R.id.btnCariAra).setOnClickListener {
            FormCariDoldur()
        }

        // The location button only reruns the code lookup through the shared BtExit handler.
        findViewById<BitekBt>(R.id.btnKonumGetir).setOnClickListener {
            findViewById<BtEdit>(R.id.CARI_KODU).btEditEventListener?.BtExit()
        }

        findViewById<BtEdit>(R.id.CARI_KODU).btEditEventListener = object : BtEditEventListener{
            override fun BtExit() {
                // The name is cleared first, so an empty or unknown code leaves no stale name
                // behind.
                findViewById<BtEdit>(R.id.CARI_ADI).Clear()
                if(!findViewById<BtEdit>(R.id.CARI_KODU).NotIsNull()) {
                    return
                }
                val query = SQLQuery("SELECT " + masterFieldAd + " FROM " + tableName +" WHERE "+masterField+" = " + findViewById<BtEdit>(R.id.CARI_KODU).SQLText())

                if (query.Found()) {
                    findViewById<BtEdit>(R.id.CARI_ADI).SetText(query.FieldByName(masterFieldAd).AsString())
                    return
                }

                BtMes("Kod Bulunamadı: "+findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())
            }

        }

        // After a guide selection, the same lookup fills the name for the picked code.
        findViewById<BitekBt>(R.id.BtnKODRehber).setBitekBtEventListener(object : BitekBtEventListener{
            override fun BtAfterGuide() {
              findViewById<BtEdit>(R.id.CARI_KODU).btEditEventListener?.BtExit()
            }
        })

        findViewById<Button>(R.id.BtnAktar).setOnClickListener {
            if(findViewById<BtEdit>(R.id.CARI_KODU).IsNull()){
                BtMes((if(cariMi) "Cari" else "Stok") +" Kodu Boş Olamaz")
                return@setOnClickListener
            }

            // Transfer only when the image set differs from the default images
            var KayıtkontrolEt = findViewById<BtDocument>(R.id.bdCariStok).imageList.any{ !defImageList.contains(it)}

            if(!KayıtkontrolEt) {
                KayıtkontrolEt = defImageList.any{!findViewById<BtDocument>(R.id.bdCariStok).imageList.contains(it)}
            }

            if(!KayıtkontrolEt) {
               return@setOnClickListener
            }

            this.ProgressStart("Kayıtlar Aktarılıyor...")

            // Runs off the main thread because each upload is awaited with sleeps.
            Thread{
                var hata = false

                findViewById<BtDocument>(R.id.bdCariStok).imageList.forEachIndexed { index, bitmap ->
                    try {
                        // Errors are caught per image, so one failed upload does not stop the
                        // rest; any failure keeps the images and is reported at the end.
                        val Info = BtQuery()

                        Info.btUseWebServis = true
                        Info.decrypted = true
                        Info.soapMethod = true

                        // Single quotes are doubled so the code can sit inside the quoted SQL
                        // literals.
                        val kod = sqlLiteralIcerik(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText())

                        // The arguments are code, table, branch, the 1-based position, a file
                        // name, 'Mobil', hex image data prefixed with 0x, a user tag, the user id
                        // and the version; index 0 with code C01 gives position 1 and 'C01_1.jpg'.
                        Info.SQL.text = "EXEC ZZ_IMG '" + kod + "','" + tableName + "' ," + appInfo.appSube_Kodu + " ," + (index + 1) +
                                " ,'" + kod + "_" + (index + 1) + ".jpg','Mobil','0x" + findViewById<BtDocument>(R.id.bdCariStok).SQLText(index) + "','AtikERP_" + sqlLiteralIcerik(appInfo.appUserName) + "' ," + appInfo.appUserID + " ,'" + sqlLiteralIcerik(appInfo.versiyon) + "' "
                        Info.Open()

                        // Wait for the web service call to finish
                        while (Info.serviceCheck == false) {
                            Thread.sleep(50)
                        }
                        // Any error code other than "0" counts as a failure.
                        if (Info.errorCode != "0") hata = true

                        if(Info.Found()){
                            println("KAYIT_REC_NO " +Info.FieldByName("KAYIT_REC_NO").AsString())
                        }
                    }
                    catch (ex:Exception){
                        hata = true
                    }
                }

                // UI updates are posted back to the main thread.
                runOnUiThread {
                    if (hata) {
                        BtMes("Resimler Aktarılamadı...")
                        return@runOnUiThread
                    }
                    ToastMessage("Aktarım Tamamlandı...")
                    // Success resets the document, the baseline, the panel values and the name
                    // text, then returns focus to the code field.
                    findViewById<BtDocument>(R.id.bdCariStok).Clear()
                    defImageList.clear()
                    findViewById<BtPanel>(R.id.PnlCariKonum).BtClearValues()

                    findViewById<BtEdit>(R.id.CARI_KODU).Focus()

                    findViewById<EditText>(R.id.CARI_KODU_TEXT).setText("")
                }


                // Called whatever the outcome, after the result has been posted to the UI thread.
                this.ProgressStop()

            }.start()
        }
    }

    /**
     * Escapes a value for a single-quoted SQL literal, for example O'Brien becomes O''Brien.
     */
    private fun sqlLiteralIcerik(deger: String): String {
        return deger.replace("'", "''")
    }

    fun FormCariDoldur() {

            val intent = Intent(this, CariRehberList::class.java)
            intent.putExtra("gonderilenSinif", "CariResimEkle")
            intent.putExtra("ustCari", "")
            intent.putExtra("ustCariAdi", "")
            startActivity(intent)

            // Polls every 500 ms on its own thread, so the UI stays responsive while the list
            // screen is open.
            Thread {
                runBlocking {
                    // Poll until the selection screen stores the chosen account
                    while (GlobalCariResimEkleCari.globalResimCariAdi == "") {
                        delay(500)
                    }

                    runOnUiThread {
                        findViewById<EditText>(R.id.CARI_KODU_TEXT).setText(GlobalCariResimEkleCari.globalResimCariAdi)
                        findViewById<BtEdit>(R.id.CARI_KODU).setText(GlobalCariResimEkleCari.globalResimCariKodu)
                        findViewById<BtEdit>(R.id.CARI_KODU).btEditEventListener?.BtExit()
                        GlobalCariResimEkleCari.globalResimCariAdi = ""
                    }
                }
            }.start()
        }
}
