package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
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

class HizliFaturaStokKoduBarkodListener(internal val fatura: HizliFatura) : BtEditEventListener {

    override fun BtExit() {
        if (fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).NotIsNull()) {
            // A customer must be chosen before any stock lookup. Returning here leaves stokListe
            // and the field untouched.
            if (fatura.findViewById<BtLabel>(R.id.CARI_KODU_ADI).text.toString().length == 0) {
                BtMes("Cari Kodu Seçiniz...");
                return;
            }
            var txtStokKodu: String;
            // Every lookup starts from an empty stokListe. The later steps read its emptiness to
            // decide whether the next fallback (barcode, then free text) runs and whether "not
            // found" is shown.
            fatura.stokListe.clear();
            val findViewById = fatura.findViewById<RadioButton>(R.id.rbStok)
            // When rbStok is checked the text is looked up as a stock code or barcode. Otherwise
            // it is matched against group codes and descriptions.
            if (findViewById.isChecked) {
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
                    val obj = ",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n"
                    btQuery.SQL.Add(obj)
                    val obj2 = "," + fatura.referansKodu + "\n"
                    btQuery.SQL.Add(obj2)
                    val str = ",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD"
                    btQuery.SQL.Add(str)
                    val obj3 = ",IFNULL((SELECT ACIKLAMA FROM " + fatura.referansTablo + " WHERE " + fatura.referansTablo + ".KOD = TBLSTOKSB." + fatura.referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA"
                    btQuery.SQL.Add(obj3)
                    // The exact code comes from SQLText(), and the free-text term is quoted by
                    // hand further down. These two paths escape input differently.
                    val str2 = " FROM TBLSTOKSB WHERE 1=1 AND STOK_KODU = " + fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SQLText() + "\n"
                    btQuery.SQL.Add(str2)
                    btQuery.Open()
                    if (btQuery.Found()) {
                        val hizliFaturaStok = HizliFaturaStok()
                        hizliFaturaStok.stokAdi = btQuery.FieldByName("STOK_ADI").AsString()
                        hizliFaturaStok.stokKodu = btQuery.FieldByName("STOK_KODU").AsString()
                        hizliFaturaStok.barkod = btQuery.FieldByName("BARKOD").AsString()
                        hizliFaturaStok.recNo = btQuery.FieldByName("REC_NO").AsInteger()
                        hizliFaturaStok.stokKisaAdi = btQuery.FieldByName("STOK_KISA_ADI").AsString()
                        hizliFaturaStok.stokAciklama = btQuery.FieldByName("STOK_NOT").AsString()
                        val arrayList = ArrayList<Double>()
                        val arrayList2 = ArrayList<Double>()
                        for (i in 1..5) {
                            arrayList.add(btQuery.FieldByName("ALIS_FIYAT$i").AsFloat().toDouble())
                            arrayList2.add(btQuery.FieldByName("SATIS_FIYAT$i").AsFloat().toDouble())
                        }
                        // Price source: 'A' = purchase prices, 'S' = sales prices
                        val rec_FIYAT_YERI = fatura.ASFatPrm.Rec_FIYAT_YERI
                        // Rec_FIYAT_KODU is 1-based. For example, 3 gives index 2, which is the
                        // third price (SATIS_FIYAT3 or ALIS_FIYAT3). Codes above 5, or a
                        // FIYAT_YERI other than 'A' or 'S', leave fiyat unset.
                        if (rec_FIYAT_YERI != 'A') {
                            if (rec_FIYAT_YERI == 'S') {
                                val length = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                if (length < arrayList2.size) {
                                    hizliFaturaStok.fiyat = arrayList2[length]
                                }
                            }
                        } else {
                            val length2 = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                            if (length2 < arrayList.size) {
                                hizliFaturaStok.fiyat = arrayList[length2]
                            }
                        }
                        fatura.stokListe.add(hizliFaturaStok)
                    }
                    // The barcode query runs only when the exact stock code query found nothing.
                    if (fatura.stokListe.isEmpty()) {
                        // Barcode lookup in the database
                        val btQuery2 = BtQuery()
                        btQuery2.SQL.Text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                        val str3 = ",SB.REC_NO AS REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n"
                        btQuery2.SQL.Add(str3)
                        val obj4 = "," + fatura.referansKodu + "\n"
                        btQuery2.SQL.Add(obj4)
                        val str4 = ",BARSB.BARKOD AS BARKOD"
                        btQuery2.SQL.Add(str4)
                        val obj5 = ",IFNULL((SELECT ACIKLAMA FROM " + fatura.referansTablo + " WHERE " + fatura.referansTablo + ".KOD = SB." + fatura.referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA"
                        btQuery2.SQL.Add(obj5)
                        // Barcodes join to stock through REC_NO = STOK_KODU_RECID, so one barcode
                        // resolves to its owning stock row.
                        val str5 = " FROM TBLSTOKBARSB BARSB, TBLSTOKSB SB WHERE 1=1 AND SB.REC_NO = BARSB.STOK_KODU_RECID AND BARSB.BARKOD = " + fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SQLText() + "\n"
                        btQuery2.SQL.Add(str5)
                        btQuery2.Open()
                        if (btQuery2.Found()) {
                            val hizliFaturaStok2 = HizliFaturaStok()
                            hizliFaturaStok2.stokAdi = btQuery2.FieldByName("STOK_ADI").AsString()
                            hizliFaturaStok2.stokKodu = btQuery2.FieldByName("STOK_KODU").AsString()
                            hizliFaturaStok2.barkod = btQuery2.FieldByName("BARKOD").AsString()
                            hizliFaturaStok2.recNo = btQuery2.FieldByName("REC_NO").AsInteger()
                            hizliFaturaStok2.stokKisaAdi = btQuery2.FieldByName("STOK_KISA_ADI").AsString()
                            hizliFaturaStok2.stokAciklama = btQuery2.FieldByName("STOK_NOT").AsString()
                            val arrayList3 = ArrayList<Double>()
                            val arrayList4 = ArrayList<Double>()
                            for (i2 in 1..5) {
                                arrayList3.add(btQuery2.FieldByName("ALIS_FIYAT$i2").AsFloat().toDouble())
                                arrayList4.add(btQuery2.FieldByName("SATIS_FIYAT$i2").AsFloat().toDouble())
                            }
                            val rec_FIYAT_YERI2 = fatura.ASFatPrm.Rec_FIYAT_YERI
                            if (rec_FIYAT_YERI2 != 'A') {
                                if (rec_FIYAT_YERI2 == 'S') {
                                    val length3 = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                    if (length3 < arrayList4.size) {
                                        hizliFaturaStok2.fiyat = arrayList4[length3]
                                    }
                                }
                            } else {
                                val length4 = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                if (length4 < arrayList3.size) {
                                    hizliFaturaStok2.fiyat = arrayList3[length4]
                                }
                            }
                            fatura.stokListe.add(hizliFaturaStok2)
                        }
                    }
                    // An online hit is handed to HizliFaturaBtExitTask on a new thread together with the
                    // first query object, even when the match came from the barcode query. An
                    // offline hit is handled here on the calling thread instead.
                    if (!fatura.offline && fatura.stokListe.isNotEmpty()) {
                        Thread(HizliFaturaBtExitTask(this, btQuery)).start()
                    } else if (fatura.stokListe.isNotEmpty()) {
                        fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                        fatura.KalemGiris(0)
                        fatura.findViewById<TextView>(R.id.GRUP_KODU).performClick()
                    }
                    // Free-text search runs only when both exact lookups came back empty.
                    if (fatura.stokListe.isEmpty()) {
                        // Free text search on stock code and name
                        val aranan = txtStokKodu.replace("'", "''")
                        val btQuery3 = BtQuery()
                        btQuery3.SQL.Text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                        val str6 = ",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n"
                        btQuery3.SQL.Add(str6)
                        val obj6 = "," + fatura.referansKodu + "\n"
                        btQuery3.SQL.Add(obj6)
                        val str7 = ",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD"
                        btQuery3.SQL.Add(str7)
                        val obj7 = ",IFNULL((SELECT ACIKLAMA FROM " + fatura.referansTablo + " WHERE " + fatura.referansTablo + ".KOD = TBLSTOKSB." + fatura.referansKodu + "), 'Diğer') AS GRUP_ACIKLAMA"
                        btQuery3.SQL.Add(obj7)
                        val str8 = " FROM TBLSTOKSB WHERE 1=1 AND (UPPER(STOK_KODU) LIKE '%$aranan%' OR UPPER(STOK_ADI) LIKE '%$aranan%')" + "\n"
                        btQuery3.SQL.Add(str8)
                        btQuery3.Open()
                        if (btQuery3.Found()) {
                            if (btQuery3.Found()) {
                                // The cursor is rewound so that every matching row becomes an
                                // entry in stokListe, in query order.
                                btQuery3.First()
                                for (i3 in 0 until btQuery3.RecordCount()) {
                                    val hizliFaturaStok3 = HizliFaturaStok()
                                    hizliFaturaStok3.stokAdi = btQuery3.FieldByName("STOK_ADI").AsString()
                                    hizliFaturaStok3.stokKodu = btQuery3.FieldByName("STOK_KODU").AsString()
                                    hizliFaturaStok3.barkod = btQuery3.FieldByName("BARKOD").AsString()
                                    hizliFaturaStok3.recNo = btQuery3.FieldByName("REC_NO").AsInteger()
                                    hizliFaturaStok3.stokKisaAdi = btQuery3.FieldByName("STOK_KISA_ADI").AsString()
                                    hizliFaturaStok3.stokAciklama = btQuery3.FieldByName("STOK_NOT").AsString()
                                    val arrayList5 = ArrayList<Double>()
                                    val arrayList6 = ArrayList<Double>()
                                    for (i4 in 1..5) {
                                        arrayList5.add(btQuery3.FieldByName("ALIS_FIYAT$i4").AsFloat().toDouble())
                                        arrayList6.add(btQuery3.FieldByName("SATIS_FIYAT$i4").AsFloat().toDouble())
                                    }
                                    val rec_FIYAT_YERI3 = fatura.ASFatPrm.Rec_FIYAT_YERI
                                    if (rec_FIYAT_YERI3 != 'A') {
                                        if (rec_FIYAT_YERI3 == 'S') {
                                            val length5 = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                            if (length5 < arrayList6.size) {
                                                hizliFaturaStok3.fiyat = arrayList6[length5]
                                            }
                                        }
                                    } else {
                                        val length6 = fatura.ASFatPrm.Rec_FIYAT_KODU.toInt() - 1
                                        if (length6 < arrayList5.size) {
                                            hizliFaturaStok3.fiyat = arrayList5[length6]
                                        }
                                    }
                                    fatura.stokListe.add(hizliFaturaStok3)
                                    btQuery3.Next()
                                }
                            }
                            // With several matches the user picks from a dialog. Exactly one match
                            // is treated like an exact code entry.
                            if (btQuery3.RecordCount() > 1) {
                                // Several matches: let the user pick one from a list
                                val builder = AlertDialog.Builder(appContext)
                                val inflate = fatura.layoutInflater.inflate(R.layout.list_view_adapter, null as ViewGroup?)
                                val create = builder.create()
                                // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested
                                // before show().
                                create.requestWindowFeature(1)
                                create.setView(inflate)

                                val arrayList7 = ArrayList<ListViewData>()
                                fatura.stokListe.forEach { stok ->
                                    arrayList7.add(ListViewData("${stok.stokKodu}=${GetString(stok.stokAdi, 0, 20)}"))
                                }
                                inflate.findViewById<ListView>(R.id.listView).adapter = ListViewAdapter(appContext as Activity, arrayList7)
                                // The listener receives the dialog, this handler and the search
                                // text, so it can close the dialog and continue the entry.
                                inflate.findViewById<ListView>(R.id.listView).onItemClickListener = HizliFaturaBtExitStokListener(create, this, txtStokKodu)
                                if (create.window != null) {
                                    // ColorDrawable(0) is fully transparent, so only the inflated
                                    // layout is visible.
                                    create.window!!.setBackgroundDrawable(ColorDrawable(0))
                                }
                                create.show()
                            } else {
                                // Single match: put its code in the field and run the exit handler again
                                fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SetText(fatura.stokListe[0].stokKodu)
                                if (fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener != null) {
                                    val btEditEventListener: BtEditEventListener? = fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener
                                    if (btEditEventListener != null) {
                                        btEditEventListener.BtExit()
                                    }
                                }
                            }
                        }
                    }
                    // The message reads the field before Clear(), so it shows what the user typed.
                    if (fatura.stokListe.isEmpty()) {
                        BtMes("Kod Bulunamadı: " + fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                        fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    }
                } else {
                    // A hit in the already loaded list skips the database. That single item
                    // becomes the whole stokListe, and line entry starts at index 0.
                    fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    fatura.stokListe.clear()
                    fatura.stokListe.add(stokTotal)
                    fatura.KalemGiris(0)
                    fatura.findViewById<TextView>(R.id.GRUP_KODU).performClick()
                }
            } else {
                txtStokKodu = BtUpCase(fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                // An exact, case-insensitive group code match opens that group's stock list by its
                // position in grupListe, and skips the partial search.
                val hizliFaturaGrup = fatura.grupListe.firstOrNull { BtUpCase(it.kod) == txtStokKodu }
                if (hizliFaturaGrup != null) {
                    fatura.StokListe(fatura.grupListe.indexOf(hizliFaturaGrup))
                    return
                }
                fatura.tempGrupListe.clear()

                // Groups whose code or description contains the entered text
                fatura.grupListe.forEach { hizliFaturaGrup1 ->
                    if (BtUpCase(hizliFaturaGrup1.kod).contains(txtStokKodu) || BtUpCase(hizliFaturaGrup1.aciklama).contains(txtStokKodu)) {
                        val hizliFaturaGrup2 = HizliFaturaGrup()
                        hizliFaturaGrup2.kod = hizliFaturaGrup1.kod
                        hizliFaturaGrup2.kodSiraNo = hizliFaturaGrup1.kodSiraNo
                        hizliFaturaGrup2.aciklama = hizliFaturaGrup1.aciklama
                        fatura.tempGrupListe.add(hizliFaturaGrup2)
                    }
                }
                if (fatura.tempGrupListe.isNotEmpty()) {
                    // The grid switches to the filtered groups. onGrup and onGrupTemp mark that
                    // the temporary list, not grupListe, is on screen.
                    fatura.tempGrupAdapter = HizliFaturaGrupAdapter(appContext as Activity, fatura.tempGrupListe)
                    fatura.findViewById<GridView>(R.id.GrdHizliFatura).adapter = fatura.tempGrupAdapter
                    fatura.onGrup = true
                    fatura.onGrupTemp = true
                    fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                } else {
                    // The typed text is shown before the field is cleared. The grid keeps whatever
                    // it displayed before.
                    BtMes("Kod Bulunamadı: " + fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                    fatura.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                }
            }
        }
    }


}
