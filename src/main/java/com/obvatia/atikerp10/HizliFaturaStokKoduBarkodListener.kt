/*
 * Handles leaving the stock code or barcode field of the HizliFatura screen, resolving the typed
 * text to stock items when the stock radio button is checked and to product groups otherwise.
 * Stock resolution tries, in order, the stock data fatura already holds, an exact code query, an
 * exact barcode query and a substring search, and stops at the first step that fills the shared
 * fatura.stokListe. Each database hit becomes a HizliFaturaStok whose price is one of five
 * purchase or sales columns, chosen by fatura.ASFatPrm. A found item is entered through KalemGiris
 * and a click on GRUP_KODU, either directly or, online, through HizliFaturaBtExitTask. Several
 * search hits open a pick list; a single hit re-runs the handler with its code.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.GridView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView

import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp10.adapters.HizliFaturaGrup
import com.obvatia.atikerp10.adapters.HizliFaturaGrupAdapter
import com.obvatia.atikerp10.adapters.HizliFaturaStok
import com.obvatia.atikerp10.adapters.ListViewAdapter
import com.obvatia.atikerp10.adapters.ListViewData
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtUpCase
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.appContext

/**
 * Holds no state of its own; every value it reads or changes lives on the HizliFatura passed in,
 * so the listener acts directly on that screen's lists, flags and views.
 */
class HizliFaturaStokKoduBarkodListener(internal val fatura: HizliFatura) : BtEditEventListener {

