/*
 * Runs a screen where the user picks stock groups from a grid, then stock items, and enters one
 * line at a time in a dialog against a document number and an account chosen on the main form.
 * onCreate loads the module parameters into ASFatPrm, reads the group list from a table chosen by
 * a program parameter, proposes the next document and evrak numbers from the numbering tables, and
 * wires the guide buttons, tabs and barcode field. A group click fills stokListe through StokListe
 * and StokAdapter, which swap the adapter of one shared GridView, and onGrup records which adapter
 * the grid holds. KalemGiris binds the dialog editors to nullable fields, and GCMIKExit and
 * SatirToplam recompute the current line and the whole document from them through FatSip_RowHesap
 * and FatSip_KumuleHesap, so those editors must be bound first. KalemListeYenile rereads the saved
 * lines of defBelgeNo for the selected account into kalemVeriler and the lines grid.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp10.Libs.FatBelgeParamOku
import com.obvatia.atikerp10.Libs.FatSip_KumuleHesap
import com.obvatia.atikerp10.Libs.FatSip_RowHesap
import com.obvatia.atikerp10.Libs.GetCariIsim
import com.obvatia.atikerp10.Libs.GetCariKoduByRecID
import com.obvatia.atikerp10.Libs.GetCariRecID
import com.obvatia.atikerp10.Libs.GetStokAdi
import com.obvatia.atikerp10.Libs.TFatParam
import com.obvatia.atikerp10.Libs.TFatSb_Blok
import com.obvatia.atikerp10.Libs.TStokHr_Blok
import com.obvatia.atikerp10.adapters.HizliFaturaAdapter
import com.obvatia.atikerp10.adapters.HizliFaturaEventListener
import com.obvatia.atikerp10.adapters.HizliFaturaGrup
import com.obvatia.atikerp10.adapters.HizliFaturaGrupAdapter
import com.obvatia.atikerp10.adapters.HizliFaturaKalem
import com.obvatia.atikerp10.adapters.HizliFaturaKalemAdapter
import com.obvatia.atikerp10.adapters.HizliFaturaKalemAdapterEventListener
import com.obvatia.atikerp10.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetFormAdi
import com.obvatia.bitekmobil.GetMenuNo
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.SondanNumerikKisim
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.StrToChar
import com.obvatia.bitekmobil.TabloLokalKontrol
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.getChildsForm

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Extends BtAltForm, from which it uses cl, menuNo, btFormAdi, offline and pnlList. One instance
 * keeps the group and stock lists, the proposed numbers and the dialog editors across callbacks,
 * and it is handed to the barcode, save, completion, print and worker-thread helpers.
 */
class HizliFatura : BtAltForm() {

    /**
     * Built once in onCreate and reattached whenever the group label is tapped, so returning to
     * the groups does not query again.
     */
    internal var grupAdapter: HizliFaturaGrupAdapter? = null
    /**
     * Replaced by a new adapter on every StokAdapter call.
     */
    internal var stokAdapter: HizliFaturaAdapter? = null
    /**
     * Replaced on every KalemListeYenile call, so the click listener must be attached again each
     * time.
     */
    internal var kalemAdapter : HizliFaturaKalemAdapter? = null
    internal var tempGrupAdapter : HizliFaturaGrupAdapter? = null

    /**
     * True while the grid holds the group adapter. The grid's own item click acts only while it is
     * true; taps on stock cells arrive through the stock adapter's StokClick instead.
     */
    internal var onGrup = false
    /**
     * When true, the index of the next group click refers to tempGrupListe and is mapped back to
     * grupListe by indexOf. It is reset to false after every group click.
     */
    internal var onGrupTemp = false

    /**
     * Cleared and refilled by every KalemListeYenile. Its size blocks changing the account and
     * allows completing the document, and indexes from the lines list refer into it.
     */
    internal var kalemVeriler = ArrayList<HizliFaturaKalem>()

    // Fatura Modül Tanımları
    val ASFatPrm: TFatParam get() = com.obvatia.atikerp10.Libs.ASFatPrm

    /**
     * These editor fields are null until KalemGiris binds them from the inflated dialog, and the
     * dialog's cancel button sets them back to null. GCMIKExit, StokKoduExit, SatirToplam and
     * BelgeKontrol dereference them with !!, so they must run only while a dialog is bound.
     */
    private var BELGE_TIPI: BtComboBox? = null
    private var GCKOD: BtComboBox? = null
    private var CARIHR_REC_NO: BtEdit? = null
    private var EVRAK_NO: BtEdit? = null
    private var ISK_TIP1: BtComboBox? = null
    private var ISK_TIP2: BtComboBox? = null
    private var ISK_TIP3: BtComboBox? = null
    private var ISK_TIP4: BtComboBox? = null
    private var PnlKalem: BtPanel? = null
    private var REC_NO: BtEdit? = null
    private var STOK_ADI: BtEdit? = null
    private var STOK_BF: BtEdit? = null
    private var GCMIK: BtEdit? = null
    private var KDV_ORANI: BtEdit? = null
    private var TUTAR: BtEdit? = null
    private var STOK_NF: BtEdit? = null
    private var STOK_KODU: BtEdit? = null
    private var SATRISK1: BtEdit? = null
    private var SATRISK2: BtEdit? = null
    private var SATRISK3: BtEdit? = null
    private var SATRISK4: BtEdit? = null
    private var STOK_UYGULANAN_ISKONTO: BtEdit? = null
    private var SATIR_ARA_TUTAR: BtEdit? = null
    private var SATIR_KDV_TUTAR: BtEdit? = null
    private var SATIR_TOPLAM: BtEdit? = null
    private var GENEL_TOPLAM: BtEdit? = null

    /**
     * Replaced by a fresh block in every FatUstBilgiAta call, so anything accumulated in it lasts
     * only until the next GCMIKExit or SatirToplam.
     */
    var FatSb_Row: TFatSb_Blok = TFatSb_Blok()

    /**
     * The line being edited in the dialog. GCMIKExit fills and computes it, and StokKoduExit
     * resets it to a new block when the stock code is empty or REC_NO is negative.
     */
    var Sthar_Row: TStokHr_Blok = TStokHr_Blok()

