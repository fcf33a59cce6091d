/*
 * Document entry screen driven by ASFatPrm and FATURA_BELGE_TIPI. onCreate proposes the next
 * document number from TBLNUMMAS and wires the buttons. KalemBilgileri saves the header through
 * FatUstKaydet before it opens the line panel, and every line edit goes through GCMIKExit to the
 * library's row calculation. Kalemler re-reads the saved lines both for the list and for
 * SatirToplam, which saves the header again with the new total. Completion either asks for
 * approval or, for cash sales, asks for cash or POS; cash payments are written to TBLKASAHR under
 * their own numbering before printing.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp10.Libs.FatSip_KumuleHesap
import com.obvatia.atikerp10.Libs.FatSip_RowHesap
import com.obvatia.atikerp10.Libs.GetCariRecID
import com.obvatia.atikerp10.Libs.GetStokKoduByRecID
import com.obvatia.atikerp10.Libs.GetStokRecID
import com.obvatia.atikerp10.Libs.OtomEvrakNoDuzenle
import com.obvatia.atikerp10.Libs.TFatSb_Blok
import com.obvatia.atikerp10.Libs.TStokHr_Blok
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.TabloLokalKontrol
import com.obvatia.bitekmobil.TypeOfData
import com.obvatia.bitekmobil.appInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

// fatura ve belge ekranı: MenuAc'ın FATURA_BELGE_TIPI ve ASFatPrm'ine göre üst bilgi (PnlFatUst),
// kalem bilgileri (PnlKalem, lvFatSiparis), siparişten seçim, tamamlama ve iptal
class Fatura : BtAltForm() {
    // cari rehberinin (CariRehberList) seçimi buradan döner
    object GlobalCariBilgileri {
        /**
         * CariSec polls globalCariKodu until the guide fills it, so it is reset to empty before
         * each guide opens.
         */
        var globalCariKodu = ""
        var globalCariAdi = ""
        var globalAltCariKodu = ""
        var globalAltCariAdi = ""
    }

    // belgenin bu ekrandaki kimliği (MOB_UID, EFATURA_GUID)
    val mobUID: String = UUID.randomUUID().toString()
    /**
     * Display strings for lvFatSiparis; kalemRecNolar holds the REC_NO at the same index, which is
     * how a tapped position finds its line.
     */
    val kalemVeriler = ArrayList<String>()
    private val kalemRecNolar = ArrayList<Int>()
    /**
     * Working row for the line being edited; GCMIKExit overwrites its quantity, price, discount
     * and VAT fields on every pass.
     */
    var sthar_Row = TStokHr_Blok()
    private var fatSb_Row = TFatSb_Blok()
    var tartiliGcAdet = 0
    var tartilidanCiktim = false
    var sonStokKodu = ""
    // e-arşiv belgesi (tip 55) ETTN taşır
    val ettnVarmi get() = FATURA_BELGE_TIPI == 55
    // daha önce tamamlanmış belgede bakiyeye yalnız fark eklenir
    var aktarKnt = false
    /**
     * Total read from a saved document; together with aktarKnt it lets a completed document move
     * the risk limit only by the difference.
     */
    var belgeToplam = 0.0
    /**
     * All risk-limit work is skipped when this local view table is absent.
     */
    val RiskLimitVarMi get() = TabloLokalKontrol("ZZ_PRG_VIEWMOBCARIRISKLERI")
    // risk görünümünde belge tipinin limit aşımı işlemini (0 kaydet, 1 uyar, 2 durdur) tutan kolon
    val limitKontrolKolon: Map<Int, String> get() = mapOf(FATURA_BELGE_TIPI to "LIMIT_KONTROL_$FATURA_BELGE_TIPI")
    var afterFatirSipNo = ""
    var afterFatirSonNo = ""

    /**
     * These views are looked up on each access, so they are only valid after setContentView.
     */
    private val PnlFatUst get() = findViewById<BtPanel>(R.id.PnlFatUst)
    private val PnlKalem get() = findViewById<BtPanel>(R.id.PnlKalem)
    private fun edit(id: Int) = findViewById<BtEdit>(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fatura)
        cl = findViewById<ConstraintLayout>(R.id.clFatura)
        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()
        title = ASFatPrm.Rec_BELGEADI
        edit(R.id.TARIH).setDateWithType(0)
        // Called with false here and with true when the header is first saved in FatUstKaydet.
        OtomEvrakNoDuzenle(edit(R.id.EVRAK_NO), edit(R.id.EVRAK_NO_SERI), false, ASFatPrm)
        // belge no: yıl, ay, modül serisi, MOB ve kullanıcı no (seri, 12 karakter), ardından serinin 4 haneli sırası
        val seri = SimpleDateFormat("yy").format(Date()) + GetMonthFirstDiff(Calendar.getInstance().get(Calendar.MONTH)) +
                ASFatPrm.Rec_ModulSeri + "MOB" + BasinaEkle(appInfo.appUserID.toString(), 3, '0')
        val sonNo = SQLQuery("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = ? AND MAS_SERI = ?", ASFatPrm.Rec_ModulSeri, seri).FieldByName("MAS_SONNO").AsString()
        // The four digits after the series are incremented: a last number of series+"0041" gives
        // series+"0042". Digits that do not parse count as 0, so numbering starts at 0001.
        edit(R.id.BELGE_NO).SetText(seri + BasinaEkle(((GetString(sonNo, seri.length, 4).toIntOrNull() ?: 0) + 1).toString(), 4, '0'))
        // The GCKOD combo offers only the direction fixed by ASFatPrm.
        findViewById<BtComboBox>(R.id.GCKOD).setItems(ASFatPrm.Rec_GCKOD.toString())
        edit(R.id.BELGE_PLASIYER_KODU).SetText(appInfo.userSettings.rec_PLASIYER_KODU)
        // kullanıcının plasiyerinin adı açılışta da TBLPLASIYERSB'den gelir (makbuzlar BELGE_PLASIYER_ADI'nı basar)
        edit(R.id.BELGE_PLASIYER_KODU).setBtEditEventListener(PlasiyerEditListener(this).also { it.BtExit() })
        // These fields are hidden rather than removed, so they can still hold values the code
        // sets, such as REC_NO and BELGESB_RECNO.
        for (id in listOf(R.id.REC_NO, R.id.BELGESB_RECNO, R.id.EVRAK_NO_SERI, R.id.CEVRIM_BR, R.id.CEVRIM_DEGERI, R.id.DOV_KUR, R.id.DOV_STOK_NF,
                R.id.BAGLANTI_BELGE_NO, R.id.ILK_REC_NO, R.id.KUR_DEGERI)) edit(id).btVisible = false
        for (id in listOf(R.id.GCKOD, R.id.DOV_TIP, R.id.DOVIZ_TIPI)) findViewById<BtComboBox>(id).btVisible = false
        // depolar: belgenin genel deposu, transfer belgesinde veren ve alan depo
        for (id in listOf(R.id.GENEL_DEPO_KODU, R.id.VEREN_DEPO, R.id.ALAN_DEPO)) findViewById<BtComboBox>(id).also {
            // GENEL_DEPO_KODU follows the general-warehouse flag, while the giving and receiving
            // warehouses show only for document class 9; only visible combos run their query.
            it.btVisible = if (id == R.id.GENEL_DEPO_KODU) ASFatPrm.Rec_GENEL_DEPO_KODU else ASFatPrm.Rec_BELGE_SINIF_KODU == 9
            if (it.btVisible) {
                it.btSQL = "SELECT DEPO_ADI, DEPO_KODU FROM TBLSTOKDEPOSB ORDER BY DEPO_KODU"
                it.btTypeOfData = TypeOfData.tdExItemData
                it.Open()
            }
        }
        // kayıtlı belgeler rehberi: seçilen belge ekrana gelir
        findViewById<BitekBt>(R.id.BtnBELGE_NORehber).also {
            // Only this branch's documents of the current type are listed. BELGE_NO is the first
            // column, so when no KeyAlan is set it is the value the guide writes to the button's
            // lookup edit.
            it.btSQL = "SELECT BELGE_NO, EVRAK_NO, CARI_KODU, CARI_ADI, TOP_KALEM FROM ${ASFatPrm.Rec_BelgeSB}, TBLCARISB WHERE CARI_KODU_RECID = TBLCARISB.REC_NO " +
                    "AND ${ASFatPrm.Rec_BelgeSB}.SUBE_KODU = ${appInfo.appSube_Kodu} AND ${ASFatPrm.Rec_BelgeSB}.BELGE_TIPI = ${ASFatPrm.Rec_BELGE_TIPI} ORDER BY BELGE_NO"
            it.setBitekBtEventListener(object : BitekBtEventListener {
                override fun BtAfterGuide() = BelgeyeGiris()
            })
        }
        findViewById<Button>(R.id.BtnCariSec).setOnClickListener { CariSec() }
        findViewById<Button>(R.id.BtnAltCariSec).setOnClickListener { AltCariSec() }
        findViewById<Button>(R.id.BtnKalemBilgileri).setOnClickListener { KalemBilgileri() }
        findViewById<Button>(R.id.BtnFisTamamla).setOnClickListener { BtnFisTamamlaClicked() }
        findViewById<Button>(R.id.BtnFisIptal).setOnClickListener { BtnFisIptalClicked() }
        // Maps the tapped position to the line's REC_NO through kalemRecNolar, which
        // KalemListeYenile keeps aligned with the adapter's strings.
        findViewById<ListView>(R.id.lvFatSiparis).setOnItemClickListener { _, _, i, _ -> KalemSec(kalemRecNolar[i]) }
        // Printing runs on its own thread so the screen is not blocked.
        findViewById<Button>(R.id.BtnFaturaYazdir).setOnClickListener { Thread(FaturaYazdirRunnable(this)).start() }
    }

    // cari rehberi açılır, seçilen cari üst bilgiye yazılır
    private fun CariSec() {
        GlobalCariBilgileri.globalCariKodu = ""
        GlobalCariBilgileri.globalCariAdi = ""
        startActivity(Intent(this, CariRehberList::class.java).putExtra("gonderilenSinif", "").putExtra("ustCari", "").putExtra("ustCariAdi", ""))
        Thread {
            // The wait ends when a code arrives or the screen is destroyed; the edits are written
            // only while the screen is still alive.
            while (GlobalCariBilgileri.globalCariKodu == "" && !isDestroyed) Thread.sleep(200)
            if (!isDestroyed) runOnUiThread {
                edit(R.id.CARI_KODU).SetText(GlobalCariBilgileri.globalCariKodu)
                edit(R.id.CARI_ADI).SetText(GlobalCariBilgileri.globalCariAdi)
            }
        }.start()
    }

    // kayıtlı belgenin üst bilgisi ve kalemleri; tamamlanmış belgede bakiyeye yalnız toplamın farkı eklenir
    private fun BelgeyeGiris() {
        // The document is found by the BELGE_NO the guide wrote; if it is not in the local table,
        // nothing happens.
        val q = SQLQuery("SELECT ${ASFatPrm.Rec_BelgeSB}.*, CARI_KODU, CARI_ADI FROM ${ASFatPrm.Rec_BelgeSB}, TBLCARISB " +
                "WHERE CARI_KODU_RECID = TBLCARISB.REC_NO AND BELGE_NO = ? AND BELGE_TIPI = ?", edit(R.id.BELGE_NO).GetAsString(), ASFatPrm.Rec_BELGE_TIPI)
        if (!q.Found()) return
        aktarKnt = q.FieldByName("AKTAR_KONTROL").AsInteger() == 1
        belgeToplam = q.FieldByName("GENEL_TOPLAM").AsFloat()
        // BtAfterGuide runs on the UI thread, so runOnUiThread runs this at once and the header is
        // filled before KalemBilgileri saves it.
        runOnUiThread(BelgeyeGirisRunnable(q, this))
        KalemBilgileri()
    }

    // seçili carinin alt carisi rehberden seçilir
    private fun AltCariSec() {
        // Without a main account, the call returns without opening the guide.
        if (edit(R.id.CARI_KODU).IsNull()) return
        GlobalCariBilgileri.globalAltCariKodu = ""
        GlobalCariBilgileri.globalAltCariAdi = ""
        // The parent account and its name are passed to the guide.
        startActivity(Intent(this, CariRehberList::class.java).putExtra("gonderilenSinif", "AltCari")
                .putExtra("ustCari", edit(R.id.CARI_KODU).GetAsString()).putExtra("ustCariAdi", edit(R.id.CARI_ADI).GetAsString()))
        Thread(AltCariRunnable(this)).start()
    }

    // üst bilgi belgenin SB tablosuna yazılır; ilk kayıtta evrak numarası alınır
    private fun FatUstKaydet() {
        // An existing header row is edited. Otherwise this is the first save, which reserves the
        // evrak number, advances the document counter and then inserts the row.
        val q = SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = ?", edit(R.id.BELGE_NO).GetAsString())
        if (q.Found()) q.Edit() else {
            OtomEvrakNoDuzenle(edit(R.id.EVRAK_NO), edit(R.id.EVRAK_NO_SERI), true, ASFatPrm)
            // belge numaratörünün serisi bu belgenin numarasına ilerler
            val belgeNo = edit(R.id.BELGE_NO).GetAsString()
            // The series is the first 12 characters of BELGE_NO, and MAS_SONNO stores the whole
            // number; onCreate later reads the four digits after the series.
            val n = SQLQuery("SELECT * FROM TBLNUMMAS WHERE MAS_MODUL = ? AND MAS_SERI = ?", ASFatPrm.Rec_ModulSeri, GetString(belgeNo, 0, 12))
            if (n.Found()) n.Edit() else n.Insert()
            n.FieldByName("MAS_MODUL").setAsString(ASFatPrm.Rec_ModulSeri)
            n.FieldByName("MAS_SERI").setAsString(GetString(belgeNo, 0, 12))
            n.FieldByName("MAS_SONNO").setAsString(belgeNo)
            n.Post()
            q.Insert()
        }
        // Panel values are copied first, so the four fields set below always override whatever the
        // panel holds.
        BtPanelToFields(PnlFatUst, q)
        q.FieldByName("BELGE_TIPI").setAsInteger(ASFatPrm.Rec_BELGE_TIPI)
        q.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
        q.FieldByName("CARI_KODU_RECID").setAsInteger(GetCariRecID(edit(R.id.CARI_KODU).GetAsString()))
        q.FieldByName("MOB_UID").setAsString(mobUID)
        q.Post()
        // The identity of the inserted row goes into the hidden BELGESB_RECNO only once; later
        // saves are edits and leave it as it is.
        if (edit(R.id.BELGESB_RECNO).IsNull())
            edit(R.id.BELGESB_RECNO).SetText(q.btTableIdentity.toString())
    }

    // kalem bölümü: üst bilgi kaydedilir, kalem alanlarının ve düğmelerinin dinleyicileri bağlanır
    fun KalemBilgileri() {
        // Without an account, nothing is saved and the line panel stays hidden.
        if (edit(R.id.CARI_KODU).IsNull()) {
            BtMes("Cari Kodu Boş Olamaz")
            return
        }
        // Saves or updates the header before the line panel opens.
        FatUstKaydet()
        PnlKalem.visibility = View.VISIBLE
        edit(R.id.DEPO_KODU).setBtEditEventListener(FaturaDepoKoduListener(this))
        edit(R.id.GCMIK).setBtEditEventListener(FaturaGCMIKListener(this))
        edit(R.id.PLASIYER_KODU).setBtEditEventListener(PlasiyerKoduExitListener(this))
        edit(R.id.STOK_KODU).setBtEditEventListener(object : BtEditEventListener {
            override fun BtExit() {
                // KDV oranı HizliFatura'daki gibi belgenin yönüne göre: satışta SATIS_KDV, alışta ALIS_KDV
                val q = SQLQuery("SELECT STOK_ADI, SATIS_KDV, ALIS_KDV FROM TBLSTOKSB WHERE STOK_KODU = ?", edit(R.id.STOK_KODU).GetAsString())
                // Name and VAT are filled only when STOK_ADI is empty, so a line picked from the
                // list keeps its saved values.
                if (q.Found() && edit(R.id.STOK_ADI).IsNull()) {
                    edit(R.id.STOK_ADI).SetText(q.FieldByName("STOK_ADI").AsString())
                    edit(R.id.KDV_ORANI).SetText(q.FieldByName(if (ASFatPrm.Rec_GCKOD == 'G') "ALIS_KDV" else "SATIS_KDV").AsString())
                }
            }
        })
        // fiyat, iskonto ve KDV değişince satır yeniden hesaplanır
        val satirHesap = object : BtEditEventListener {
            override fun BtExit() = GCMIKExit(edit(R.id.GCMIK))
        }
        // Leaving any of these edits reruns the whole row calculation through GCMIKExit with the
        // current quantity.
        for (id in listOf(R.id.STOK_BF, R.id.SATRISK1, R.id.SATRISK2, R.id.KDV_ORANI)) edit(id).setBtEditEventListener(satirHesap)
        findViewById<BitekBt>(R.id.BtnKalemIslem).setBitekBtEventListener(FaturaKalemBilgileriListener(this))
        findViewById<BitekBt>(R.id.BtnPopUpBaglanti).setBitekBtEventListener(SiparistenSecimMenuListener(this))
        // Runs before the list loads, so an empty DEPO_KODU starts from the general warehouse.
        if (ASFatPrm.Rec_DEPO_KODU_SORULSUN) KullaniciDepoIslemleri()
        KalemListeYenile()
        // Recomputes the totals from the saved lines and saves the header with the new total.
        SatirToplam()
    }

    // satırın miktar, fiyat ve iskontolarıyla kütüphanenin satır hesabı
    fun GCMIKExit(gcmik: BtEdit) {
        // fatSb_Row is rebuilt with the current decimals and date before each row calculation, so
        // values from an earlier pass are not carried over.
        FatUstBilgiAta()
        sthar_Row.rec_GCMIK = gcmik.GetAsFloat()
        // A zero quantity counts as a quantityless line only when ASFatPrm allows such lines.
        sthar_Row.rec_MiktarsizHareket = ASFatPrm.Rec_SATIRDA_MIKTARSIZ_STOK_GIRIS && sthar_Row.rec_GCMIK == 0.0
        sthar_Row.rec_STOK_BF = edit(R.id.STOK_BF).GetAsFloat()
        sthar_Row.rec_SATRISK1 = edit(R.id.SATRISK1).GetAsFloat()
        sthar_Row.rec_SATRISK2 = edit(R.id.SATRISK2).GetAsFloat()
        // With VAT calculation off, the rate passed on is forced to 0.
        sthar_Row.rec_KDV_ORANI = if (ASFatPrm.Rec_KDV_HESAPLANSIN) edit(R.id.KDV_ORANI).GetAsInteger() else 0
        FatSip_RowHesap(sthar_Row, fatSb_Row)
        // The net price is shown with the price decimals, and the line total with the user's
        // amount decimals.
        edit(R.id.STOK_NF).SetText(yaz(sthar_Row.rec_STOK_NF, ASFatPrm.Rec_FIYAT_ONDALIK))
        edit(R.id.SATIR_TOPLAM).SetText(yaz(sthar_Row.rec_SATIR_TOPLAM_TUTAR))
    }

    // ekranda sayı: belgenin ondalığına yuvarlanıp BtFloatToStrOnd ile (34.199999999999996 -> "34,20")
    private fun yaz(d: Double, ondalik: Int = appInfo.localSettings.uTutar_Digit) = BtFloatToStrOnd(d, ondalik)

    private fun FatUstBilgiAta() {
        fatSb_Row = TFatSb_Blok()
        fatSb_Row.rec_MIKTAR_ONDALIK = ASFatPrm.Rec_MIKTAR_ONDALIK
        fatSb_Row.rec_FIYAT_ONDALIK = ASFatPrm.Rec_FIYAT_ONDALIK
        fatSb_Row.rec_ISKONTO_ONDALIK = ASFatPrm.Rec_ISKONTO_ONDALIK
        fatSb_Row.rec_ORAN_ONDALIK = ASFatPrm.Rec_ORAN_ONDALIK
        fatSb_Row.rec_BelgeSinifKodu = ASFatPrm.Rec_BELGE_SINIF_KODU
        fatSb_Row.rec_BelgeTipi = ASFatPrm.Rec_BELGE_TIPI
        fatSb_Row.REC_MALFISK_SONRADAN = ASFatPrm.Rec_MALFISK_SONRADAN_HESAPLA
        fatSb_Row.rec_TARIH = edit(R.id.TARIH).GetAsDate()
    }

    // belgenin kayıtlı kalemleri (transferin 91 tipli karşı satırları değil), kütüphanenin satır hesabıyla
    private fun Kalemler(): ArrayList<TStokHr_Blok> {
        FatUstBilgiAta()
        val liste = ArrayList<TStokHr_Blok>()
        // ORDER BY REC_NO keeps the list, and kalemRecNolar, in entry order.
        val q = SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE BELGE_NO = ? AND BELGE_TIPI = ? ORDER BY REC_NO", edit(R.id.BELGE_NO).GetAsString(), ASFatPrm.Rec_BELGE_TIPI)
        while (!q.EOF()) {
            // The stored GCMIK is reduced by MALFISK: GCMIK 12 with MALFISK 2 gives rec_GCMIK 10.
            val s = TStokHr_Blok(rec_REC_NO = q.FieldByName("REC_NO").AsInteger(), rec_Stok_Kodu_RECID = q.FieldByName("STOK_KODU_RECID").AsInteger(),
                    rec_GCMIK = q.FieldByName("GCMIK").AsFloat() - q.FieldByName("MALFISK").AsFloat(), rec_MALFISK = q.FieldByName("MALFISK").AsFloat(),
                    rec_STOK_BF = q.FieldByName("STOK_BF").AsFloat(), rec_SATRISK1 = q.FieldByName("SATRISK1").AsFloat(),
                    rec_SATRISK2 = q.FieldByName("SATRISK2").AsFloat(), rec_SATRISK3 = q.FieldByName("SATRISK3").AsFloat(),
                    rec_SATRISK4 = q.FieldByName("SATRISK4").AsFloat(),
                    rec_KDV_ORANI = if (ASFatPrm.Rec_KDV_HESAPLANSIN) q.FieldByName("KDV_ORANI").AsInteger() else 0)
            // List numbers start at 1, in query order.
            s.rec_BELGE_LIST_NO = liste.size + 1
            s.rec_MiktarsizHareket = ASFatPrm.Rec_SATIRDA_MIKTARSIZ_STOK_GIRIS && s.rec_GCMIK == 0.0
            FatSip_RowHesap(s, fatSb_Row)
            // FatUstBilgiAta reset fatSb_Row at the start, so rec_KalemAdet ends equal to the
            // number of lines read.
            fatSb_Row.rec_KalemAdet++
            liste.add(s)
            q.Next()
        }
        return liste
    }

    fun KalemListeYenile() {
        // Both lists are cleared and refilled together, so index i in one matches index i in the
        // other.
        kalemVeriler.clear()
        kalemRecNolar.clear()
        for (s in Kalemler()) {
            kalemRecNolar.add(s.rec_REC_NO)
            // Each entry reads like "ST001  10 x 3,50 = 35,00", with quantity, price and total
            // each using their own decimals.
            kalemVeriler.add("${GetStokKoduByRecID(s.rec_Stok_Kodu_RECID)}  ${yaz(s.rec_GCMIK, ASFatPrm.Rec_MIKTAR_ONDALIK)} x ${yaz(s.rec_STOK_NF, ASFatPrm.Rec_FIYAT_ONDALIK)} = ${yaz(s.rec_SATIR_TOPLAM_TUTAR)}")
        }
        // A new adapter is set on every refresh.
        findViewById<ListView>(R.id.lvFatSiparis).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, kalemVeriler)
    }

    // belge toplamı kütüphanenin kümüle hesabıyla GENEL_TOPLAM'a ve üst bilgiye yazılır
    fun SatirToplam() {
        // Kalemler leaves fatSb_Row holding the line count, and the cumulative calculation then
        // fills in the totals.
        val liste = Kalemler()
        FatSip_KumuleHesap(liste, fatSb_Row)
        // With VAT off, the VAT amount is taken back out: GENEL_TOPLAM 118 with a VAT amount of 18
        // shows 100.
        edit(R.id.GENEL_TOPLAM).SetText(yaz(if (ASFatPrm.Rec_KDV_HESAPLANSIN) fatSb_Row.rec_GENEL_TOPLAM
                else fatSb_Row.rec_GENEL_TOPLAM - fatSb_Row.rec_BELGE_KDV_TUTARI))
        // The header is saved again after the total edit is updated.
        FatUstKaydet()
    }

    // listeden seçilen kalem düzenlenmek üzere kalem alanlarına gelir
    private fun KalemSec(recNo: Int) {
        val q = SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE REC_NO = ?", recNo)
        // Clearing first stops values from the previously shown line staying in fields the new row
        // does not fill.
        PnlKalem.BtClearValues()
        BtFieldsToPanel(PnlKalem, q)
        edit(R.id.REC_NO).SetText(recNo.toString())
        edit(R.id.STOK_KODU).SetText(GetStokKoduByRecID(q.FieldByName("STOK_KODU_RECID").AsInteger()))
        // The quantity is shown net of MALFISK, as in Kalemler, and GCMIKExit then recalculates
        // the row.
        edit(R.id.GCMIK).SetText((q.FieldByName("GCMIK").AsFloat() - q.FieldByName("MALFISK").AsFloat()).toString())
        GCMIKExit(edit(R.id.GCMIK))
    }

    // depo uygulamasında kalemin deposu, boşsa belgenin genel deposudur
    fun KullaniciDepoIslemleri() {
        val genel = findViewById<BtComboBox>(R.id.GENEL_DEPO_KODU)
        // Fills DEPO_KODU only when it is empty, so a warehouse already chosen is never
        // overwritten.
        if (edit(R.id.DEPO_KODU).IsNull() && !genel.IsNull()) edit(R.id.DEPO_KODU).SetText(genel.BtDataText())
    }

    // stokun seçili depodaki bakiyesi (yerel stok hareketlerinden)
    fun setStokBakiyeEdit() {
        // Without the local movements table, the balance field is left unchanged.
        if (!TabloLokalKontrol("TBLSTOKHR")) return
        // The balance is the sum of GCMIK weighted by GC_ISLEM: 10 with 1 and 4 with -1 give 6; no
        // rows give 0.
        val q = SQLQuery("SELECT IFNULL(SUM(GCMIK * GC_ISLEM), 0) AS BAKIYE FROM TBLSTOKHR WHERE STOK_KODU_RECID = ? AND DEPO_KODU = ?",
                GetStokRecID(edit(R.id.STOK_KODU).GetAsString()), edit(R.id.DEPO_KODU).GetAsInteger())
        edit(R.id.STOK_BAKIYE).SetText(q.FieldByName("BAKIYE").AsString())
    }

    // tedarik zinciriyle kilitlenen kalem yerel veritabanında tutulmaz: her kalem değiştirilebilir
    fun TedarikZinciriKalemKontrol(recNo: Int) = true

    /**
     * Any value other than 'E' means no question is asked.
     */
    fun SiparisBaglantiSor() = ASFatPrm.Rec_SATIRDA_BAGLANTI_SOR == 'E'

    // tamamlanan belge carinin kalan risk limitinden düşülür
    fun cariRiskLimitDegistir() {
        if (!RiskLimitVarMi) return
        // A first completion subtracts the whole total, and a re-completion subtracts only the
        // change: a total of 150 after a saved 100 lowers KALAN_LIMIT by 50. A missing KALAN_LIMIT
        // counts as 0.
        SQLQuery("UPDATE ZZ_PRG_VIEWMOBCARIRISKLERI SET KALAN_LIMIT = IFNULL(KALAN_LIMIT, 0) - ? WHERE CARI_KODU = ?", edit(R.id.GENEL_TOPLAM).GetAsFloat() - (if (aktarKnt) belgeToplam else 0.0), edit(R.id.CARI_KODU).GetAsString())
    }

    fun belgeMesajBul() = ASFatPrm.Rec_BELGEADI + " Aktarılıyor.."

    // aktarım bitince yeni belge için ekran yeniden açılır
    fun intentAc() = Thread(IntentAcTask(this)).start()

    suspend fun intentAcBlock(task: IntentAcTask) = FaturaIntentAc(this)

    private fun BtnFisTamamlaClicked() {
        val q = SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = ?", edit(R.id.BELGE_NO).GetAsString())
        // Nothing happens unless the header row exists and at least one line is listed.
        if (q.Found() && kalemVeriler.size > 0) {
            // The row is put in edit mode before the approval question, and the approval listener
            // receives it.
            q.Edit()
            // When amounts go to the cash box, the payment type is chosen instead of asking the
            // approval question.
            if (ASFatPrm.Rec_TUTAR_KASAYA_ISLENSIN_MI == 'E') PesinSatisSor()
            else Sor(null, "Belge Aktarım İçin Onaylansın Mı?", null, BtnFisTamamlaApplyListener(q, this))
        }
    }

    private fun BtnFisIptalClicked() =
            Sor("Onay", " ${ASFatPrm.Rec_BELGEADI} Belge Bilgileri Silinecek, \n Emin misiniz?", null, FisIptalMesListener(this))

    // peşin satış: tutarı kasaya işlenen belgenin tahsilatı kasadan ya da pos ile alınır, ardından belge tamamlanıp aktarılır
    private fun PesinSatisSor() = AlertDialog.Builder(this).setTitle("Ödeme Tipi").setItems(arrayOf("Kasa", "Pos")) { _, i ->
        BtMes(if (i == 0) "Kasa" else "Pos", "Tahsilat Tutarı : " + BtFloatToStrOnd(edit(R.id.GENEL_TOPLAM).GetAsString()) + " TL", this,
                if (i == 0) FaturaPesinKasaOnayListener(this) else FaturaPesinPosOnayListener(this))
    }.show()

    /**
     * The transfer tasks here and in posPesinAktarim run directly on the calling thread; no new
     * thread is started.
     */
    fun kasaPesinAktarim() = KasaPesinAktarimTask(this).run()

    fun posPesinAktarim() = PosPesinAktarimTask(this).run()

    fun PesinFaturaTamamla(tip: String, odemeBelgeNo: String) = FaturaPesinFaturaTamamla(this, odemeBelgeNo, tip).run()

    // tahsilat numarası, belge numarası gibi: yıl, ay, seri (KS kasa, KK kredi kartı, KE pos evrakı), MOB, kullanıcı, TBLNUMMAS sırası
    private fun odemeNo(modul: String): String {
        // Same scheme as the document number, with the payment module in place of ModulSeri: for
        // KS the series is yy, the month code, "KS", "MOB" and the three-digit user id.
        val seri = SimpleDateFormat("yy").format(Date()) + GetMonthFirstDiff(Calendar.getInstance().get(Calendar.MONTH)) + modul + "MOB" +
                BasinaEkle(appInfo.appUserID.toString(), 3, '0')
        val sonNo = SQLQuery("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = ? AND MAS_SERI = ?", modul, seri).FieldByName("MAS_SONNO").AsString()
        // The four digits after the series are incremented; digits that do not parse count as 0,
        // giving 0001.
        return seri + BasinaEkle(((GetString(sonNo, seri.length, 4).toIntOrNull() ?: 0) + 1).toString(), 4, '0')
    }

    private fun odemeNoGuncelle(modul: String, no: String) {
        // The series is recovered by dropping the last four characters, so the number must be in
        // the format odemeNo produces.
        val n = SQLQuery("SELECT * FROM TBLNUMMAS WHERE MAS_MODUL = ? AND MAS_SERI = ?", modul, GetString(no, 0, no.length - 4))
        if (n.Found()) n.Edit() else n.Insert()
        n.FieldByName("MAS_MODUL").setAsString(modul)
        n.FieldByName("MAS_SERI").setAsString(GetString(no, 0, no.length - 4))
        n.FieldByName("MAS_SONNO").setAsString(no)
        n.Post()
    }

    // belgenin tutarı kasaya (ASFatPrm kasa kodu) carinin tahsilatı olarak yazılır
    fun kasaLokalKayit() {
        val no = odemeNo("KS")
        // Written with AKTAR_KONTROL 1 and AKTARILDI 0, the date as yyyy-MM-dd, the amount from
        // GENEL_TOPLAM and the cash box from ASFatPrm.
        SQLQuery("INSERT INTO TBLKASAHR (BELGE_NO, EVRAK_NO, BELGE_TIPI, TARIH, TUTAR, MODUL_KOD, KASA_KODU, CARI_KODU, MOBIL_FLAG, ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) " +
                "VALUES (?, ?, 1, ?, ?, 'ks', ?, ?, 1, 0, 1, 0)", no, edit(R.id.EVRAK_NO).GetAsString(), SimpleDateFormat("yyyy-MM-dd").format(edit(R.id.TARIH).GetAsDate()),
                edit(R.id.GENEL_TOPLAM).GetAsFloat(), ASFatPrm.Rec_KASA_KODU, edit(R.id.CARI_KODU).GetAsString())
        // karşılığı carinin alacağı: servise telefonun numarası ve kasa kaydıyla gider, orada kasanın kaydına bağlanır (hareketKayitlariniDuzenle)
        if (TabloLokalKontrol("TBLCARIHR")) SQLQuery("INSERT INTO TBLCARIHR (CARI_KODU_RECID, BELGE_NO, EVRAK_NO, TARIH, ALACAK, MODUL_KOD, MODUL_RECNO, MOBIL_FLAG, " +
                "ATIKSE_KAYIT, AKTAR_KONTROL, AKTARILDI) SELECT ?, BELGE_NO, EVRAK_NO, TARIH, TUTAR, 'ks', rowid, 1, 0, 1, 0 FROM TBLKASAHR WHERE BELGE_NO = ?",
                GetCariRecID(edit(R.id.CARI_KODU).GetAsString()), no)
        // The counter advances only after the inserts, so the next odemeNo call returns the number
        // after this one.
        odemeNoGuncelle("KS", no)
    }

    // pos tahsilatının bankası (BANKA ayarı) ve numaraları
    var posKodurec = ""
    var posBelgeNo = ""
    var posEvrakNo = ""

    /**
     * The POS code is read from the BANKA group of general parameters.
     */
    fun PosKoduRecNum() = ParamGenelAyar(BtQuery(), "BANKA").ValueByParam("POS_KODU").AsString()

    fun PosBelgeNum() = odemeNo("KK")

    fun PosEvrakNum() = odemeNo("KE")

    fun PosBelgeNoGuncelle(no: String) = odemeNoGuncelle("KK", no)

    fun PosEvrakNoGuncelle(no: String) = odemeNoGuncelle("KE", no)

    // yazdırma: fatura önizlemesi (BtnFaturaYazdir), peşin satışın kasa / pos makbuzu, ardından faturası
    var carininBakiyesi = ""

    fun pesinSatisCariBakiye(): String {
        val q = SQLQuery("SELECT BAKIYE FROM ZZ_MOBCARIBAKIYE WHERE CARI_KODU = ?", edit(R.id.CARI_KODU).GetAsString())
        // An account with no balance row shows "0", formatted like any other balance.
        return BtFloatToStrOnd(if (q.Found()) q.FieldByName("BAKIYE").AsString() else "0")
    }

    // pos tahsilatının bankası: carinin son kredi kartı kaydındaki banka
    fun PosAdi(): String = SQLQuery("SELECT KK_BANKA_KODU FROM TBLBANKAKKHR WHERE CARI_KODU = ? ORDER BY ROWID DESC",
            edit(R.id.CARI_KODU).GetAsString()).FieldByName("KK_BANKA_KODU").AsString()

    /**
     * IDs of any type are converted to strings and printed on a new thread.
     */
    fun FaturaKasaYazdir(ids: ArrayList<*>) = Thread(FaturaKasaYazdirRunnable(this, ArrayList(ids.map { it.toString() }))).start()

    fun FaturaPosYazdir(ids: ArrayList<*>) = Thread(PosYazdirRunnable(this, ArrayList(ids.map { it.toString() }))).start()

    fun FaturaKasaPosFaturaYazdir(tip: String, evrakVeBelgeNo: ArrayList<String>) = Thread(FaturaKasaPosFaturaYazdirRunnable(this, evrakVeBelgeNo)).start()

    /**
     * The layout is inflated on the calling thread, and the dialog task then runs on the UI
     * thread.
     */
    fun yaziciPopUp(yaziciStr: String, ekranKapat: Boolean = false) =
            runOnUiThread(YaziciPopUpTask(this, AlertDialog.Builder(this), layoutInflater.inflate(R.layout.yazici_dizayn, null), yaziciStr, ekranKapat))

    // eşleştirilmiş yazıcılardan seçilene gönderir
    fun Yazdir(yaziciStr: String) = FaturaPosYaziciCihazSecim(FaturaPosYaziciMenu(FaturaPosYazdirDinleyici(this)), yaziciStr).onClick(null)
}