    override fun BtExit() {
        // When NotIsNull() is false nothing happens at all, so no list or view is touched.
        if (fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).NotIsNull()) {
            // A customer has to be chosen first. The return comes before stokListe is cleared, so
            // the list from an earlier lookup stays as it was.
            if (fatura.findViewById<BtLabel>(R.id.CARI_KODU_ADI).text.toString().length == 0) {
                BtMes("Cari Kodu Seçiniz...");
                return;
            }
            var txtStokKodu: String;
            // stokListe is shared with fatura and reused on each exit. Clearing it here means
            // every later isEmpty check reflects only the lookups of this call.
            fatura.stokListe.clear();
            val rbStok = fatura.findViewById<RadioButton>(R.id.rbStok)
            if (rbStok.isChecked) {
                // txtStokKodu is the upper-cased input. The in-memory and database lookups below
                // use the raw field text, and only the substring search uses this value.
                txtStokKodu = BtUpCase(fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                // First look in the loaded stock list by code, then by barcode
                var stokTotal = fatura.GetStokTotal(fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                if (stokTotal == null) {
                    stokTotal = fatura.GetStokTotalBarkod(fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                }
                if (stokTotal == null) {
                    // Exact stock code lookup in the database
                    val btQuery = BtQuery()
                    btQuery.SQL.Text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                    btQuery.SQL.Add(",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                    btQuery.SQL.Add("," + fatura.referansKodu + "\n")
                    // The barcode is a scalar subquery, so BARKOD comes from at most one barcode
                    // row per stock row.
                    btQuery.SQL.Add(",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD")
                    // The group description falls back to 'Diğer' when referansTablo has no row
                    // whose KOD matches the stock row's referansKodu column.
                    btQuery.SQL.Add(",IFNULL((SELECT ACIKLAMA FROM " + fatura.referansTablo + " WHERE " + fatura.referansTablo + ".KOD = TBLSTOKSB." + fatura.referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA")
                    // SQLText() supplies the right-hand side of the equality exactly as it returns
                    // it, so the match depends on the whole field value.
                    btQuery.SQL.Add(" FROM TBLSTOKSB WHERE 1=1 AND STOK_KODU = " + fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SQLText() + "\n")
                    btQuery.Open()
                    if (btQuery.Found()) {
                        val hizliFaturaStok = HizliFaturaStok()
                        hizliFaturaStok.stokAdi = btQuery.FieldByName("STOK_ADI").AsString()
                        hizliFaturaStok.stokKodu = btQuery.FieldByName("STOK_KODU").AsString()
                        hizliFaturaStok.barkod = btQuery.FieldByName("BARKOD").AsString()
                        hizliFaturaStok.recNo = btQuery.FieldByName("REC_NO").AsInteger()
                        hizliFaturaStok.stokKisaAdi = btQuery.FieldByName("STOK_KISA_ADI").AsString()
                        hizliFaturaStok.stokAciklama = btQuery.FieldByName("STOK_NOT").AsString()
                        val alisFiyatlari = ArrayList<Double>()
                        val satisFiyatlari = ArrayList<Double>()
                        // This builds two five-element lists in which index 0 holds FIYAT1 and
                        // index 4 holds FIYAT5, so a one-based price code maps to index code − 1.
                        for (i in 1..5) {
                            alisFiyatlari.add(btQuery.FieldByName("ALIS_FIYAT$i").AsFloat().toDouble())
                            satisFiyatlari.add(btQuery.FieldByName("SATIS_FIYAT$i").AsFloat().toDouble())
                        }
                        // Price source: 'A' = purchase prices, 'S' = sales prices
                        val rec_FIYAT_YERI = fatura.ASFatPrm.Rec_FIYAT_YERI
                        // 'A' selects from the purchase list and 'S' from the sales list. Any
                        // other value leaves fiyat at whatever HizliFaturaStok starts with.
                        if (rec_FIYAT_YERI != 'A') {
                            if (rec_FIYAT_YERI == 'S') {
                                // For example, a Rec_FIYAT_KODU whose toInt() is 3 gives index 2,
                                // so the price is taken from SATIS_FIYAT3.
                                val fiyatIndex = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                // An index of 5 or more fails this check, and the item keeps its
                                // default price.
                                if (fiyatIndex < satisFiyatlari.size) {
                                    hizliFaturaStok.fiyat = satisFiyatlari[fiyatIndex]
                                }
                            }
                        } else {
                            val fiyatIndex = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                            if (fiyatIndex < alisFiyatlari.size) {
                                hizliFaturaStok.fiyat = alisFiyatlari[fiyatIndex]
                            }
                        }
                        fatura.stokListe.add(hizliFaturaStok)
                    }
                    // The barcode query runs only when the exact code query added nothing.
                    if (fatura.stokListe.isEmpty()) {
                        // Barcode lookup in the database
                        val barkodQuery = BtQuery()
                        barkodQuery.SQL.Text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                        barkodQuery.SQL.Add(",SB.REC_NO AS REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                        barkodQuery.SQL.Add("," + fatura.referansKodu + "\n")
                        barkodQuery.SQL.Add(",BARSB.BARKOD AS BARKOD")
                        barkodQuery.SQL.Add(",IFNULL((SELECT ACIKLAMA FROM " + fatura.referansTablo + " WHERE " + fatura.referansTablo + ".KOD = SB." + fatura.referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA")
                        // This joins the barcode table to the stock table through STOK_KODU_RECID
                        // = REC_NO and requires an exact barcode match. REC_NO is aliased because
                        // both tables are in the FROM clause.
                        barkodQuery.SQL.Add(" FROM TBLSTOKBARSB BARSB, TBLSTOKSB SB WHERE 1=1 AND SB.REC_NO = BARSB.STOK_KODU_RECID AND BARSB.BARKOD = " + fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SQLText() + "\n")
                        barkodQuery.Open()
                        // The item is built the same way as in the code branch, including the same
                        // price selection.
                        if (barkodQuery.Found()) {
                            val hizliFaturaStok = HizliFaturaStok()
                            hizliFaturaStok.stokAdi = barkodQuery.FieldByName("STOK_ADI").AsString()
                            hizliFaturaStok.stokKodu = barkodQuery.FieldByName("STOK_KODU").AsString()
                            hizliFaturaStok.barkod = barkodQuery.FieldByName("BARKOD").AsString()
                            hizliFaturaStok.recNo = barkodQuery.FieldByName("REC_NO").AsInteger()
                            hizliFaturaStok.stokKisaAdi = barkodQuery.FieldByName("STOK_KISA_ADI").AsString()
                            hizliFaturaStok.stokAciklama = barkodQuery.FieldByName("STOK_NOT").AsString()
                            val alisFiyatlari = ArrayList<Double>()
                            val satisFiyatlari = ArrayList<Double>()
                            for (i in 1..5) {
                                alisFiyatlari.add(barkodQuery.FieldByName("ALIS_FIYAT$i").AsFloat().toDouble())
                                satisFiyatlari.add(barkodQuery.FieldByName("SATIS_FIYAT$i").AsFloat().toDouble())
                            }
                            val rec_FIYAT_YERI = fatura.ASFatPrm.Rec_FIYAT_YERI
                            if (rec_FIYAT_YERI != 'A') {
                                if (rec_FIYAT_YERI == 'S') {
                                    val fiyatIndex = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                    if (fiyatIndex < satisFiyatlari.size) {
                                        hizliFaturaStok.fiyat = satisFiyatlari[fiyatIndex]
                                    }
                                }
                            } else {
                                val fiyatIndex = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                if (fiyatIndex < alisFiyatlari.size) {
                                    hizliFaturaStok.fiyat = alisFiyatlari[fiyatIndex]
                                }
                            }
                            fatura.stokListe.add(hizliFaturaStok)
                        }
                    }
                    // An online hit is handed to HizliFaturaBtExitTask on a new thread together with the
                    // first query object, even when the match came from the barcode query. An
                    // offline hit is handled here on the calling thread instead.
                    if (!fatura.offline && fatura.stokListe.isNotEmpty()) {
                        Thread(HizliFaturaBtExitTask(this, btQuery)).start()
                    } else if (fatura.stokListe.isNotEmpty()) {
                        // The offline path runs the same steps as a hit from fatura's loaded stock
                        // (see the branch at the end): clear the field, enter the item with
                        // KalemGiris(0), then click GRUP_KODU.
                        fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                        fatura.KalemGiris(0)
                        fatura.findViewById<TextView>(R.id.GRUP_KODU).performClick()
                    }
                    // This is reached only when neither exact query matched. A hit handled above
                    // leaves stokListe non-empty, so the search and the not-found message are
                    // skipped.
                    if (fatura.stokListe.isEmpty()) {
                        // Free text search on stock code and name
                        val aranan = txtStokKodu.replace("'", "''")
                        val aramaQuery = BtQuery()
                        aramaQuery.SQL.Text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                        aramaQuery.SQL.Add(",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                        aramaQuery.SQL.Add("," + fatura.referansKodu + "\n")
                        aramaQuery.SQL.Add(",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD")
                        aramaQuery.SQL.Add(",IFNULL((SELECT ACIKLAMA FROM " + fatura.referansTablo + " WHERE " + fatura.referansTablo + ".KOD = TBLSTOKSB." + fatura.referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA")
                        // The '%' on both sides matches the text anywhere in the code or name.
                        // UPPER on the columns, together with the upper-cased input, makes the
                        // comparison ignore case.
                        aramaQuery.SQL.Add(" FROM TBLSTOKSB WHERE 1=1 AND (UPPER(STOK_KODU) LIKE '%$aranan%' OR UPPER(STOK_ADI) LIKE '%$aranan%')" + "\n")
                        aramaQuery.Open()
                        if (aramaQuery.Found()) {
                            if (aramaQuery.Found()) {
                                // The cursor is moved to the first row, and then RecordCount()
                                // rows are read in order with Next(). Every search hit is added to
                                // stokListe, not just the first.
                                aramaQuery.First()
                                for (satir in 0 until aramaQuery.RecordCount()) {
                                    val hizliFaturaStok = HizliFaturaStok()
                                    hizliFaturaStok.stokAdi = aramaQuery.FieldByName("STOK_ADI").AsString()
                                    hizliFaturaStok.stokKodu = aramaQuery.FieldByName("STOK_KODU").AsString()
                                    hizliFaturaStok.barkod = aramaQuery.FieldByName("BARKOD").AsString()
                                    hizliFaturaStok.recNo = aramaQuery.FieldByName("REC_NO").AsInteger()
                                    hizliFaturaStok.stokKisaAdi = aramaQuery.FieldByName("STOK_KISA_ADI").AsString()
                                    hizliFaturaStok.stokAciklama = aramaQuery.FieldByName("STOK_NOT").AsString()
                                    val alisFiyatlari = ArrayList<Double>()
                                    val satisFiyatlari = ArrayList<Double>()
                                    for (i in 1..5) {
                                        alisFiyatlari.add(aramaQuery.FieldByName("ALIS_FIYAT$i").AsFloat().toDouble())
                                        satisFiyatlari.add(aramaQuery.FieldByName("SATIS_FIYAT$i").AsFloat().toDouble())
                                    }
                                    val rec_FIYAT_YERI = fatura.ASFatPrm.Rec_FIYAT_YERI
                                    if (rec_FIYAT_YERI != 'A') {
                                        if (rec_FIYAT_YERI == 'S') {
                                            val fiyatIndex = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                            if (fiyatIndex < satisFiyatlari.size) {
                                                hizliFaturaStok.fiyat = satisFiyatlari[fiyatIndex]
                                            }
                                        }
                                    } else {
                                        val fiyatIndex = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                        if (fiyatIndex < alisFiyatlari.size) {
                                            hizliFaturaStok.fiyat = alisFiyatlari[fiyatIndex]
                                        }
                                    }
                                    fatura.stokListe.add(hizliFaturaStok)
                                    aramaQuery.Next()
                                }
                            }
                            // Found() is true here, so the else branch covers exactly one hit.
                            if (aramaQuery.RecordCount() > 1) {
                                // Several matches: let the user pick one from a list
                                val builder = AlertDialog.Builder(appContext)
                                val listeView = fatura.layoutInflater.inflate(R.layout.list_view_adapter, null)
                                val dialog = builder.create()
                                // The window feature has to be requested before show().
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                dialog.setView(listeView)

                                val stokSatirlari = ArrayList<ListViewData>()
                                fatura.stokListe.forEach { stok ->
                                    stokSatirlari.add(ListViewData("${stok.stokKodu}=${GetString(stok.stokAdi, 0, 20)}"))
                                }
                                listeView.findViewById<ListView>(R.id.listView).adapter = ListViewAdapter(appContext as Activity, stokSatirlari)
                                // The chosen row is handled by HizliFaturaBtExitStokListener,
                                // which gets the dialog, this listener and the upper-cased search
                                // text.
                                listeView.findViewById<ListView>(R.id.listView).onItemClickListener = HizliFaturaBtExitStokListener(dialog, this, txtStokKodu)
                                if (dialog.window != null) {
                                    // The transparent background leaves only the inflated layout visible.
                                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                }
                                dialog.show()
                            } else {
                                // Single match: put its code in the field and run the exit handler again
                                fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SetText(fatura.stokListe[0].stokKodu)
                                // The listener is read back from the field instead of calling this
                                // object directly. Nothing runs if the field has no listener.
                                if (fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener != null) {
                                    val btEditEventListener: BtEditEventListener? = fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener
                                    if (btEditEventListener != null) {
                                        btEditEventListener.BtExit()
                                    }
                                }
                            }
                        }
                    }
                    if (fatura.stokListe.isEmpty()) {
                        // The message reads the field before it is cleared on the next line; in
                        // the other order, the message would show an empty code.
                        BtMes("Kod Bulunamadı: " + fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                        fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    }
                } else {
                    // The item came from data fatura already holds. The list is reduced to that
                    // single entry, so KalemGiris(0) works on it with no database query.
                    fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    fatura.stokListe.clear()
                    fatura.stokListe.add(stokTotal)
                    fatura.KalemGiris(0)
                    fatura.findViewById<TextView>(R.id.GRUP_KODU).performClick()
                }
            } else {
                // The input is upper-cased here too, and every group code and description is
                // upper-cased below, so group matching ignores case.
                txtStokKodu = BtUpCase(fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                // An exact code match opens that group's stock list through its position in
                // grupListe. The method returns there, so the filtering below is skipped.
                val hizliFaturaGrup = fatura.grupListe.firstOrNull { BtUpCase(it.kod) == txtStokKodu }
                if (hizliFaturaGrup != null) {
                    fatura.StokListe(fatura.grupListe.indexOf(hizliFaturaGrup))
                    return
                }
                // tempGrupListe is reused across calls. It is emptied first so that only groups
                // matching this input are shown.
                fatura.tempGrupListe.clear()

                // Groups whose code or description contains the entered text
                fatura.grupListe.forEach { grup ->
                    if (BtUpCase(grup.kod).contains(txtStokKodu) || BtUpCase(grup.aciklama).contains(txtStokKodu)) {
                        // Each match is copied field by field, so the filtered list holds its own
                        // HizliFaturaGrup objects, with kod, kodSiraNo and aciklama taken from the
                        // original.
                        val grupKopyasi = HizliFaturaGrup()
                        grupKopyasi.kod = grup.kod
                        grupKopyasi.kodSiraNo = grup.kodSiraNo
                        grupKopyasi.aciklama = grup.aciklama
                        fatura.tempGrupListe.add(grupKopyasi)
                    }
                }
                if (fatura.tempGrupListe.isNotEmpty()) {
                    // The grid's adapter is replaced with one over the filtered copies. Both flags
                    // are set to true alongside the swap, and then the input is cleared.
                    fatura.tempGrupAdapter = HizliFaturaGrupAdapter(appContext as Activity, fatura.tempGrupListe)
                    fatura.findViewById<GridView>(R.id.GrdHizliFatura).adapter = fatura.tempGrupAdapter
                    fatura.onGrup = true
                    fatura.onGrupTemp = true
                    fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                } else {
                    // As in the stock branch, the text is read for the message before the field is
                    // cleared.
                    BtMes("Kod Bulunamadı: " + fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                    fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                }
            }
        }
    }


}
