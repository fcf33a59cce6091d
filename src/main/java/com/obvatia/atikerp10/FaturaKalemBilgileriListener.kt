/*
 * Handles the record events of the line panel on a Fatura form: clearing it for a new line,
 * checking and saving a line, asking before a delete, and asking how many copies to make.
 * BtBeforePost runs its checks in a fixed order: unbound fields, quantity, supply chain, lower and
 * upper price bounds, and a stock code change on a linked line. Only then does it write the form
 * into the table named by ASFatPrm.Rec_BelgeHR, read the row back and, for class 9 documents,
 * write a counterpart row. Every method reaches the form through owner and findViewById, and
 * shares owner's sthar_Row, tartiliGcAdet and sonStokKodu.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.genelPrm
import com.obvatia.atikerp10.Libs.GetCariRecID
import com.obvatia.atikerp10.Libs.GetStokKoduByRecID
import com.obvatia.atikerp10.Libs.GetStokRecID
import com.obvatia.atikerp10.Libs.TStokHr_Blok
import com.obvatia.BitekTools.BitekBt
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtFormToFields
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtXCopyRecord
import com.obvatia.bitekmobil.MesType
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor

class FaturaKalemBilgileriListener(owner: Fatura) : BitekBtEventListener, KalemBilgileri {
    /**
     * Uses !! on owner, so reading fatura throws if owner has been set to null.
     */
    override val fatura get() = owner!!

    /**
     * Nullable and mutable even though the constructor takes a non-null Fatura; every method below
     * dereferences it with !!.
     */
    var owner: Fatura? = null
    init {
        this.owner = owner
    }
    /**
     * Empties every field of PnlKalem and puts focus on STOK_KODU, both through the library's
     * Focus and through Android's requestFocus.
     */
    override fun BtBeforeNewRec() {
        (owner!!.findViewById<BtPanel>(R.id.PnlKalem)).BtClearValues()
        (owner!!.findViewById<BtEdit>(R.id.STOK_KODU)).Focus()
        owner!!.findViewById<BtEdit>(R.id.STOK_KODU).requestFocus()
    }

    /**
     * Each failed check shows a message or moves focus and returns before any row is written, so
     * moving a check below query.Post() would let bad lines be saved.
     */
    override fun BtBeforePost() {
        (owner!!.findViewById<BtPanel>(R.id.PnlKalem)).NextFocus()
        // With this parameter set to 'E', STOK_BF is cleared before any check or save uses the
        // form.
        if (ASFatPrm.Rec_FIYAT_TUTAR_SORULMASIN == 'E') {
            owner!!.findViewById<BtEdit>(R.id.STOK_BF).Clear()
        }
        if (owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).btVisible || owner!!.findViewById<BtEdit>(R.id.CEVRIM_BR).btVisible)
            (owner!!.findViewById<BtPanel>(R.id.PnlKalem)).ClearFocus()

        // A false result from BtCheckUnBoundFields stops the save without a message from this
        // method.
        if (!(owner!!.findViewById<BtPanel>(R.id.PnlKalem)).BtCheckUnBoundFields()) {
            return
        }
        // Blocks a line whose GCMIK plus MALFISK is 0 unless sthar_Row allows moves without
        // quantity; for example GCMIK 0 and MALFISK 5 sum to 5 and pass. When GCMIK has text,
        // GCMIKExit is run again to recompute the row, but the save is still abandoned.
        if (!owner!!.sthar_Row.rec_MiktarsizHareket && owner!!.sthar_Row.rec_GCMIK + owner!!.sthar_Row.rec_MALFISK == 0.0) {
            BtMes("Miktar Oluşmamış")
            if (owner!!.findViewById<BtEdit>(R.id.GCMIK).NotIsNull()) {
                println("ben çağırdım 3")
                owner!!.GCMIKExit(owner!!.findViewById<BtEdit>(R.id.GCMIK))
            }
            owner!!.findViewById<BtEdit>(R.id.GCMIK).Focus()
            return
        }

        // Only lines that already have a record number go through TedarikZinciriKalemKontrol; a
        // false result cancels the save.
        if (owner!!.findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
            if (!owner!!.TedarikZinciriKalemKontrol(owner!!.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger())) {
                return
            }
        }

        // Compares the VAT-inclusive unit price with the stock's column named by Rec_ALTFIYAT. Net
        // 100 with KDV_ORANI 18 gives 118, so a bound of 120 rejects it. The currency net price is
        // used when DOV_KUR is visible and DOV_STOK_NF is above 0, otherwise STOK_NF.
        if (ASFatPrm.Rec_ALTFIYATKONTROLVARMI == 'E' && ASFatPrm.Rec_ALTFIYAT.length > 0) {
            if (owner!!.findViewById<BtEdit>(R.id.DOV_KUR).btVisible && owner!!.findViewById<BtEdit>(R.id.DOV_STOK_NF).GetAsFloat() > 0) {
                val query: BtQuery
                query = SQLQuery("SELECT " + ASFatPrm.Rec_ALTFIYAT + " FROM TBLSTOKSB " + "WHERE STOK_KODU = " + owner!!.findViewById<BtEdit>(R.id.STOK_KODU).SQLText())
                if (owner!!.findViewById<BtEdit>(R.id.DOV_STOK_NF).GetAsFloat() * (1.0 + owner!!.findViewById<BtEdit>(R.id.KDV_ORANI).GetAsFloat() / 100.0) < query.FieldByName(ASFatPrm.Rec_ALTFIYAT).AsFloat()) {
                    BtMes("Bu fiyattan işlem yapılamaz. Alt sınır altında...")
                    owner!!.findViewById<BtEdit>(R.id.STOK_BF).Focus()
                    return
                }
                query.Close()
            } else {
                val query: BtQuery
                query = SQLQuery("SELECT " + ASFatPrm.Rec_ALTFIYAT + " FROM TBLSTOKSB " + "WHERE STOK_KODU = " + owner!!.findViewById<BtEdit>(R.id.STOK_KODU).SQLText())
                if (owner!!.findViewById<BtEdit>(R.id.STOK_NF).GetAsFloat() * (1.0 + owner!!.findViewById<BtEdit>(R.id.KDV_ORANI).GetAsFloat() / 100.0) < query.FieldByName(ASFatPrm.Rec_ALTFIYAT).AsFloat()) {
                    BtMes("Bu fiyattan işlem yapılamaz. Alt sınır altında...")
                    owner!!.findViewById<BtEdit>(R.id.STOK_BF).Focus()
                    return
                }
                query.Close()
            }
        }

        // Mirror of the lower-bound check against the Rec_USTFIYAT column: net 100 with 20 percent
        // VAT gives 120, which a bound of 110 rejects.
        if (ASFatPrm.Rec_USTFIYATKONTROLVARMI == 'E' && ASFatPrm.Rec_USTFIYAT.length > 0) {
            if (owner!!.findViewById<BtEdit>(R.id.DOV_KUR).btVisible && owner!!.findViewById<BtEdit>(R.id.DOV_STOK_NF).GetAsFloat() > 0) {
                val query: BtQuery
                query = SQLQuery("SELECT " + ASFatPrm.Rec_USTFIYAT + " FROM TBLSTOKSB " + "WHERE STOK_KODU = " + owner!!.findViewById<BtEdit>(R.id.STOK_KODU).SQLText())
                if (owner!!.findViewById<BtEdit>(R.id.DOV_STOK_NF).GetAsFloat() * (1.0 + owner!!.findViewById<BtEdit>(R.id.KDV_ORANI).GetAsFloat() / 100.0) > query.FieldByName(ASFatPrm.Rec_USTFIYAT).AsFloat()) {
                    BtMes("Bu fiyattan işlem yapılamaz. Üst sınır aşıldı...")
                    owner!!.findViewById<BtEdit>(R.id.STOK_BF).Focus()
                    return
                }
                query.Close()
            } else {
                val query: BtQuery
                query = SQLQuery("SELECT " + ASFatPrm.Rec_USTFIYAT + " FROM TBLSTOKSB " + "WHERE STOK_KODU = " + owner!!.findViewById<BtEdit>(R.id.STOK_KODU).SQLText())
                if (owner!!.findViewById<BtEdit>(R.id.STOK_NF).GetAsFloat() * (1.0 + owner!!.findViewById<BtEdit>(R.id.KDV_ORANI).GetAsFloat() / 100.0) > query.FieldByName(ASFatPrm.Rec_USTFIYAT).AsFloat()) {
                    BtMes("Bu fiyattan işlem yapılamaz. Üst sınır aşıldı...")
                    owner!!.findViewById<BtEdit>(R.id.STOK_BF).Focus()
                    return
                }
                query.Close()
            }
        }
        // A REC_NO of 0 or below marks the line as new; this flag later picks Insert versus Edit,
        // the TESLIM_MIKTAR reset and where the saved record number comes from.
        val FYeniKayit = owner!!.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() <= 0

        val query = BtQuery()


        // A new line gets WHERE 1=2, which returns no rows, so Found() is false and the query goes
        // to Insert.
        query.SQL.setText("SELECT * FROM " + ASFatPrm.Rec_BelgeHR)
        if (owner!!.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() > 0)
            query.SQL.Add(" WHERE REC_NO = " + owner!!.findViewById<BtEdit>(R.id.REC_NO).SQLText())
        else
            query.SQL.Add("WHERE 1=2")

        query.Open()

        // The stored stock code is looked up from the existing row's STOK_KODU_RECID so it can be
        // compared with what the user typed.
        val kayitliStokKodu = if (FYeniKayit) "" else GetStokKoduByRecID(query.FieldByName("STOK_KODU_RECID").AsInteger())

        // On a saved line tied to an order link with a filled BAGLANTI_BELGE_NO, a changed stock
        // code is refused and the panel is wiped.
        if (!FYeniKayit && kayitliStokKodu != owner!!.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString() && owner!!.SiparisBaglantiSor() && owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).NotIsNull()) {
            BtMes("Bağlantılı Kayıtlarda Stok Kodu Değiştirilemez.")
            (owner!!.findViewById<BtPanel>(R.id.PnlKalem)).BtClearValues()
            return
        }
        if (query.Found())
            query.Edit()
        else
            query.Insert()
        // The ?.let writes MOB_UID only when FieldByName returns a field; the same pattern guards
        // most writes below.
        query.FieldByName("MOB_UID")?.let { it.setAsString(owner!!.mobUID) }

        // For class 2 documents under the delivery link rule, a line that already has a delivered
        // quantity above 0 cannot change its stock code.
        if (ASFatPrm.Rec_BELGE_SINIF_KODU == 2) {
            if (owner!!.findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
                if (genelPrm.rec_TESLIM_BAGLANTI_UYGULAMASI) {
                    if (query.FieldByName("TESLIM_MIKTAR").AsFloat() > 0 && owner!!.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString() != GetStokKoduByRecID(query.FieldByName("STOK_KODU_RECID").AsInteger())) {
                        BtMes("Teslim Bağlantı Uygulamasında: Teslim edilen kayıt varken, stok kodu değiştirilemez.")
                        return
                    }
                }
            }
        }
        // Since && binds tighter than ||, this means (popup button visible or delivery link rule
        // on) and SiparisBaglantiSor() false. Empty link fields are filled from the stored row
        // before BtFormToFields copies the form.
        if (owner!!.findViewById<BitekBt>(R.id.BtnPopUpBaglanti)!!.visibility == View.VISIBLE && !owner!!.SiparisBaglantiSor() || genelPrm.rec_TESLIM_BAGLANTI_UYGULAMASI == true && !owner!!.SiparisBaglantiSor()) {
            if (owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).IsNull())
                owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).SetText(query.FieldByName("ILK_BELGE_NO").AsString())
            if (owner!!.findViewById<BtEdit>(R.id.ILK_REC_NO).IsNull())
                owner!!.findViewById<BtEdit>(R.id.ILK_REC_NO).SetText(query.FieldByName("ILK_REC_NO").AsString())
        }

        // Copies the form into the query's fields; every write after this line overrides a copied
        // value, so the overrides must stay below it.
        BtFormToFields(owner!!, query)
        // formda belge tipi kutusu yok: kalem belgenin tipini alır (siparişten aktarılan kalemler gibi)
        query.FieldByName("BELGE_TIPI").setAsInteger(ASFatPrm.Rec_BELGE_TIPI)
        // net fiyat kutuda fiyat ondalığına yuvarlı görünür: kaydedilen kütüphanenin hesabıdır
        query.FieldByName("STOK_NF").setAsFloat(owner!!.sthar_Row.rec_STOK_NF)
        // Same condition as above; the link fields on the form, now filled, are written back to
        // the row.
        if (owner!!.findViewById<BitekBt>(R.id.BtnPopUpBaglanti)!!.visibility == View.VISIBLE && !owner!!.SiparisBaglantiSor() || genelPrm.rec_TESLIM_BAGLANTI_UYGULAMASI == true && !owner!!.SiparisBaglantiSor()) {
            query.FieldByName("ILK_BELGE_NO").setAsString(owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).GetAsString())
            query.FieldByName("ILK_REC_NO").setAsFloat(owner!!.findViewById<BtEdit>(R.id.ILK_REC_NO).GetAsFloat())
        }
        // Stored GCMIK is the sum of quantity and free goods: GCMIK 10 with MALFISK 2 is saved as
        // 12.
        query.FieldByName("GCMIK")?.let { it.setAsFloat(query.FieldByName("GCMIK").AsFloat() + query.FieldByName("MALFISK").AsFloat()) }
        // A weighed piece count is used for one save only and then reset to 0; otherwise GCADET is
        // 1.
        if (owner!!.tartiliGcAdet > 0) {
            query.FieldByName("GCADET")?.let { it.setAsInteger(owner!!.tartiliGcAdet) }
            owner!!.tartiliGcAdet = 0
        } else
            query.FieldByName("GCADET")?.let { it.setAsInteger(1) }

        // An edited row marked "M" that now has a positive quantity loses the mark; a row whose
        // summed GCMIK is 0 gets "M".
        if (owner!!.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() > 0 && query.FieldByName("BELGE_TURU").AsString() == "M" && query.FieldByName("GCMIK").AsFloat() > 0)
            query.FieldByName("BELGE_TURU")?.let { it.setAsString("")  }
        if (query.FieldByName("GCMIK")?.let { it.AsFloat() } == 0.0) {

            query.FieldByName("BELGE_TURU")?.let { it.setAsString("M")  }

        }

            // Codes typed on the form are turned into record ids for the row.
            query.FieldByName("STOK_KODU_RECID")?.let { it.setAsInteger(GetStokRecID(owner!!.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString())) }

            query.FieldByName("CARI_KODU_RECID")?.let { it.setAsInteger(GetCariRecID(owner!!.findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())) }

        // A GCKOD of "G" gives GC_ISLEM 1.0; any other value, empty included, gives -1.0.
        if (owner!!.findViewById<BtComboBox>(R.id.GCKOD).GetAsString() == "G")
            query.FieldByName("GC_ISLEM")?.let { it.setAsFloat(1.0)  }
        else
            query.FieldByName("GC_ISLEM")?.let { it.setAsFloat(-1.0)  }

        // The typed stock name is kept only when the parameter allows it and STOK_ADI is enabled.
        if (ASFatPrm.Rec_KALEM_STOK_ADI_DEGISIRMI) {
            if (owner!!.findViewById<BtEdit>(R.id.STOK_ADI).isEnabled)
                query.FieldByName("STOK_YAZILAN_ISIM")?.let { it.setAsString(owner!!.findViewById<BtEdit>(R.id.STOK_ADI).GetAsString())  }
        }
        // When only the document-level salesperson field is shown, its value goes to the line.
        if (owner!!.findViewById<BtEdit>(R.id.BELGE_PLASIYER_KODU).btVisible && !owner!!.findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible) {
            query.FieldByName("PLASIYER_KODU")?.let { it.setAsString(owner!!.findViewById<BtEdit>(R.id.BELGE_PLASIYER_KODU).GetAsString())  }

        }
        if (owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).btVisible){
            if (owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).NotIsNull())
                query.FieldByName("ILK_BELGE_NO")?.let { it.setAsString(owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).GetAsString())  }
        }
        // For class 9 the source depot comes from DEPO_KODU if visible, else from the VEREN_DEPO
        // combo.
        if (ASFatPrm.Rec_BELGE_SINIF_KODU == 9) {
            if (owner!!.findViewById<BtEdit>(R.id.DEPO_KODU).btVisible)
                query.FieldByName("DEPO_KODU")?.let { it.setAsInteger(owner!!.findViewById<BtEdit>(R.id.DEPO_KODU).GetAsInteger()) }
            else
                query.FieldByName("DEPO_KODU")?.let { it.setAsInteger(owner!!.findViewById<BtComboBox>(R.id.VEREN_DEPO).GetAsInteger()) }
        }
        // Remembered before the panel is cleared below.
        owner!!.sonStokKodu = owner!!.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString()
        // DOV_TIP is forced to 0 when the currency combo is empty or hidden.
        if (owner!!.findViewById<BtComboBox>(R.id.DOV_TIP).IsNull() || !owner!!.findViewById<BtComboBox>(R.id.DOV_TIP).btVisible)
            query.FieldByName("DOV_TIP")?.let { it.setAsInteger(0) }
        // A new line starts with TESLIM_MIKTAR 0; an edited line keeps its delivered quantity.
        if (FYeniKayit)
            query.FieldByName("TESLIM_MIKTAR")?.let { it.setAsInteger(0) }
        query.Post()
        // The message says edited when the query's mode is 0 and added otherwise.
        owner!!.ToastMessage("Kayıt " + if (query.mode == 0) "Düzenlendi" else "Eklendi")
        // A new row's number comes from the table identity after Post; an edited row keeps REC_NO.
        var FBelgeHrRecNo = 0
        if (FYeniKayit)
            FBelgeHrRecNo = query.btTableIdentity
        else{
            FBelgeHrRecNo= owner!!.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger()
        }
        // Rereads the row by its number; if it is missing, the counterpart, list refresh and panel
        // reset are all skipped.
        val QKontrol = SQLQuery("SELECT * FROM " + ASFatPrm.Rec_BelgeHR + " WHERE REC_NO = " + FBelgeHrRecNo)
        if (!QKontrol.Found()) {
            BtMes("Kayıt İşleminde Hata Oluştu. Kayıt No:" + FBelgeHrRecNo)
            return
        }
        // Class 9 documents also get a counterpart line for the receiving depot
        if (ASFatPrm.Rec_BELGE_SINIF_KODU == 9) {
            // The counterpart row is a copy of the saved row with BELGE_TIPI 91 and GC_ISLEM 1. Its
            // ILK_REC_NO points at the row just saved; an edited line updates its counterpart.
            query.SQL.setText("SELECT * FROM " + ASFatPrm.Rec_BelgeHR + " WHERE BELGE_TIPI = 91 AND ILK_REC_NO = ?")
            query.Open(FBelgeHrRecNo)
            if (query.Found())
                query.Edit()
            else
                query.Insert()
            // All fields are copied from the reread row first, so the writes after it win; the
            // counterpart's DEPO_KODU becomes the receiving depot ALAN_DEPO.
            BtXCopyRecord(QKontrol, query)
            query.FieldByName("BELGE_TIPI")?.let { it.setAsInteger(91)  }
            query.FieldByName("TESLIM_MIKTAR")?.let { it.setAsFloat(0.0) }
            query.FieldByName("GCMIK")?.let { it.setAsFloat(query.FieldByName("GCMIK").AsFloat()) }
            query.FieldByName("DEPO_KODU")?.let { it.setAsInteger(owner!!.findViewById<BtComboBox>(R.id.ALAN_DEPO).GetAsInteger()) }
            query.FieldByName("ILK_REC_NO")?.let { it.setAsInteger(FBelgeHrRecNo) }
            query.FieldByName("GC_ISLEM")?.let { it.setAsInteger(1) }
            query.Post()
        }
        owner!!.findViewById<BtEdit>(R.id.STOK_KODU).Focus()
        owner!!.findViewById<BtEdit>(R.id.STOK_KODU).requestFocus()
        // After the query is closed, the list is refreshed, sthar_Row becomes a fresh TStokHr_Blok
        // before SatirToplam recomputes totals, and the panel is cleared for the next line.
        query.Close()
        owner!!.KalemListeYenile()
        owner!!.sthar_Row = TStokHr_Blok()
        owner!!.SatirToplam()
        owner!!.findViewById<BtEdit>(R.id.STOK_KODU).Focus()
        (owner!!.findViewById<BtPanel>(R.id.PnlKalem)).BtClearValues()
        owner!!.findViewById<BtEdit>(R.id.STOK_KODU).Focus()
        owner!!.findViewById<BtEdit>(R.id.STOK_KODU).requestFocus()
        // The user depot routine runs last, after the panel is reset.
        if (genelPrm.Rec_DEPO_UYGULAMASI)
            owner!!.KullaniciDepoIslemleri()

    }

    /**
     * Lines never saved (REC_NO 0 or below) return at once without asking anything.
     */
    override fun BtBeforeDelete() {
        if (owner!!.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger() <= 0)
            return
        if (owner!!.findViewById<BtEdit>(R.id.REC_NO).NotIsNull()) {
            if (!owner!!.TedarikZinciriKalemKontrol(owner!!.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger())) {
                return
            }
        }
        // A class 9 line goes with its counterpart row.
        val query: BtQuery = SQLQuery("SELECT * FROM " + ASFatPrm.Rec_BelgeHR + " WHERE REC_NO = " + owner!!.findViewById<BtEdit>(R.id.REC_NO).SQLText() + " OR (BELGE_TIPI = 91 AND ILK_REC_NO = ?)",
                owner!!.findViewById<BtEdit>(R.id.REC_NO).GetAsInteger())

        // The query covering the line and any class 9 counterpart is built before the question and
        // handed with this listener to SilmeOnayListener.
        Sor("Onay", "Belgeden Kalem silinecek emin misiniz?", null, SilmeOnayListener(query, this))
    }

    /**
     * Copying needs a saved line and is refused when a visible link document number has text.
     */
    override fun BtAfterMenuItemClick(menuItem: String) {
        if (!owner!!.findViewById<BtEdit>(R.id.REC_NO).NotIsNull())
            return
        if (owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).btVisible)
            if (owner!!.findViewById<BtEdit>(R.id.BAGLANTI_BELGE_NO).BtDataText().length > 0) {
                BtMes("Bağlantı Takibi Yapılan Belgede Kalem Kopyalama Yapılamaz.")
                return
            }
        // Asks for an integer count; KayitCogaltMesListener receives the answer with this
        // listener.
        val listener = KayitCogaltMesListener(this)
        BtMes("Kaç Adet Kopyalansın? ", MesType.mtInputVal_Int, null, listener)
    }

}
