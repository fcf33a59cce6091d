/*
 * Lets the user search, sort and pick a cari, sub-cari or plasiyer row from a list, then hands the
 * pick back to the calling screen through shared global holder objects. The caller's
 * 'gonderilenSinif' extra is kept in gelenSinif and steers everything: which query CariListeAc or
 * CariAltListeAc builds, and which of the two row lists fills the ListView (cariListesi through
 * CariAdapter, or denetciCariListesi through DenetciCariAdapter). It also decides which global
 * receives a tapped row and whether the activity then closes. onCreate loads the first list, and
 * the Enter key and the sort radio group reload it with the current search text and an ORDER BY
 * term. A long press opens a two-entry menu whose choice goes to CariKisayolSecim, which either
 * shows a detail dialog or starts CariHareket.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvatia.atikerp10.adapters.CariAdapter
import com.obvatia.atikerp10.adapters.CariBilgileri
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp10.Fatura.GlobalCariBilgileri
import com.obvatia.atikerp10.CariStokResim.GlobalCariResimEkleCari
import com.obvatia.atikerp10.RutPlanKonumRaporu.GlobalRutPlanKonumBilgileri
import com.obvatia.atikerp10.PlasiyerDenetim.GlobalSoruCari
import com.obvatia.atikerp10.PlasiyerZiyaret.GlobalZiyaretCari
import com.obvatia.atikerp10.PlasiyerDenetimAtama.GlobalCariDenetBilgileri
import com.obvatia.atikerp10.CariKonumKayit.GlobalKonumCariBilgileri
import com.obvatia.atikerp10.MobDepoTransfer.GlobalCariOzelDepoBilgileri
import com.obvatia.atikerp10.MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri
import com.obvatia.atikerp10.MarketSatis.GlobalMarketCariBilgileri
import com.obvatia.atikerp10.MarketSatis.GlobalMarketPlasiyerBilgileri
import com.obvatia.atikerp10.YeniFatura.GlobalCariYeniFaturaBilgileri
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.KayitliVeriString

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * One screen serves many caller modes, so the rows shown and the target of a tap depend on
 * gelenSinif. A new mode has to be added consistently to the mode checks in the tap handler and in
 * CariListeAc, or its position lookups and globals will not line up.
 */
class CariRehberList : AppCompatActivity() {
    private var cariAdapter: CariAdapter? = null
    private var denetciCariAdapter: DenetciCariAdapter? = null
    /**
     * Rows for the generic and sub-cari modes. The tap handler and CariKisayolSecim index it by
     * ListView position, so it must be the list bound to lvCariListe when they run.
     */
    var cariListesi = ArrayList<CariBilgileri>()
    /**
     * Rows for the denetci-style modes (question, visit, depot, market and plasiyer pickers). It
     * is filled by the later branches of CariListeAc and shown through DenetciCariAdapter.
     */
    var denetciCariListesi = ArrayList<DenetciCariBilgileri>()
    /**
     * Selection of the last tap or long press. The handlers fill these from the pressed row before
     * using them, and a pick that closes the screen resets the name and code to empty.
     */
    var selectCariAd = ""
    var selectCariKod = ""
    var selectCariRecNo = ""
    var selectCariBakiye = ""
    val builder = AlertDialog.Builder(appContext)
    val dialog = builder.create()
    /**
     * Parent cari code from the 'ustCari' extra. CariAltListeAc restricts its rows to this parent,
     * so the AltCari mode depends on it being passed.
     */
    var secilenCari = ""
    var secilenCariAdi = ""
    /**
     * Holds the SQL text of the most recent list query; each loader overwrites it just before
     * closing its query.
     */
    var stringSorgu = ""

