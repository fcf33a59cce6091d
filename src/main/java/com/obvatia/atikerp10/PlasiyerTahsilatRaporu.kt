/*
 * Lists document numbers from the local cash and POS collection tables and builds a printable
 * receipt for one of them. The tablolar map ties each type name to its table and amount column.
 * belgeSil and Yazdir look the table up by that same name, so the name passed in must be one of
 * the map's keys.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.SayiyiYaziyaCevir
import com.obvatia.atikerp10.Libs.firmaBilgiQuery
import com.obvatia.atikerp10.Libs.offlineCiktiTarih
import com.obvatia.atikerp10.adapters.PlasiyerTahsilatBilgileri
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.StringOrtala
import com.obvatia.bitekmobil.TabloLokalKontrol
import com.obvatia.bitekmobil.appInfo

// plasiyerin yereldeki kasa ve kredi kartı tahsilatları; uzun basınca yazdırılır, PDF'e kaydedilir ya da silinir
class PlasiyerTahsilatRaporu : BtAltForm() {
    /**
     * Filled in onCreate; ArrayAdapter shows each entry through its toString.
     */
    val tahsilatList = ArrayList<PlasiyerTahsilatBilgileri>()
    // tahsilat silme yetkisi süper kullanıcınındır
    val silmeYetkisi get() = appInfo.userSettings.USUPER_USER
    // tahsilat tipinin tablosu ve tutar kolonu
    private val tablolar = mapOf("Kasa Tahsilat" to Pair("TBLKASAHR", "TUTAR"), "Pos Tahsilat" to Pair("TBLBANKAKKHR", "KK_CEKILEN_TUTAR"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val liste = ListView(this)
        setContentView(liste)
        // Tables missing from the local database are skipped. mapOf keeps insertion order, so cash
        // entries come before POS ones, and each group is in ROWID order.
        for ((tip, tablo) in tablolar) if (TabloLokalKontrol(tablo.first)) {
            val q = SQLQuery("SELECT BELGE_NO FROM ${tablo.first} ORDER BY ROWID")
            while (!q.EOF()) {
                tahsilatList.add(PlasiyerTahsilatBilgileri(q.FieldByName("BELGE_NO").AsString(), tip))
                q.Next()
            }
        }
        liste.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, tahsilatList)
        liste.onItemLongClickListener = TahsilatLongClickListener(this)
    }

    fun belgeSil(belgeNo: String, belgeTipAdi: String): String {
        // Deletes every row with that BELGE_NO, which is bound as a parameter. The same message
        // comes back whether or not any row matched, and an unknown type name makes getValue
        // throw.
        SQLQuery("SELECT * FROM ${tablolar.getValue(belgeTipAdi).first} WHERE BELGE_NO = ?", belgeNo).Delete()
        return "Belge Silindi"
    }

    // tahsilat makbuzu önizlemesi: yazdır, PDF, kapat
    fun Yazdir(view: View, belgeNo: String, belgeTipAdi: String) {
        // Both the table and the amount column depend on the type name, because POS rows keep the
        // amount in KK_CEKILEN_TUTAR.
        val (tablo, tutarKolonu) = tablolar.getValue(belgeTipAdi)
        val q = SQLQuery("SELECT * FROM $tablo WHERE BELGE_NO = ?", belgeNo)
        val tutar = BtFloatToStrOnd(q.FieldByName(tutarKolonu).AsString())
        val firma = firmaBilgiQuery()
        var yazi = StringOrtala(" ${belgeTipAdi.uppercase()} MAKBUZU ", 44, '-') + "\n"
        yazi += "  " + firma.unvan + "\n"
        yazi += "  Belge Numarası : $belgeNo\n"
        yazi += "  Çıktı Tarihi   : " + offlineCiktiTarih() + "\n"
        yazi += "  Cari Kodu      : " + q.FieldByName("CARI_KODU").AsString() + "\n"
        yazi += "  Tutar          : " + BasinaEkle(tutar, 20, ' ') + " TL\n"
        yazi += "  Yalnız: " + SayiyiYaziyaCevir(tutar) + "\n"
        yazi += "  TESLIM EDEN                TESLIM ALAN\n"
        yazi += "                             " + appInfo.appUserName + "\n\n\n\n"
        val dialogView = layoutInflater.inflate(R.layout.yazici_dizayn, null)
        val dialog = AlertDialog.Builder(this).create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(dialogView)
        dialogView.findViewById<BtEdit>(R.id.edtYazici).setText(yazi)
        // A null key listener keeps the text visible but blocks typing into it.
        dialogView.findViewById<BtEdit>(R.id.edtYazici).keyListener = null
        // Sharing is hidden; the PDF, print and close buttons each get their own listener below.
        dialogView.findViewById<Button>(R.id.BtnPaylas).visibility = View.GONE
        dialogView.findViewById<Button>(R.id.BtnPDF).setOnClickListener(YazdirClickListener(this, belgeNo, dialogView))
        dialogView.findViewById<Button>(R.id.BtnYazdir).setOnClickListener(PrintButtonClickListener(this, dialog, yazi))
        dialogView.findViewById<Button>(R.id.BtnKapat).setOnClickListener(YazdirCancelListener(dialog))
        dialog.show()
    }
}
