/*
 * Builds the main menu from the stored license setting and the user's menu permissions, and opens
 * the screen behind a chosen menu number. LisansMenuKontrol turns the ';'-separated "Lisans"
 * setting into a quoted, comma-separated list of menu numbers. LisansKontrol and
 * LisansMenuAdiKontrol put that list into an IN clause against TBLMENUSB to get the allowed
 * numbers and names. MenuOlsutur turns allowed numbers into MenuButonData, with icons from
 * MenuIcon and a closing update entry, and MenuAc sends a tapped number to an activity started
 * from appContext. The three list-returning functions hand back module-level lists that are
 * cleared and refilled on every call.
 */
package com.obvatia.atikerp10

import android.content.Intent
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp10.Libs.FatBelgeParamOku
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.menuLog
import com.obvatia.atikerp10.adapters.MenuButonData
import com.obvatia.atikerp10.ozelEkran.OzelEkranGrid
import com.obvatia.atikerp10.ozelEkran.OzelEkranListe
import com.obvatia.atikerp10.ozelRapor.OzelRaporListe
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.SayfaTip

/**
 * Shared result list of LisansKontrol; the same instance is returned each time, so a caller still
 * holding an earlier result sees it cleared and refilled by the next call. MenuOlsutur's parameter
 * of the same name shadows it.
 */
private val lisansiOlanEkranlar = ArrayList<String>()
/**
 * Shared result list of LisansMenuAdiKontrol, reused and cleared on each call in the same way.
 */
private val lisansEkranAdlari = ArrayList<String>()
/**
 * Shared result list of MenuOlsutur; each call empties it before rebuilding, so only the latest
 * menu is ever held.
 */
private val menuVeriler = ArrayList<MenuButonData>()

/**
 * Keeps only the custom menu entries whose number is in the licensed list, in the order of
 * ozelMenuNo rather than of the licensed list. ozelMenuBaslik is indexed in step with ozelMenuNo,
 * so it must be at least as long.
 */
fun MenuOlsutur(lisansiOlanEkranlar: ArrayList<String>, ozelMenuNo: ArrayList<String> , ozelMenuBaslik: ArrayList<String>): ArrayList<MenuButonData> {
    menuVeriler.clear()
	for (i in 0 until ozelMenuNo.size ) {
		if (lisansiOlanEkranlar.contains(ozelMenuNo[i])) {
            // Example: ozelMenuNo [A, B, C] with licensed [C, A] yields buttons A then C, each
            // with the icon from MenuIcon and the title at the same index, followed by the update
            // entry.
            menuVeriler.add(MenuButonData(ozelMenuNo[i], MenuIcon(ozelMenuNo[i]), ozelMenuBaslik[i], SayfaTip.DynamicForm))
		}
	}
    // Added unconditionally and last, so even a user with no licensed screens gets one button;
    // MenuAc maps "Güncelle" to VeriTabaniSecimliSenkron.
    menuVeriler.add(MenuButonData("Güncelle", "database", "Veri İşlemleri", SayfaTip.DynamicForm))
    return menuVeriler
}

fun LisansKontrol(): ArrayList<String> {
    val lisansbilgi = LisansMenuKontrol()
    lisansiOlanEkranlar.clear()
    val qMenu = BtQuery()
    // The text ends in WHERE so that each branch below only has to append its condition.
    qMenu.SQL.setText("SELECT MENU_NO FROM TBLMENUSB WHERE ")
    // Ordinary users see a menu only if TBLKULLYETKI has a row for their user id with FULL_CONTROL
    // = 'E' and the menu is also in the licensed list.
    if (!appInfo.userSettings.USUPER_USER) {
        val s = qMenu.SQL
        // lisansbilgi is already a list of quoted values separated by commas, so it can go
        // straight inside IN (...); its embedded newlines are only whitespace to SQL.
        s.setText(s.getText() + "  MENU_NO  IN  (SELECT MENU_NO FROM TBLKULLYETKI WHERE KULLANICI_NO = " + appInfo.appUserID + " AND FULL_CONTROL = 'E' AND MENU_NO IN (" + lisansbilgi + "))")
    } else {
        val s = qMenu.SQL
        // Super users skip the permission table and are limited by the license list alone.
        s.setText(s.getText() + " MENU_NO IN (" + lisansbilgi + ")")
    }
    val s = qMenu.SQL
    s.setText(s.getText() + " ORDER BY MENU_NO")
        // If nothing matches, the loop is skipped and the cleared list comes back empty.
        qMenu.Open()
        if (qMenu.Found()) {
            if (qMenu.Found()) {
                qMenu.First()
                val i = qMenu.RecordCount()
                // Walks exactly RecordCount rows from the first one, reading MENU_NO before Next
                // moves the cursor on.
                for (k in 0 until i) {
                    lisansiOlanEkranlar.add(qMenu.FieldByName("MENU_NO").AsString())
                    qMenu.Next()
                }
            }
        }
    return lisansiOlanEkranlar
}