    /**
     * Holds one block per saved line. SatirToplam rebuilds it on each call and hands it to
     * FatSip_KumuleHesap.
     */
    var Sthar_List = ArrayList<TStokHr_Blok>()
    /**
     * Filled once in onCreate in KOD_SIRA_NO order, with the DIGER entry possibly appended last.
     * Group indexes from the grid refer into it.
     */
    internal var grupListe = ArrayList<HizliFaturaGrup>()
    /**
     * Used only for its item at the clicked index, which is then looked up in grupListe by
     * indexOf.
     */
    internal val tempGrupListe = ArrayList<HizliFaturaGrup>()
    /**
     * Items shown in the stock grid. The index passed to StokClick and to KalemGiris refers into
     * this list, so the list must not change between drawing the grid and the click.
     */
    internal var stokListe = ArrayList<HizliFaturaStok>()
    /**
     * Keyed by a group's aciklama. StokListe reads one group's list from it, and GetStokTotal and
     * GetStokTotalBarkod scan all of its lists.
     */
    internal var stokListeTotal = HashMap<String, ArrayList<HizliFaturaStok>>()
    /**
     * Holds aciklama values. When it contains the clicked group's aciklama, StokListe copies from
     * stokListeTotal and does not query the database.
     */
    internal var grupListeYuklenen = ArrayList<String>()
    /**
     * referansKodu is the TBLSTOKSB column that places a stock in a group, and referansTablo is
     * the table listing those groups. Both are pasted into SQL without quotes, as a column name
     * and a table name.
     */
    internal var referansKodu = ""
    internal var referansTablo = ""
    /**
     * Both numbers are proposed in onCreate and replaced from the found header after the document
     * guide. defBelgeNo keys every lines query and the complete, cancel and print actions.
     */
    var defEvrakNo = ""
    var defBelgeNo = ""
    /**
     * Holds the text of the last lines query built by KalemListeYenile. SatirToplam reruns exactly
     * this text, so it sees the document and account that were current at the last refresh.
     */
    private var kalemSQL = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hizli_fatura)
        // Replaces the process-wide default handler for every thread, including the worker threads
        // started from this screen. The label names FATURA_BELGE_TIPI.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null, "Hizli Fatura: ${FATURA_BELGE_TIPI}"))
        cl = findViewById<ConstraintLayout>(R.id.clHizliFatura)
        val lblBilgi = findViewById<BtLabel>(R.id.lblBilgi)
        lblBilgi.text = GirisBilgi()

        // Must come before every ASFatPrm read below: the title, the header and line table names
        // and the numbering all come from it.
        FatBelgeParamOku(ASFatPrm,21)

        // Example: a parameter of "MARKA_KODU" gives TBLSTOKMARKAKOD. If that table is not present
        // locally, both values fall back together to GRUP_KODU and TBLSTOKGRUP, so the column and
        // the table always belong together.
        referansKodu = GetReferansKodu()
        referansTablo = GetReferansTablo(referansKodu)

        if (!TabloLokalKontrol(referansTablo)){
            referansKodu = "GRUP_KODU"
            referansTablo = "TBLSTOKGRUP"
        }

        // Each of these three steps uses the one before it: the menu number comes from the
        // document name, and the form name comes from the menu number.
        title = ASFatPrm.Rec_BELGEADI
        menuNo = GetMenuNo(ASFatPrm.Rec_BELGEADI)
        btFormAdi = GetFormAdi(menuNo)

        val tabSpec = findViewById<TabHost>(R.id.tabHost)
        // A TabHost found by id must have setup() called before addTab. Tabs are added in order,
        // so the lines tab is index 1, which the tab listener below relies on.
        tabSpec.setup()

        var spec = tabSpec.newTabSpec("Ürünler")
        spec.setContent(R.id.Urunler)
        spec.setIndicator("Ürünler")
        tabSpec.addTab(spec)

        spec = tabSpec.newTabSpec("Kalem Bilgileri")
        spec.setContent(R.id.Kalem_Bilgileri)
        spec.setIndicator("Kalem Bilgileri")
        tabSpec.addTab(spec)

        // Null KOD_SIRA_NO counts as 0 both in the selected column and in the ordering. The loop
        // walks exactly RecordCount rows with Next.
        val query = SQLQuery("SELECT ACIKLAMA, KOD, IFNULL(KOD_SIRA_NO, 0) AS KOD_SIRA_NO FROM $referansTablo ORDER BY IFNULL(KOD_SIRA_NO, 0)")
        if (query.Found() && query.Found()){
            query.First()
            for (k in 0 until query.RecordCount()) {
                val hizliFaturaGrup = HizliFaturaGrup()
                hizliFaturaGrup.kod = query.FieldByName("KOD").AsString()
                hizliFaturaGrup.aciklama = query.FieldByName("ACIKLAMA").AsString()
                hizliFaturaGrup.kodSiraNo = query.FieldByName("KOD_SIRA_NO").AsInteger()
                grupListe.add(hizliFaturaGrup)
                query.Next()
            }
        }

        // The DIGER entry is added only when some stock has a null or empty reference column. It
        // is appended after the sorted groups, so its kodSiraNo of -1 does not move it. StokListe
        // matches kod "DIGER" to select exactly those stocks.
        val digerQuery = SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE IFNULL($referansKodu, '') = '' ")
        if (digerQuery.Found() && digerQuery.RecordCount() > 0) {
            val hizliFaturaGrup = HizliFaturaGrup()
            hizliFaturaGrup.kod = "DIGER"
            hizliFaturaGrup.aciklama = "Diğer"
            hizliFaturaGrup.kodSiraNo = -1
            grupListe.add(hizliFaturaGrup)
        }

        val btnGuideBtNo = findViewById<BitekBt>(R.id.BtnBELGE_NORehber)
        // Lists this branch's headers of the current type together with their account. TOP_KALEM
        // is selected so that the guide's red condition field set below can refer to it.
        btnGuideBtNo.btSQL = (
            "SELECT TOP_KALEM, BELGE_NO, EVRAK_NO, CARI_KODU, CARI_ADI, TARIH, BELGE_ACIKLAMA FROM " +
                    "${ASFatPrm.Rec_BelgeSB}, TBLCARISB WHERE " +
                    "CARI_KODU_RECID = TBLCARISB.REC_NO " +
                    " AND ${ASFatPrm.Rec_BelgeSB}.SUBE_KODU = ${appInfo.appSube_Kodu} " +
                    " AND ${ASFatPrm.Rec_BelgeSB}.BELGE_TIPI = ${ASFatPrm.Rec_BELGE_TIPI} " +
                    " ORDER BY BELGE_NO"
        )
        ArrayList<String>().add("TOP_KALEM")
        btnGuideBtNo.redKosulField = "TOP_KALEM"
        btnGuideBtNo.redKosulDeger = "<1"

        // Belge no: yıl + ay + modül serisi + "MOB" + kullanıcı no, ardından 4 haneli sıra
        val dateFormat = SimpleDateFormat("yy")
        val c = Calendar.getInstance()
        // BasinaEkle is given the user number with width 3 and fill '0'. The prefix is also the
        // MAS_SERI key of the numbering table lookup below.
        val recBelgeNo = "${dateFormat.format(c.time)}${GetMonthFirstDiff(c.get(Calendar.MONTH))}${ASFatPrm.Rec_ModulSeri}MOB${BasinaEkle(appInfo.appUserID.toString(), 3, '0')}"
        val querBtMan = BtQuery()
        querBtMan.sql.setText("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = '${ASFatPrm.Rec_ModulSeri}' AND MAS_SERI = '${recBelgeNo}'")

        querBtMan.Open()
        if (querBtMan.Found()){
            if (querBtMan.FieldByName("MAS_SONNO").AsString().length > 0){
                // Takes the 4 characters of MAS_SONNO that follow the prefix, adds 1 and pads the
                // result to 4 with '0'; for example a stored sequence of 0041 yields a number
                // ending in 0042. If there is no row or MAS_SONNO is empty, numbering starts at
                // 0001. toInt throws if those characters are not digits.
                defBelgeNo = recBelgeNo + BasinaEkle((GetString(querBtMan.FieldByName("MAS_SONNO").AsString(), recBelgeNo.length, 4).toInt() + 1).toString(), 4, '0')
            } else {
                defBelgeNo = recBelgeNo + "0001"
            }
        } else {
            defBelgeNo = recBelgeNo + "0001"
        }
        querBtMan.Close()
        findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)

        val querBtFatNo = BtQuery()
        // Reads the last number for this document type and branch with an empty series.
        querBtFatNo.sql.setText("SELECT FATIRSIP_NO FROM TBLFATBELGENUMSB WHERE FATIRSIP = ${ASFatPrm.Rec_BELGE_TIPI} AND SUBE_KODU = ${appInfo.appSube_Kodu} AND FATIRS_SERI = ''")
        querBtFatNo.Open()
        if (querBtFatNo.Found()){
            // The numeric tail of the stored number plus 1, for example 123 becomes 124, passed to
            // BasinaEkle with width Rec_NUMARA_BOY and fill '0'. Without a row the sequence starts
            // from 1.
            defEvrakNo = BasinaEkle((SondanNumerikKisim(querBtFatNo.FieldByName("FATIRSIP_NO").AsString()).toInt() +1).toString(), ASFatPrm.Rec_NUMARA_BOY, '0')
        } else {
            defEvrakNo = BasinaEkle("1", ASFatPrm.Rec_NUMARA_BOY, '0')
        }
        querBtFatNo.Close()

        // Adapters here and below are built on the global appContext cast to Activity, so
        // appContext must be an Activity while this screen runs.
        grupAdapter = HizliFaturaGrupAdapter(appContext as Activity, grupListe)

        val gridGrup = findViewById<GridView>(R.id.GrdHizliFatura)
        // Groups use 121 dp columns. StokAdapter switches the same grid to 176 dp, and the group
        // label click switches it back.
        gridGrup.columnWidth = DpToPx(121f)
        gridGrup.adapter = grupAdapter

        onGrup = true

        btnGuideBtNo.setBitekBtEventListener(object : BitekBtEventListener {
            // An empty BELGE_NO is refilled with the proposed number, and any other value becomes
            // defBelgeNo. Only when a header with that number, type and branch exists are the
            // evrak number, date, account and lines loaded from it; otherwise the form keeps its
            // current values.
            override fun BtAfterGuide() {
                val query = BtQuery()
                if (findViewById<BtEdit>(R.id.BELGE_NO).IsNull()) {
                    findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)
                } else {
                    defBelgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
                }
                query.sql.setText("SELECT ${ASFatPrm.Rec_BelgeSB}.*, CARI_KODU, CARI_ADI ")
                query.sql.Add("FROM TBLCARISB, ${ASFatPrm.Rec_BelgeSB}")
                query.sql.Add("WHERE CARI_KODU_RECID = TBLCARISB.REC_NO AND BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}")
                query.sql.Add("AND BELGE_TIPI = '${ASFatPrm.Rec_BELGE_TIPI}'")
                query.sql.Add("AND SUBE_KODU = ${appInfo.appSube_Kodu}")
                query.Open()

                if (query.Found()) {
                    defEvrakNo = query.FieldByName("EVRAK_NO").AsString()

                    findViewById<BtEdit>(R.id.TARIH).SetData(query.FieldByName("TARIH").AsString())
                    val cariKodu = GetCariKoduByRecID(query.FieldByName("CARI_KODU_RECID").AsInteger())
                    findViewById<BtEdit>(R.id.CARI_ADI)
                        .SetText(GetCariIsim(cariKodu))
                    findViewById<BtEdit>(R.id.CARI_KODU)
                        .SetText(cariKodu)
                    // This writes the label as name over code, while the account guide writes code
                    // over name. StokClick checks only that the label is not empty.
                    findViewById<BtLabel>(R.id.CARI_KODU_ADI).text =
                        "${findViewById<BtEdit>(R.id.CARI_ADI).GetAsString()}\n${findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()}"

                    KalemListeYenile()
                }
                query.Close()
            }
        })

        val grid = findViewById<GridView>(R.id.GrdHizliFatura)
        grid.onItemClickListener = object : AdapterView.OnItemClickListener{
            // Ignores clicks while the stock adapter is attached. The index is converted to a
            // grupListe index before StokListe runs.
            override fun onItemClick(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
                if(onGrup){
                    if (!onGrupTemp){
                        StokListe(i)
                    } else {
                        StokListe(grupListe.indexOf(tempGrupListe[i]))
                    }
                    // Reset after every group click, so the next click reads grupListe indexes
                    // unless something sets the flag again.
                    onGrupTemp = false
                }
            }
        }

        val txtKategoriSec = findViewById<TextView>(R.id.GRUP_KODU)
        txtKategoriSec.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Clears the chosen group's label and shows the groups again from the cached
                // grupAdapter.
                findViewById<TextView>(R.id.GRUP_KODU).text = ""
                val grid = findViewById<GridView>(R.id.GrdHizliFatura)
                grid.columnWidth = DpToPx(121f)
                grid.adapter = grupAdapter
                onGrup = true
            }
        })

        val ibtnKategoriBarkod = findViewById<ImageButton>(R.id.BtnKatagoriBarkod)
        ibtnKategoriBarkod.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Toggles between the group label and the barcode entry row, and focuses the
                // barcode editor when that row appears.
                if (findViewById<TextView>(R.id.GRUP_KODU).visibility == View.VISIBLE){
                    findViewById<TextView>(R.id.GRUP_KODU).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llStokKoduBarkod).visibility = View.VISIBLE
                    findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Focus()
                } else {
                    findViewById<TextView>(R.id.GRUP_KODU).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llStokKoduBarkod).visibility = View.GONE
                }
            }
        })

        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)

        val cariKoduRehber = findViewById<BitekBt>(R.id.BtnCARI_KODURehber)
        cariKoduRehber.setBitekBtEventListener(object : BitekBtEventListener {
            // When lines already exist, the account is restored from the saved header and the
            // message is shown, whether or not the header was found. The label is rebuilt
            // afterwards, so it shows the account the editors hold after that restore.
            override fun BtAfterGuide() {
                if (kalemVeriler.size > 0) {
                    val recID = SQLQuery("SELECT CARI_KODU_RECID FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND BELGE_TIPI = '${ASFatPrm.Rec_BELGE_TIPI}'")
                    if (recID.Found()) {
                        val cariRecKodu = GetCariKoduByRecID(recID.FieldByName("CARI_KODU_RECID").AsInteger())
                        findViewById<BtEdit>(R.id.CARI_KODU)
                            .SetText(cariRecKodu)
                        findViewById<BtEdit>(R.id.CARI_ADI)
                            .SetText(GetCariIsim(cariRecKodu))

                    }
                    BtMes("Kalem Girilmiş Belgede Cari Değiştirilemez...")
                }

                // An empty CARI_KODU leaves the label empty, and StokClick refuses to add lines
                // while it is empty.
                findViewById<BtLabel>(R.id.CARI_KODU_ADI).text = ""
                if (findViewById<BtEdit>(R.id.CARI_KODU).NotIsNull()) {
                    findViewById<BtLabel>(R.id.CARI_KODU_ADI).text =
                        "${findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()}\n${findViewById<BtEdit>(R.id.CARI_ADI).GetAsString()}"
                }
            }
        })

        val btnStokKoduBarkod = findViewById<BtEdit>(R.id.STOK_KODU_BARKOD)
        btnStokKoduBarkod.setBtEditEventListener(HizliFaturaStokKoduBarkodListener(this))

        findViewById<TabHost>(R.id.tabHost).setOnTabChangedListener(object : TabHost.OnTabChangeListener{
            override fun onTabChanged(tabId: String?) {
                val currKey = findViewById<TabHost>(R.id.tabHost).currentTab
                // Index 1 is the lines tab, the second tab added in onCreate. Switching to it
                // always rereads the saved lines.
                if (currKey == 1){
                    KalemListeYenile()
                }
            }
        })
    }

    /**
     * Searches only the current stokListe. After StokAdapter each stokKodu appears at most once,
     * so the first match is the only one.
     */
    fun GetStok(stokKodu: String): HizliFaturaStok?{
        return stokListe.firstOrNull { it.stokKodu == stokKodu }
    }

    /**
     * Returns the first match found across all groups. HashMap iteration order is unspecified, so
     * if a code sits in several groups it is not fixed which entry is returned. The !! holds
     * because each key comes from the map itself.
     */
    fun GetStokTotal(stokKodu: String): HizliFaturaStok?{
        val keys = stokListeTotal.keys
        for (key in keys){
            val result = stokListeTotal[key]!!.firstOrNull { it.stokKodu == stokKodu }
            if (result != null){
                return result
            }
        }
        return null

    }

    /**
     * Same scan as GetStokTotal, but by barcode. Stocks without a barcode are stored with an empty
     * string, so an empty argument matches the first such stock.
     */
    fun GetStokTotalBarkod(barkod: String): HizliFaturaStok?{
        val keys = stokListeTotal.keys
        for (key in keys){
            val result = stokListeTotal[key]!!.firstOrNull { it.barkod == barkod }
            if (result != null){
                return result
            }
        }
        return null
    }

    /**
     * A missing row, NULL or empty VALUE_STR falls back to GRUP_KODU.
     */
    fun GetReferansKodu(): String{
        val query = SQLQuery("SELECT IFNULL(VALUE_STR, '') AS VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'HIZLI_FATURA_REFERANS_KODU' AND MODUL = 'OZEL_PARAM'")
        return if (query.Found() && query.FieldByName("VALUE_STR").AsString().length > 0) { query.FieldByName("VALUE_STR").AsString() } else { "GRUP_KODU" }
    }

    /**
     * i must be a valid grupListe index. A group not yet cached is queried from TBLSTOKSB; a
     * cached group is copied from stokListeTotal. Both paths end in StokAdapter.
     */
    fun StokListe(i : Int) {
        if (grupListe.isNotEmpty()) {
            // The cache is keyed by aciklama rather than kod, so two groups with the same
            // description share one cache entry.
            if (!grupListeYuklenen.contains(grupListe[i].aciklama)) {
                findViewById<TextView>(R.id.GRUP_KODU).text = grupListe[i].aciklama
                val query = BtQuery()
                query.sql.setText(
                    "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n")
                query.sql.Add(",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                // A scalar subquery that supplies one barcode value per stock row.
                query.sql.Add(
                    ",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD")
                query.sql.Add(" FROM TBLSTOKSB WHERE 1=1 \n")

                // Ordinary groups match their kod as a quoted literal. DIGER matches stocks whose
                // reference column is null or empty, the same condition onCreate used to decide
                // whether DIGER exists.
                if (grupListe[i].kod != "DIGER") {
                    query.sql.Add(" AND IFNULL(${referansKodu}, '') = '${grupListe[i].kod}'")
                } else {
                    query.sql.Add(" AND IFNULL($referansKodu, '') = ''")
                }

                query.Open()

                if (query.Found()) {
                    stokListe.clear()
                    if (query.Found()) {
                        query.First()
                        for (k in 0 until query.RecordCount()) {
                            val hizliFaturaStok = HizliFaturaStok()
                            hizliFaturaStok.stokAdi = query.FieldByName("STOK_ADI").AsString()
                            hizliFaturaStok.stokKodu = query.FieldByName("STOK_KODU").AsString()
                            hizliFaturaStok.barkod = query.FieldByName("BARKOD").AsString()
                            hizliFaturaStok.recNo = query.FieldByName("REC_NO").AsInteger()
                            hizliFaturaStok.stokKisaAdi = query.FieldByName("STOK_KISA_ADI").AsString()
                            hizliFaturaStok.stokAciklama = query.FieldByName("STOK_NOT").AsString()

                            val alisFiyatList = ArrayList<Double>()
                            val satisFiyatList = ArrayList<Double>()
                            // j runs from 1 to 5, so index 0 to 4 of each list holds FIYAT1 to
                            // FIYAT5.
                            for (j in 1 until 6) {
                                alisFiyatList.add(query.FieldByName("ALIS_FIYAT$j").AsFloat().toDouble())
                                satisFiyatList.add(
                                    query.FieldByName("SATIS_FIYAT$j").AsFloat().toDouble()
                                )
                            }

                            // The price column is chosen by Rec_FIYAT_YERI ('A' for the ALIS, 'S'
                            // for the SATIS columns) and Rec_FIYAT_KODU.toInt() minus 1. If that
                            // yields 2, the price is taken from index 1, which is FIYAT2. Any
                            // other place, or an index of 5 or more, leaves fiyat at the
                            // HizliFaturaStok default.
                            when (ASFatPrm.Rec_FIYAT_YERI) {
                                'A' -> if (ASFatPrm.Rec_FIYAT_KODU.toInt() - 1 < alisFiyatList.size)
                                    hizliFaturaStok.fiyat = alisFiyatList[ASFatPrm.Rec_FIYAT_KODU.toInt() - 1]
                                'S' -> if (ASFatPrm.Rec_FIYAT_KODU.toInt() - 1 < satisFiyatList.size)
                                    hizliFaturaStok.fiyat = satisFiyatList[ASFatPrm.Rec_FIYAT_KODU.toInt() - 1]
                            }
                            stokListe.add(hizliFaturaStok)
                            query.Next()
                        }
                    }
                }

                // Online with rows, the list is handed to HizliFaturaStokListeTask on a separate thread.
                // Otherwise the grid is built right here.
                if (!offline && stokListe.isNotEmpty()){
                    Thread(HizliFaturaStokListeTask(this, i)).start()
                } else {
                    StokAdapter()
                }
            } else {
                // A group missing from stokListeTotal leaves stokListe empty, which draws an empty
                // grid.
                stokListe.clear()
                findViewById<TextView>(R.id.GRUP_KODU).text = grupListe[i].aciklama
                val kayitlar = stokListeTotal[grupListe[i].aciklama]
                if (kayitlar != null){
                    for (kayit in kayitlar){
                        stokListe.add(kayit)
                    }
                }
                StokAdapter()
            }
        }
    }

    /**
     * OZEL_KOD1 and GTIP_KODU share one table. Any unlisted code, for example "XYZ", maps to
     * TBLSTOKGRUP while referansKodu stays "XYZ", so the onCreate fallback applies only when the
     * mapped table is not present locally.
     */
    private fun GetReferansTablo(referansKodu: String): String {
        return when (referansKodu) {
            "OZEL_KOD1", "GTIP_KODU" -> "TBLSTOKOZELKOD1"
            "OZEL_KOD2" -> "TBLSTOKOZELKOD2"
            "OZEL_KOD3" -> "TBLSTOKOZELKOD3"
            "OZEL_KOD4" -> "TBLSTOKOZELKOD4"
            "OZEL_KOD5" -> "TBLSTOKOZELKOD5"
            "URETICI_KODU" -> "TBLSTOKURETICIKOD"
            "MENSE_KODU" -> "TBLSTOKMENSEKOD"
            "RENK_KODU" -> "TBLSTOKRENKKOD"
            "MARKA_KODU" -> "TBLSTOKMARKAKOD"
            "ALT_GRUP_KODU" -> "TBLSTOKALTGRUP"
            "UST_GRUP_KODU" -> "TBLSTOKUSTGRUP"
            "REYON_KODU" -> "TBLSTOKREYONKOD"
            "SEKTOR_KODU" -> "TBLSTOKSEKTORKOD"
            "MODEL_KODU" -> "TBLSTOKMODELKOD"
            else -> "TBLSTOKGRUP"
        }
    }

    /**
     * Keeps the first item for each stokKodu. For example A with barcode 1, A with barcode 2 and B
     * become A with barcode 1 and B. The result is copied back into the same stokListe object, so
     * anything else holding that list sees the deduplicated items.
     */
    fun StokAdapter() {
        val resultStokListe = ArrayList<HizliFaturaStok>()
        for (hizliFaturaStok in stokListe) {
            if (!resultStokListe.any { it.stokKodu == hizliFaturaStok.stokKodu }) {
                val tempHizliFaturaStok = HizliFaturaStok()
                tempHizliFaturaStok.stokKodu = hizliFaturaStok.stokKodu
                tempHizliFaturaStok.stokAdi = hizliFaturaStok.stokAdi
                tempHizliFaturaStok.barkod = hizliFaturaStok.barkod
                tempHizliFaturaStok.recNo = hizliFaturaStok.recNo
                tempHizliFaturaStok.stokKisaAdi = hizliFaturaStok.stokKisaAdi
                tempHizliFaturaStok.stokAciklama = hizliFaturaStok.stokAciklama
                tempHizliFaturaStok.fiyat = hizliFaturaStok.fiyat
                tempHizliFaturaStok.bitmap = hizliFaturaStok.bitmap

                resultStokListe.add(tempHizliFaturaStok)
            }
        }
        stokListe.clear()
        for (hizliFaturaStok in resultStokListe) {
            if (!stokListe.any { it.stokKodu == hizliFaturaStok.stokKodu }) {
                val tempHizliFaturaStok = HizliFaturaStok()
                tempHizliFaturaStok.stokKodu = hizliFaturaStok.stokKodu
                tempHizliFaturaStok.stokAdi = hizliFaturaStok.stokAdi
                tempHizliFaturaStok.barkod = hizliFaturaStok.barkod
                tempHizliFaturaStok.recNo = hizliFaturaStok.recNo
                tempHizliFaturaStok.stokKisaAdi = hizliFaturaStok.stokKisaAdi
                tempHizliFaturaStok.stokAciklama = hizliFaturaStok.stokAciklama
                tempHizliFaturaStok.fiyat = hizliFaturaStok.fiyat
                tempHizliFaturaStok.bitmap = hizliFaturaStok.bitmap

                stokListe.add(tempHizliFaturaStok)
            }
        }

        // A new adapter and the wider 176 dp columns. onGrup becomes false, so the grid's own
        // click handler ignores stock taps and they arrive through StokClick.
        stokAdapter = HizliFaturaAdapter(appContext as Activity, stokListe)
        val gridStok = findViewById<GridView>(R.id.GrdHizliFatura)
        gridStok.columnWidth = DpToPx(176f)
        gridStok.adapter = stokAdapter
        onGrup = false
        stokAdapter!!.setHizliFaturaEventListener(object : HizliFaturaEventListener {
            override fun StokClick(index: Int) {
                // An account must be chosen first. The index refers into stokListe, which the
                // dialog reads for the new line.
                if (findViewById<BtLabel>(R.id.CARI_KODU_ADI).text.toString().isEmpty()) {
                    BtMes("Cari Kodu Seçiniz...")
                } else {
                    if (stokListe.isNotEmpty()) {
                        KalemGiris(index)
                    }
                }
            }
        })
    }

    /**
     * Recomputes the dialog's line. It clears the result editors, rebuilds FatSb_Row, copies the
     * quantity, price, KDV and discounts from the editors into Sthar_Row, runs FatSip_RowHesap and
     * writes the rec_ results back to the editors. Every editor used here must be bound.
     */
    fun GCMIKExit() {
        TUTAR!!.Clear()
        STOK_NF!!.Clear()
        SATIR_ARA_TUTAR!!.Clear()
        SATIR_KDV_TUTAR!!.Clear()
        STOK_UYGULANAN_ISKONTO!!.Clear()

        FatUstBilgiAta()
        // The OTV type and value are fixed here and are not read from the dialog.
        Sthar_Row.rec_OTV_Tip = 'Y'
        Sthar_Row.rec_OTV_DEGER = 0.0
        // When Rec_KDV_HESAPLANSIN is off, the rate is 0 whatever the editor holds.
        Sthar_Row.rec_KDV_ORANI = (if (ASFatPrm.Rec_KDV_HESAPLANSIN) KDV_ORANI!!.GetAsInteger() else 0)
        Sthar_Row.rec_GCMIK = GCMIK!!.GetAsFloat()
        // True only when the parameter allows lines without quantity and the quantity is exactly
        // 0.0.
        Sthar_Row.rec_MiktarsizHareket =
            (ASFatPrm.Rec_SATIRDA_MIKTARSIZ_STOK_GIRIS
                    && Sthar_Row.rec_GCMIK == 0.0)
        Sthar_Row.rec_STOK_BF = STOK_BF!!.GetAsFloat()
        // A hidden discount-type combo always yields 'Y'. A visible one is converted by StrToChar
        // with 'Y' as its fallback argument.
        Sthar_Row.rec_SatirIsk1Tip =
            (if (ISK_TIP1!!.btVisible) StrToChar(ISK_TIP1!!.BtDataText(), 'Y') else 'Y')
        Sthar_Row.rec_SatirIsk2Tip =
            (if (ISK_TIP2!!.btVisible) StrToChar(ISK_TIP2!!.BtDataText(), 'Y') else 'Y')
        Sthar_Row.rec_SatirIsk3Tip =
            (if (ISK_TIP3!!.btVisible) StrToChar(ISK_TIP3!!.BtDataText(), 'Y') else 'Y')
        Sthar_Row.rec_SatirIsk4Tip =
            (if (ISK_TIP4!!.btVisible) StrToChar(ISK_TIP4!!.BtDataText(), 'Y') else 'Y')
        Sthar_Row.rec_SATRISK1 = SATRISK1!!.GetAsFloat()
        Sthar_Row.rec_SATRISK2 = SATRISK2!!.GetAsFloat()
        Sthar_Row.rec_SATRISK3 = SATRISK3!!.GetAsFloat()
        Sthar_Row.rec_SATRISK4 = SATRISK4!!.GetAsFloat()

        // The rec_ values written to the editors below are read from Sthar_Row after this call.
        FatSip_RowHesap(Sthar_Row, FatSb_Row)

        STOK_UYGULANAN_ISKONTO!!.SetText(Sthar_Row.rec_STOK_UYGULANAN_ISKONTO.toString())
        SATIR_ARA_TUTAR!!.SetText(Sthar_Row.rec_SATIR_ARA_TUTAR.toString())
        SATIR_KDV_TUTAR!!.SetText(Sthar_Row.rec_SATIR_KDV_TUTAR.toString())
        SATIR_TOPLAM!!.SetText(Sthar_Row.rec_SATIR_TOPLAM_TUTAR.toString())
        TUTAR!!.SetText(Sthar_Row.rec_Tutar.toString())
        STOK_NF!!.SetText(Sthar_Row.rec_STOK_NF.toString())
    }


    /**
     * Checks the stock code typed in the dialog. It moves focus to quantity first. An empty code
     * or a negative REC_NO clears the panel and resets Sthar_Row; an empty code also stops there.
     * Otherwise it loads the stock's name, default quantity and KDV rate, or rejects the code.
     */
    fun StokKoduExit() {
        var yazilanIsim = ""
        GCMIK?.Focus()
        if (STOK_KODU!!.IsNull()) {
            PnlKalem!!.BtClearValues()
            Sthar_Row = TStokHr_Blok()
            return
        }
        if (REC_NO!!.GetAsInteger() < 0) {
            PnlKalem!!.BtClearValues()
            Sthar_Row = TStokHr_Blok()
        } else {
            // Only when Rec_EKSI_BAKIYEDEISLEM is not 'K' does a saved line keep its stored stock
            // code. If allowed, the name stored on the line is also kept, for use below.
            if (ASFatPrm.Rec_EKSI_BAKIYEDEISLEM != 'K') {
                // Eksi bakiye kontrolünde kayıtlı kalemin stok kodu korunur
                val query = BtQuery()
                query.sql.setText(
                    "SELECT STOK_KODU, STOK_YAZILAN_ISIM FROM ${ASFatPrm.Rec_BelgeHR}, TBLSTOKSB " +
                            "WHERE TBLSTOKSB.REC_NO = ${ASFatPrm.Rec_BelgeHR}.STOK_KODU_RECID AND " +
                            "${ASFatPrm.Rec_BelgeHR}.REC_NO = ${REC_NO!!.SQLText()}"
                )
                query.Open()
                if (query.Found()) {
                    val kayitliStokKodu = query.FieldByName("STOK_KODU").AsString()
                    if (kayitliStokKodu != STOK_KODU!!.GetAsString()) {
                        BtMes("Eksi Bakiye Kontrolünden Dolayı Kalemde Stok Kodu Değiştirilemez")
                        STOK_KODU!!.SetText(query.FieldByName("STOK_KODU").AsString())
                    }
                    if (ASFatPrm.Rec_KALEM_STOK_ADI_DEGISIRMI)
                        yazilanIsim = query.FieldByName("STOK_YAZILAN_ISIM").AsString()
                }
                query.Close()
            }
        }

        val queryStok = BtQuery()
        // The query has the same shape for both directions. 'C' (sales) fills KDV from SATIS_KDV and
        // 'G' (purchase) from ALIS_KDV.
        when (ASFatPrm.Rec_GCKOD) {
            'C' -> queryStok.sql.setText("SELECT STOK_KODU, STOK_ADI, SATIS_KDV, OLCU_BIRIMI_KODU, STOK_TIPI, ALIS_KDV")
            'G' -> queryStok.sql.setText("SELECT STOK_KODU, STOK_ADI, ALIS_KDV, OLCU_BIRIMI_KODU, STOK_TIPI, SATIS_KDV")
        }
        queryStok.sql.Add(", REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5")
        queryStok.sql.Add(" FROM TBLSTOKSB")
        queryStok.sql.Add("WHERE STOK_KODU = ${STOK_KODU!!.SQLText()}")
        queryStok.Open()
        // Stock type "X" is rejected. The code and KDV are cleared and the method returns before
        // Sthar_Row is touched.
        if (queryStok.FieldByName("STOK_TIPI").AsString() == "X") {
            BtMes("Hizmet Öğesi Stok Kartı Kullanılamaz")
            STOK_KODU!!.Clear()
            KDV_ORANI!!.Clear()
            return
        } else {
            Sthar_Row.rec_Stok_Kodu_RECID =
                queryStok.FieldByName("REC_NO").AsInteger()
            if (queryStok.Found()) {
                // The stored line name replaces the card name only when the parameter allows it,
                // the line is saved (REC_NO greater than 0) and that name is not empty.
                STOK_ADI!!.SetText(
                    if (ASFatPrm.Rec_KALEM_STOK_ADI_DEGISIRMI && REC_NO!!.GetAsInteger() > 0 && yazilanIsim.length > 0) yazilanIsim else queryStok.FieldByName("STOK_ADI").AsString()
                )
                // The default quantity is applied only when the editor is empty and the default is
                // positive.
                if (GCMIK!!.IsNull() &&
                    ASFatPrm.Rec_MIKTAR_ICIN_ONDEGER > 0
                ) GCMIK!!.SetText(ASFatPrm.Rec_MIKTAR_ICIN_ONDEGER.toString())
                // The KDV rate comes from the card only for a new line (REC_NO empty), so a saved
                // line keeps its stored rate.
                if (REC_NO!!.IsNull()) {
                    when (ASFatPrm.Rec_GCKOD) {
                        'C' -> KDV_ORANI!!.SetText(queryStok.FieldByName("SATIS_KDV").AsString())
                        'G' -> KDV_ORANI!!.SetText(queryStok.FieldByName("ALIS_KDV").AsString())
                    }
                }
                queryStok.Close()
            } else {
                BtMes("Kod Bulunmadı: \n ${STOK_KODU!!.GetAsString()} ")
                STOK_KODU!!.Clear()
                STOK_ADI!!.Clear()
                KDV_ORANI!!.Clear()
                STOK_KODU!!.Focus()
                queryStok.Close()
            }
        }

        if (STOK_KODU!!.IsNull()) {
        }
    }

    /**
     * Rebuilds the lines view for defBelgeNo, this document type, the branch and the selected
     * account. The same SQL feeds kalemSQL, the GrdKalemHizli grid and kalemVeriler, and each of
     * these is replaced on every call.
     */
    fun KalemListeYenile() {
        kalemVeriler.clear()
        val query = BtQuery()

        query.sql.setText("SELECT\n")
        query.sql.Add("${ASFatPrm.Rec_BelgeHR}.BELGE_LIST_NO\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.STOK_KODU_RECID\n")
        query.sql.Add(",TBLSTOKSB.STOK_KODU\n")
        query.sql.Add(",TBLSTOKSB.STOK_ADI AS STOK_ADI\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.DEPO_KODU\n")
        query.sql.Add(",(SELECT DEPO_ADI FROM TBLSTOKDEPOSB WHERE ${ASFatPrm.Rec_BelgeHR}.DEPO_KODU = TBLSTOKDEPOSB.DEPO_KODU) AS DEPO_ADI\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.GCADET\n")
        // A null or zero GCMIK becomes 1, and otherwise MALFISK is subtracted. For example GCMIK
        // 10 with MALFISK 2 gives 8, and GCMIK 0 gives 1 without subtracting MALFISK.
        query.sql.Add(",(CASE WHEN IFNULL(${ASFatPrm.Rec_BelgeHR}.GCMIK, 0) = 0 THEN 1 ELSE IFNULL(${ASFatPrm.Rec_BelgeHR}.GCMIK, 0) - IFNULL(${ASFatPrm.Rec_BelgeHR}.MALFISK, 0) END) AS GCMIK\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.CEVRIM_DEGERI\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.CEVRIM_BR\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.MALFISK\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.FIYAT_KODU\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.STOK_BF\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.ISK_TIP1\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.ISK_TIP2\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.ISK_TIP3\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.ISK_TIP4\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.SATRISK1\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.SATRISK2\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.SATRISK3\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.SATRISK4\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.OLCU_BR\n")
        query.sql.Add(",TESLIM_MIKTAR\n")
        query.sql.Add(",TESLIM_ADET\n")
        query.sql.Add(",IFNULL(GCMIK, 0)-IFNULL(TESLIM_MIKTAR, 0) AS KALAN_MIKTAR\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.KDV_ORANI\n")
        // TUTAR uses the same 0→1 rule but does not subtract MALFISK: GCMIK 10 at STOK_BF 5.0
        // gives 50. KDVLI_TUTAR multiplies by the net price and by (1 + KDV_ORANI/100); with
        // KDV_ORANI 20 that factor is 1.2.
        query.sql.Add(",(((CASE WHEN IFNULL(${ASFatPrm.Rec_BelgeHR}.GCMIK, 0) = 0 THEN 1 ELSE IFNULL(${ASFatPrm.Rec_BelgeHR}.GCMIK, 0) END)) * STOK_BF) AS TUTAR\n")
        query.sql.Add(",(((CASE WHEN IFNULL(${ASFatPrm.Rec_BelgeHR}.GCMIK, 0) = 0 THEN 1 ELSE IFNULL(${ASFatPrm.Rec_BelgeHR}.GCMIK, 0) END)) * STOK_NF * (1+KDV_ORANI / 100.0)) AS KDVLI_TUTAR\n")
        query.sql.Add(",(((CASE WHEN IFNULL(${ASFatPrm.Rec_BelgeHR}.GCMIK, 0) = 0 THEN 1 ELSE IFNULL(${ASFatPrm.Rec_BelgeHR}.GCMIK, 0) END)) * DOV_STOK_BF) AS DOV_TUTAR\n")
        query.sql.Add(",STOK_NF\n")
        query.sql.Add(",DOV_STOK_NF\n")
        query.sql.Add(",STOK_SATISK_TUT\n")
        query.sql.Add(",STOK_UYGULANAN_ISKONTO\n")
        query.sql.Add(",${ASFatPrm.Rec_BelgeHR}.REC_NO\n")
        query.sql.Add("FROM TBLSTOKSB, ${ASFatPrm.Rec_BelgeHR}\n")
        query.sql.Add("WHERE TBLSTOKSB.REC_NO = ${ASFatPrm.Rec_BelgeHR}.STOK_KODU_RECID\n")
        query.sql.Add("AND BELGE_TIPI = ${ASFatPrm.Rec_BELGE_TIPI}\n")
        query.sql.Add("AND SUBE_KODU = ${appInfo.appSube_Kodu}\n")
        // Apostrophes are doubled so that the number stays inside the SQL literal.
        query.sql.Add("AND BELGE_NO = '${defBelgeNo.replace("'", "''")}'\n")
        // Only lines saved for the account now in CARI_KODU are shown, so changing the account
        // shows a different set of lines.
        query.sql.Add("AND CARI_KODU_RECID = ${GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())}\n")

        query.Open()

        // SatirToplam reruns kalemSQL later, so it must hold this exact text.
        kalemSQL = query.sql.text
        findViewById<BtGrid>(R.id.GrdKalemHizli).btSQL.setText(query.sql.text)
        findViewById<BtGrid>(R.id.GrdKalemHizli).Open()

        if (query.Found()) {
            if (query.Found()){
                query.First()
                for (i in 0 until query.RecordCount()){
                    val hizliFaturaKalem = HizliFaturaKalem()
                    hizliFaturaKalem.stokKodu = query.FieldByName("STOK_KODU").AsString()
                    hizliFaturaKalem.stokAdi = query.FieldByName("STOK_ADI").AsString()
                    hizliFaturaKalem.stokbf = query.FieldByName("STOK_BF").AsFloat().toString()
                    hizliFaturaKalem.gcmik = query.FieldByName("GCMIK").AsFloat().toString()
                    // Computed in Kotlin from the GCMIK column, which has MALFISK subtracted. With
                    // STOK_BF 5.0, GCMIK 10 and MALFISK 2, this gives 40 while the SQL TUTAR
                    // column gives 50.
                    hizliFaturaKalem.tutar = (query.FieldByName("STOK_BF").AsFloat() * query.FieldByName("GCMIK").AsFloat()).toString()
                    hizliFaturaKalem.recNo = query.FieldByName("REC_NO").AsInteger().toString()
                    hizliFaturaKalem.iskTip1 = query.FieldByName("ISK_TIP1").AsString()
                    hizliFaturaKalem.isk1 = query.FieldByName("SATRISK1").AsFloat().toString()
                    hizliFaturaKalem.iskTip2 = query.FieldByName("ISK_TIP2").AsString()
                    hizliFaturaKalem.isk2 = query.FieldByName("SATRISK2").AsFloat().toString()
                    hizliFaturaKalem.iskTip3 = query.FieldByName("ISK_TIP3").AsString()
                    hizliFaturaKalem.isk3 = query.FieldByName("SATRISK3").AsFloat().toString()
                    hizliFaturaKalem.iskTip4 = query.FieldByName("ISK_TIP4").AsString()
                    hizliFaturaKalem.isk4 = query.FieldByName("SATRISK4").AsFloat().toString()
                    // A stock that is not in any cached group list gets an empty short name and no
                    // bitmap.
                    hizliFaturaKalem.stokKisaAdi = GetStokTotal(hizliFaturaKalem.stokKodu)?.stokKisaAdi ?: ""

                    val bitmap = GetStokTotal(hizliFaturaKalem.stokKodu)?.bitmap
                    if (bitmap != null){
                        hizliFaturaKalem.bitmap = bitmap
                    }

                    kalemVeriler.add(hizliFaturaKalem)

                    query.Next()
                }
            }
            query.Close()

            kalemAdapter = HizliFaturaKalemAdapter(appContext as Activity, kalemVeriler)
            findViewById<ListView>(R.id.lvHizliFatura).adapter = kalemAdapter

            var params = findViewById<ListView>(R.id.lvHizliFatura).layoutParams as LinearLayout.LayoutParams
            // The list is sized to 81 dp per row, so 3 lines give 243 dp. With no lines the else
            // branch shrinks it to 1 dp.
            params.height = DpToPx(kalemVeriler.size * 81f)
            findViewById<ListView>(R.id.lvHizliFatura).layoutParams = params
        } else {
            kalemAdapter = HizliFaturaKalemAdapter(appContext as Activity, kalemVeriler)
            findViewById<ListView>(R.id.lvHizliFatura).adapter = kalemAdapter

            var params = findViewById<ListView>(R.id.lvHizliFatura).layoutParams as LinearLayout.LayoutParams
            params.height = DpToPx(1f)
            findViewById<ListView>(R.id.lvHizliFatura).layoutParams = params
        }
        // A tap opens the dialog in edit mode, and the index then refers into kalemVeriler.
        if (kalemAdapter != null) {
            kalemAdapter!!.setHizliFaturaKalemAdapterEventListener(object : HizliFaturaKalemAdapterEventListener {
                override fun HizliFaturaKalemClick(index: Int) {
                    KalemGiris(index, true)
                }
            })
        }
    }

    /**
     * Recomputes the document totals. It rebuilds FatSb_Row, resets its accumulators, reruns
     * kalemSQL to rebuild Sthar_List, computes each line with FatSip_RowHesap, then runs
     * FatSip_KumuleHesap and writes GENEL_TOPLAM. KalemListeYenile must have run first so that
     * kalemSQL is set.
     */
    internal fun SatirToplam() {
        FatUstBilgiAta()

        FatSb_Row.REC_MALFISK_SONRADAN = ASFatPrm.Rec_MALFISK_SONRADAN_HESAPLA
        FatSb_Row.rec_Kalem_GenelToplam = 0.0
        FatSb_Row.rec_Kalem_Yuvarlama_Fark = 0.0
        FatSb_Row.rec_KDV_ILAVE1 = 0.0
        FatSb_Row.rec_KDV_ILAVE2 = 0.0
        FatSb_Row.rec_KDV_ILAVE3 = 0.0
        FatSb_Row.rec_KDV_ILAVE4 = 0.0
        FatSb_Row.rec_KDV_ILAVE5 = 0.0
        FatSb_Row.rec_KDV_ILAVE_UYGULAMASI = ASFatPrm.Rec_KDV_ILAVE_UYGULAMASI
        Sthar_List.clear()
        FatSb_Row.rec_KalemAdet = 0

        val query = BtQuery()
        query.sql.setText(findViewById<BtGrid>(R.id.GrdKalemHizli).btSQL.text)
        // kalemSQL is the text that is opened, so the totals follow the last KalemListeYenile call
        // rather than the grid's current SQL.
        query.sql.setText(kalemSQL)
        query.Open()

        val kalemRecordCount = query.RecordCount()
        for (i in 0 until kalemRecordCount){
            Sthar_List.add(TStokHr_Blok())

            Sthar_List[i].rec_REC_NO = query.FieldByName("REC_NO").AsInteger()
            // Discount type 1 falls back to a blank and is blank when hidden. Types 2 to 4 fall
            // back to 'Y', and when hidden they keep TStokHr_Blok's default.
            if (ISK_TIP1!!.btVisible) Sthar_List[i].rec_SatirIsk1Tip = StrToChar(query.FieldByName("ISK_TIP1").AsString(), ' ')
            else Sthar_List[i].rec_SatirIsk1Tip = ' '

            if (ISK_TIP2!!.btVisible) Sthar_List[i].rec_SatirIsk2Tip = StrToChar(query.FieldByName("ISK_TIP2").AsString(), 'Y')
            if (ISK_TIP3!!.btVisible) Sthar_List[i].rec_SatirIsk3Tip = StrToChar(query.FieldByName("ISK_TIP3").AsString(), 'Y')
            if (ISK_TIP4!!.btVisible) Sthar_List[i].rec_SatirIsk4Tip = StrToChar(query.FieldByName("ISK_TIP4").AsString(), 'Y')
            Sthar_List[i].rec_Stok_Kodu_RECID = query.FieldByName("STOK_KODU_RECID").AsInteger()
            Sthar_List[i].rec_DEPO_KODU = 0

            // In both branches the depot is read from the line only when Rec_DEPO_KODU_SORULSUN is
            // set; otherwise it stays 0.
            if (ASFatPrm.Rec_BELGE_SINIF_KODU != 9) Sthar_List[i].rec_DEPO_KODU =
                (if (ASFatPrm.Rec_DEPO_KODU_SORULSUN) query.FieldByName("DEPO_KODU").AsInteger() else 0)
            else {
                if (ASFatPrm.Rec_DEPO_KODU_SORULSUN) Sthar_List[i].rec_DEPO_KODU = query.FieldByName("DEPO_KODU").AsInteger()
            }

            // This is the SQL GCMIK column, so a saved zero quantity arrives as 1 and MALFISK is
            // already subtracted.
            Sthar_List[i].rec_GCMIK = query.FieldByName("GCMIK").AsFloat()
            Sthar_List[i].rec_CEVRIM_DEGERI = query.FieldByName("CEVRIM_DEGERI").AsFloat()
            Sthar_List[i].rec_CEVRIM_BR = query.FieldByName("CEVRIM_BR").AsString()
            Sthar_List[i].rec_STOK_BF = query.FieldByName("STOK_BF").AsFloat()
            Sthar_List[i].rec_SATRISK1 = query.FieldByName("SATRISK1").AsFloat()
            Sthar_List[i].rec_SATRISK2 = query.FieldByName("SATRISK2").AsFloat()
            Sthar_List[i].rec_SATRISK3 = query.FieldByName("SATRISK3").AsFloat()
            Sthar_List[i].rec_SATRISK4 = query.FieldByName("SATRISK4").AsFloat()

            Sthar_List[i].rec_KDV_ORANI =
                if (BELGE_KDV_HESAPLANSIN()) query.FieldByName("KDV_ORANI").AsInteger() else 0

            // Currency fields are zeroed, so every line is computed in local currency.
            Sthar_List[i].rec_Dov_Tip = 0
            Sthar_List[i].rec_Dov_Kur = 0.0
            Sthar_List[i].rec_Dov_STOK_BF = 0.0

            // Line numbers are reassigned 1..n in the order the query returns rows, not taken from
            // the stored BELGE_LIST_NO.
            Sthar_List[i].rec_BELGE_LIST_NO = i + 1
            Sthar_List[i].rec_MiktarsizHareket = (ASFatPrm.Rec_SATIRDA_MIKTARSIZ_STOK_GIRIS
                    && Sthar_List[i].rec_GCMIK == 0.0)
            FatSip_RowHesap(Sthar_List[i], FatSb_Row)

            // The amount passes through the TUTAR editor and back, so the stored value is whatever
            // the editor parses. The editor is then cleared.
            TUTAR!!.SetText(Sthar_List[i].rec_Tutar.toString())
            Sthar_List[i].rec_Tutar = TUTAR!!.GetAsFloat()
            TUTAR!!.Clear()

            query.FieldByName("KDVLI_TUTAR").AsFloat()
            FatSb_Row.rec_KalemAdet = FatSb_Row.rec_KalemAdet + 1

            Sthar_List[i].rec_Dov_STOK_NF

            Sthar_List[i].rec_GCMIK
            Sthar_List[i].rec_MALFISK
            // Running total: net price × (quantity + MALFISK) × (1 + KDV/100) minus withheld KDV.
            // For example 4 × (8 + 2) × 1.2 = 48 with nothing withheld.
            FatSb_Row.rec_Kalem_GenelToplam =
                FatSb_Row.rec_Kalem_GenelToplam + (Sthar_List[i].rec_STOK_NF * (Sthar_List[i].rec_GCMIK + Sthar_List[i].rec_MALFISK) * (1.0 + Sthar_List[i].rec_KDV_ORANI / 100.0) - Sthar_List[i].rec_STOK_TEVKIF_EDILEN_KDV);

            query.Next()
        }
        FatSip_KumuleHesap(Sthar_List, FatSb_Row)

        // When KDV is not calculated, the document KDV is subtracted from the shown total.
        if (BELGE_KDV_HESAPLANSIN()){
            GENEL_TOPLAM!!.SetText(FatSb_Row.rec_GENEL_TOPLAM.toString())
        } else {
            GENEL_TOPLAM!!.SetText((FatSb_Row.rec_GENEL_TOPLAM - FatSb_Row.rec_BELGE_KDV_TUTARI).toString())
        }

        // Difference between the per-line running total and the total computed by
        // FatSip_KumuleHesap.
        FatSb_Row.rec_Kalem_Yuvarlama_Fark = FatSb_Row.rec_Kalem_GenelToplam - FatSb_Row.rec_GENEL_TOPLAM
    }

    /**
     * Replaces FatSb_Row with a new block carrying the rounding settings and flags from ASFatPrm
     * and the date from the TARIH editor. rec_Iskonto_DovizFiyattan reads rec_KDV_DAHILMI from
     * this fresh block, which is not assigned here, so it depends on TFatSb_Blok's starting value.
     */
    private fun FatUstBilgiAta() {
        FatSb_Row = TFatSb_Blok()
        FatSb_Row.rec_MIKTAR_ONDALIK = ASFatPrm.Rec_MIKTAR_ONDALIK
        FatSb_Row.rec_FIYAT_ONDALIK = ASFatPrm.Rec_FIYAT_ONDALIK
        FatSb_Row.rec_DOV_KUR_ONDALIK = ASFatPrm.Rec_DOV_KUR_ONDALIK
        FatSb_Row.rec_DOV_FIYAT_ONDALIK = ASFatPrm.Rec_DOV_FIYAT_ONDALIK
        FatSb_Row.rec_ISKONTO_ONDALIK = ASFatPrm.Rec_ISKONTO_ONDALIK
        FatSb_Row.rec_ORAN_ONDALIK = ASFatPrm.Rec_ORAN_ONDALIK
        FatSb_Row.rec_BelgeSinifKodu = ASFatPrm.Rec_BELGE_SINIF_KODU
        FatSb_Row.rec_BelgeTipi = ASFatPrm.Rec_BELGE_TIPI
        FatSb_Row.REC_MALFISK_SONRADAN = ASFatPrm.Rec_MALFISK_SONRADAN_HESAPLA
        FatSb_Row.rec_CevrimMiktarOlsun = ASFatPrm.Rec_CEVRIMVARSA_MIKTAR_OLSUN
        FatSb_Row.rec_OIV_HESAPLA = ASFatPrm.Rec_OIV_HESAPLANSIN
        FatSb_Row.rec_OTV_HESAPLA = ASFatPrm.Rec_OTV_HESAPLANSIN
        FatSb_Row.rec_Iskonto_DovizFiyattan = (ASFatPrm.Rec_ISKONTO_DOVIZ_FIYATTAN
                && FatSb_Row.rec_KDV_DAHILMI == "H")
        FatSb_Row.rec_TARIH = findViewById<BtEdit>(R.id.TARIH).GetAsDate()
    }

    /**
     * Opens the line dialog. With kalemMi false, index refers into stokListe and a new line is
     * prefilled from the clicked stock; with kalemMi true, index refers into kalemVeriler and the
     * saved line is loaded. The order is: bind the editor fields, set visibility and prefill, then
     * recompute totals and the line, then attach listeners.
     */
    fun KalemGiris(index : Int, kalemMi: Boolean = false) {
        val dialogBuilder = AlertDialog.Builder(appContext)

        // Back and outside taps do not close the dialog. It closes only through the cancel button,
        // which also unbinds the editors, or through the save listener.
        dialogBuilder.setCancelable(false)

        val inflater = (appContext as Activity).layoutInflater
        val dialogView = inflater.inflate(R.layout.hizli_fatura_kalem, null)

        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()

        PnlKalem = dialogView.findViewById(R.id.PnlKalem)
        EVRAK_NO = dialogView.findViewById(R.id.EVRAK_NO)
        STOK_KODU = dialogView.findViewById(R.id.STOK_KODU)
        STOK_ADI = dialogView.findViewById(R.id.STOK_ADI)
        GCMIK = dialogView.findViewById(R.id.GCMIK)
        KDV_ORANI  = dialogView.findViewById(R.id.KDV_ORANI)
        STOK_BF = dialogView.findViewById(R.id.STOK_BF)
        ISK_TIP1 = dialogView.findViewById(R.id.ISK_TIP1)
        ISK_TIP2 = dialogView.findViewById(R.id.ISK_TIP2)
        ISK_TIP3 = dialogView.findViewById(R.id.ISK_TIP3)
        ISK_TIP4 = dialogView.findViewById(R.id.ISK_TIP4)
        SATRISK1 = dialogView.findViewById(R.id.SATRISK1)
        SATRISK2 = dialogView.findViewById(R.id.SATRISK2)
        SATRISK3 = dialogView.findViewById(R.id.SATRISK3)
        SATRISK4 = dialogView.findViewById(R.id.SATRISK4)
        TUTAR = dialogView.findViewById(R.id.TUTAR)
        STOK_NF = dialogView.findViewById(R.id.STOK_NF)
        CARIHR_REC_NO = dialogView.findViewById(R.id.CARIHR_REC_NO)
        REC_NO = dialogView.findViewById(R.id.REC_NO)
        STOK_UYGULANAN_ISKONTO = dialogView.findViewById(R.id.STOK_UYGULANAN_ISKONTO)
        SATIR_ARA_TUTAR  = dialogView.findViewById(R.id.SATIR_ARA_TUTAR)
        SATIR_KDV_TUTAR  = dialogView.findViewById(R.id.SATIR_KDV_TUTAR)
        SATIR_TOPLAM  = dialogView.findViewById(R.id.SATIR_TOPLAM)
        GENEL_TOPLAM  = dialogView.findViewById(R.id.GENEL_TOPLAM)
        BELGE_TIPI = dialogView.findViewById(R.id.BELGE_TIPI)
        GCKOD = dialogView.findViewById(R.id.GCKOD)

        // For a new line the price editor is shown only when the stock has no price (0.0).
        if (!kalemMi) dialogView.findViewById<BtEdit>(R.id.STOK_BF).btVisible = (stokListe[index].fiyat == 0.0)

        // Discount rates show only when their parameter is 'E', and discount types only when their
        // _SOR flag is set. btVisible then decides whether GCMIKExit and SatirToplam read these
        // values or use defaults.
        if (ASFatPrm.Rec_SATRISK1 != 'E') dialogView.findViewById<BtEdit>(R.id.SATRISK1).btVisible = false
        if (!ASFatPrm.Rec_ISK_TIP1_SOR) dialogView.findViewById<BtComboBox>(R.id.ISK_TIP1).btVisible = false
        if (ASFatPrm.Rec_SATRISK2 != 'E') dialogView.findViewById<BtEdit>(R.id.SATRISK2).btVisible = false
        if (!ASFatPrm.Rec_ISK_TIP2_SOR) dialogView.findViewById<BtComboBox>(R.id.ISK_TIP2).btVisible = false
        if (ASFatPrm.Rec_SATRISK3 != 'E') dialogView.findViewById<BtEdit>(R.id.SATRISK3).btVisible = false
        if (!ASFatPrm.Rec_ISK_TIP3_SOR) dialogView.findViewById<BtComboBox>(R.id.ISK_TIP3).btVisible = false
        if (ASFatPrm.Rec_SATRISK4 != 'E') dialogView.findViewById<BtEdit>(R.id.SATRISK4).btVisible = false
        if (!ASFatPrm.Rec_ISK_TIP4_SOR) dialogView.findViewById<BtComboBox>(R.id.ISK_TIP4).btVisible = false

        dialogView.findViewById<BtEdit>(R.id.EVRAK_NO).SetText(defEvrakNo)
        dialogView.findViewById<BtEdit>(R.id.STOK_KODU).SetText(if (!kalemMi) stokListe[index].stokKodu else kalemVeriler[index].stokKodu)
        dialogView.findViewById<BtEdit>(R.id.STOK_BF).SetText(if (!kalemMi) stokListe[index].fiyat.toString() else kalemVeriler[index].stokbf)
        dialogView.findViewById<BtEdit>(R.id.CARIHR_REC_NO).SetText(GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()).toString())

        // Each combo gets one item matching the parameter, so the BELGE_TIPI value read later by
        // BelgeKontrol equals Rec_BELGE_TIPI.
        dialogView.findViewById<BtComboBox>(R.id.BELGE_TIPI).InsertItem(ASFatPrm.Rec_BELGE_TIPI.toString())
        dialogView.findViewById<BtComboBox>(R.id.BELGE_TIPI).BtComboData(ASFatPrm.Rec_BELGE_TIPI.toString())

        dialogView.findViewById<BtComboBox>(R.id.GCKOD).InsertItem(ASFatPrm.Rec_GCKOD.toString())
        dialogView.findViewById<BtComboBox>(R.id.GCKOD).BtComboData(ASFatPrm.Rec_GCKOD.toString())

        // A new line refreshes the saved lines, which also sets kalemSQL, and then validates the
        // stock code already placed in STOK_KODU. Editing loads every stored field of that line
        // into the panel and rereads its stock name.
        if (!kalemMi) {
            KalemListeYenile()
            StokKoduExit()
        }else {
            val queryKalem = SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE REC_NO = ${kalemVeriler[index].recNo}")
            if (queryKalem.Found()) BtFieldsToPanel(dialogView.findViewById<BtPanel>(R.id.PnlKalem), queryKalem)

            dialogView.findViewById<BtEdit>(R.id.STOK_ADI).SetText(GetStokAdi(dialogView.findViewById<BtEdit>(R.id.STOK_KODU).GetAsString()))
        }

        // SatirToplam runs first and leaves the document total in GENEL_TOPLAM. GCMIKExit then
        // replaces FatSb_Row and computes the line with the default quantity applied just before
        // it.
        SatirToplam()
        // For new lines only, a nonzero default quantity overwrites whatever StokKoduExit put in
        // GCMIK.
        if (ASFatPrm.Rec_MIKTAR_ICIN_ONDEGER != 0.0 && !kalemMi) GCMIK!!.SetText(ASFatPrm.Rec_MIKTAR_ICIN_ONDEGER.toString())

        GCMIKExit()

        // Quantity recomputes on exit and on change, price on before-exit and on change, and the
        // discounts on exit; each runs GCMIKExit.
        dialogView.findViewById<BtEdit>(R.id.GCMIK).setBtEditEventListener(object : BtEditEventListener{
            override fun BtExit() {
                GCMIKExit()
            }
            override fun BtAfterChange() {
                GCMIKExit()
            }
        })
        dialogView.findViewById<BtEdit>(R.id.STOK_BF).setBtEditEventListener(object : BtEditEventListener{
            override fun BtBeforeExit() {
                GCMIKExit()
            }
            override fun BtAfterChange() {
                GCMIKExit()
            }
        })
        dialogView.findViewById<BtEdit>(R.id.SATRISK1).setBtEditEventListener(object : BtEditEventListener{
            override fun BtExit() {
                GCMIKExit()
            }
        })
        dialogView.findViewById<BtEdit>(R.id.SATRISK2).setBtEditEventListener(object : BtEditEventListener{
            override fun BtExit() {
                GCMIKExit()
            }
        })
        dialogView.findViewById<BtEdit>(R.id.SATRISK3).setBtEditEventListener(object : BtEditEventListener{
            override fun BtExit() {
                GCMIKExit()
            }
        })
        dialogView.findViewById<BtEdit>(R.id.SATRISK4).setBtEditEventListener(object : BtEditEventListener{
            override fun BtExit() {
                GCMIKExit()
            }
        })

        val btnStokKayit = dialogView.findViewById<Button>(R.id.BtnStokKayit)
        // Saving is handled by KalemGirisClickListener, which receives the dialog view, this
        // screen, the mode, the index and the dialog.
        btnStokKayit.setOnClickListener(KalemGirisClickListener(dialogView, this, kalemMi, index, alertDialog))

        val ivHizliFaturaKalemIptal = dialogView.findViewById<ImageButton>(R.id.ivHizliFaturaKalemIptal)
        // Dismisses the dialog and unbinds every editor field, so no method reaches the closed
        // dialog's views through them.
        ivHizliFaturaKalemIptal.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                alertDialog.dismiss()
                PnlKalem = null;
                EVRAK_NO = null;
                STOK_KODU = null;
                STOK_ADI = null;
                GCMIK = null;
                KDV_ORANI  = null;
                STOK_BF = null;
                ISK_TIP1 = null;
                ISK_TIP2 = null;
                ISK_TIP3 = null;
                ISK_TIP4 = null;
                SATRISK1 = null;
                SATRISK2 = null;
                SATRISK3 = null;
                SATRISK4 = null;
                TUTAR = null;
                STOK_NF = null;
                CARIHR_REC_NO = null;
                REC_NO = null;
                STOK_UYGULANAN_ISKONTO = null;
                SATIR_ARA_TUTAR  = null;
                SATIR_KDV_TUTAR  = null;
                SATIR_TOPLAM  = null;
                GENEL_TOPLAM  = null;
                BELGE_TIPI = null;
                GCKOD = null;
            }
        })


        val window = alertDialog.window
        // With a transparent window background, only the inflated layout is drawn.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()
    }

    private fun BELGE_KDV_HESAPLANSIN(): Boolean {
        return ASFatPrm.Rec_KDV_HESAPLANSIN
    }

    /**
     * Looks the header up by the main form's BELGE_NO and the dialog's BELGE_TIPI combo, so a
     * dialog must be bound.
     */
    internal fun BelgeKontrol(): Boolean {
        val query = SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND BELGE_TIPI = ${BELGE_TIPI!!.SQLText()}")
        return query.Found()
    }

    /**
     * Reads REC_NO without checking Found, so callers should know the header exists, for example
     * after BelgeKontrol.
     */
    internal fun GetBelgeSBRecNo(): Int {
        val query = SQLQuery("SELECT REC_NO FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()} AND BELGE_TIPI = ${BELGE_TIPI!!.SQLText()}")
        return query.FieldByName("REC_NO").AsInteger()
    }

    /**
     * Does nothing, without a message, unless a header with defBelgeNo exists and lines are
     * loaded. The header is matched by number only. The query is left in edit mode and handed to
     * FisTamamlaListener once the user confirms.
     */
    fun BtnFisTamamlaClicked(view: View){
        val query = BtQuery()
        query.sql.setText("SELECT * FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = '${defBelgeNo.replace("'", "''")}'")
        query.Open()
        if (query.Found() && kalemVeriler.size > 0){
            query.Edit()
            Sor(null, "Belge Aktarım İçin Onaylansın Mı?", null, FisTamamlaListener(this, query))
        }
    }

    /**
     * After confirmation, Delete is called once on the line query and once on the header query,
     * both matched by defBelgeNo only. The screen is then finished and started again, so onCreate
     * proposes new numbers on fresh state.
     */
    fun BtnFisIptalClicked(view: View){
        val evtMesListener = object : BtMesEventListener{
            override fun BtMesEvetClick() {
                val query = BtQuery()
                query.sql.setText("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE BELGE_NO = '${defBelgeNo.replace("'", "''")}'")
                query.Open()
                if (query.Found()) query.Delete()
                query.Close()

                val sbQuery = BtQuery()
                sbQuery.sql.setText("SELECT * FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = '${defBelgeNo.replace("'", "''")}'")
                sbQuery.Open()
                if (sbQuery.Found()) sbQuery.Delete()
                sbQuery.Close()
                ProgressStop()
                val intent =  Intent(appContext, HizliFatura::class.java)
                finish()
                startActivity(intent)
            }
        }
        Sor("Onay", " ${ASFatPrm.Rec_BELGEADI} Belge Bilgileri Silinecek, \n Emin misiniz?", null, evtMesListener)
    }

    /**
     * Runs the same completion path, passing the completion button as the view.
     */
    fun BtnFisYeniClicked(view: View){
        val view : Button = findViewById(R.id.BtnFisTamamla)
        BtnFisTamamlaClicked(view)
    }

    /**
     * Runs FormCariDoldurRunnable on a new thread with this screen.
     */
    fun FormCariDoldur() {
        Thread(FormCariDoldurRunnable(this)).start()
    }

    /**
     * A process-wide object, so its two values are shared by every instance and survive the
     * restart done by BtnFisIptalClicked.
     */
    object GlobalHizliFaturaCari {
        var globalHizliCariKodu: String = ""
        var globalHizliCariAdi: String = ""
    }

    fun BtnFaturaYazdirClicked(view: View){
        // This query fixes the table and document type 21 rather than taking them from ASFatPrm;
        // the branch is the user's, as the lines were saved.
        findViewById<BtGrid>(R.id.GrdKalemHizli).btSQL.setText(" SELECT\n" +
            "  TBLSIPARHR.BELGE_LIST_NO\n" +
            "  ,TBLSIPARHR.STOK_KODU_RECID\n" +
            "  ,TBLSTOKSB.STOK_KODU\n" +
            "  ,TBLSTOKSB.STOK_ADI AS STOK_ADI\n" +
            "  ,TBLSIPARHR.DEPO_KODU\n" +
            "  ,(SELECT DEPO_ADI FROM TBLSTOKDEPOSB WHERE TBLSIPARHR.DEPO_KODU = TBLSTOKDEPOSB.DEPO_KODU) AS DEPO_ADI\n" +
            "  ,TBLSIPARHR.GCADET\n" +
            "  ,TBLSIPARHR.GCMIK\n" +
            "  ,TBLSIPARHR.GCMIK * TBLSIPARHR.STOK_BF AS TUTAR\n" +
            "  ,TBLSIPARHR.CEVRIM_DEGERI\n" +
            "  ,TBLSIPARHR.CEVRIM_BR\n" +
            "  ,TBLSIPARHR.MALFISK\n" +
            "  ,TBLSIPARHR.FIYAT_KODU\n" +
            "  ,TBLSIPARHR.STOK_BF\n" +
            "  ,TBLSIPARHR.ISK_TIP1\n" +
            "  ,TBLSIPARHR.ISK_TIP2\n" +
            "  ,TBLSIPARHR.ISK_TIP3\n" +
            "  ,TBLSIPARHR.ISK_TIP4\n" +
            "  ,TBLSIPARHR.SATRISK1\n" +
            "  ,TBLSIPARHR.SATRISK2\n" +
            "  ,TBLSIPARHR.SATRISK3\n" +
            "  ,TBLSIPARHR.SATRISK4\n" +
            "  ,TBLSIPARHR.OLCU_BR\n" +
            "  ,TESLIM_MIKTAR\n" +
            "  ,TESLIM_ADET\n" +
            "  ,TBLSIPARHR.KDV_ORANI\n" +
            "  ,STOK_NF\n" +
            "  ,DOV_STOK_NF\n" +
            "  ,STOK_SATISK_TUT\n" +
            "  ,STOK_UYGULANAN_ISKONTO\n" +
            "  ,TBLSIPARHR.REC_NO\n" +
            "  FROM TBLSTOKSB, TBLSIPARHR\n" +
            "  WHERE TBLSTOKSB.REC_NO = TBLSIPARHR.STOK_KODU_RECID\n" +
            "  AND BELGE_TIPI = 21\n" +
            "  \t\t\t   AND SUBE_KODU = ${appInfo.appSube_Kodu}\n"+
            "  AND BELGE_NO = '${defBelgeNo}'")

        // A header block followed by one GrdKalemHizli row template, which YaziciDizayn expands
        // against the form's child views and pnlList.
        val varDizayn = "Belge No   : ${defBelgeNo}\n" +
                        "Evrak No   : ${defEvrakNo}\n" +
                        "Cari Kodu  : ${findViewById<BtEdit>(R.id.CARI_KODU).text} ${findViewById<BtEdit>(R.id.CARI_ADI).text}\n" +
                        "Tarih      : ${findViewById<BtEdit>(R.id.TARIH).text}\n\n\n" +
                        "Stok Kodu  Stok Adı   Miktar  Br.Fiyat     Tutar\n" +
                        "<GrdKalemHizli{GrdKalemHizli.STOK_KODU-10L}{GrdKalemHizli.STOK_ADI-10L}{GrdKalemHizli.GCMIK-6R}{GrdKalemHizli.STOK_BF-9R}{GrdKalemHizli.TUTAR-9R}>"
        val son = YaziciDizayn(varDizayn, getChildsForm(cl), this.pnlList)
        val builder = AlertDialog.Builder(appContext)
        val inflater = (appContext as Activity).layoutInflater;
        val yaziciView = inflater.inflate(R.layout.yazici_dizayn, null);
        val alertDialog: AlertDialog = builder.create();
        // requestWindowFeature must be called before the dialog is shown.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setView(yaziciView);
        yaziciView.findViewById<BtEdit>(R.id.edtYazici).setText(son);
        // With no key listener, the rendered text cannot be edited.
        yaziciView.findViewById<BtEdit>(R.id.edtYazici).setKeyListener(null);
        // Share and PDF are hidden, so printing is the only action. PrintButtonClickListener
        // receives the rendered text and the dialog.
        yaziciView.findViewById<Button>(R.id.BtnPaylas).visibility = View.INVISIBLE
        yaziciView.findViewById<Button>(R.id.BtnPDF).visibility = View.INVISIBLE
        yaziciView.findViewById<Button>(R.id.BtnYazdir).setOnClickListener(PrintButtonClickListener(this, alertDialog, son));
        alertDialog.show();
        // The text size is set after show.
        yaziciView.findViewById<BtEdit>(R.id.edtYazici).setTextSize(10f);
    }
}