    //***********************ÖZELLIK KODLARI***********************
    var gelenSinif = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_list_box_test)


        //Gelen activity bilgisi aliniyor
        gelenSinif = intent.getStringExtra("gonderilenSinif") ?: ""
        secilenCari = intent.getStringExtra("ustCari") ?: ""
        secilenCariAdi = intent.getStringExtra("ustCariAdi") ?: ""

        // AltCari rows carry no balance, so the Artan/Azalan balance sort buttons are hidden.
        // Other modes show them here, though several CariListeAc branches hide them again when
        // they load.
        if(gelenSinif.equals("AltCari"))
        {
            title="Alt Cariler"
            val rbAzalan = findViewById<RadioButton>(R.id.rbAzalan)
            rbAzalan.setVisibility(View.GONE)
            val rbArtan = findViewById<RadioButton>(R.id.rbArtan)
            rbArtan.setVisibility(View.GONE)
        }
        else
        {
            title="Cariler"
            val rbAzalan = findViewById<RadioButton>(R.id.rbAzalan)
            rbAzalan.setVisibility(View.VISIBLE)
            val rbArtan = findViewById<RadioButton>(R.id.rbArtan)
            rbArtan.setVisibility(View.VISIBLE)
        }


        //Arama edittext i Enter Listener
        val etArama = findViewById<EditText>(R.id.etArama)
        // The listener fires for both key down and key up. Only the Enter release runs a search
        // and consumes the event; the Enter press returns false, so the EditText still receives
        // it.
        etArama.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    //Arama islemi gerceklestiriliyor
                    val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                    //Klavye gizleniyor
                    imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    // The mode split matches the initial load below. A chosen sort button is not
                    // reused here, so an Enter search always returns to name order (CARI_ALTISIM
                    // or CARI_ADI).
                    if (gelenSinif.equals("AltCari"))
                    {
                        CariAltListeAc(etArama.getText().toString(), "CARI_ALTISIM")
                    }
                    else
                    {
                        CariListeAc(etArama.getText().toString(), "CARI_ADI")
                    }
                    return@setOnKeyListener true
                }

                return@setOnKeyListener false
            }
            false
        }


        // The initial load runs synchronously inside onCreate with the empty search box, so the
        // filter becomes LIKE '%%' and matches every non-null name in the mode's source.
        if (gelenSinif.equals("AltCari"))
        {
            CariAltListeAc(etArama.getText().toString(), "CARI_ALTISIM")
        }
        else
        {
            CariListeAc(etArama.getText().toString(), "CARI_ADI")
        }

        val rgSiralama = findViewById<RadioGroup>(R.id.rgSiralama)
        // Maps the checked button's visible text to an ORDER BY term; for example, 'Azalan'
        // reloads with 'BAKIYE DESC', largest balance first. Text matching none of the labels
        // leaves the list unchanged.
        rgSiralama.setOnCheckedChangeListener { radioGroup, i ->
            //Secilen siralama butonu bulunuyor
            val rb = findViewById<View>(i) as RadioButton
            // AltCari offers only name and code ordering, and 'Cari Kod' sorts by the sub-cari
            // code CARI_ALTKODU rather than CARI_KODU.
            if (gelenSinif.equals("AltCari"))
            {
                if (rb.getText() == "Ad")
                    CariAltListeAc(etArama.getText().toString(), "CARI_ALTISIM")

                if (rb.getText() == "Cari Kod")
                    CariAltListeAc(etArama.getText().toString(), "CARI_ALTKODU")
            }
            else
            {
                if (rb.getText() == "Artan")
                    CariListeAc(etArama.getText().toString(), "BAKIYE")

                if (rb.getText() == "Azalan")
                    CariListeAc(etArama.getText().toString(), "BAKIYE DESC")

                if (rb.getText() == "Ad")
                    CariListeAc(etArama.getText().toString(), "CARI_ADI")

                if (rb.getText() == "Cari Kod")
                    CariListeAc(etArama.getText().toString(), "CARI_KODU")
            }

        }

        //Listviewta cariye tiklayinca gerceklesecek olan olaylar
        val lvCari = findViewById<ListView>(R.id.lvCariListe)
        // A tap copies the row into the select fields, writes it into the global holder for
        // gelenSinif, and may close the screen.
        lvCari.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            when {
                gelenSinif != "carilerList" -> {
                    // The click listener already runs on the UI thread, so runOnUiThread executes
                    // this block immediately.
                    this@CariRehberList.runOnUiThread {
                        // Modes named here read denetciCariListesi, where no balance is copied and
                        // selectCariBakiye keeps its earlier value; all other modes read
                        // cariListesi. The position i indexes whichever list is read, so it has to
                        // match the list currently bound to the ListView.
                        if (gelenSinif != "ZiyaretCari" && gelenSinif != "RutPlanKonumRaporu" && gelenSinif != "SoruCari" && gelenSinif != "YeniFatura"
                                && gelenSinif != "DenetlemeAtama" && gelenSinif != "DenetlemePlasiyerAtama"
                                && gelenSinif != "OzelDepoCari" && gelenSinif != "MarketCari" && gelenSinif != "MarketPlasiyer" && gelenSinif != "OzelDepoPlasiyer" && gelenSinif != "RutPlanKonumRaporu"
                        ) {
                            selectCariAd = cariListesi[i].cariAdi
                            selectCariKod = cariListesi[i].cariKodu
                            selectCariRecNo = cariListesi[i].cariRec
                            selectCariBakiye = cariListesi[i].cariBakiye
                        } else {
                            selectCariAd = denetciCariListesi[i].cariAdi
                            selectCariKod = denetciCariListesi[i].cariKodu
                            selectCariRecNo = denetciCariListesi[i].cariRec
                        }

                        // Exactly one holder is written per tap. AltCari uses the alternate fields
                        // of GlobalCariBilgileri, and the final else covers the empty mode and any
                        // unlisted caller by writing its main name and code.
                        if (gelenSinif == "AltCari")
                        {
                            GlobalCariBilgileri.globalAltCariAdi = selectCariAd
                            GlobalCariBilgileri.globalAltCariKodu = selectCariKod
                        }
                        else if(gelenSinif == "CariResimEkle"){
                            GlobalCariResimEkleCari.globalResimCariAdi = selectCariAd
                            GlobalCariResimEkleCari.globalResimCariKodu = selectCariKod
                        }
                        else if(gelenSinif == "RutPlanKonumRaporu")
                        {
                            GlobalRutPlanKonumBilgileri.globalRutPlanKonumPlasiyerAdi = selectCariAd
                            GlobalRutPlanKonumBilgileri.globalRutPlanKonumPlasiyerKodu = selectCariKod
                            GlobalRutPlanKonumBilgileri.globalRutPlanKonumPlasiyerRecNo = selectCariRecNo
                        }
                        else if(gelenSinif == "SoruCari")
                        {
                            GlobalSoruCari.globalSoruCariAdi = selectCariAd
                            GlobalSoruCari.globalSoruCariKodu = selectCariKod
                            GlobalSoruCari.globalSoruCariRecKodu = selectCariRecNo
                        }
                        else if(gelenSinif == "ZiyaretCari")
                        {
                            GlobalZiyaretCari.globalZiyaretCariAdi = selectCariAd
                            GlobalZiyaretCari.globalZiyaretCariKodu = selectCariKod
                            GlobalZiyaretCari.globalZiyaretCariRecKodu = selectCariRecNo
                        }
                        else if(gelenSinif == "DenetlemeAtama" || gelenSinif == "DenetlemePlasiyerAtama")
                        {
                            GlobalCariDenetBilgileri.globalCariDenetAdi = selectCariAd
                            GlobalCariDenetBilgileri.globalCariDenetKodu = selectCariKod
                            GlobalCariDenetBilgileri.globalCariDenetRecNo = selectCariRecNo
                        }
                        else if (gelenSinif == "KonumCari")
                        {
                            GlobalKonumCariBilgileri.globalKonumCariAdi = selectCariAd
                            GlobalKonumCariBilgileri.globalKonumCariKodu = selectCariKod
                        }
                        else if (gelenSinif == "OzelDepoCari")
                        {
                            GlobalCariOzelDepoBilgileri.globalCariOzelDepoAdi = selectCariAd
                            GlobalCariOzelDepoBilgileri.globalCariOzelDepoKodu = selectCariKod
                            GlobalCariOzelDepoBilgileri.globalCariOzelDepoRecNo = selectCariRecNo
                        }
                        else if (gelenSinif == "MarketCari")
                        {
                            GlobalMarketCariBilgileri.globalMarketCariAdi = selectCariAd
                            GlobalMarketCariBilgileri.globalMarketCariKodu = selectCariKod
                            GlobalMarketCariBilgileri.globalMarketCariRecNo = selectCariRecNo
                        }
                        else if (gelenSinif == "YeniFatura")
                        {
                            GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaAdi = selectCariAd
                            GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaKodu = selectCariKod
                            GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaRecNo = selectCariRecNo
                        }
                        else if (gelenSinif == "OzelDepoPlasiyer")
                        {
                            GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoAdi = selectCariAd
                            GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoKodu = selectCariKod
                            GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoRecNo = selectCariRecNo
                        }
                        else if (gelenSinif == "MarketPlasiyer")
                        {
                            GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerAdi = selectCariAd
                            GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerKodu = selectCariKod
                        }
                        else if (gelenSinif == "HizliFatCari")
                        {
                            HizliFatura.GlobalHizliFaturaCari.globalHizliCariAdi = selectCariAd
                            HizliFatura.GlobalHizliFaturaCari.globalHizliCariKodu = selectCariKod
                        }
                        else
                        {
                            GlobalCariBilgileri.globalCariAdi = selectCariAd
                            GlobalCariBilgileri.globalCariKodu = selectCariKod
                        }

                        //Aktarma islemi
                        if (FATURA_BELGE_TIPI > 0 || gelenSinif.equals("ZiyaretCari") || gelenSinif.equals("SoruCari")
                                || gelenSinif == "KonumCari" || gelenSinif == "DenetlemeAtama" || gelenSinif == "CariResimEkle" || gelenSinif == "DenetlemePlasiyerAtama"
                                || gelenSinif == "YeniFatura" || gelenSinif == "OzelDepoCari" || gelenSinif == "MarketCari" || gelenSinif == "RutPlanKonumRaporu" || gelenSinif == "MarketPlasiyer" || gelenSinif == "OzelDepoPlasiyer" || gelenSinif == "HizliFatCari" ) {
                            println("finissssh")
                            finish()
                            println("finissssh2")
                            // These are cleared after finish() because finish only schedules the
                            // close and the block still runs to its end.
                            selectCariAd = ""
                            selectCariKod = ""
                        }
                    }
                }
                else -> {
                    // The 'carilerList' mode is browse-only: a tap clears the selection and writes
                    // no global.
                    println("123r4")
                    selectCariAd = ""
                    selectCariKod = ""

                }
            }

        }

        val lvCariLongClick = findViewById<ListView>(R.id.lvCariListe)
        // A long press opens a two-entry menu for the pressed row. The adapter identity check
        // decides which list the position indexes, and returning true consumes the press, so the
        // tap handler does not also fire.
        lvCariLongClick.onItemLongClickListener = AdapterView.OnItemLongClickListener { adapterView, view, selectCariPosition, l ->
            //Secilen cari bilgileri aliniyor; denetci listelerinde satir denetciCariListesi'ndedir
            if (adapterView.adapter === denetciCariAdapter) {
                selectCariAd = denetciCariListesi[selectCariPosition].cariAdi
                selectCariKod = denetciCariListesi[selectCariPosition].cariKodu
                selectCariBakiye = ""
            } else {
                selectCariAd = cariListesi[selectCariPosition].cariAdi
                selectCariKod = cariListesi[selectCariPosition].cariKodu
                selectCariBakiye = cariListesi[selectCariPosition].cariBakiye
            }

            var builder = AlertDialog.Builder(this@CariRehberList)
            var layout = ((appContext as Activity).layoutInflater.inflate(R.layout.list_view_adapter, null))

            var dialog = builder.create()
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setView(layout)

            // The ArrayAdapter wraps this same list object, so entries added after the adapter is
            // created still appear once it is bound to the dialog's ListView.
            val list = ArrayList<String>()
            val adapter = ArrayAdapter<String>((appContext as Activity), android.R.layout.simple_expandable_list_item_1, list)

            layout.findViewById<TextView>(R.id.tvItemAd).setText(selectCariAd + " - " + selectCariKod)
            layout.findViewById<TextView>(R.id.tvItemBakiye).setText("Bakiye " + selectCariBakiye)

            // Menu order matters: CariKisayolSecim treats position 0 as the detail dialog and
            // position 1 as cari movements.
            list.add("Cari Bilgi Detayları")
            list.add("Cari Hareketleri")
            layout.findViewById<ListView>(R.id.listView).adapter = adapter

            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.show()
            // The listener is attached after show(). It is still in place before any tap, because
            // taps are delivered later on the same thread.
            layout.findViewById<ListView>(R.id.listView).onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                // cari bilgi detaylari cariListesi'nden okunur; denetci listelerinde yalniz cari hareketleri acilir
                if (gelenSinif != "OzelDepoCari" && gelenSinif != "OzelDepoPlasiyer" && gelenSinif != "MarketCari" && gelenSinif != "MarketPlasiyer"
                        && (i == 1 || lvCariLongClick.adapter !== denetciCariAdapter)) {
                    // Example: in SoruCari mode the denetci adapter is bound, so tapping entry 0
                    // is ignored and entry 1 opens movements for selectCariKod. The depot and
                    // market modes get no action from either entry.
                    CariKisayolSecim(i, selectCariPosition)
                }
            }
            true

        }

    }

    //-------------------------------------FONKSIYONLAR-------------------------------------------------

    private fun CariListeAc(stringArama: String, siralamTur: String) {
        //Gelen sinifa gore cari veya plasiyer listesi dolduruluyor
        //Tek tirnaklar SQL metni icin ciftleniyor
        val stringArama = stringArama.replace("'", "''")

        // Only cariListesi is cleared here; each denetci branch clears denetciCariListesi itself.
        // Every branch runs its query, fills one list, binds a fresh adapter and updates the
        // 'Kayit Sayisi' count.
        cariListesi.clear()
        // Modes not named here use the main view with balances: the empty mode, HizliFatCari,
        // CariResimEkle, KonumCari, YeniFatura and any unknown value. The named modes fall to the
        // branches below.
        if (gelenSinif != "ZiyaretCari" && gelenSinif != "RutPlanKonumRaporu" && gelenSinif != "SoruCari" && gelenSinif != "DenetlemeAtama" && gelenSinif != "DenetlemePlasiyerAtama"
                && gelenSinif != "OzelDepoCari" && gelenSinif != "MarketCari" && gelenSinif != "OzelDepoPlasiyer" && gelenSinif != "MarketPlasiyer") {
            // Applies to non-super users whose plasiyer code is not 'BOŞ'. A row passes when
            // CARI_PLASIYER_KODU is null or empty, contains the user ID in parentheses, or equals
            // the user's plasiyer code. Example: user ID 12 with code P01 keeps rows whose field
            // is '', '(3)(12)' or 'P01'.
            val plasiyerFiltresi = if(!(appInfo.userSettings.USUPER_USER) && appInfo.userSettings.rec_PLASIYER_KODU != "BOŞ" )
                "  AND ( ISNULL(CARI_PLASIYER_KODU,'')='' OR CARI_PLASIYER_KODU LIKE '%(${appInfo.appUserID})%' OR CARI_PLASIYER_KODU = '${appInfo.userSettings.rec_PLASIYER_KODU}')"
            else
                ""

            val qCari = BtQuery()

            qCari.btUseWebServis = true
            // siralamTur is appended verbatim after ORDER BY, so callers pass column terms such as
            // 'BAKIYE DESC'. Only the search text is quote-doubled.
            qCari.SQL.text = " SELECT * FROM " + "Prg_View_MOBCARIREHBERLIST WHERE CARI_ADI LIKE '%" + stringArama + "%'  $plasiyerFiltresi ORDER BY " + siralamTur
            qCari.Open()

            // With btUseWebServis set, the code checks serviceCheck every 50 ms after Open and
            // blocks the calling thread until the flag turns true.
            while (!qCari.serviceCheck) {
                Thread.sleep(50)
            }
            // Found covers the empty result: with no rows the list stays cleared and the count
            // shows 0. Otherwise the cursor starts at First and advances with Next once per
            // record, RecordCount times.
            if (qCari.Found()) {
                qCari.First()

                val totalCount = qCari.RecordCount()
                for (i in 0 until totalCount) {

                    val cari = CariBilgileri()
                    cari.cariRec = qCari.FieldByName("REC_NO").AsString()
                    cari.cariAdi = qCari.FieldByName("CARI_ADI").AsString()
                    cari.cariKodu = qCari.FieldByName("CARI_KODU").AsString()

                    val alacak = qCari.FieldByName("ALACAK_TOPLAM").AsString()
                    // The value is rounded to two decimals half-up before display formatting; for
                    // example, '1234.565' becomes '1234.57' and '-0.004' becomes '0.00'. A blank
                    // or non-numeric string makes the BigDecimal constructor throw
                    // NumberFormatException.
                    val newAlacak = BigDecimal(alacak).setScale(2, RoundingMode.HALF_UP).toPlainString()
                    cari.cariAlacak = BtFloatToStrOnd(newAlacak)

                    val borc = qCari.FieldByName("BORC_TOPLAM").AsString()
                    val newBorc = BigDecimal(borc).setScale(2, RoundingMode.HALF_UP).toPlainString()
                    cari.cariBorc = BtFloatToStrOnd(newBorc)

                    val bakiye = qCari.FieldByName("BAKIYE").AsString()
                    val newBakiye = BigDecimal(bakiye).setScale(2, RoundingMode.HALF_UP).toPlainString()
                    cari.cariBakiye = BtFloatToStrOnd(newBakiye)

                    // These three captions are the same for every row of this mode; CariAltListeAc
                    // puts different captions in the same fields.
                    cari.tv1 = "Alacak"
                    cari.tv2 = "Borç"
                    cari.tv3 = "Bakiye"

                    // The detail dialog in CariKisayolSecim reads these fields back.
                    cari.cariKisaAdi = qCari.FieldByName("CARI_KISA_ISIM").AsString()
                    cari.cariTip = qCari.FieldByName("CARI_TIPI").AsString()
                    cari.cariAdres = qCari.FieldByName("CARI_ADRES").AsString()
                    cari.cariUlke = qCari.FieldByName("CARI_ULKE").AsString()
                    cari.cariIl = qCari.FieldByName("CARI_IL").AsString()
                    cari.cariIlce = qCari.FieldByName("CARI_ILCE").AsString()
                    cari.cariTelefon = qCari.FieldByName("CARI_TELEFON").AsString()
                    cariListesi.add(cari)


                    qCari.Next()
                }
            }

            stringSorgu = qCari.SQL.text

            qCari.Close()

            // A new adapter is bound on every load, which resets the scroll position. It also
            // makes the long-press identity check see CariAdapter rather than denetciCariAdapter.
            cariAdapter = CariAdapter((appContext as Activity), cariListesi)
            findViewById<TextView>(R.id.tvKayitSayisi).setText("Kayit Sayisi : " + cariListesi.size)
            findViewById<ListView>(R.id.lvCariListe).setAdapter(cariAdapter)

        } else if (gelenSinif == "OzelDepoCari") {
            // Hides the balance sort buttons, since rows in this branch carry no balance.
            val rbAzalan = findViewById<RadioButton>(R.id.rbAzalan)
            rbAzalan.setVisibility(View.GONE)
            val rbArtan = findViewById<RadioButton>(R.id.rbArtan)
            rbArtan.setVisibility(View.GONE)
            denetciCariListesi.clear()

            val q = BtQuery()

            q.btUseWebServis = true
            // Lists depot cari rows for the user ID and branch code through a table function. The
            // query uses neither the search text nor siralamTur, so Enter searches and sort
            // changes reload the same rows.
            q.SQL.text = "SELECT * FROM [PrgFn_MOBDEPOCARI]('${appInfo.appUserID}','${appInfo.appSube_Kodu}')"

            q.Open()
            while (!q.serviceCheck) {
                Thread.sleep(50)
            }

            if (q.Found()) {
                q.First()

                val totalCount = q.RecordCount()
                for (i in 0 until totalCount) {
                    val denetCari = DenetciCariBilgileri()
                    if (gelenSinif != "DenetlemePlasiyerAtama") {
                        println("hello")
                        denetCari.cariRec = q.FieldByName("REC_NO").AsString()
                        denetCari.cariAdi = q.FieldByName("CARI_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("CARI_KODU").AsString()
                        denetCari.cariAciklama = q.FieldByName("MOBIL_ACIKLAMA").AsString()
                    } else {
                        println("hello kitty")
                        denetCari.cariAdi = q.FieldByName("PLASIYER_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("PLASIYER_KODU").AsString()
                    }

                    denetciCariListesi.add(denetCari)

                    q.Next()
                }
            }

            stringSorgu = q.SQL.text

            q.Close()

            // Binding denetciCariAdapter is what makes the long-press handler read
            // denetciCariListesi in this mode.
            denetciCariAdapter = DenetciCariAdapter((appContext as Activity), denetciCariListesi)
            findViewById<TextView>(R.id.tvKayitSayisi).setText("Kayit Sayisi : " + denetciCariListesi.size)
            findViewById<ListView>(R.id.lvCariListe).setAdapter(denetciCariAdapter)



        }
        else if (gelenSinif == "MarketCari") {
            val rbAzalan = findViewById<RadioButton>(R.id.rbAzalan)
            rbAzalan.setVisibility(View.GONE)
            val rbArtan = findViewById<RadioButton>(R.id.rbArtan)
            rbArtan.setVisibility(View.GONE)
            denetciCariListesi.clear()

            val q = BtQuery()

            q.btUseWebServis = true
            // Uses the same table function as the depot branch, filtered on CARI_ADI with the
            // quote-doubled search text and left unordered.
            q.SQL.text = "SELECT * FROM [PrgFn_MOBDEPOCARI]('${appInfo.appUserID}','${appInfo.appSube_Kodu}') WHERE CARI_ADI LIKE '%${stringArama}%' "

            q.Open()
            while (!q.serviceCheck) {
                Thread.sleep(50)
            }

            if (q.Found()) {
                q.First()

                val totalCount = q.RecordCount()
                for (i in 0 until totalCount) {
                    val denetCari = DenetciCariBilgileri()
                    if (gelenSinif != "DenetlemePlasiyerAtama") {
                        denetCari.cariRec = q.FieldByName("REC_NO").AsString()
                        denetCari.cariAdi = q.FieldByName("CARI_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("CARI_KODU").AsString()
                        denetCari.cariAciklama = q.FieldByName("MOBIL_ACIKLAMA").AsString()
                    } else {
                        denetCari.cariAdi = q.FieldByName("PLASIYER_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("PLASIYER_KODU").AsString()
                    }

                    denetciCariListesi.add(denetCari)

                    q.Next()
                }
            }

            stringSorgu = q.SQL.text

            q.Close()

            denetciCariAdapter = DenetciCariAdapter((appContext as Activity), denetciCariListesi)
            findViewById<TextView>(R.id.tvKayitSayisi).setText("Kayit Sayisi : " + denetciCariListesi.size)
            findViewById<ListView>(R.id.lvCariListe).setAdapter(denetciCariAdapter)



        }
        else if (gelenSinif == "OzelDepoPlasiyer" || gelenSinif == "MarketPlasiyer" || gelenSinif == "RutPlanKonumRaporu") {

            val rbAzalan = findViewById<RadioButton>(R.id.rbAzalan)
            rbAzalan.setVisibility(View.GONE)
            val rbArtan = findViewById<RadioButton>(R.id.rbArtan)
            rbArtan.setVisibility(View.GONE)
            denetciCariListesi.clear()

            val q = BtQuery()

            q.btUseWebServis = true
            // Keeps plasiyers whose ACIK_SUBELER contains the current branch code in parentheses;
            // for example, branch 3 matches '(1)(3)'. The search runs on PLASIYER_ADI, and
            // siralamTur is not applied.
            q.SQL.text = "SELECT * FROM TBLPLASIYERSB WHERE  PLASIYER_ADI LIKE '%$stringArama%' AND   ACIK_SUBELER LIKE '%(${appInfo.appSube_Kodu})%'"

            q.Open()
            while (!q.serviceCheck) {
                Thread.sleep(50)
            }
            if (q.Found()) {
                q.First()

                val totalCount = q.RecordCount()
                for (i in 0 until totalCount) {
                    val denetCari = DenetciCariBilgileri()
                    if (gelenSinif != "DenetlemePlasiyerAtama") {
                        // The plasiyer code fills both cariRec and cariKodu, so pickers that store
                        // a rec number receive the code.
                        denetCari.cariRec = q.FieldByName("PLASIYER_KODU").AsString()
                        denetCari.cariAdi = q.FieldByName("PLASIYER_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("PLASIYER_KODU").AsString()
                        denetCari.cariAciklama = q.FieldByName("MOBIL_ACIKLAMA").AsString()
                    } else {
                        denetCari.cariAdi = q.FieldByName("PLASIYER_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("PLASIYER_KODU").AsString()
                    }

                    denetciCariListesi.add(denetCari)

                    q.Next()
                }
            }

            stringSorgu = q.SQL.text

            q.Close()

            denetciCariAdapter = DenetciCariAdapter((appContext as Activity), denetciCariListesi)
            findViewById<TextView>(R.id.tvKayitSayisi).setText("Kayit Sayisi : " + denetciCariListesi.size)
            findViewById<ListView>(R.id.lvCariListe).setAdapter(denetciCariAdapter)

        }
        else if (gelenSinif == "YeniFatura") {
            val rbAzalan = findViewById<RadioButton>(R.id.rbAzalan)
            rbAzalan.setVisibility(View.GONE)
            val rbArtan = findViewById<RadioButton>(R.id.rbArtan)
            rbArtan.setVisibility(View.GONE)

            //Gizleniyor labellar
            val layPlasiyerCari = findViewById<LinearLayout>(R.id.linearLayout10)
            layPlasiyerCari.setVisibility(View.GONE)

            denetciCariListesi.clear()

            val q = BtQuery()

            // Unlike the web-service branches, this query runs without btUseWebServis and without
            // the serviceCheck wait, and it always orders by CARI_ADI.
            q.SQL.text = "SELECT REC_NO,CARI_KODU,CARI_ADI FROM TBLCARISB WHERE CARI_ADI LIKE '%$stringArama%' ORDER BY CARI_ADI"

            q.Open()

            if (q.Found()) {
                q.First()

                val totalCount = q.RecordCount()
                for (i in 0 until totalCount) {
                    val denetCari = DenetciCariBilgileri()
                    if (gelenSinif != "DenetlemePlasiyerAtama") {
                        denetCari.cariRec = q.FieldByName("REC_NO").AsString()
                        denetCari.cariAdi = q.FieldByName("CARI_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("CARI_KODU").AsString()
                        // The description line shows the code with a prefix; for example, code
                        // 120.01 appears as 'Cari Kodu : 120.01'.
                        denetCari.cariAciklama = "Cari Kodu : " + q.FieldByName("CARI_KODU").AsString()
                    }

                    denetciCariListesi.add(denetCari)

                    q.Next()
                }
            }

            stringSorgu = q.SQL.text

            q.Close()

            denetciCariAdapter = DenetciCariAdapter((appContext as Activity), denetciCariListesi)
            findViewById<TextView>(R.id.tvKayitSayisi).setText("Kayit Sayisi : " + denetciCariListesi.size)
            findViewById<ListView>(R.id.lvCariListe).setAdapter(denetciCariAdapter)

        }
        else if (gelenSinif == "ZiyaretCari") {

            val rbAzalan = findViewById<RadioButton>(R.id.rbAzalan)
            rbAzalan.setVisibility(View.GONE)
            val rbArtan = findViewById<RadioButton>(R.id.rbArtan)
            rbArtan.setVisibility(View.GONE)

            //Gizleniyor labellar
            val layPlasiyerCari = findViewById<LinearLayout>(R.id.linearLayout10)
            layPlasiyerCari.setVisibility(View.GONE)


            denetciCariListesi.clear()

            val q = BtQuery()

            // This is the same direct query as the YeniFatura branch; only the holder written on a
            // tap differs.
            q.SQL.text = "SELECT REC_NO,CARI_KODU,CARI_ADI FROM TBLCARISB WHERE CARI_ADI LIKE '%$stringArama%' ORDER BY CARI_ADI"

            q.Open()

            if (q.Found()) {
                q.First()

                val totalCount = q.RecordCount()
                for (i in 0 until totalCount) {
                    val denetCari = DenetciCariBilgileri()
                    if (gelenSinif != "DenetlemePlasiyerAtama") {
                        denetCari.cariRec = q.FieldByName("REC_NO").AsString()
                        denetCari.cariAdi = q.FieldByName("CARI_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("CARI_KODU").AsString()
                        denetCari.cariAciklama = "Cari Kodu : " + q.FieldByName("CARI_KODU").AsString()
                    }

                    denetciCariListesi.add(denetCari)

                    q.Next()
                }
            }

            stringSorgu = q.SQL.text

            q.Close()

            denetciCariAdapter = DenetciCariAdapter((appContext as Activity), denetciCariListesi)
            findViewById<TextView>(R.id.tvKayitSayisi).setText("Kayit Sayisi : " + denetciCariListesi.size)
            findViewById<ListView>(R.id.lvCariListe).setAdapter(denetciCariAdapter)

        }
        else //Cari FORMU
        {

            val rbAzalan = findViewById<RadioButton>(R.id.rbAzalan)
            rbAzalan.setVisibility(View.GONE)
            val rbArtan = findViewById<RadioButton>(R.id.rbArtan)
            rbArtan.setVisibility(View.GONE)

            denetciCariListesi.clear()

            val q = BtQuery()

            q.btUseWebServis = true
            // This branch serves SoruCari, DenetlemeAtama and DenetlemePlasiyerAtama. SoruCari
            // passes the user ID to the function and DenetlemeAtama passes an empty string. Both
            // match the search across CARI_ADI, CARI_KODU and MOBIL_ACIKLAMA joined by spaces, so
            // a fragment of any of the three finds the row. DenetlemePlasiyerAtama ignores
            // siralamTur and orders by PLASIYER_ADI.
            q.SQL.text = when(gelenSinif){
                "SoruCari" -> {
                    "SELECT * FROM ZZ_PrgFn_GetMobilDenetciCariList('${appInfo.appUserID}') WHERE (CARI_ADI + ' ' + CARI_KODU + ' ' + MOBIL_ACIKLAMA) LIKE '%$stringArama%' ORDER BY $siralamTur"
                }
                "DenetlemePlasiyerAtama" -> {
                    "SELECT PLASIYER_KODU,PLASIYER_ADI FROM TBLPLASIYERSB  WHERE PLASIYER_ADI LIKE '%$stringArama%' ORDER BY PLASIYER_ADI"
                }
                else -> {
                    "SELECT * FROM ZZ_PrgFn_GetMobilDenetciCariList('') WHERE (CARI_ADI + ' ' + CARI_KODU + ' ' + MOBIL_ACIKLAMA) LIKE '%$stringArama%' ORDER BY $siralamTur"
                }
            }


            q.Open()

            while (!q.serviceCheck) {
                Thread.sleep(50)
            }
            if (q.Found()) {
                q.First()

                val totalCount = q.RecordCount()
                for (i in 0 until totalCount) {
                    val denetCari = DenetciCariBilgileri()
                    // DenetlemePlasiyerAtama rows get only a name and code, because its query
                    // selects just PLASIYER_KODU and PLASIYER_ADI.
                    if (gelenSinif != "DenetlemePlasiyerAtama") {
                        denetCari.cariRec = q.FieldByName("REC_NO").AsString()
                        denetCari.cariAdi = q.FieldByName("CARI_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("CARI_KODU").AsString()
                        denetCari.cariAciklama = q.FieldByName("MOBIL_ACIKLAMA").AsString()
                    } else {
                        denetCari.cariAdi = q.FieldByName("PLASIYER_ADI").AsString()
                        denetCari.cariKodu = q.FieldByName("PLASIYER_KODU").AsString()
                    }

                    denetciCariListesi.add(denetCari)

                    q.Next()
                }
            }

            stringSorgu = q.SQL.text

            q.Close()

            denetciCariAdapter = DenetciCariAdapter((appContext as Activity), denetciCariListesi)
            findViewById<TextView>(R.id.tvKayitSayisi).setText("Kayit Sayisi : " + denetciCariListesi.size)
            findViewById<ListView>(R.id.lvCariListe).setAdapter(denetciCariAdapter)


        }

    }

    /**
     * Runs one long-press menu entry for the row at selectCariPosition: 0 shows a read-only detail
     * dialog built from cariListesi, and 1 opens CariHareket. Other values do nothing. Entry 0
     * needs the position to index cariListesi, and the long-press handler only lets it through
     * when that list is bound.
     */
    fun CariKisayolSecim(selectItem: Int, selectCariPosition: Int) {
        if (selectItem == 0) {
            val builderInner = AlertDialog.Builder(this@CariRehberList)
            val layout = ((appContext as Activity).layoutInflater.inflate(R.layout.cari_bilgi_detayi_list_view, null))


            val dialog = builderInner.create()

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setView(layout)

            layout.findViewById<TextView>(R.id.tvCariKodu).setText(cariListesi[selectCariPosition].cariKodu)
            layout.findViewById<TextView>(R.id.tvCariAdi).setText(cariListesi[selectCariPosition].cariAdi)
            // Every field except code and name is shown with a ': ' prefix.
            layout.findViewById<TextView>(R.id.tvCariTip).setText(": " + cariListesi[selectCariPosition].cariTip)
            layout.findViewById<TextView>(R.id.tvCariKisaAdi).setText(": " + cariListesi[selectCariPosition].cariKisaAdi)
            layout.findViewById<TextView>(R.id.tvCariAdres).setText(": " + cariListesi[selectCariPosition].cariAdres)
            layout.findViewById<TextView>(R.id.tvCariUlke).setText(": " + cariListesi[selectCariPosition].cariUlke)
            layout.findViewById<TextView>(R.id.tvCariIl).setText(": " + cariListesi[selectCariPosition].cariIl)
            layout.findViewById<TextView>(R.id.tvCariIlce).setText(": " + cariListesi[selectCariPosition].cariIlce)
            layout.findViewById<TextView>(R.id.tvCariTelefon).setText(": " + cariListesi[selectCariPosition].cariTelefon)


            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
        if (selectItem == 1) {
            // The intent carries no extras. The code selected by the long press is saved under the
            // 'Cariler_CARI_KODU' key before the activity starts.
            val intent = Intent(this, CariHareket::class.java)
            VeriKaydetString(selectCariKod, "Cariler_CARI_KODU")
            KayitliVeriString("Cariler_CARI_KODU")
            startActivity(intent)
        }
    }

    /**
     * Fills cariListesi with the sub-cari rows of parent code secilenCari whose display name
     * contains the search text, ordered by siralamTur, and binds them through CariAdapter.
     */
    fun CariAltListeAc(stringArama: String, siralamTur: String) {
        //Tek tirnaklar SQL metni icin ciftleniyor
        val stringArama = stringArama.replace("'", "''")
        // The parent code is quote-doubled like the search text, because both are pasted into the
        // SQL string; for example, O'Neil becomes O''Neil.
        val ustCariKodu = secilenCari.replace("'", "''")
        cariListesi.clear()
        val q = BtQuery()

        // Each sub-cari row is joined to its parent in TBLCARISB through CARI_KODU_RECID.
        // CARI_ALTISIM is ALTCARI_ACIKLAMA when that is non-empty, otherwise the parent's
        // CARI_ADI, so a sub-cari without a description is listed under the parent's name.
        q.SQL.text = "SELECT CARI_KODU,CARI_ADI,CARI_ALTKODU,ALTCARI_KART_NO,ALTCARI_ACIKLAMA,(SELECT CARI_KODU FROM TBLCARISB  WHERE TBLCARISB.REC_NO = ALTCARI_KODU_RECID), (CASE WHEN IFNULL(ALTCARI_ACIKLAMA,'')<>'' THEN ALTCARI_ACIKLAMA ELSE CARI_ADI END) AS CARI_ALTISIM FROM TBLCARIALTSB , TBLCARISB WHERE CARI_KODU_RECID = TBLCARISB.REC_NO AND CARI_KODU = '$ustCariKodu' AND CARI_ALTISIM LIKE '%$stringArama%' ORDER BY $siralamTur"
        // This query runs without btUseWebServis, so no serviceCheck wait follows.
        q.Open()

        if (q.Found()) {
            q.First()

            val totalCount = q.RecordCount()
            for (i in 0 until totalCount) {
                val cari = CariBilgileri()
                // No cariRec is assigned to sub-cari rows.
                cari.cariAdi = q.FieldByName("CARI_ALTISIM").AsString()
                cari.cariKodu = q.FieldByName("CARI_ALTKODU").AsString()

                // The balance fields are reused as plain text: card number, parent code and parent
                // name, each carrying a ': ' prefix.
                cari.cariAlacak = ": " + q.FieldByName("ALTCARI_KART_NO").AsString()
                cari.cariBorc = ": " + q.FieldByName("CARI_KODU").AsString()
                cari.cariBakiye = ": " + q.FieldByName("CARI_ADI").AsString()

                cari.tv1 = "Alt Cari Kart Numarası"
                cari.tv2 = "Cari Kodu"
                cari.tv3 = "Cari Adı"

                cariListesi.add(cari)

                q.Next()
            }
        }

        stringSorgu = q.SQL.text

        q.Close()

        // Rebinding CariAdapter keeps the tap handler and CariKisayolSecim reading cariListesi in
        // this mode.
        cariAdapter = CariAdapter((appContext as Activity), cariListesi)
        findViewById<TextView>(R.id.tvKayitSayisi).setText("Kayit Sayisi : " + cariListesi.size)
        findViewById<ListView>(R.id.lvCariListe).setAdapter(cariAdapter)
    }
}