/**
 * Same filter and ORDER BY MENU_NO as LisansKontrol but returns MENU_ADI. Against unchanged data,
 * the k-th name therefore belongs to the k-th number from LisansKontrol.
 */
fun LisansMenuAdiKontrol(): ArrayList<String> {
    val lisansbilgi = LisansMenuKontrol()
    lisansEkranAdlari.clear()
    val qMenu = BtQuery()
    qMenu.SQL.setText("SELECT MENU_ADI FROM TBLMENUSB WHERE ")
    if (!appInfo.userSettings.USUPER_USER) {
        val s = qMenu.SQL
        s.setText(s.getText() + "  MENU_NO  IN  (SELECT MENU_NO FROM TBLKULLYETKI WHERE KULLANICI_NO = " + appInfo.appUserID + " AND FULL_CONTROL = 'E' AND MENU_NO IN (" + lisansbilgi + "))")
    } else {
        val s = qMenu.SQL
        s.setText(s.getText() + " MENU_NO IN (" + lisansbilgi + ")")
    }
    val s = qMenu.SQL
    s.setText(s.getText() + " ORDER BY MENU_NO")
    qMenu.Open()
    if (qMenu.Found()) {
        if (qMenu.Found()) {
            qMenu.First()
            val i = qMenu.RecordCount()
            for (k in 0 until i) {
                lisansEkranAdlari.add(qMenu.FieldByName("MENU_ADI").AsString())
                qMenu.Next()
            }
        }
    }
    return lisansEkranAdlari
}

/**
 * Each ';'-separated token of the stored "Lisans" value switches on a fixed group of menu numbers.
 * The groups are joined as ",'number'" pieces so the result can sit inside an SQL IN clause.
 */
fun LisansMenuKontrol() : String{
    var lisansbilgi = ""
    // Tokens other than "0", "1", "2", "5", "6" and "7" match no branch of the when and add no
    // group of their own.
    for (sn1 in BtDelimitter(KayitliVeriString("Lisans") , ';')){ when(sn1){
                "0"->{lisansbilgi = lisansbilgi +
                ",'61813612021181191209196120'\n" +
                ",'618136120211811129196120'\n"+
                ",'61813612019120919201149145'\n"+
                ",'618136120112919201149145'\n"+
                ",'6181361205612019120919'\n"+
                ",'618136120497518'\n"+
                ",'618136120211811912091991819'\n"+
                ",'6181361202118111291991819'\n"+
                ",'6181361201912093919916'\n"+
                ",'61813612019916118919'\n"+
                ",'6181320511129619120919'\n"+
                ",'61813205111296112919'\n"+
                ",'61813192015111111820'\n"+
                ",'61813311891111820'\n"+
                ",'61813692512071518311291920918'\n"+
                ",'7261261836363033'\n" +
                ",'7261261836363034'\n" +
                ",'7261261836363035'\n" +
                ",'7261261836363136'\n" +
                ",'7261261836363127'\n" +
                ",'7261261836363131'\n" +
                ",'7261261836363135'\n" +
                ",'7261261836363236'\n" +
                ",'7261261836363336'\n" +
	            ",'7261261836363327'\n" +
	            ",'7261261836363328'\n" +
	            ",'7261261836363427'\n" +
	            ",'7261261836363428'\n" +
	            ",'7261261836363429'\n" +
	            ",'7261261836363430'\n" }
                 "1"->{lisansbilgi = lisansbilgi +
                ",'6181311119191912513818'\n"+
                ",'61813211411191912513818'\n"+
                ",'18162021141111615193511'\n"+
                ",'61813211411113912919818'\n" }//kasa islemleri
                 "2"->{lisansbilgi = lisansbilgi +
                ",'6181320181141965181514125'\n"+
                ",'618131920191257918'\n"+
                ",'61813612011321187918919'\n" +
                ",'7261261836363130'\n"+
                ",'7261261836363129'\n"+
                ",'6181361201132118'\n"}
                 "5"->{lisansbilgi = lisansbilgi +
                ",'6181321182061197918'\n"+
                ",'6181321182061193911'\n"+
                ",'7261261836363128'\n" }//Fason Üretim
	            "6"->{lisansbilgi = lisansbilgi +
	            ",'6181316121199255181821201612114121131'\n" }
	            "7"->{lisansbilgi = lisansbilgi +
	            ",'7261261836363436'\n"}
        }
        // This sits inside the for loop, so these two numbers are appended once per token,
        // recognised or not. With "1;5" they appear twice, which an SQL IN list tolerates.
        lisansbilgi = lisansbilgi +
                ",'7261261836363132'\n"+
                ",'7261261836363133'\n"}
    // Drops the leading comma of the first piece. For "1;5" the result holds 4 + 3 group numbers
    // plus 2 × 2 common ones, 11 entries in all, and starts with a quote.
    return lisansbilgi.substring(1 , lisansbilgi.length)
}

