/*
 * Validates and saves one invoice line entered in a dialog, then refreshes the invoice and closes
 * the dialog. The click first checks the line panel's required fields, a non-zero quantity and
 * optional lower and upper price limits; any failed check shows a message and returns with the
 * dialog still open. When fatura.BelgeKontrol() returns false, the numbering series and the
 * document header row are written before the line. The line row is then inserted or edited by
 * REC_NO, and class 9 documents also get a linked copy row of type 91.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp10.Libs.GetCariRecID
import com.obvatia.atikerp10.Libs.GetStokKoduByRecID
import com.obvatia.atikerp10.Libs.GetStokRecID
import com.obvatia.atikerp10.Libs.genelPrm
import com.obvatia.atikerp10.Libs.TStokHr_Blok
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtXCopyRecord
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appInfo

/**
 * view is the dialog layout the line fields are read from, and fatura supplies the parameters, the
 * header fields and the row being edited.
 */
class KalemGirisClickListener(
    private val view: View,
    private val fatura: HizliFatura,
    private val kalemMi: Boolean,
    private val index: Int,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        // A false result from BtCheckUnBoundFields ends the click before anything is written.
        if (!view.findViewById<BtPanel>(R.id.PnlKalem).BtCheckUnBoundFields()) return
        // A quantity is required unless the row is marked rec_MiktarsizHareket, and bought and
        // free quantities are summed, so 0 bought plus 2 free passes while 0 plus 0 stops.
        if (!fatura.Sthar_Row.rec_MiktarsizHareket && fatura.Sthar_Row.rec_GCMIK + fatura.Sthar_Row.rec_MALFISK == 0.0) {
            BtMes("Miktar Oluşmamış")
            // fatura.GCMIKExit runs only when the GCMIK field has a value, and then the field gets
            // focus for correction.
            if (view.findViewById<BtEdit>(R.id.GCMIK).NotIsNull()) fatura.GCMIKExit()
            view.findViewById<BtEdit>(R.id.GCMIK).Focus()
            return
        }

        //--------------------------------------------Alt Fiyat Kontrolü------------------------------------------------//
        if (fatura.ASFatPrm.Rec_ALTFIYATKONTROLVARMI == 'E' && fatura.ASFatPrm.Rec_ALTFIYAT.isNotEmpty()) {
            // Rec_ALTFIYAT names the TBLSTOKSB column used as the limit, so the check follows
            // whichever price field the parameters choose.
            val altFiyatQuery = SQLQuery("SELECT ${fatura.ASFatPrm.Rec_ALTFIYAT} FROM TBLSTOKSB WHERE STOK_KODU = ${view.findViewById<BtEdit>(R.id.STOK_KODU).SQLText()}")
            // The net price is grossed up by VAT before the comparison: net 100 at KDV 18 gives
            // 100 * 1.18 = 118, which is rejected against a limit of 120.
            if (view.findViewById<BtEdit>(R.id.STOK_NF).GetAsFloat() * (1 + (view.findViewById<BtEdit>(R.id.KDV_ORANI).GetAsFloat() / 100)) < altFiyatQuery.FieldByName(fatura.ASFatPrm.Rec_ALTFIYAT).AsFloat()) {
                BtMes("Bu fiyattan işlem yapılamaz. Alt sınır altında...")
                view.findViewById<BtEdit>(R.id.STOK_BF).Focus()
                return
            } else altFiyatQuery.Close()
        }

        //--------------------------------------------Üst Fiyat Kontrolü------------------------------------------------//
        if (fatura.ASFatPrm.Rec_USTFIYATKONTROLVARMI == 'E' && fatura.ASFatPrm.Rec_USTFIYAT.isNotEmpty()) {
            val ustFiyatQuery = SQLQuery("SELECT ${fatura.ASFatPrm.Rec_USTFIYAT} FROM TBLSTOKSB WHERE STOK_KODU = ${view.findViewById<BtEdit>(R.id.STOK_KODU).SQLText()}")
            // The upper limit uses the same VAT-inclusive value but rejects on greater-than, so
            // 118 against a limit of 110 stops the save.
            if (view.findViewById<BtEdit>(R.id.STOK_NF).GetAsFloat() * (1 + (view.findViewById<BtEdit>(R.id.KDV_ORANI).GetAsFloat() / 100)) > ustFiyatQuery.FieldByName(fatura.ASFatPrm.Rec_USTFIYAT).AsFloat()) {
                BtMes("Bu fiyattan işlem yapılamaz. Üst sınır aşıldı...")
                view.findViewById<BtEdit>(R.id.STOK_BF).Focus()
                return
            } else ustFiyatQuery.Close()
        }

        //------------------------------------------Belge Seri & Otomatik Numara Verme Kontrolleri & Ekleme ve Güncelleme------------------------------------------------//
        if (!fatura.BelgeKontrol()) {
            // This block runs only when BelgeKontrol returns false, and it inserts or updates the
            // numbering master row keyed by module and the GetString(BELGE_NO, 0, 12) series,
            // storing the full number as MAS_SONNO.
            val numMasQuery = BtQuery()
            // Single quotes are doubled so the values stay inside the quoted SQL literals.
            numMasQuery.SQL.text = "SELECT * FROM TBLNUMMAS WHERE MAS_MODUL = '${fatura.ASFatPrm.Rec_ModulSeri.toString().replace("'", "''")}' AND MAS_SERI = '${GetString(fatura.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText(), 0, 12).toString().replace("'", "''")}'"
            numMasQuery.Open()
            if (numMasQuery.Found()) numMasQuery.Edit()
            else numMasQuery.Insert()
            numMasQuery.FieldByName("MAS_MODUL").setAsString(fatura.ASFatPrm.Rec_ModulSeri)
            numMasQuery.FieldByName("MAS_SERI").setAsString(GetString(fatura.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText(), 0, 12))
            numMasQuery.FieldByName("MAS_SONNO").setAsString(fatura.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
            numMasQuery.Post()
            // The notice is shown when Found() is false, which is the insert case chosen above.
            if (!numMasQuery.Found()) BtMes(".::Bilgi::.", "Belge Numaratörü İçin\n Yeni Seri Açıldı")
            numMasQuery.Close()

            // With automatic numbering on, the row for this document type with an empty series
            // stores EVRAK_NO as both FATIRS_SONNO and FATIRSIP_NO.
            if (fatura.ASFatPrm.Rec_OTOMATIK_NUMARA) {
                val fatBelgeNumQuery = BtQuery()
                fatBelgeNumQuery.SQL.text = "SELECT * FROM TBLFATBELGENUMSB WHERE FATIRSIP = ${fatura.ASFatPrm.Rec_BELGE_TIPI} AND FATIRS_SERI = ''"
                fatBelgeNumQuery.Open()
                if (fatBelgeNumQuery.Found()) fatBelgeNumQuery.Edit() else fatBelgeNumQuery.Insert()
                fatBelgeNumQuery.FieldByName("FATIRSIP").setAsInteger(fatura.ASFatPrm.Rec_BELGE_TIPI)
                fatBelgeNumQuery.FieldByName("FATIRS_SERI").setAsString("")
                fatBelgeNumQuery.FieldByName("FATIRS_SONNO").setAsString(view.findViewById<BtEdit>(R.id.EVRAK_NO).BtDataText())
                fatBelgeNumQuery.FieldByName("FATIRSIP_NO").setAsString(view.findViewById<BtEdit>(R.id.EVRAK_NO).BtDataText())
                fatBelgeNumQuery.Post()
                if (!fatBelgeNumQuery.Found()) BtMes(".::Bilgi::.", "Girilen Evrak Numarasına Yeni Seri Açıldı")
                fatBelgeNumQuery.Close()
            }
            val belgeSbQuery = BtQuery()
            // The header is looked up by BELGE_NO and BELGE_TIPI and is created only when missing,
            // so an existing header is left unchanged.
            belgeSbQuery.SQL.text = "SELECT * FROM ${fatura.ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = ${fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND BELGE_TIPI = ${fatura.ASFatPrm.Rec_BELGE_TIPI}"
            belgeSbQuery.Open()
            if (!belgeSbQuery.Found()) {
                belgeSbQuery.Insert()
                val pnlKalem = view.findViewById<BtPanel>(R.id.PnlKalem)
                // Panel fields are copied first, then customer, date, number and branch are set,
                // overriding any panel values with the same names.
                BtPanelToFields(pnlKalem, belgeSbQuery)
                belgeSbQuery.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(fatura.findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()))
                belgeSbQuery.FieldByName("TARIH").setAsString(fatura.findViewById<BtEdit>(R.id.TARIH).GetAsString())
                belgeSbQuery.FieldByName("BELGE_NO").setAsString(fatura.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString())
                belgeSbQuery.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
                if (fatura.ASFatPrm.Rec_BELGE_SINIF_KODU == 9) belgeSbQuery.FieldByName("BELGE_DURUM").setAsString("Y")
                belgeSbQuery.Post()
                belgeSbQuery.Close()
            }
        }

        //------------------------------------------Satır Ekleme------------------------------------------------//
        var insertOldu = false
        // A REC_NO of 0 or below marks a new line, and insertOldu later decides the TESLIM_MIKTAR
        // reset and where the saved record number comes from.
        if (view.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() <= 0) insertOldu = true
        val query = BtQuery()
        query.SQL.text = "SELECT * FROM " + fatura.ASFatPrm.Rec_BelgeHR
        // WHERE 1=2 opens an empty result, so Found() is false and Insert is used for a new line.
        if (view.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() > 0) query.SQL.Add(" WHERE REC_NO = " + view.findViewById<BtEdit>(R.id.REC_NO).SQLText()) else query.SQL.Add("WHERE 1=2")
        query.Open()
        if (query.Found()) query.Edit() else query.Insert()
        // For class 2 documents with delivery linking on, an existing line that already has a
        // delivered quantity cannot change its stock; the stored STOK_KODU_RECID is turned back
        // into a code and compared with the entered one.
        if (fatura.ASFatPrm.Rec_BELGE_SINIF_KODU == 2 && view.findViewById<BtEdit>(R.id.REC_NO).NotIsNull() && genelPrm.rec_TESLIM_BAGLANTI_UYGULAMASI && query.FieldByName("TESLIM_MIKTAR").AsFloat() > 0 && view.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString() != GetStokKoduByRecID(query.FieldByName("STOK_KODU_RECID").AsInteger())) {
            BtMes("Teslim Bağlantı Uygulamasında: Teslim edilen kayıt varken, stok kodu değiştirilemez.")
            return
        }
        val pnlKalem = view.findViewById<BtPanel>(R.id.PnlKalem)
        BtPanelToFields(pnlKalem, query)
        // The stored GCMIK includes the free quantity, so 10 bought plus 2 free is saved as 12.
        query.FieldByName("GCMIK").setAsFloat(query.FieldByName("GCMIK").AsFloat() + query.FieldByName("MALFISK").AsFloat())
        // An edited line marked 'M' loses the mark once it has a quantity, and a zero total sets
        // it again, so 'M' tracks GCMIK being 0.
        if (view.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() > 0 && query.FieldByName("BELGE_TURU").AsString() == "M" && query.FieldByName("GCMIK").AsFloat() > 0) query.FieldByName("BELGE_TURU").setAsString("")
        if (query.FieldByName("GCMIK").AsFloat() == 0.0) query.FieldByName("BELGE_TURU").setAsString("M")
        query.FieldByName("STOK_KODU_RECID").setAsInteger(GetStokRecID(view.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString()))
        query.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(fatura.findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()))
        // GC_ISLEM is +1 when Rec_GCKOD is 'G' and -1 for any other code.
        if (fatura.ASFatPrm.Rec_GCKOD == 'G') query.FieldByName("GC_ISLEM").setAsFloat(1.0)
         else query.FieldByName("GC_ISLEM").setAsFloat(-1.0)
        // The typed stock name is stored only when name changes are allowed and the STOK_ADI field
        // is enabled.
        if (fatura.ASFatPrm.Rec_KALEM_STOK_ADI_DEGISIRMI) {
            if (view.findViewById<BtEdit>(R.id.STOK_ADI).isEnabled) query.FieldByName("STOK_YAZILAN_ISIM").setAsString(view.findViewById<BtEdit>(R.id.STOK_ADI).GetAsString())
        }

        query.FieldByName("TARIH").setAsString(fatura.findViewById<BtEdit>(R.id.TARIH).GetAsString())
        query.FieldByName("BELGE_NO").setAsString(fatura.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString())
        query.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
        // The line is linked to its header row through the number returned by GetBelgeSBRecNo.
        query.FieldByName("BELGESB_RECNO").setAsInteger(fatura.GetBelgeSBRecNo())
        // A new line starts with TESLIM_MIKTAR 0; an edited line keeps its delivered quantity.
        if (insertOldu) query.FieldByName("TESLIM_MIKTAR").setAsInteger(0)
        query.Post()
        val sthar_recno: Int
        // New rows take their number from getBtTableIdentity after Post, while edited rows keep
        // the REC_NO from the dialog.
        if (insertOldu) sthar_recno = query.getBtTableIdentity() else sthar_recno = view.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger()
        // The saved row is read back by number, and a missing row only shows a message while
        // processing continues.
        val control = SQLQuery("SELECT * FROM ${fatura.ASFatPrm.Rec_BelgeHR} WHERE REC_NO = $sthar_recno")
        if (!control.Found()) BtMes("Kayıt İşleminde Hata Oluştu. Kayıt No:$sthar_recno")
        if (fatura.ASFatPrm.Rec_BELGE_SINIF_KODU == 9) {
            // Class 9 documents get a second row of type 91, a copy of the saved line with the
            // quantity moved to TESLIM_MIKTAR and linked back through ILK_REC_NO; an edited line
            // updates its row.
            query.SQL.text = "SELECT * FROM ${fatura.ASFatPrm.Rec_BelgeHR} WHERE BELGE_TIPI = 91 AND ILK_REC_NO = ?"
            query.Open(sthar_recno)
            if (query.Found()) query.Edit() else query.Insert()
            // control is the row as read back after saving, so the copy carries the stored GCMIK,
            // free quantity included.
            BtXCopyRecord(control, query)
            query.FieldByName("BELGE_TIPI").setAsInteger(91)
            // The quantity moves into TESLIM_MIKTAR on the copy, so a GCMIK of 12 becomes
            // TESLIM_MIKTAR 12 with GCMIK 0.
            query.FieldByName("TESLIM_MIKTAR").setAsFloat(query.FieldByName("GCMIK").AsFloat())
            query.FieldByName("GCMIK").setAsFloat(0.0)
            query.FieldByName("ILK_REC_NO").setAsInteger(sthar_recno)
            // The copy always gets GC_ISLEM 1, whatever direction the line itself has.
            query.FieldByName("GC_ISLEM").setAsInteger(1)
            query.Post()
        }
        query.Close()
        // Sthar_Row is reset before the totals and the list are refreshed, and the dialog closes
        // only on this path.
        fatura.Sthar_Row = TStokHr_Blok()
        fatura.SatirToplam()
        fatura.KalemListeYenile()
        dialog.dismiss()
    }
}