/**
 * Maps a menu number to an icon name for MenuButonData; several numbers share one icon, and any
 * number not listed, custom ones included, falls back to "menu64orj0".
 */
fun MenuIcon(menuNo:String) : String{
    return when (menuNo) {
        "618136120211811129196120" -> "menu64orj3"
        "6181361201912093919916" -> "menu64orj14"
        "6181311119191912513818" -> "menu64orj8"
        "6181320511129619120919" -> "menu64orj13"
        "618136120211811912091991819" -> "menu64orj5"
        "6181361202118111291991819" -> "menu64orj4"
        "618136120112919201149145" -> "menu64orj3"
        "6181361205612019120919" -> "menu64orj6"
        "61813612019120919201149145" -> "menu64orj2"
        "61813612019916118919" -> "menu64orj12"
        "61813205111296112919" -> "menu64orj15"
        "18162021141111615193511" -> "menu64orj49"
        "61813211411113912919818" -> "menu64orj18"
        "61813612021181191209196120" -> "menu64orj47"
        "618136120497518" -> "menu64orj48"
        "61813192015111111820" -> "menu64orj1"
        "61813311891111820" -> "menu64orj25"
        "61813211411191912513818" -> "menu64orj9"
        "61813211411185491111820" -> "menu64orj9"
        "618131920191257918" -> "menu64orj20"
        "6181321182061193911" -> "menu64orj5"
        "6181321182061197918" -> "menu64orj4"
        "61813612011321187918919" -> "menu64orj43"
        "7261261836363129" -> "menu64orj43"
        "7261261836363130" -> "menu64orj44"
        "7261261836363033" -> "menu64orj30"
        "7261261836363034" -> "menu64orj31"
        "7261261836363135" -> "menu64orj31"
        "7261261836363236" -> "menu64orj31"
        "7261261836363336" -> "menu64orj50"
        "7261261836363327" -> "menu64orj51"
        "7261261836363328" -> "menu64orj52"
        "7261261836363427" -> "menu64orj52"
        "7261261836363428" -> "menu64orj52"
        "7261261836363429" -> "menu64orj44"
        "7261261836363430" -> "menu64orj43"
        "7261261836363436" -> "menu64orj53"
        "7261261836363035" -> "menu64orj41"
        "7261261836363136" -> "menu64orj40"
        "7261261836363131" -> "menu64orj37"
        "7261261836363127" -> "menu64orj39"
        "7261261836363128" -> "menu64orj32"
        "7261261836363132" -> "menu64orj10"
        "7261261836363133" -> "menu64orj16"
        "61813692512071518311291920918" -> "menu64orj32"
        "6181320181141965181514125" -> "menu64orj34"
        "6181361201132118" -> "menu64orj44"
        "6181316121199255181821201612114121131" -> "menu64orj16"
        else -> "menu64orj0"
    }
}

/**
 * Opens the screen for a menu number, recording it in menuLog first, even when no branch matches.
 * The menu numbers are distinct across all the if chains below, so one call starts at most one
 * activity. appContext!! throws if the context has not been set.
 */
fun MenuAc(menuNo:String){
    menuLog = menuNo

    // Invoice-type entries share one pattern. FATURA_BELGE_TIPI is set first, FatBelgeParamOku
    // then reads it to load ASFatPrm, and only then is Fatura started. This order puts the global
    // state for that type in place before the activity starts.
    if (menuNo == "6181361201912093919916") {
        FATURA_BELGE_TIPI = 22
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "618136120211811129196120") {
        FATURA_BELGE_TIPI = 2
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "Güncelle") {
        // The fixed entry that MenuOlsutur always appends.
        appContext!!.startActivity(Intent(appContext, VeriTabaniSecimliSenkron::class.java))
    } else if (menuNo == "6181320511129619120919") {
        FATURA_BELGE_TIPI = 31
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "6181320181141965181514125"){
        appContext!!.startActivity(Intent(appContext, DepoTransferOnay::class.java))
    } else if (menuNo == "618136120211811912091991819") {
        FATURA_BELGE_TIPI = 3
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "618136120112919201149145") {
        FATURA_BELGE_TIPI = 11
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "61813612021181191209196120") {
        FATURA_BELGE_TIPI = 1
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    }  else if (menuNo == "618136120497518") {
        FATURA_BELGE_TIPI = 101
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "61813612019120919201149145") {
        FATURA_BELGE_TIPI = 12
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "6181361205612019120919") {
        FATURA_BELGE_TIPI = 55
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "61813612019916118919") {
        FATURA_BELGE_TIPI = 21
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "61813205111296112919") {
        FATURA_BELGE_TIPI = 32
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "6181361202118111291991819") {
        FATURA_BELGE_TIPI = 4
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "61813612011321187918919") {
        FATURA_BELGE_TIPI = 50
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    } else if (menuNo == "6181361201132118") {
        FATURA_BELGE_TIPI = 51
        FatBelgeParamOku(ASFatPrm , FATURA_BELGE_TIPI)
        appContext!!.startActivity(Intent(appContext, Fatura::class.java))
    }
    // A separate if rather than part of the chain above; this causes no double launch because no
    // number from the earlier chain can match here.
    if (menuNo == "61813211411191912513818"){
        appContext!!.startActivity(Intent(appContext , BankaIslemHR::class.java))
    }
    if (menuNo == "6181311119191912513818"){
        appContext!!.startActivity(Intent(appContext , KasaIslemHR::class.java))
    }
    if (menuNo == "18162021141111615193511"){
        appContext!!.startActivity(Intent(appContext , BanKrediKart::class.java))
    }else if (menuNo == "61813311891111820"){
        appContext!!.startActivity(Intent(appContext , CariKartlari::class.java))
    }else if(menuNo == "61813192015111111820"){
        appContext!!.startActivity(Intent(appContext , StokRehberList::class.java))
    }else if (menuNo == "61813692512071518311291920918"){
        appContext!!.startActivity(Intent(appContext , FiyatGor::class.java))
    }else if (menuNo == "618131920191257918") {
        appContext!!.startActivity(Intent(appContext , StSayGir::class.java))
    }else if (menuNo == "6181321182061193911") {
        // Stores the flag under the "Fason" key before starting Fason: false for this entry and
        // true for the next, so both entries open the same activity with a different stored flag.
        VeriKaydetBool(false , "Fason")
        appContext!!.startActivity(Intent(appContext , Fason::class.java))
    }else if (menuNo == "6181321182061197918") {
        VeriKaydetBool(true , "Fason")
        appContext!!.startActivity(Intent(appContext , Fason::class.java))
    }else if (menuNo == "7261261836363033"){
        appContext!!.startActivity(Intent(appContext , PlasiyerDenetimAtama::class.java))
    }else if (menuNo == "7261261836363034"){
        appContext!!.startActivity(Intent(appContext , PlasiyerDenetim::class.java))
    }else if (menuNo == "7261261836363035"){
        appContext!!.startActivity(Intent(appContext , PlasiyerTahsilatRaporu::class.java))
    }else if (menuNo == "7261261836363136"){
        appContext!!.startActivity(Intent(appContext , PlasiyerSatisRaporu::class.java))
    }else if (menuNo == "7261261836363127"){
        appContext!!.startActivity(Intent(appContext , PlasiyerBakiyeRaporu::class.java))
    }else if (menuNo == "7261261836363128"){
        appContext!!.startActivity(Intent(appContext , UretimKayit::class.java))
    }
	else if (menuNo == "6181316121199255181821201612114121131"){
	    appContext!!.startActivity(Intent(appContext , RutPlanKonumRaporu::class.java))
	}
    else if (menuNo == "7261261836363130"){
        // Stores "Yükleme" under the "Araç" key before MobDepoTransfer starts; the next entry
        // stores "İade" under the same key, and the TerminalDepoTransfer entries further down use
        // the same pair of values.
        VeriKaydetString("Yükleme" , "Araç")
        appContext!!.startActivity(Intent(appContext , MobDepoTransfer::class.java))
    }else if (menuNo == "7261261836363129"){
        VeriKaydetString("İade" , "Araç")
        appContext!!.startActivity(Intent(appContext , MobDepoTransfer::class.java))
    }else if (menuNo == "7261261836363131"){
        // Stores "Cari" under "CariStokResimEkle" before CariStokResim starts.
        VeriKaydetString("Cari" , "CariStokResimEkle")
        appContext!!.startActivity(Intent(appContext , CariStokResim::class.java))
    }else if (menuNo == "7261261836363132"){
        // A stored value of 0 for "OzelEkranlarGorunum" opens the grid view; any other value opens
        // the list view.
        if(KayitliVeriInt("OzelEkranlarGorunum") == 0) {
            appContext!!.startActivity(Intent(appContext, OzelEkranGrid::class.java))
        } else {
            appContext!!.startActivity(Intent(appContext, OzelEkranListe::class.java))
        }
    }else if (menuNo == "7261261836363133"){
        if( KayitliVeriInt("OzelRaporlarGorunum") == 1) {
            appContext!!.startActivity(Intent(appContext, OzelRaporListe::class.java))
        } else {
            appContext!!.startActivity(Intent(appContext, OzelRaporListe::class.java))
        }
    }else if (menuNo == "7261261836363135"){
        // Checks connectivity before opening PlasiyerZiyaret. On failure it only shows a message
        // saying there is no internet connection or the remote server could not be reached, and
        // starts nothing.
        if (!BaglantiKontrol2()) {
            BtMes("İnternet bağlantısı bulunamadı veya \nUzak sunucunuz ile bağlantı kurulamadı!" ,
                listener = object : BtMesEventListener {
                    // The OK handler casts appContext to BtAltForm to stop its progress display,
                    // so the context must be a BtAltForm at that moment or the cast throws.
                    override fun BtMesTamamClick() {
                        (appContext as BtAltForm).ProgressStop()
                    }
                })
        } else {
            appContext!!.startActivity(Intent(appContext, PlasiyerZiyaret::class.java))
        }
    }else if (menuNo == "7261261836363236"){
        appContext!!.startActivity(Intent(appContext , SiparisOnay::class.java))
    }else if (menuNo == "7261261836363336"){
        // Both barcode production entries open BarkodluUretim. They differ only in the value
        // stored under "UretimBelgeTipi" first: 60 here and 61 in the next branch.
        VeriKaydetInt(60 , "UretimBelgeTipi")
        appContext!!.startActivity(Intent(appContext, BarkodluUretim::class.java))
    }else if (menuNo == "7261261836363327"){
	    VeriKaydetInt(61 , "UretimBelgeTipi")
	    appContext!!.startActivity(Intent(appContext, BarkodluUretim::class.java))
	}else if (menuNo == "7261261836363328"){
	    appContext!!.startActivity(Intent(appContext, BarkodluUretimRapor::class.java))
	}else if (menuNo == "7261261836363436"){
	    appContext!!.startActivity(Intent(appContext, MarketSatis::class.java))
	}else if (menuNo == "7261261836363427"){
        appContext!!.startActivity(Intent(appContext, SiparisToIrsaliye::class.java))
    }else if (menuNo == "7261261836363428"){
        appContext!!.startActivity(Intent(appContext, MobLokalBelgeler::class.java))
    }else if (menuNo == "7261261836363429"){
        VeriKaydetString("Yükleme" , "Araç")
        appContext!!.startActivity(Intent(appContext , TerminalDepoTransfer::class.java))
    }else if (menuNo == "7261261836363430"){
        VeriKaydetString("İade" , "Araç")
        appContext!!.startActivity(Intent(appContext , TerminalDepoTransfer::class.java))
    }
}
