/*
 * Loads the settings of one invoice document type, computes the amounts, discounts and taxes of a
 * single stock line, and assigns document numbers from per-branch series counters.
 * FatBelgeParamOku fills a TFatParam from the TBLSTOKBELGETIPSB row and the "FAT"+type general
 * settings, and the numbering functions later read its type, auto-numbering flags and number
 * length. FatSip_RowHesap works only on the TStokHr_Blok line and TFatSb_Blok header it receives.
 * Numbering goes from OtomEvrakNoDuzenle through GetSeriInNumara, which splits a typed number into
 * series and digits, to BtSonSeriNo_Getir and OtomEvrakNoGuncelle, which read or advance the
 * TBLFATBELGENUMSB row for the branch in appInfo.appSube_Kodu.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.StrToChar
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BtFloatToDecimal
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtDoldur_Chr
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtUpCase
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.StringNumerikMi
import com.obvatia.bitekmobil.StringPos
import com.obvatia.bitekmobil.XdenSonra

/**
 * Returns false, after a message, only for a negative type. Every other path returns true, even
 * when the query or a settings read throws, because both catch blocks swallow the exception.
 * Fields assigned before such a failure keep their new values, and later fields keep whatever
 * xFatPrm already held. Values come from two sources in order: first the TBLSTOKBELGETIPSB row for
 * the type, then the general settings read through ParamGenelAyar under "FAT" plus the type, e.g.
 * "FAT11" for type 11.
 */
fun FatBelgeParamOku(xFatPrm: TFatParam, belgeTipi: Int): Boolean //belge param. verilerini oku..
{

    if (belgeTipi < 0) { BtMes("Belge Tipi Seçilmeli"); return false; }

    val q1 = BtQuery()
    try{
        // The type is concatenated into the SQL text as a number, so no quoting is involved. The
        // fields below are read from the row the opened query is positioned on.
        q1.SQL.setText("SELECT * FROM TBLSTOKBELGETIPSB WHERE BELGE_TIPI = "+belgeTipi+"/*FatParamOku*/");
        q1.Open();

        xFatPrm.Rec_BELGE_TIPI = belgeTipi;
        xFatPrm.Rec_MENUAD = q1.FieldByName("MENUAD").AsString();
        xFatPrm.Rec_GCKOD = StrToChar(q1.FieldByName("GCKOD").AsString());
        xFatPrm.Rec_YEVMIYE_TANIMI = q1.FieldByName("BELGE_ADI").AsString();
        // YEVMIYE_TANIMI starts as BELGE_ADI and is replaced only when its own column is not null.
        if (!q1.FieldIsNull("YEVMIYE_TANIMI")) {
            xFatPrm.Rec_YEVMIYE_TANIMI = q1.FieldByName("YEVMIYE_TANIMI").AsString();
        }
        xFatPrm.Rec_BELGE_SINIF_KODU = q1.FieldByName("BELGE_SINIF_KODU").AsInteger();
        xFatPrm.Rec_KARSI_BELGE_TIPI = q1.FieldByName("KARSI_BELGE_TIPI").AsInteger();
        xFatPrm.Rec_NUMARA_BOY = q1.FieldByName("NUMARA_BOY").AsInteger();
        // A zero number length becomes 10. OtomEvrakNoDuzenle pads typed numbers to this length
        // minus the series length.
        if (xFatPrm.Rec_NUMARA_BOY==0) { xFatPrm.Rec_NUMARA_BOY=10; }
        xFatPrm.Rec_YEVMIYE_KAYDI_VARMI = StrToChar(q1.FieldByName("YEVMIYE_KAYDI_VARMI").AsString(),'H');

        // BelgeTabloInfo is keyed by class code and type and supplies the header and line table
        // and view names, so BELGE_SINIF_KODU must be read before this call.
        val tempTablo = BelgeTabloInfo(xFatPrm.Rec_BELGE_SINIF_KODU, xFatPrm.Rec_BELGE_TIPI);
        xFatPrm.Rec_BelgeSB = tempTablo.rec_USTBILGI_TABLO;
        xFatPrm.Rec_BelgeHR = tempTablo.rec_KALEMBILGI_TABLO;
        xFatPrm.Rec_BelgeViewSB = tempTablo.rec_USTBILGI_VIEW;
        xFatPrm.Rec_BelgeViewHR = tempTablo.rec_KALEMBILGI_VIEW;


        // Yes/no columns are stored as characters, and each flag is true only when StrToChar
        // yields 'E'. The tevkifat flag also needs Rec_TEVKIFAT_UYGULAMASI_VARMI of genelPrm.
        xFatPrm.Rec_KARSIT_INCELEME = ( StrToChar(q1.FieldByName("KARSIT_INCELEME").AsString(),'H') ==  'E' );
        xFatPrm.Rec_KDV_HESAPLANSIN = ( StrToChar(q1.FieldByName("KDV_HESAPLANSIN").AsString(),'H') ==  'E' );
        xFatPrm.Rec_TEVKIFATLI_MI = ( (genelPrm.Rec_TEVKIFAT_UYGULAMASI_VARMI ) && ( StrToChar(q1.FieldByName("TEVKIFATLI_MI").AsString(),'H') ==  'E' ) );
        xFatPrm.Rec_OTOMATIK_NUMARA = ( StrToChar(q1.FieldByName("OTOMATIK_NUMARA").AsString(),'H') ==  'E' );
        // Type 55 is always auto-numbered, whatever OTOMATIK_NUMARA holds. This line must follow
        // the read above so that it overrides it.
        if (xFatPrm.Rec_BELGE_TIPI == 55) { xFatPrm.Rec_OTOMATIK_NUMARA = true; }
        xFatPrm.Rec_BELGEADI = q1.FieldByName("BELGE_ADI").AsString();

        // The first query is closed before the same q1 object is handed to ParamGenelAyar together
        // with the "FAT" key.
        q1.Close();

        // belge tipine ait genel ayar parametreleri..
        val q2 = ParamGenelAyar(q1, "FAT" + belgeTipi );
        // Any exception in this settings block stops the remaining reads at that point. The
        // exception is swallowed, q2 is closed in finally, and the function still returns true.
        try{
            xFatPrm.Rec_OTONUM_ESKI_NO_GIRILIR_MI = ( StrToChar(q2.ValueByParam("OTONUM_ESKI_NO_GIRILIR_MI").AsString(),'H') ==  'E' );
            // Both depot flags count only when the general depot application flag in genelPrm is
            // on; with that flag off, both are false.
            xFatPrm.Rec_GENEL_DEPO_KODU = ( (genelPrm.Rec_DEPO_UYGULAMASI ) && ( StrToChar(q2.ValueByParam("GENEL_DEPO_KODU").AsString(),'H') ==  'E' ) );
            xFatPrm.Rec_DEPO_KODU_SORULSUN = ( (genelPrm.Rec_DEPO_UYGULAMASI ) && ( StrToChar(q2.ValueByParam("DEPO_KODU").AsString(),'H') ==  'E' ) );

            // With the general depot flag on, the depot code is always asked, whatever the
            // DEPO_KODU setting holds.
            if (genelPrm.Rec_DEPO_UYGULAMASI) {
                xFatPrm.Rec_DEPO_KODU_SORULSUN = true;
            }

            xFatPrm.Rec_DEPO_HUCRE_SOR = ( StrToChar(q2.ValueByParam("DEPO_HUCRE_SOR").AsString(),'H') ==  'E' );
            xFatPrm.Rec_DEPO_BAKIYE_GOSTER = ( StrToChar(q2.ValueByParam("DEPO_BAKIYE_GOSTER").AsString(),'H') ==  'E'  );
            // Several settings are kept as the raw character rather than compared to 'E'. Readers
            // of TFatParam therefore see the stored letter itself.
            xFatPrm.Rec_OLCU_BR = StrToChar(q2.ValueByParam("Olcu_Br").AsString(),'H');
            xFatPrm.Rec_CEVRIM_DEGERI = StrToChar(q2.ValueByParam("CEVRIM_DEGERI").AsString(),'H');
            xFatPrm.Rec_MALFISK = StrToChar(q2.ValueByParam("MALFISK").AsString(),'H');
            xFatPrm.Rec_SATRISK1 = StrToChar(q2.ValueByParam("SATRISK1").AsString(),'H');
            xFatPrm.Rec_SATRISK2 = StrToChar(q2.ValueByParam("SATRISK2").AsString(),'H');
            xFatPrm.Rec_SATRISK3 = StrToChar(q2.ValueByParam("SATRISK3").AsString(),'H');
            xFatPrm.Rec_SATRISK4 = StrToChar(q2.ValueByParam("SATRISK4").AsString(),'H');
            // Unlike its neighbours, SATIRDA_KDV_ORANI_SOR is read with 'E' as the second
            // StrToChar argument.
            xFatPrm.Rec_SATIRDA_KDV_ORANI_SOR = ( StrToChar(q2.ValueByParam("SATIRDA_KDV_ORANI_SOR").AsString(),'E') ==  'E' );
            xFatPrm.Rec_SATIR_KDV_STOK_KDV_KONTROL_ETME = ( StrToChar(q2.ValueByParam("SATIR_KDV_STOK_KDV_KONTROL_ETME").AsString(),'H') ==  'E' );
            xFatPrm.Rec_VADE_GUN = StrToChar(q2.ValueByParam("VADE_GUN").AsString(),'H');
            xFatPrm.Rec_STOK_NF = StrToChar(q2.ValueByParam("STOK_NF").AsString(),'H');
            xFatPrm.Rec_SATIR_ACIKLAMA = StrToChar(q2.ValueByParam("SATIR_ACIKLAMA").AsString(),'H');
            xFatPrm.Rec_STOK_ACIKLAMA = StrToChar(q2.ValueByParam("STOK_ACIKLAMA").AsString(),'H');
            xFatPrm.Rec_TUTARDAN_FIYATA = StrToChar(q2.ValueByParam("TUTARDAN_FIYATA").AsString(),'H');
            xFatPrm.Rec_FIYAT_KODU = q2.ValueByParam("FIYAT_KODU").AsFloat();

            System.out.println("rec- rec- rec - \n" + xFatPrm.Rec_FIYAT_KODU );
            // A price code of zero or below becomes 1.0, so the stored code is never below 1.0.
            if (xFatPrm.Rec_FIYAT_KODU<=0) { xFatPrm.Rec_FIYAT_KODU = 1.0;  }
            System.out.println("rec- rec- rec - \n" + xFatPrm.Rec_FIYAT_KODU );

            // The second StrToChar argument for FIYAT_YERI depends on type and direction. For
            // types 11, 12, 57 and 58, GCKOD 'C' uses 'A' and 'G' uses 'S'; every other type swaps
            // the pair. A GCKOD other than 'C' or 'G' leaves Rec_FIYAT_YERI unchanged.
            if (xFatPrm.Rec_BELGE_TIPI == 11 || xFatPrm.Rec_BELGE_TIPI == 12 || xFatPrm.Rec_BELGE_TIPI == 57 || xFatPrm.Rec_BELGE_TIPI == 58) {
                    when (xFatPrm.Rec_GCKOD) {
                        'C' ->
                            xFatPrm.Rec_FIYAT_YERI = StrToChar(q2.ValueByParam("FIYAT_YERI").AsString(),'A');
                        'G' ->
                            xFatPrm.Rec_FIYAT_YERI = StrToChar(q2.ValueByParam("FIYAT_YERI").AsString(),'S');
                    }
            }
            else {
                    when (xFatPrm.Rec_GCKOD) {
                        'C' ->
                            xFatPrm.Rec_FIYAT_YERI = StrToChar(q2.ValueByParam("FIYAT_YERI").AsString(),'S');
                        'G' ->
                            xFatPrm.Rec_FIYAT_YERI = StrToChar(q2.ValueByParam("FIYAT_YERI").AsString(),'A');
                    }
            }


            xFatPrm.Rec_BELGE_EKNOT_ACIKLAMA_SOR = ( StrToChar(q2.ValueByParam("BELGE_EKNOT_ACIKLAMA_SOR").AsString(),'H') == 'E'  );
            xFatPrm.Rec_DETAYLI_KDVBILGISI = StrToChar(q2.ValueByParam("DETAYLI_KDVBILGISI").AsString(),'H');
            xFatPrm.Rec_FATURA_ISKONTO_SOR = StrToChar(q2.ValueByParam("FATURA_ISKONTO_SOR").AsString(),'H');
            // True when any of the four line discounts, the free-goods setting or the footer
            // discount setting is 'E'. This line must stay after all six reads above.
            xFatPrm.Rec_ISKONTO_VARMI = ((xFatPrm.Rec_SATRISK1 == 'E' ) || (xFatPrm.Rec_SATRISK2 == 'E' ) || (xFatPrm.Rec_SATRISK3 == 'E' ) || (xFatPrm.Rec_SATRISK4 == 'E' ) || (xFatPrm.Rec_MALFISK == 'E' ) || (xFatPrm.Rec_FATURA_ISKONTO_SOR == 'E' ) );
            xFatPrm.Rec_VADE_TARIHI_DEGISTIRILSIN = StrToChar(q2.ValueByParam("VADE_TARIHI_DEGISTIRILSIN").AsString(),'H');
            xFatPrm.Rec_VADE_TARIHI_SORULSUN_MU = StrToChar(q2.ValueByParam("VADE_TARIHI_SORULSUN_MU").AsString(),'H');
            xFatPrm.Rec_FIYAT_KODLARI_SORULSUNMU = StrToChar(q2.ValueByParam("FIYAT_KODLARI_SORULSUNMU").AsString(),'H');
            xFatPrm.Rec_BELGE_KODU_SORULSUNMU = StrToChar(q2.ValueByParam("BELGE_KODU_SORULSUNMU").AsString(),'H');
            // Fixed to 'H'; no VADELERE_BOLUNSUN setting is read.
            xFatPrm.Rec_VADELERE_BOLUNSUN = 'H';
            xFatPrm.Rec_GENELDE_KDV_DAHILMI = StrToChar(q2.ValueByParam("GENELDE_KDV_DAHILMI").AsString(),'H');
            xFatPrm.Rec_DETAY_TIPI_SORULSUN = ( StrToChar(q2.ValueByParam("DETAY_TIPI_SORULSUN").AsString(),'H') == 'E' );
            xFatPrm.Rec_FATURA_TIPI_SORULSUN = ( StrToChar(q2.ValueByParam("FATURA_TIPI_SORULSUN").AsString(),'H') == 'E' );
            // Type 23 reads FIKTIF_KALEM with 'E' as the second StrToChar argument and every other
            // type uses 'H'. The same pattern follows for TAKIP_NO (types 71 and 73) and
            // TEKLIF_BILGI_SORULSUN (type 31).
            if (xFatPrm.Rec_BELGE_TIPI==23) {
                xFatPrm.Rec_FIKTIF_KALEM = ( StrToChar(q2.ValueByParam("FIKTIF_KALEM").AsString(),'E') == 'E'  );
            }
            else {
                xFatPrm.Rec_FIKTIF_KALEM = ( StrToChar(q2.ValueByParam("FIKTIF_KALEM").AsString(),'H') == 'E'  );
            }
            if (xFatPrm.Rec_BELGE_TIPI == 71 || xFatPrm.Rec_BELGE_TIPI == 73) {
                xFatPrm.Rec_TAKIP_NO = ( StrToChar(q2.ValueByParam("TAKIP_NO").AsString(),'E') == 'E'  );
            }
            else {
                xFatPrm.Rec_TAKIP_NO = ( StrToChar(q2.ValueByParam("TAKIP_NO").AsString(),'H') == 'E'  );
            }

            xFatPrm.Rec_MALIYET_GORULEBILIR = StrToChar(q2.ValueByParam("MALIYET_GORULEBILIR").AsString(),'H');
            xFatPrm.Rec_MALIYET_FIYAT_KODU = q2.ValueByParam("MALIYET_FIYAT_KODU").AsInteger();
            xFatPrm.Rec_SATIRDA_NET_TUTAR_GOSTER = StrToChar(q2.ValueByParam("SATIRDA_NET_TUTAR_GOSTER").AsString(),'H');
            if (xFatPrm.Rec_BELGE_TIPI==31) {
                xFatPrm.Rec_TEKLIF_BILGI_SORULSUN = StrToChar(q2.ValueByParam("TEKLIF_BILGI_SORULSUN").AsString(),'E');
            }
            else {
                xFatPrm.Rec_TEKLIF_BILGI_SORULSUN = StrToChar(q2.ValueByParam("TEKLIF_BILGI_SORULSUN").AsString(),'H');
            }

            xFatPrm.Rec_KONFIGURASYON_UYGULA = StrToChar(q2.ValueByParam("KONFIGURASYON_UYGULA").AsString(),'H');
            xFatPrm.Rec_KONFIGURASYON_GRUP_FIELD = q2.ValueByParam("KONFIGURASYON_GRUP_FIELD").AsString();
            if (xFatPrm.Rec_KONFIGURASYON_GRUP_FIELD.isEmpty()) { xFatPrm.Rec_KONFIGURASYON_GRUP_FIELD = "GRUP_KODU"; } //Default..

            xFatPrm.Rec_PROFORMA_TARIHI_SOR = ( StrToChar(q2.ValueByParam("PROFORMA_TARIHI_SOR").AsString(),'H') ==  'E' );

            xFatPrm.Rec_BAGLANTIDAN_GELEN_DEGISIR = ( StrToChar(q2.ValueByParam("BAGLANTIDAN_GELEN_DEGISIR").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIRDA_BAGLANTI_SOR = StrToChar(q2.ValueByParam("SATIRDA_BAGLANTI_SOR").AsString(),'H');
            xFatPrm.Rec_SATIRDA_BAGLANTI_SIPARIS_EK_SAHALAR = q2.ValueByParam("SATIRDA_BAGLANTI_SIPARIS_EK_SAHALAR").AsText();
            xFatPrm.Rec_SATIRDA_BAGLANTI_TEKLIF_EK_SAHALAR = q2.ValueByParam("SATIRDA_BAGLANTI_TEKLIF_EK_SAHALAR").AsText();
            xFatPrm.Rec_SATIRDA_BAGLANTI_TALEP_EK_SAHALAR = q2.ValueByParam("SATIRDA_BAGLANTI_TALEP_EK_SAHALAR").AsText();
            xFatPrm.Rec_SATIRDA_BAGLANTI_EVRAKNO_GOSTER = ( StrToChar(q2.ValueByParam("SATIRDA_BAGLANTI_EVRAKNO_GOSTER").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIRDA_BAGLANTI_ZORUNLU = ( StrToChar(q2.ValueByParam("SATIRDA_BAGLANTI_ZORUNLU").AsString(),'H') ==  'E' );
            xFatPrm.Rec_TESLIM_BILGISI_SOR = StrToChar(q2.ValueByParam("TESLIM_BILGISI_SOR").AsString(),'H');
            xFatPrm.Rec_BAGLANTI_FAZLA_TESLIMAT = StrToChar(q2.ValueByParam("BAGLANTI_FAZLA_TESLIMAT").AsString(),'H');

            // The second argument depends on the class: codes 1 and 10 use 'E', and every other
            // class uses 'H'.
            if ( ((xFatPrm.Rec_BELGE_SINIF_KODU==1)) || ((xFatPrm.Rec_BELGE_SINIF_KODU==10)) ) {
                xFatPrm.Rec_CARIYE_ISLENSIN_MI = StrToChar(q2.ValueByParam("CARIYE_ISLENSIN_MI").AsString(),'E'); //varsayılan evet olacak..
            }
            else{
                xFatPrm.Rec_CARIYE_ISLENSIN_MI = StrToChar(q2.ValueByParam("CARIYE_ISLENSIN_MI").AsString(),'H');
            }

            // The connection source table follows the class: 1, 5, 7, 9 and 10 give TBLSIPARHR, 2
            // gives TBLTEKLIFHR, and any other class leaves Rec_BAGLANTI_KAYNAKTABLO as it was.
            when (xFatPrm.Rec_BELGE_SINIF_KODU) {
                1 ->
                    xFatPrm.Rec_BAGLANTI_KAYNAKTABLO="TBLSIPARHR";
                2 ->
                    xFatPrm.Rec_BAGLANTI_KAYNAKTABLO="TBLTEKLIFHR";
                5, 7, 9, 10 ->
                    xFatPrm.Rec_BAGLANTI_KAYNAKTABLO="TBLSIPARHR";
            }

            // TUTAR_KASAYA_ISLENSIN_MI gets 'X' as the second argument only when the detail type
            // is asked and the class is 1 or 10; every other case uses 'H'. DETAY_TIPI_SORULSUN is
            // read earlier, so that order must be kept.
            if ((xFatPrm.Rec_DETAY_TIPI_SORULSUN)) {
                if ( ((xFatPrm.Rec_BELGE_SINIF_KODU==1)) || ((xFatPrm.Rec_BELGE_SINIF_KODU==10)) ) {
                    xFatPrm.Rec_TUTAR_KASAYA_ISLENSIN_MI = StrToChar(q2.ValueByParam("TUTAR_KASAYA_ISLENSIN_MI").AsString(),'X');
                }
                else {   // diğer belge sınıfları..
                    xFatPrm.Rec_TUTAR_KASAYA_ISLENSIN_MI = StrToChar(q2.ValueByParam("TUTAR_KASAYA_ISLENSIN_MI").AsString(),'H');
                }
            }
            else {
                xFatPrm.Rec_TUTAR_KASAYA_ISLENSIN_MI = StrToChar(q2.ValueByParam("TUTAR_KASAYA_ISLENSIN_MI").AsString(),'H');
            }


            xFatPrm.Rec_KASA_KODU = q2.ValueByParam("KASA_KODU").AsString();
            xFatPrm.Rec_MIKTAR_ICIN_ONDEGER = q2.ValueByParam("MIKTAR_ICIN_ONDEGER").AsFloat();
            xFatPrm.Rec_TEKRAR_EDEN_STOKKONTROL = StrToChar(q2.ValueByParam("TEKRAR_EDEN_STOKKONTROL").AsString(),'H');
            System.out.println("Rec_TEKRAR_EDEN_STOKKONTROL " + xFatPrm.Rec_TEKRAR_EDEN_STOKKONTROL );

            xFatPrm.Rec_TEKRAR_EDEN_STOKBULUNSUN = ( StrToChar(q2.ValueByParam("TEKRAR_EDEN_STOKBULUNSUN").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIRDA_FIYAT_KODU = StrToChar(q2.ValueByParam("SATIRDA_FIYAT_KODU").AsString(),'H');
            xFatPrm.Rec_GCADET = StrToChar(q2.ValueByParam("GCADET").AsString(),'H') ;
            xFatPrm.Rec_ADET_BASLIK = q2.ValueByParam("ADET_BASLIK").AsString();
            // Empty caption settings fall back to fixed Turkish captions, here and for the text,
            // line-note, quantity and arrival captions below.
            if (xFatPrm.Rec_ADET_BASLIK.isEmpty()) { xFatPrm.Rec_ADET_BASLIK = "Adet"; }; //var saysı..

            xFatPrm.Rec_BELGE_SIRASI = q2.ValueByParam("BELGE_SIRASI").AsString() ;
            xFatPrm.Rec_BELGE_KALEM_SIRASI = q2.ValueByParam("BELGE_KALEM_SIRASI").AsString() ;

            xFatPrm.Rec_PLASIYER_TAKIBI = StrToChar(q2.ValueByParam("PLASIYER_TAKIBI").AsString(),'H') ;
            // When plasiyer application is 'H' in genelPrm, plasiyer tracking is forced off
            // whatever the setting says. The line-level plasiyer question further down gets the
            // same override.
            if (genelPrm.Rec_PLASIYER_UYGULAMASI=='H') {
                xFatPrm.Rec_PLASIYER_TAKIBI='H';
            }

            xFatPrm.Rec_SERI_SORULSUNMU = StrToChar(q2.ValueByParam("SERI_SORULSUNMU").AsString(),'H');

            // Class 9 reads EKSI_BAKIYEDEISLEM with 'I' as the second argument, and every other
            // class uses 'K'.
            if (xFatPrm.Rec_BELGE_SINIF_KODU==9) {
                xFatPrm.Rec_EKSI_BAKIYEDEISLEM = StrToChar(q2.ValueByParam("EKSI_BAKIYEDEISLEM").AsString(),'I');
            }
            else {
                xFatPrm.Rec_EKSI_BAKIYEDEISLEM = StrToChar(q2.ValueByParam("EKSI_BAKIYEDEISLEM").AsString(),'K');
            }

            xFatPrm.Rec_ALTFIYATKONTROLVARMI = StrToChar(q2.ValueByParam("ALTFIYATKONTROL").AsString(),'H');
            xFatPrm.Rec_ALTFIYAT = q2.ValueByParam("ALTFIYAT").AsString();
            xFatPrm.Rec_USTFIYATKONTROLVARMI = StrToChar(q2.ValueByParam("USTFIYATKONTROL").AsString(),'H');
            xFatPrm.Rec_USTFIYAT = q2.ValueByParam("USTFIYAT").AsString();
            xFatPrm.Rec_BELGE_UYGULAMASI = StrToChar(q2.ValueByParam("BELGE_UYGULAMASI").AsString(),'H');
            xFatPrm.Rec_FIYAT_TUTAR_SORULMASIN = StrToChar(q2.ValueByParam("FIYAT_TUTAR_SORULMASIN").AsString(),'H');

            xFatPrm.Rec_METIN_ACIKLAMA_SORULSUN = StrToChar(q2.ValueByParam("METIN_ACIKLAMA_SORULSUN").AsString(),'H');
            xFatPrm.Rec_METIN_ACIKLAMA_BASLIK = q2.ValueByParam("METIN_ACIKLAMA_BASLIK").AsString();
            if (xFatPrm.Rec_METIN_ACIKLAMA_BASLIK.isEmpty()) { xFatPrm.Rec_METIN_ACIKLAMA_BASLIK = "Belge Metin Açıklamaları"; }; //var saysı..

            xFatPrm.Rec_MIKTAR_BASLIK = q2.ValueByParam("MIKTAR_BASLIK").AsString();
            xFatPrm.Rec_SATIR_ACIKLAMA_BASLIK = q2.ValueByParam("SATIR_ACIKLAMA_BASLIK").AsString();
            if (xFatPrm.Rec_SATIR_ACIKLAMA_BASLIK.isEmpty()) { xFatPrm.Rec_SATIR_ACIKLAMA_BASLIK = "Satır Açıklaması"; }; //var saysı..
            if (xFatPrm.Rec_MIKTAR_BASLIK.isEmpty()) { xFatPrm.Rec_MIKTAR_BASLIK = "Miktar"; }; //var saysı..

            xFatPrm.Rec_GELIS_SEKLI_SORULSUN = StrToChar(q2.ValueByParam("GELIS_SEKLI_SORULSUN").AsString(),'H');
            xFatPrm.Rec_GELIS_SEKLI_BASLIK = q2.ValueByParam("GELIS_SEKLI_BASLIK").AsString();
            if (xFatPrm.Rec_GELIS_SEKLI_BASLIK.isEmpty()) { xFatPrm.Rec_GELIS_SEKLI_BASLIK="Geliş Şekli"; }; //var saysı..

            xFatPrm.Rec_CARI_OZET_BILGI_GOSTER = StrToChar(q2.ValueByParam("CARI_OZET_BILGI_GOSTER").AsString(),'H');

            // Unlike its neighbours, this value is stored as a String, the one-character text of
            // the StrToChar result.
            xFatPrm.Rec_ACIKLAMA_KONTROL = StrToChar(q2.ValueByParam("ACIKLAMA_KONTROL").AsString(),'H').toString();//default: hayır olsun..
            xFatPrm.Rec_TESLIM_CARI_KOD_SOR = StrToChar(q2.ValueByParam("TESLIM_CARI_KOD_SOR").AsString(),'H');
            xFatPrm.Rec_TESLIM_CARI_ISIM_SOR= StrToChar(q2.ValueByParam("TESLIM_CARI_ISIM_SOR").AsString(),'H');
            // Asking for the delivery account code also forces asking for its name.
            if (xFatPrm.Rec_TESLIM_CARI_KOD_SOR=='E') { xFatPrm.Rec_TESLIM_CARI_ISIM_SOR='E'; }
            xFatPrm.Rec_SERI_GC_KONTROL = StrToChar(q2.ValueByParam("SERI_GC_KONTROL").AsString(),'H');


            xFatPrm.Rec_OLCU_MIKTAR_SOR_1 = ( StrToChar(q2.ValueByParam("OLCU_MIKTAR_SOR_1").AsString(),'H') ==  'E' );
            xFatPrm.Rec_OLCU_MIKTAR_SOR_2 = ( StrToChar(q2.ValueByParam("OLCU_MIKTAR_SOR_2").AsString(),'H') ==  'E' );
            xFatPrm.Rec_OLCU_MIKTAR_SOR_3 = ( StrToChar(q2.ValueByParam("OLCU_MIKTAR_SOR_3").AsString(),'H') ==  'E' );
            xFatPrm.Rec_TRANSFER_KARSIDA_ONAYLANSIN = ( StrToChar(q2.ValueByParam("TRANSFER_KARSIDA_ONAYLANSIN").AsString(),'H') ==  'E' );
            // Always true; no setting is read for it.
            xFatPrm.Rec_IRSALIYE_SAKLANSIN = true;

            xFatPrm.Rec_BELGETUTAR_LISTEDE_GELSIN = ( StrToChar(q2.ValueByParam("BELGETUTAR_LISTEDE_GELSIN").AsString(),'H') ==  'E' );
            xFatPrm.Rec_TUTAR_VADEGUN_PARCALA = ( StrToChar(q2.ValueByParam("TUTAR_VADEGUN_PARCALA").AsString(),'H') ==  'E' );
            xFatPrm.Rec_TUTAR_PROJE_KODU_PARCALA = ( StrToChar(q2.ValueByParam("TUTAR_PROJE_KODU_PARCALA").AsString(),'H') ==  'E' );
            xFatPrm.Rec_TUTAR_STOK_KODU_PARCALA = ( StrToChar(q2.ValueByParam("TUTAR_STOK_KODU_PARCALA").AsString(),'H') ==  'E' );
            xFatPrm.Rec_TUTAR_CARI_KIRILIM_ONAY = ( StrToChar(q2.ValueByParam("TUTAR_CARI_KIRILIM_ONAY").AsString(),'H') ==  'E' );

            xFatPrm.Rec_HIZMET_GIDERI_UYGULAMASI = ( StrToChar(q2.ValueByParam("HIZMET_GIDERI_UYGULAMASI").AsString(),'H') ==  'E' );
            xFatPrm.Rec_STOK_VERGI_UYGULAMASI = ( StrToChar(q2.ValueByParam("STOK_VERGI_UYGULAMASI").AsString(),'H') ==  'E' );
            xFatPrm.Rec_ALT_ISK_HIZMET_GIDERE_UYGULANSIN = ( StrToChar(q2.ValueByParam("ALT_ISK_HIZMET_GIDERE_UYGULANSIN").AsString(),'H') ==  'E' );
            xFatPrm.Rec_ALT_ISK_VERGI_STOKTA_UYGULANSIN = ( StrToChar(q2.ValueByParam("ALT_ISK_VERGI_STOKTA_UYGULANSIN").AsString(),'H') ==  'E' );

            // Currency settings are read only when genelPrm enables currency. Otherwise three
            // flags are forced false and the detail character is set to 'H'.
            if (genelPrm.Rec_DOVIZ_UYGULAMASI) { //Döviz Genel Ayar Uygulanıyorsa.. True ise
                xFatPrm.Rec_DOVIZLI_MI = ( StrToChar(q2.ValueByParam("DOVIZLI_MI").AsString(),'H') ==  'E' );
                xFatPrm.Rec_SATIRDA_DOVIZ_SOR = ( StrToChar(q2.ValueByParam("SATIRDA_DOVIZ_SOR").AsString(),'H') ==  'E' );
                xFatPrm.Rec_SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS = ( StrToChar(q2.ValueByParam("SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS").AsString(),'H') ==  'E' );
                // Allowing a different currency type per line implies asking for the currency on
                // the line.
                if (xFatPrm.Rec_SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS) { xFatPrm.Rec_SATIRDA_DOVIZ_SOR=true; }

                xFatPrm.Rec_DOVIZ_DETAY_GOSTER = StrToChar(q2.ValueByParam("DOVIZ_DETAY_GOSTER").AsString(),'H');
                xFatPrm.Rec_DOVIZTUTAR_CARIDE_PARCALI = ( StrToChar(q2.ValueByParam("DOVIZTUTAR_CARIDE_PARCALI").AsString(),'H') ==  'E' );
            }
            else {
                xFatPrm.Rec_DOVIZLI_MI = false;
                xFatPrm.Rec_SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS = false;
                xFatPrm.Rec_SATIRDA_DOVIZ_SOR = false;
                xFatPrm.Rec_DOVIZ_DETAY_GOSTER = 'H';
            }

            xFatPrm.Rec_ALIS_FIYAT_GUNCELLE = ( StrToChar(q2.ValueByParam("ALIS_FIYAT_GUNCELLE") .AsString(), 'H') ==  'E' );
            xFatPrm.Rec_SATIS_FIYAT_GUNCELLE = ( StrToChar(q2.ValueByParam("SATIS_FIYAT_GUNCELLE").AsString(), 'H') ==  'E' );
            xFatPrm.Rec_BELGEDE_GUNCELLE_FIYAT_KODU = q2.ValueByParam("BELGEDE_GUNCELLE_FIYAT_KODU").AsInteger();
            xFatPrm.Rec_FIYAT_FARKI_UYGULAMASI = ( StrToChar(q2.ValueByParam("FIYAT_FARKI_UYGULAMASI") .AsString(), 'H') ==  'E' );

            xFatPrm.Rec_SON_ISLEM_FIYATLARI = StrToChar(q2.ValueByParam("SON_ISLEM_FIYATLARI").AsString(),'G');
            xFatPrm.Rec_SON_KAC_ISLEM_FIYATI = q2.ValueByParam("SON_KAC_ISLEM_FIYATI").AsInteger() ;
            // A zero count of last-transaction prices becomes 3.
            if (xFatPrm.Rec_SON_KAC_ISLEM_FIYATI==0) {xFatPrm.Rec_SON_KAC_ISLEM_FIYATI=3; }
            xFatPrm.Rec_SON_ISLEM_FIYATLARI_CARININ = ( StrToChar(q2.ValueByParam("SON_ISLEM_FIYATLARI_CARININ").AsString(),'H') ==  'E' );


            xFatPrm.Rec_SON_ISLEM_FIYATLARI_YOKSAONER = ( StrToChar(q2.ValueByParam("SON_ISLEM_FIYATLARI_YOKSAONER").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SON_ISLEM_ONCEKI_YIL_DAHIL = ( StrToChar(q2.ValueByParam("SON_ISLEM_ONCEKI_YIL_DAHIL").AsString(),'H') ==  'E' );

            xFatPrm.Rec_KALEM_STOK_ADI_DEGISIRMI = ( StrToChar(q2.ValueByParam("KALEM_STOK_ADI_DEGISIRMI").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SUBELERE_GORE_SIPARIS_ONER = ( StrToChar(q2.ValueByParam("SUBELERE_GORE_SIPARIS_ONER").AsString(),'H') ==  'E' );

            xFatPrm.Rec_KALEMDE_HIZLI_GIRIS = ( StrToChar(q2.ValueByParam("KALEMDE_HIZLI_GIRIS").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIR_PLASIYER_SOR = ( StrToChar(q2.ValueByParam("SATIR_PLASIYER_SOR").AsString(),'H') ==  'E' ); //Satırda Plasiyer Sorulsun..
            if (genelPrm.Rec_PLASIYER_UYGULAMASI=='H') {
                xFatPrm.Rec_SATIR_PLASIYER_SOR=false;
            }
            xFatPrm.Rec_SUBE_CARIDE_KARSI_KAYIT = ( StrToChar(q2.ValueByParam("SUBE_CARIDE_KARSI_KAYIT").AsString(),'H') ==  'E' );
            xFatPrm.Rec_ISK_TIP1_SOR = ( StrToChar(q2.ValueByParam("ISK_TIP1_SOR").AsString(),'H') ==  'E' );
            xFatPrm.Rec_ISK_TIP2_SOR = ( StrToChar(q2.ValueByParam("ISK_TIP2_SOR").AsString(),'H') ==  'E' );
            xFatPrm.Rec_ISK_TIP3_SOR = ( StrToChar(q2.ValueByParam("ISK_TIP3_SOR").AsString(),'H') ==  'E' );
            xFatPrm.Rec_ISK_TIP4_SOR = ( StrToChar(q2.ValueByParam("ISK_TIP4_SOR").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGE_KOD_SOR_1 = ( StrToChar(q2.ValueByParam("BELGE_KOD_SOR_1").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGE_KOD_SOR_2 = ( StrToChar(q2.ValueByParam("BELGE_KOD_SOR_2").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGE_KOD_SOR_3 = ( StrToChar(q2.ValueByParam("BELGE_KOD_SOR_3").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGE_KOD_SOR_4 = ( StrToChar(q2.ValueByParam("BELGE_KOD_SOR_4").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGE_KOD_SOR_5 = ( StrToChar(q2.ValueByParam("BELGE_KOD_SOR_5").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGE_KODLARINI_LISTEYE_EKLE = ( StrToChar(q2.ValueByParam("BELGE_KODLARINI_LISTEYE_EKLE").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGE_KOD_BASLIK_1 = q2.ValueByParam("BELGE_KOD_BASLIK_1").AsString();
            xFatPrm.Rec_BELGE_KOD_BASLIK_2 = q2.ValueByParam("BELGE_KOD_BASLIK_2").AsString();
            xFatPrm.Rec_BELGE_KOD_BASLIK_3 = q2.ValueByParam("BELGE_KOD_BASLIK_3").AsString();
            xFatPrm.Rec_BELGE_KOD_BASLIK_4 = q2.ValueByParam("BELGE_KOD_BASLIK_4").AsString();
            xFatPrm.Rec_BELGE_KOD_BASLIK_5 = q2.ValueByParam("BELGE_KOD_BASLIK_5").AsString();
            xFatPrm.Rec_SATIR_KOD_SOR_1 = ( StrToChar(q2.ValueByParam("SATIR_KOD_SOR_1").AsString(),'H') ==  'E' );
            System.out.println("<----->"+xFatPrm.Rec_SATIR_KOD_SOR_1);
            xFatPrm.Rec_SATIR_KOD_SOR_2 = ( StrToChar(q2.ValueByParam("SATIR_KOD_SOR_2").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIR_KOD_SOR_3 = ( StrToChar(q2.ValueByParam("SATIR_KOD_SOR_3").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIR_KOD_BASLIK_1 = q2.ValueByParam("SATIR_KOD_BASLIK_1").AsString();
            xFatPrm.Rec_SATIR_KOD_BASLIK_2 = q2.ValueByParam("SATIR_KOD_BASLIK_2").AsString();
            xFatPrm.Rec_SATIR_KOD_BASLIK_3 = q2.ValueByParam("SATIR_KOD_BASLIK_3").AsString();
            xFatPrm.Rec_SATIR_TUTAR_SOR_1 = ( StrToChar(q2.ValueByParam("SATIR_TUTAR_SOR_1").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIR_TUTAR_SOR_2 = ( StrToChar(q2.ValueByParam("SATIR_TUTAR_SOR_2").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIR_TUTAR_SOR_3 = ( StrToChar(q2.ValueByParam("SATIR_TUTAR_SOR_3").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIR_TUTAR_BASLIK_1 = q2.ValueByParam("SATIR_TUTAR_BASLIK_1").AsString();
            xFatPrm.Rec_SATIR_TUTAR_BASLIK_2 = q2.ValueByParam("SATIR_TUTAR_BASLIK_2").AsString();
            xFatPrm.Rec_SATIR_TUTAR_BASLIK_3 = q2.ValueByParam("SATIR_TUTAR_BASLIK_3").AsString();
            xFatPrm.Rec_ODEME_TIPI_SORULSUN = ( StrToChar(q2.ValueByParam("ODEME_TIPI_SORULSUN").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGE_INDIRILECEK_KDV_SOR = ( StrToChar(q2.ValueByParam("BELGE_INDIRILECEK_KDV_SOR").AsString(),'H') ==  'E' );
            xFatPrm.Rec_BELGEDE_DOVIZKUR_DEGISIRMI = ( StrToChar(q2.ValueByParam("BELGEDE_DOVIZKUR_DEGISIRMI").AsString(),'H') ==  'E'  );
            xFatPrm.Rec_AMBALAJ_TIPI_SORULSUN    = ( StrToChar(q2.ValueByParam("AMBALAJ_TIPI_SORULSUN").AsString(),'H') == 'E'  );
            // Set from the type alone: only type 45 removes converted documents from the list.
            xFatPrm.Rec_DONUSEN_BELGE_LISTEDEN_CIKAR    = (xFatPrm.Rec_BELGE_TIPI == 45);

            xFatPrm.Rec_BELGE_PAKETLEME_UYGULAMASI = ( StrToChar(q2.ValueByParam("BELGE_PAKETLEME_UYGULAMASI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_DISTIC_COKLU_ARAC = ( StrToChar(q2.ValueByParam("BELGE_DISTIC_COKLU_ARAC").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_DISTIC_PAKETBILGI_SERBEST = ( StrToChar(q2.ValueByParam("BELGE_DISTIC_PAKETBILGI_SERBEST").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_CEKILISTESI_UYGULAMASI = ( StrToChar(q2.ValueByParam("BELGE_CEKILISTESI_UYGULAMASI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_YURTICI_PAKETCEKI_SORMA = ( StrToChar(q2.ValueByParam("BELGE_YURTICI_PAKETCEKI_SORMA").AsString(),'H') == 'E'  );


            xFatPrm.Rec_BELGE_GRUPICI_AKTARIM_VARMI = ( StrToChar(q2.ValueByParam("BELGE_GRUPICI_AKTARIM_VARMI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_GRUPICI_AKTARIM_2_VARMI = ( StrToChar(q2.ValueByParam("BELGE_GRUPICI_AKTARIM_2_VARMI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_KURDEGISIKLIGI_OTOMATIK = ( StrToChar(q2.ValueByParam("KURDEGISIKLIGI_OTOMATIK").AsString(),'H') == 'E'  );
            xFatPrm.Rec_GRUP_SIRKETLER = q2.ValueByParam("GRUP_SIRKETLER").AsText();

            xFatPrm.Rec_BELGE_GRUPICI_KATSAYI_1 = q2.ValueByParam("BELGE_GRUPICI_KATSAYI_1").AsFloat();
            xFatPrm.Rec_BELGE_GRUPICI_KATSAYI_2 = q2.ValueByParam("BELGE_GRUPICI_KATSAYI_2").AsFloat();
            xFatPrm.Rec_BELGE_GRUPICI_KONTROL_KODU_1 = q2.ValueByParam("BELGE_GRUPICI_KONTROL_KODU_1").AsInteger();
            xFatPrm.Rec_BELGE_GRUPICI_KONTROL_KODU_2 = q2.ValueByParam("BELGE_GRUPICI_KONTROL_KODU_2").AsInteger();
            xFatPrm.Rec_BELGE_GRUPICI_DEPO_KODU_1 = q2.ValueByParam("BELGE_GRUPICI_DEPO_KODU_1").AsInteger();
            xFatPrm.Rec_BELGE_GRUPICI_DEPO_KODU_2 = q2.ValueByParam("BELGE_GRUPICI_DEPO_KODU_2").AsInteger();

            xFatPrm.Rec_BELGE_GRUPICI_FIKTIF_VARMI = ( StrToChar(q2.ValueByParam("BELGE_GRUPICI_FIKTIF_VARMI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_GRUPICI_BAGLANTI_VARMI = ( StrToChar(q2.ValueByParam("BELGE_GRUPICI_BAGLANTI_VARMI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_GENELTOPLAM_SIFIRSA_CARIYE_ISLE = ( StrToChar(q2.ValueByParam("GENELTOPLAM_SIFIRSA_CARIYE_ISLE").AsString(),'H') == 'E'  );
            xFatPrm.Rec_GENELTOPLAM_DUZELTME_VARMI = ( StrToChar(q2.ValueByParam("GENELTOPLAM_DUZELTME_VARMI").AsString(),'H') == 'E'  );

            xFatPrm.Rec_SATIR_TESLIM_TARIH_SOR = ( StrToChar(q2.ValueByParam("SATIR_TESLIM_TARIH_SOR").AsString(),'H') == 'E'  );
            // Classes 2, 3 and 4 read REVIZYON_TAKIBI_YAPILSIN with 'E' as the second argument;
            // other classes use 'H'.
            if ( (xFatPrm.Rec_BELGE_SINIF_KODU == 2) || (xFatPrm.Rec_BELGE_SINIF_KODU == 3) || (xFatPrm.Rec_BELGE_SINIF_KODU == 4) ) {
                xFatPrm.Rec_REVIZYON_TAKIBI_YAPILSIN = ( StrToChar(q2.ValueByParam("REVIZYON_TAKIBI_YAPILSIN").AsString(),'E') == 'E'  );
            }
            else {
                xFatPrm.Rec_REVIZYON_TAKIBI_YAPILSIN = ( StrToChar(q2.ValueByParam("REVIZYON_TAKIBI_YAPILSIN").AsString(),'H') == 'E'  );
            }

            xFatPrm.Rec_ISKONTO_DOVIZ_FIYATTAN = ( StrToChar(q2.ValueByParam("ISKONTO_DOVIZ_FIYATTAN").AsString(),'H') == 'E'  );
            xFatPrm.Rec_SATIRDA_MIKTARSIZ_STOK_GIRIS = ( StrToChar(q2.ValueByParam("SATIRDA_MIKTARSIZ_STOK_GIRIS").AsString(),'H') == 'E'  );
            xFatPrm.Rec_SATIRDA_TUTARSIZ_STOK_GIRIS = ( StrToChar(q2.ValueByParam("SATIRDA_TUTARSIZ_STOK_GIRIS").AsString(),'H') == 'E'  );

            xFatPrm.Rec_BELGE_KOPYALA_AKTIF = ( StrToChar(q2.ValueByParam("BELGE_KOPYALA_AKTIF").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_ISTISNA_UYGULAMASI = ( StrToChar(q2.ValueByParam("BELGE_ISTISNA_UYGULAMASI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_KDV_ISTISNA_SORULSUN = ( StrToChar(q2.ValueByParam("BELGE_KDV_ISTISNA_SORULSUN").AsString(),'H') == 'E'  );
            xFatPrm.Rec_ONERILECEK_DOVIZ_TURU = StrToChar(q2.ValueByParam("ONERILECEK_DOVIZ_TURU").AsString(),'A');
            xFatPrm.Rec_OIV_HESAPLANSIN = ( (genelPrm.Rec_OIV_UYGULAMASI_VARMI) && (StrToChar(q2.ValueByParam("OIV_HESAPLANSIN").AsString(),'H') == 'E')  );
            xFatPrm.Rec_OTV_HESAPLANSIN = ( (genelPrm.Rec_OTV_UYGULAMASI_VARMI) && (StrToChar(q2.ValueByParam("OTV_HESAPLANSIN").AsString(),'H') == 'E')  );
            xFatPrm.Rec_CEVRIMVARSA_MIKTAR_OLSUN = (( xFatPrm.Rec_GCKOD == 'G') && (StrToChar(q2.ValueByParam("CEVRIMVARSA_MIKTAR_OLSUN").AsString(),'H') == 'E'));
            xFatPrm.Rec_FIKTIFKALEM_TUTARSIZ_GIRILSIN = ( StrToChar(q2.ValueByParam("FIKTIFKALEM_TUTARSIZ_GIRILSIN").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_ALTCARI_UYGULAMASI = ( StrToChar(q2.ValueByParam("BELGE_ALTCARI_UYGULAMASI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_VADE_TARIHI_DONUSUMDE_SORULSUN = ( StrToChar(q2.ValueByParam("VADE_TARIHI_DONUSUMDE_SORULSUN").AsString(),'H') == 'E'  );
            xFatPrm.Rec_SIPARIS_EKSIK_TESLIM = false;
            xFatPrm.Rec_BELGE_REHBER_EK_SAHA = q2.ValueByParam("BELGE_REHBER_EK_SAHA").AsText() ;
            xFatPrm.Rec_TALEP_SECIM_TUM_CARILER = ( StrToChar(q2.ValueByParam("TALEP_SECIM_TUM_CARILER").AsString(),'H') == 'E'  );
            xFatPrm.Rec_TEKLIF_SECIM_TUM_CARILER = ( StrToChar(q2.ValueByParam("TEKLIF_SECIM_TUM_CARILER").AsString(),'H') == 'E'  );
            xFatPrm.Rec_MALFISK_SONRADAN_HESAPLA = ( StrToChar(q2.ValueByParam("MALFISK_SONRADAN_HESAPLA").AsString(),'H') == 'E'  );
            xFatPrm.Rec_SOZLESME_UYGULAMASI = ( StrToChar(q2.ValueByParam("SOZLESME_UYGULAMASI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_SOZLESME_CIKISTA_BAKIYE_GOSTERME= ( StrToChar(q2.ValueByParam("SOZLESME_CIKISTA_BAKIYE_GOSTERME").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGEDE_ISAKIS_VARMI= ( StrToChar(q2.ValueByParam("BELGEDE_ISAKIS_VARMI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_BELGE_GIRISINDE_RISK_BILGISI= ( StrToChar(q2.ValueByParam("BELGE_GIRISINDE_RISK_BILGISI").AsString(),'H') == 'E'  );
            xFatPrm.Rec_STOK_DETAY_KOD_SOR= ( StrToChar(q2.ValueByParam("STOK_DETAY_KOD_SOR").AsString(),'H') == 'E'  );
            xFatPrm.Rec_KALEMDE_OZEL_LISTEDEN_VERIKAYNAK= q2.ValueByParam("KALEMDE_OZEL_LISTEDEN_VERIKAYNAK").AsText();
            xFatPrm.Rec_KALEMDE_OZEL_LISTEDEN_BASLIK= q2.ValueByParam("KALEMDE_OZEL_LISTEDEN_BASLIK").AsString();
            xFatPrm.Rec_KALEMDE_OZEL_LISTEDEN_SECIM= ( StrToChar(q2.ValueByParam("KALEMDE_OZEL_LISTEDEN_SECIM").AsString(),'H') == 'E') ;

            // An empty data source turns the custom-list selection off, even when its setting is
            // 'E'.
            if (xFatPrm.Rec_KALEMDE_OZEL_LISTEDEN_VERIKAYNAK.isEmpty()) { xFatPrm.Rec_KALEMDE_OZEL_LISTEDEN_SECIM=false; }
            xFatPrm.Rec_GENELDE_KDV_DAHILHARIC_DEGISIRMI= ( StrToChar(q2.ValueByParam("GENELDE_KDV_DAHILHARIC_DEGISIRMI").AsString(),'H') == 'E') ;
            xFatPrm.Rec_BELGE_BAZINDA_ONDALIK_KULLAN= ( StrToChar(q2.ValueByParam("BELGE_BAZINDA_ONDALIK_KULLAN").AsString(),'H') == 'E') ;
            // Decimal places come from this type's own settings only when
            // BELGE_BAZINDA_ONDALIK_KULLAN is 'E'. Otherwise all six copy the device-wide digit
            // counts in appInfo.localSettings.
            if (xFatPrm.Rec_BELGE_BAZINDA_ONDALIK_KULLAN) {
                System.out.print("** Rec_MIKTAR_ONDALIK :" + q2.ValueByParam("MIKTAR_ONDALIK").AsInteger());
                xFatPrm.Rec_MIKTAR_ONDALIK= q2.ValueByParam("MIKTAR_ONDALIK").AsInteger();
                xFatPrm.Rec_FIYAT_ONDALIK= q2.ValueByParam("FIYAT_ONDALIK").AsInteger();
                xFatPrm.Rec_DOV_KUR_ONDALIK= q2.ValueByParam("DOV_KUR_ONDALIK").AsInteger();
                xFatPrm.Rec_DOV_FIYAT_ONDALIK= q2.ValueByParam("DOV_FIYAT_ONDALIK").AsInteger();
                xFatPrm.Rec_ISKONTO_ONDALIK= q2.ValueByParam("ISKONTO_ONDALIK").AsInteger();
                xFatPrm.Rec_ORAN_ONDALIK= q2.ValueByParam("ORAN_ONDALIK").AsInteger();
            }
            else {
                xFatPrm.Rec_MIKTAR_ONDALIK= appInfo.localSettings.uMiktar_Digit;
                xFatPrm.Rec_FIYAT_ONDALIK= appInfo.localSettings.uFiyat_Digit;
                xFatPrm.Rec_DOV_KUR_ONDALIK= appInfo.localSettings.uDov_Kur_Digit;
                xFatPrm.Rec_DOV_FIYAT_ONDALIK= appInfo.localSettings.uDov_Fiyat_Digit;
                xFatPrm.Rec_ISKONTO_ONDALIK= appInfo.localSettings.uIskonto_Digit;
                xFatPrm.Rec_ORAN_ONDALIK= appInfo.localSettings.uOran_Digit;
            }

            // belge no numaratör serisi..
            if (xFatPrm.Rec_BELGE_TIPI>=99) {
                // Types 99 and above use a fixed series table. An unlisted type shows a message
                // and leaves Rec_ModulSeri as it was, and the function still goes on and returns
                // true.
                when (xFatPrm.Rec_BELGE_TIPI) {
                    99 ->
                        xFatPrm.Rec_ModulSeri = "FDC";
                    100 ->
                        xFatPrm.Rec_ModulSeri = "FDG";
                    101 ->
                        xFatPrm.Rec_ModulSeri = "FDS";
                    102 ->
                        xFatPrm.Rec_ModulSeri = "FDA";
                    122 ->
                        xFatPrm.Rec_ModulSeri = "FSR";
                    else ->
                        BtMes("Belge No için Numaratör Seri Tanımsız. Sistem Yöneticinize Bilgi Veriniz. Belge Tipi: " + xFatPrm.Rec_BELGE_TIPI );
                }

            }
            else {
                // Types below 99 get "F" followed by the type text passed through BasinaEkle with
                // width 2 and fill '0'.
                xFatPrm.Rec_ModulSeri = "F" + BasinaEkle( xFatPrm.Rec_BELGE_TIPI.toString() , 2, '0');
            }

            xFatPrm.Rec_ILK_KALEM_GIRISTE_STOKKODU_BOSGECILMEZ = ( StrToChar(q2.ValueByParam("ILK_KALEM_GIRISTE_STOKKODU_BOSGECILMEZ").AsString(),'H') == 'E'  );
            xFatPrm.Rec_ALIS_SATIS_TUM_FIYATLARGELSIN = ( StrToChar(q2.ValueByParam("ALIS_SATIS_TUM_FIYATLARGELSIN").AsString(),'H') == 'E'  );
            // The VAT add-on needs detailed VAT info 'E' and its own setting 'E'. The next line
            // turns it off when any of the three amount-splitting flags read earlier is on, so
            // both lines must stay after those reads.
            xFatPrm.Rec_KDV_ILAVE_UYGULAMASI = ( (xFatPrm.Rec_DETAYLI_KDVBILGISI == 'E') && (StrToChar(q2.ValueByParam("KDV_ILAVE_UYGULAMASI").AsString(),'H') == 'E'  ) );
            if ( (xFatPrm.Rec_TUTAR_VADEGUN_PARCALA) || (xFatPrm.Rec_TUTAR_PROJE_KODU_PARCALA) || (xFatPrm.Rec_TUTAR_STOK_KODU_PARCALA) ) { xFatPrm.Rec_KDV_ILAVE_UYGULAMASI = false; }
            xFatPrm.Rec_TARIH_EVRAKNO_UYUM_KONTOL_EDILMEZ = ( StrToChar(q2.ValueByParam("TARIH_EVRAKNO_UYUM_KONTOL_EDILMEZ").AsString(),'H') == 'E'  );
            // Only types 2, 3 and 4 can have this flag; for any other type it is false whatever
            // the setting says.
            xFatPrm.Rec_DEVIRDEN_GELEN_BELGE_CARI_ISLENMESIN = ( ( (xFatPrm.Rec_BELGE_TIPI == 2) || (xFatPrm.Rec_BELGE_TIPI == 3) || (xFatPrm.Rec_BELGE_TIPI == 4) ) && (StrToChar(q2.ValueByParam("DEVIRDEN_GELEN_BELGE_CARI_ISLENMESIN").AsString(),'H') == 'E')  );



            // Types 55 and 57 override two values read earlier: free goods are computed later on,
            // and no per-line currency type is allowed. This block must stay after those reads.
            // Rec_SATIRDA_DOVIZ_SOR keeps what the currency block gave it.
            if ( (xFatPrm.Rec_BELGE_TIPI == 55) || (xFatPrm.Rec_BELGE_TIPI == 57) ) {
                xFatPrm.Rec_MALFISK_SONRADAN_HESAPLA = true;
                xFatPrm.Rec_SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS = false;
            }

            xFatPrm.Rec_CARI_ADRES_KODU_SOR= ( StrToChar(q2.ValueByParam("CARI_ADRES_KODU_SOR").AsString(),'H') == 'E'  );



        }
        catch (e: Exception) {

        }
        finally {
            // Runs on success and failure alike, so q2 is closed even when a read throws.
            q2.Close();
        }

    }
    catch (e: Exception) {
        // A failure outside the inner block, such as in the first query or BelgeTabloInfo, is
        // swallowed here. q1 is closed and the function falls through to return true.
        q1.Close();
    }

    return true;
}

/*
  Fatura Kütüphanesi
 */

/*
 Fatura Eğer KDV Dahil İse Önce Malın KDV'li Değerini Bulur.
 Sonra İskonto Uygular. En Son KDV'yi Değillendirirken İse
 KDV Dahilseki Gibi KDV Bulur..
*/

fun FatSip_RowHesap(xSthar_Row: TStokHr_Blok,xFatSb_Row: TFatSb_Blok){

    // tempNF and KdvDahilToplam are shared with the nested helpers below. Both start as the base
    // that the line discounts work from, and tempNF is later reused as the running amount for
    // footer discounts. The steps run in a fixed order: quantity, gross amount, free goods, four
    // line discounts, footer discounts, VAT, unit net price, currency net, then ÖTV, stopaj and
    // tevkifat. Each step reads fields that the earlier steps wrote.
    var tempNF = 0.0
    var KdvDahilToplam=0.0

    //İskonto Dövizden Yapılıyorsa Net Fiyatı Döviz Ondalığına Yuvarlar..
    fun StokNfDovizYuvarla() {
        // Acts only in currency-discount mode. The net price is rounded to the header's currency
        // price digits after each line discount, so each discount amount is taken from the rounded
        // value.
        if (xFatSb_Row.rec_Iskonto_DovizFiyattan) {
            xSthar_Row.rec_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_STOK_NF, xFatSb_Row.rec_DOV_FIYAT_ONDALIK)
        }
    }

    //İskonto Dövizden Yapılıyorsa Ara Tutarı Döviz Ondalığına Yuvarlar..
    fun TempNfDovizYuvarla() {
        // Applies the same rounding to the running footer-discount amount.
        if (xFatSb_Row.rec_Iskonto_DovizFiyattan) {
            tempNF = BtFloatToDecimal(tempNF, xFatSb_Row.rec_DOV_FIYAT_ONDALIK)
        }
    }

    //Tutar Yuvarlamasında Kullanılacak Ondalık Sayısı..
    fun TutarOndalik(): Int {
        // Currency-discount mode rounds amounts to the currency price digits; otherwise amounts
        // use the local digit count uTutar_Digit.
        return if (xFatSb_Row.rec_Iskonto_DovizFiyattan) xFatSb_Row.rec_DOV_FIYAT_ONDALIK else appInfo.localSettings.uTutar_Digit
    }

    //Belge Sınıf Kodu Tanımlanmamış Sistem Kapar..
    if (xFatSb_Row.rec_BelgeSinifKodu == 0){
        // Only warns; the calculation goes on with class code 0.
        BtMes("Belge Sınıf Kodu Tanımsız.");
    }


    // A quantity-less line is priced as one unit. GCMIK becomes 1 here and is set to 0 at the end,
    // not back to what it held before.
    if (xSthar_Row.rec_MiktarsizHareket){
        xSthar_Row.rec_GCMIK = 1.0;
    }
    //Normal Satır Miktar Hasaplanıyor ==>> Miktar + Serbest Miktar

    xSthar_Row.rec_SATIR_MIKTAR = xSthar_Row.rec_GCMIK + xSthar_Row.rec_MALFISK;

    //Sayaç Okuma İşlemleri İçin Alternatif Miktar Hesaplanıyor Cevrim Degerinden...
    //Elimizdeki Satış Miktarı Eğer 32 İşlemesinde SayaçOkuması ise ve Satıı Birimi Alt Birime Eşit Değil.
    //Ve Cevrim Birimi Boş Değil ise Satır Miktarından Geleblir..
    var rec_GCMIK = xSthar_Row.rec_GCMIK

    // This applies when the conversion flag is on, the conversion unit is set and it differs from
    // the unit. The conversion value then replaces GCMIK both in the line quantity and in the
    // local rec_GCMIK, which ÖTV, stopaj and the zero-line check use later. Example: CEVRIM_DEGERI
    // 10 and MALFISK 1 give SATIR_MIKTAR 11.
    if (xFatSb_Row.rec_CevrimMiktarOlsun && xSthar_Row.rec_CEVRIM_BR.length > 0 && xSthar_Row.OLCU_BR != xSthar_Row.rec_CEVRIM_BR){
        xSthar_Row.rec_SATIR_MIKTAR = xSthar_Row.rec_CEVRIM_DEGERI+xSthar_Row.rec_MALFISK;
        rec_GCMIK = xSthar_Row.rec_CEVRIM_DEGERI;
    }


    // Currency-discount mode is switched off on the header itself for a domestic line or a
    // VAT-included document. The change stays on xFatSb_Row for any later line computed with the
    // same header, so the mode is never on for a VAT-included document below.
    if (( xSthar_Row.rec_Dov_Tip == 0 || xFatSb_Row.rec_KDV_DAHILMI == "E") && xFatSb_Row.rec_Iskonto_DovizFiyattan ){
        xFatSb_Row.rec_Iskonto_DovizFiyattan=false;
    }


    // In currency-discount mode with a positive currency price and rate, the gross price is
    // replaced by the currency price and both net prices are cleared. The line amount and
    // discounts that follow are therefore in currency units.
    if (xFatSb_Row.rec_Iskonto_DovizFiyattan && xSthar_Row.rec_Dov_STOK_BF > 0 && xSthar_Row.rec_Dov_Kur > 0 && xSthar_Row.rec_Dov_Tip != 0 ){

        //Parite Değiştir..
        xSthar_Row.rec_STOK_NF = 0.0
        xSthar_Row.rec_Dov_STOK_NF = 0.0;
        xSthar_Row.rec_STOK_BF
        xSthar_Row.rec_STOK_BF = xSthar_Row.rec_Dov_STOK_BF;

    }


    //Satır Tutar Hesaplanıyor...İlk Oluşurulan Sadece Burada Kullanılacağından Burada Da Veriyoruz..
    xSthar_Row.rec_Tutar =  BtFloatToDecimal(xSthar_Row.rec_SATIR_MIKTAR *xSthar_Row.rec_STOK_BF,TutarOndalik());

    // rec_SATIR_MIKTAR değiştiğinden tekrar hesaplıyoruz..
    if (xSthar_Row.rec_Dov_Tip != 0 )
    {
        // The currency amount is recomputed because SATIR_MIKTAR may have changed above, and is
        // rounded to uDov_Tutar_Digit.
        xSthar_Row.rec_Dov_Tutar = BtFloatToDecimal( xSthar_Row.rec_SATIR_MIKTAR*xSthar_Row.rec_Dov_STOK_BF,appInfo.localSettings.uDov_Tutar_Digit)
    }

    xSthar_Row.rec_Satir_BrutTutar = 0.0

    //İlk Olarak KDV Dahil Miktar Bulunuyor...
    //Fatura KDV Dahil Yapıldı İse Önce KDV li Değerini Bulacağız.
    //İlk Olarak Malın Dahil Değerini Bulup Sıfırlıyoruz.
    if( xFatSb_Row.rec_KDV_DAHILMI == "E" ){ //Örn. İade Faturasında kdvdhildepiyattandeğeri E Bile Olsa KDVdahilMI H....
        // For a VAT-included document the gross is the amount less VAT; for example, amount 118 at
        // rate 18 gives 118 / 1.18 = 100.
        xSthar_Row.rec_Satir_BrutTutar = BtFloatToDecimal( xSthar_Row.rec_Tutar  / ( 1+(xSthar_Row.rec_KDV_ORANI/100.0) ),TutarOndalik()); // > Eğer Döviz Ondalıktan Alınıyorsa Ondalık Yuvarlar
        // With REC_KDVDAHILDE_ISKONTO_MATRAHTAN, the discount base is the unrounded VAT-free
        // amount, and rec_KDVliTutar keeps that same VAT-free amount for the final net price step.
        // Without it, discounts work on the VAT-included amount.
        if( xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN ){
            tempNF = xSthar_Row.rec_Tutar/( 1+(xSthar_Row.rec_KDV_ORANI/100.0) );
            KdvDahilToplam = tempNF;
            xSthar_Row.rec_KDVliTutar = xSthar_Row.rec_Tutar/( 1+(xSthar_Row.rec_KDV_ORANI/100.0) );
            // The per-unit value is multiplied by rec_GCMIK, so free goods are left out. A zero
            // line quantity gives 0 instead of dividing.
            if (xSthar_Row.rec_SATIR_MIKTAR != 0.0) xSthar_Row.rec_KDVsizBrutTutar = (xSthar_Row.rec_KDVliTutar/xSthar_Row.rec_SATIR_MIKTAR) * rec_GCMIK else xSthar_Row.rec_KDVsizBrutTutar = 0.0;
        }else{
            tempNF = xSthar_Row.rec_Tutar;
            KdvDahilToplam = tempNF;
            if (xSthar_Row.rec_SATIR_MIKTAR != 0.0) xSthar_Row.rec_KDVsizBrutTutar = (xSthar_Row.rec_Tutar/xSthar_Row.rec_SATIR_MIKTAR) * rec_GCMIK else xSthar_Row.rec_KDVsizBrutTutar = 0.0;
        }

    }else{
        // Without VAT inclusion, discounts work on the line amount. In currency-discount mode they
        // work on the unit price STOK_BF instead, and are multiplied by SATIR_MIKTAR after the
        // fourth discount.
        KdvDahilToplam = xSthar_Row.rec_Tutar;
        tempNF = xSthar_Row.rec_Tutar
        if( xFatSb_Row.rec_Iskonto_DovizFiyattan ){
            KdvDahilToplam = xSthar_Row.rec_STOK_BF;
            tempNF = xSthar_Row.rec_STOK_BF;
        }
        // Without VAT inclusion the gross is simply the line amount.
        xSthar_Row.rec_Satir_BrutTutar = xSthar_Row.rec_Tutar;
    }

    // Cleared so that a line without free goods, or with free goods taken later, does not keep a
    // value from an earlier calculation.
    xSthar_Row.rec_STOK_MF_TUTAR = 0.0;

    //Bakiyeden Düşecek Miktar Eğer Kalemden Düşürülüyorsa Fiyat&Tutardan Aktarılıyor.
    //MaliFislenemese De KDv Hesaplanacak Da..
    //Malın Net Değeri Burada Hesaplanıyor...
    if (!xFatSb_Row.REC_MALFISK_SONRADAN){
        // Free goods taken now are priced at the average unit amount and removed from the discount
        // base. Example: GCMIK 10, MALFISK 2 and price 5 give SATIR_MIKTAR 12, amount 60,
        // free-goods amount 2 × 5 = 10 and base 50.
        if (xSthar_Row.rec_MALFISK > 0.0 ){

            if( xFatSb_Row.rec_KDV_DAHILMI == "E" ){
                //KDV Dahil İse KDVli Tutar Üzerinden Mali Fiş Hesaplanıyor.
                xSthar_Row.rec_STOK_MF_TUTAR = xSthar_Row.rec_MALFISK * (xSthar_Row.rec_Tutar / xSthar_Row.rec_SATIR_MIKTAR );
                xSthar_Row.rec_STOK_MF_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_MF_TUTAR,TutarOndalik());
            }else{
                //Malın KDVsiz Fiyati Karmasin Diye Burada Birim Başına Hesaplatıp,Miktarla Çarpıyoruz....
                xSthar_Row.rec_STOK_MF_TUTAR = xSthar_Row.rec_MALFISK * (xSthar_Row.rec_Tutar / xSthar_Row.rec_SATIR_MIKTAR );
                xSthar_Row.rec_STOK_MF_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_MF_TUTAR,TutarOndalik());
            }
            tempNF = tempNF - xSthar_Row.rec_STOK_MF_TUTAR;
            KdvDahilToplam = tempNF ;
        }
    }

    // Discount type 'T' subtracts a fixed amount; any other type is a percentage of the base.
    // Example: base 100 at 10% gives net 90.
    if( xSthar_Row.rec_SatirIsk1Tip == 'T' ){
        xSthar_Row.rec_STOK_NF = KdvDahilToplam - xSthar_Row.rec_SATRISK1;
    }else{
        xSthar_Row.rec_STOK_NF = KdvDahilToplam - (xSthar_Row.rec_SATRISK1 * KdvDahilToplam) / 100;
    }

    StokNfDovizYuvarla()
    // tempNF equals KdvDahilToplam at this point, so the first discount amount is base minus net,
    // e.g. 100 − 90 = 10.
    xSthar_Row.rec_SATRISK1_Tutar  = tempNF-xSthar_Row.rec_STOK_NF;
    xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = xSthar_Row.rec_SATRISK1_Tutar;

    // İskonto2 Hesaplaması..
    if( xSthar_Row.rec_SatirIsk2Tip == 'T' ){
        // Discounts 2 to 4 cascade on the remaining net. Each amount is what the base has lost so
        // far minus the earlier amounts. Example: net 90 at 5% becomes 85.5, giving amount 100 −
        // 85.5 − 10 = 4.5 and a running total of 14.5.
        xSthar_Row.rec_STOK_NF -= xSthar_Row.rec_SATRISK2;
    }else{
        xSthar_Row.rec_STOK_NF -= (xSthar_Row.rec_STOK_NF * xSthar_Row.rec_SATRISK2) / 100;
    }
    StokNfDovizYuvarla()
    xSthar_Row.rec_SATRISK2_Tutar  = tempNF-xSthar_Row.rec_STOK_NF-xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
    xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = xSthar_Row.rec_SATRISK1_Tutar+	xSthar_Row.rec_SATRISK2_Tutar;

    // İskonto3 Hesaplaması..
    if( xSthar_Row.rec_SatirIsk3Tip == 'T' ){
        xSthar_Row.rec_STOK_NF -= xSthar_Row.rec_SATRISK3;
    }else{
        xSthar_Row.rec_STOK_NF -= (xSthar_Row.rec_STOK_NF * xSthar_Row.rec_SATRISK3) / 100;
    }
    StokNfDovizYuvarla()
    xSthar_Row.rec_SATRISK3_Tutar = tempNF-xSthar_Row.rec_STOK_NF-xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
    xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = xSthar_Row.rec_SATRISK1_Tutar+xSthar_Row.rec_SATRISK2_Tutar+xSthar_Row.rec_SATRISK3_Tutar ;


    // İskonto4 Hesaplaması..
    if( xSthar_Row.rec_SatirIsk4Tip == 'T' ){
        xSthar_Row.rec_STOK_NF -= xSthar_Row.rec_SATRISK4;
    } else {
        xSthar_Row.rec_STOK_NF -= (xSthar_Row.rec_STOK_NF * xSthar_Row.rec_SATRISK4) / 100;
    }
    StokNfDovizYuvarla()
    xSthar_Row.rec_SATRISK4_Tutar = tempNF-xSthar_Row.rec_STOK_NF - xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
    xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = xSthar_Row.rec_SATRISK1_Tutar+xSthar_Row.rec_SATRISK2_Tutar+
            xSthar_Row.rec_SATRISK3_Tutar+xSthar_Row.rec_SATRISK4_Tutar;

    // For VAT-included lines the net is rebuilt as base minus the rounded discount total, so it
    // agrees with the rounded amounts. The currency condition is always true here because of the
    // earlier switch-off.
    if( xFatSb_Row.rec_KDV_DAHILMI == "E" && !xFatSb_Row.rec_Iskonto_DovizFiyattan ){
        xSthar_Row.rec_STOK_NF = KdvDahilToplam - BtFloatToDecimal(xSthar_Row.rec_STOK_SATISK_NET_TOPLAM,TutarOndalik());
    }

    //Fatura Siparişe Bağlı ve Satır Sıfırlanmış İse....
    if (rec_GCMIK ==0.0 ){
        xSthar_Row.rec_STOK_NF = 0.0 ;
    }



    //Toplam İndirimler Miktar ile Çarpılıyor....
    xSthar_Row.rec_STOK_SATISK_TUT = xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
    // Currency-discount mode computed the discounts per unit, so the discount total and the net
    // are scaled up to the whole line here. The net is rounded to the currency amount digits; for
    // example, unit net 8.5 × 12 = 102.
    if (xFatSb_Row.rec_Iskonto_DovizFiyattan){
        xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = xSthar_Row.rec_SATIR_MIKTAR *xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
        xSthar_Row.rec_STOK_SATISK_TUT = xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
        xSthar_Row.rec_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_STOK_NF *xSthar_Row.rec_SATIR_MIKTAR,appInfo.localSettings.uDov_Tutar_Digit);
    }



    //Eğer Malın Fiş Fazlası Fatura  Sonradan İşlenecek İse Fatura Tutarından Fiş Toplamını Düşürüyoruz. Fakat KDV Yi Daha Önce Almıştık Zaten...
    if (xFatSb_Row.REC_MALFISK_SONRADAN && xSthar_Row.rec_MALFISK > 0.0){
        // Free goods taken later are priced from the discounted net. Example: net 90 over
        // SATIR_MIKTAR 12 with MALFISK 2 gives 2 × 7.5 = 15 and net 75.
        if( xFatSb_Row.rec_KDV_DAHILMI == "E" ){
            //KDV Dahil İse KDVli Tutar Üzerinden Mali Fiş Hesaplanıyor.
            xSthar_Row.rec_STOK_MF_TUTAR = xSthar_Row.rec_MALFISK * (xSthar_Row.rec_STOK_NF / xSthar_Row.rec_SATIR_MIKTAR );
            xSthar_Row.rec_STOK_MF_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_MF_TUTAR,TutarOndalik());
        }else{
            //KDVsiz Tutar Üzerinden Mali Fiş Hesaplanıyor....
            xSthar_Row.rec_STOK_MF_TUTAR = xSthar_Row.rec_MALFISK * (xSthar_Row.rec_STOK_NF / xSthar_Row.rec_SATIR_MIKTAR );
            xSthar_Row.rec_STOK_MF_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_MF_TUTAR,TutarOndalik());
        }
        xSthar_Row.rec_STOK_NF = xSthar_Row.rec_STOK_NF - xSthar_Row.rec_STOK_MF_TUTAR;
    }

    //Alt İskonto Varsa Uygulanıyor..
    if (xFatSb_Row.rec_O_FATISK1 == 0.0 ){
        xSthar_Row.rec_STOK_ALT_ISK1_TUTAR = 0.0; //Boş İse Sıfırlasın..
    }
    if (xFatSb_Row.rec_O_FATISK2 == 0.0 ){
        xSthar_Row.rec_STOK_ALT_ISK2_TUTAR = 0.0; //Boş İse Sıfırlasın..
    }

    if (xFatSb_Row.rec_O_FATISK3 == 0.0 ){
        xSthar_Row.rec_STOK_ALT_ISK3_TUTAR = 0.0; //Boş İse Sıfırlasın..
    }


    // Footer discounts apply only when the line allows them and at least one of the three rates is
    // non-zero. They cascade on the rounded net: net 100 with rates 10, 5 and 0 gives 10, then
    // 4.5, then 0, leaving 85.5.
    if (xSthar_Row.rec_KalemeAltIskontoUygulansin && ( xFatSb_Row.rec_O_FATISK1 != 0.0  || xFatSb_Row.rec_O_FATISK2 != 0.0  || xFatSb_Row.rec_O_FATISK3 != 0.0 )){

        tempNF = BtFloatToDecimal(xSthar_Row.rec_STOK_NF,TutarOndalik())

        xSthar_Row.rec_STOK_ALT_ISK1_TUTAR = tempNF * xFatSb_Row.rec_O_FATISK1 / 100
        tempNF -=  xSthar_Row.rec_STOK_ALT_ISK1_TUTAR; TempNfDovizYuvarla() //Decimal İse Yuvarlıyor.
        xSthar_Row.rec_STOK_ALT_ISK2_TUTAR = tempNF * xFatSb_Row.rec_O_FATISK2 /100
        tempNF -=  xSthar_Row.rec_STOK_ALT_ISK2_TUTAR; TempNfDovizYuvarla() //Decimal İse Yuvarlıyor.
        xSthar_Row.rec_STOK_ALT_ISK3_TUTAR = tempNF * xFatSb_Row.rec_O_FATISK3 /100
        tempNF -=  xSthar_Row.rec_STOK_ALT_ISK3_TUTAR; TempNfDovizYuvarla() //Decimal İse Yuvarlıyor.

        if (xFatSb_Row.rec_O_FATISK1 == 0.0 ){
            xSthar_Row.rec_STOK_ALT_ISK1_TUTAR = 0.0; //Boş İse Sıfırlasın..
        }
        if (xFatSb_Row.rec_O_FATISK2 == 0.0 ){
            xSthar_Row.rec_STOK_ALT_ISK2_TUTAR = 0.0; //Boş İse Sıfırlasın..
        }

        if (xFatSb_Row.rec_O_FATISK3 == 0.0 ){
            xSthar_Row.rec_STOK_ALT_ISK3_TUTAR = 0.0; //Boş İse Sıfırlasın..
        }

        //İskontoların Hepsini Topluyoruz.....
        xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR = xSthar_Row.rec_STOK_ALT_ISK1_TUTAR + xSthar_Row.rec_STOK_ALT_ISK2_TUTAR + xSthar_Row.rec_STOK_ALT_ISK3_TUTAR;
        // VAT-included lines subtract the rounded footer total from the net; other lines take the
        // running amount directly.
        if( xFatSb_Row.rec_KDV_DAHILMI == "E" ) {
           //İskontoları Düşürüyoz KDV İçin..
            xSthar_Row.rec_STOK_NF = xSthar_Row.rec_STOK_NF - BtFloatToDecimal(xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR,TutarOndalik());
        } else {
            xSthar_Row.rec_STOK_NF = tempNF //KDV ye Geçerken Kalan Tutara İşlem Uygula....
        }
    }

    // KDV Değerleri Bulunuyor
    if( xFatSb_Row.rec_KDV_DAHILMI == "E" && !xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN ) {
        // KDVli Tutar,Miktar ile Çarpılmadığı Halde KDV Bulunacak..

        xSthar_Row.rec_SATIR_KDV_TUTAR =   BtFloatToDecimal(xSthar_Row.rec_STOK_NF,TutarOndalik()) - BtFloatToDecimal(xSthar_Row.rec_STOK_NF,TutarOndalik()) /  (1+(xSthar_Row.rec_KDV_ORANI/100.0));
        // For VAT-included lines without MATRAHTAN, VAT is extracted from the rounded net and the
        // net becomes VAT-free. Example: 118 at 18% gives VAT 18 and net 100.
        xSthar_Row.rec_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_STOK_NF,TutarOndalik()) / ( 1+(xSthar_Row.rec_KDV_ORANI/100.0) )
    } else {
        // Otherwise the net is already VAT-free, and VAT, plus ÖIV when the header asks for it,
        // are plain percentages of it; for example, 100 at 18% gives 18.
        xSthar_Row.rec_SATIR_KDV_TUTAR = xSthar_Row.rec_STOK_NF*(xSthar_Row.rec_KDV_ORANI)/100;
        if( xFatSb_Row.rec_OIV_HESAPLA) {
            xSthar_Row.rec_SATIR_OIV_TUTAR = xSthar_Row.rec_STOK_NF*(xSthar_Row.rec_OIV_ORANI)/100;
        }

    }

    //Netleri hesapla
    xSthar_Row.rec_STOK_SATISK_TUT = BtFloatToDecimal(xSthar_Row.rec_STOK_SATISK_TUT,TutarOndalik());
    // These four totals are rounded before being summed, so the applied discount equals the sum of
    // the rounded parts.
    xSthar_Row.rec_STOK_MF_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_MF_TUTAR,TutarOndalik());
    xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = BtFloatToDecimal(xSthar_Row.rec_STOK_SATISK_NET_TOPLAM,TutarOndalik());
    xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR,TutarOndalik());

    // The applied discount is free goods plus line discounts plus footer discounts, all deducted
    // from the gross.
    xSthar_Row.rec_STOK_UYGULANAN_ISKONTO = xSthar_Row.rec_STOK_MF_TUTAR + xSthar_Row.rec_STOK_SATISK_NET_TOPLAM + xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR // Brüt Tutardan Düşülecek
    // The intermediate total is the gross amount minus free goods, line discounts and footer
    // discounts. On VAT-included rows without MATRAHTAN the discounts include VAT, so the gross
    // taken is the VAT-included amount less the row VAT.
    xSthar_Row.rec_SATIR_ARA_TUTAR =  (if (xFatSb_Row.rec_KDV_DAHILMI == "E" && !xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN) xSthar_Row.rec_Tutar - xSthar_Row.rec_SATIR_KDV_TUTAR else xSthar_Row.rec_Satir_BrutTutar) - xSthar_Row.rec_STOK_UYGULANAN_ISKONTO ;
    // The line total is the intermediate total plus VAT; ÖIV is not added here.
    xSthar_Row.rec_SATIR_TOPLAM_TUTAR =xSthar_Row.rec_SATIR_ARA_TUTAR + xSthar_Row.rec_SATIR_KDV_TUTAR;

    //Döviz Tiplerde Yapacak..
    if (xFatSb_Row.rec_Iskonto_DovizFiyattan ){
        // In currency-discount mode these totals are in currency and are rounded to the currency
        // amount digits.
        xSthar_Row.rec_SATIR_ARA_TUTAR =   BtFloatToDecimal(xSthar_Row.rec_SATIR_ARA_TUTAR,appInfo.localSettings.uDov_Tutar_Digit);
        xSthar_Row.rec_SATIR_TOPLAM_TUTAR =   BtFloatToDecimal(xSthar_Row.rec_SATIR_TOPLAM_TUTAR,appInfo.localSettings.uDov_Tutar_Digit);
    }


    if( xFatSb_Row.rec_KDV_DAHILMI == "E" ){
        // With MATRAHTAN, the net is the saved VAT-free amount minus all applied discounts.
        if (xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN){
            xSthar_Row.rec_STOK_NF = xSthar_Row.rec_KDVliTutar - xSthar_Row.rec_STOK_UYGULANAN_ISKONTO;
        }

        // Dividing by SATIR_MIKTAR, which includes the free quantity, turns the row net into a
        // unit price. A zero SATIR_MIKTAR leaves the net as it is (0 for a zeroed row).
        if (xSthar_Row.rec_SATIR_MIKTAR != 0.0) xSthar_Row.rec_STOK_NF = xSthar_Row.rec_STOK_NF / xSthar_Row.rec_SATIR_MIKTAR;
    }
    else {
        // For lines that are not VAT-included, rec_KDVliTutar becomes the line net with VAT added.
        // It is computed before the net is turned into a unit price; for example, net 100 at 18%
        // gives 118.
        xSthar_Row.rec_KDVliTutar = xSthar_Row.rec_STOK_NF * (1 + (xSthar_Row.rec_KDV_ORANI/100.0));
        if( xFatSb_Row.rec_OIV_HESAPLA ){
            xSthar_Row.rec_OIVliTutar = xSthar_Row.rec_STOK_NF * (1 + (xSthar_Row.rec_OIV_ORANI/100.0));
        }

        //KDV ' li Toplama Yardımcı Olması İçin Yazıyoruz.. O Birim Başına Düştü..
        if (xSthar_Row.rec_SATIR_MIKTAR != 0.0) xSthar_Row.rec_STOK_NF =   BtFloatToDecimal(xSthar_Row.rec_STOK_NF, TutarOndalik()) / xSthar_Row.rec_SATIR_MIKTAR;
    }

    //Net Bire Bir ===>> Nete 1 Çarpı Miktar.
    xSthar_Row.rec_Tutar_NF = BtFloatToDecimal(xSthar_Row.rec_SATIR_MIKTAR *  xSthar_Row.rec_STOK_NF, TutarOndalik());

    //Dövizde Hesaplanıyor
    xSthar_Row.rec_Dov_STOK_NF = 0.0;

    // A currency net price is set only for a currency line with a positive currency price and
    // rate; otherwise it stays 0.
    if ( xSthar_Row.rec_Dov_Tip != 0 && xSthar_Row.rec_Dov_STOK_BF > 0 && xSthar_Row.rec_Dov_Kur > 0 ) {


        // In currency-discount mode the unit net is already in currency, so it becomes the
        // currency net directly. The totals are then re-rounded to the local amount digits and
        // summed again.
        if (xFatSb_Row.rec_Iskonto_DovizFiyattan && xSthar_Row.rec_Dov_STOK_BF > 0) {
            //İndiriminde dövizden yapıyoruz
            xSthar_Row.rec_Dov_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_STOK_NF, xFatSb_Row.rec_DOV_FIYAT_ONDALIK);

            xSthar_Row.rec_STOK_UYGULANAN_ISKONTO = (xSthar_Row.rec_Dov_STOK_BF - xSthar_Row.rec_Dov_STOK_NF)*xSthar_Row.rec_SATIR_MIKTAR;
            xSthar_Row.rec_STOK_UYGULANAN_ISKONTO = BtFloatToDecimal(xSthar_Row.rec_STOK_UYGULANAN_ISKONTO, appInfo.localSettings.uTutar_Digit);

            xSthar_Row.rec_STOK_SATISK_TUT = BtFloatToDecimal(xSthar_Row.rec_STOK_SATISK_TUT, appInfo.localSettings.uTutar_Digit);
            xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = xSthar_Row.rec_STOK_SATISK_TUT

            xSthar_Row.rec_STOK_MF_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_MF_TUTAR, appInfo.localSettings.uTutar_Digit);
            xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = BtFloatToDecimal(xSthar_Row.rec_STOK_SATISK_NET_TOPLAM, appInfo.localSettings.uTutar_Digit);
            xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR, appInfo.localSettings.uTutar_Digit);

            xSthar_Row.rec_STOK_UYGULANAN_ISKONTO = xSthar_Row.rec_STOK_MF_TUTAR + xSthar_Row.rec_STOK_SATISK_NET_TOPLAM + xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR // Brüt Tutardan Düşülecek
            // Here the intermediate total is always gross minus discounts, since this branch runs
            // only for documents that are not VAT-included.
            xSthar_Row.rec_SATIR_ARA_TUTAR =  xSthar_Row.rec_Satir_BrutTutar - xSthar_Row.rec_STOK_UYGULANAN_ISKONTO ;
            xSthar_Row.rec_SATIR_TOPLAM_TUTAR =xSthar_Row.rec_SATIR_ARA_TUTAR + xSthar_Row.rec_SATIR_KDV_TUTAR;


            xSthar_Row.rec_Dov_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_Dov_STOK_NF, xFatSb_Row.rec_DOV_FIYAT_ONDALIK)

        } else {

            // Otherwise the currency net is the local unit net divided by the rate, e.g. 30 / 15 =
            // 2, rounded to the currency amount digits.
            xSthar_Row.rec_Dov_STOK_NF = xSthar_Row.rec_STOK_NF/xSthar_Row.rec_Dov_Kur



            xSthar_Row.rec_Dov_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_Dov_STOK_NF,appInfo.localSettings.uDov_Tutar_Digit)
        }
    }

    //ÖTV hesabı yapılıyor..
    xSthar_Row.rec_OTV_SATIR_TUTAR = 0.0;
    // ÖTV is computed only when the header asks for it and the line value is positive. Type 'T' is
    // a per-unit amount and 'Y' a percentage of the unit net, both multiplied by rec_GCMIK, so
    // free goods pay none. Example: net 50 at 10% with quantity 3 gives 15. Any other type leaves
    // 0.
    if (xFatSb_Row.rec_OTV_HESAPLA){
        if( xSthar_Row.rec_OTV_DEGER > 0.0 ){
            when( xSthar_Row.rec_OTV_Tip ){
                'T' ->{
                    // 'Tutar üzerinden
                    xSthar_Row.rec_OTV_SATIR_TUTAR = xSthar_Row.rec_OTV_DEGER*rec_GCMIK
                }
                'Y' ->{
                    // 'Yüzde değere göre
                    xSthar_Row.rec_OTV_SATIR_TUTAR = xSthar_Row.rec_STOK_NF*(xSthar_Row.rec_OTV_DEGER/100)*rec_GCMIK
                }
            }

        }
    }

    //GV STOPAJ hesabı yapılıyor..
	if( xFatSb_Row.rec_GV_STOPAJ_HESAPLA ){
        // Stopaj is written only for a positive rate; otherwise the field keeps its previous
        // value. Example: net 50 at rate 20 with quantity 3 gives 30.
        if( xSthar_Row.rec_STOK_GV_STOPAJ_ORAN > 0.0 ){
            xSthar_Row.rec_STOK_GV_STOPAJ_TUTAR = xSthar_Row.rec_STOK_NF*(xSthar_Row.rec_STOK_GV_STOPAJ_ORAN/100)*rec_GCMIK;
        }
	}

    // Tevkifat hesabı yapılıyor..
    if (xFatSb_Row.rec_BELGE_TEVKIFATLIMI && xSthar_Row.rec_STOK_TEVKIFAT_PAY >0.0){
        // Withheld VAT is line VAT times PAY over PAYDA, e.g. 18 × 5 / 10 = 9, and collected VAT
        // is the remainder, also 9. Both are rounded to 8 decimals.
        xSthar_Row.rec_STOK_TEVKIF_EDILEN_KDV =  xSthar_Row.rec_STOK_TEVKIFAT_PAY * (xSthar_Row.rec_SATIR_KDV_TUTAR / xSthar_Row.rec_STOK_TEVKIFAT_PAYDA)
        xSthar_Row.rec_STOK_TEVKIF_EDILEN_KDV = BtFloatToDecimal(xSthar_Row.rec_STOK_TEVKIF_EDILEN_KDV,8);
        xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV = xSthar_Row.rec_SATIR_KDV_TUTAR - xSthar_Row.rec_STOK_TEVKIF_EDILEN_KDV;
        xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV = BtFloatToDecimal(xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV,8);
    }else{
        // Without tevkifat, all of the VAT is collected.
        xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV = xSthar_Row.rec_SATIR_KDV_TUTAR;
        xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV = BtFloatToDecimal(xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV,8);
    }

    // Undoes the one-unit quantity set at the start for quantity-less lines.
    if( xSthar_Row.rec_MiktarsizHareket ){
        xSthar_Row.rec_GCMIK = 0.0
    }
}

// Document numbering: auto-numbering of document numbers, series lookup, and next-number generation.

fun OtomEvrakNoDuzenle(EvrakNo : BtEdit, EvrakNoSeri : BtEdit, kayit : Boolean, ASFatParam : TFatParam)
{
    // Normalises the typed number in EvrakNo and the series in EvrakNoSeri, then writes the next
    // number into EvrakNo for auto-numbered types. With kayit false nothing is stored; with kayit
    // true the counter row may be advanced. SeriNo holds the series. NumaraNo holds the digits
    // taken from the typed number. AtlananSeri holds the part after the series, which is used for
    // comparison.
    var SeriNo : String= "";
    var NumaraNo : String= "";
    var AtlananSeri : String = "";

    // The series is found from the typed number and the list of stored series for this type and
    // branch.
    SeriNo = GetSeriInNumara(EvrakNo.GetAsString(),ASFatParam.Rec_BELGE_TIPI);
    if(SeriNo.length > 0)
    {
        NumaraNo = XdenSonra(EvrakNo.GetAsString(),SeriNo);

        // When the part after the series is not numeric, each pass of GetString(…, 1, length − 1)
        // shortens it by one character, until it is numeric or empty. EvrakNo is then rewritten as
        // the series plus that part.
        if(!StringNumerikMi(NumaraNo))
        {
            while (NumaraNo.length > 0 && !StringNumerikMi(NumaraNo))
                NumaraNo = GetString(NumaraNo, 1, NumaraNo.length - 1);

            EvrakNo.SetText(SeriNo + NumaraNo);
        }
    }

    // When no series was found in the number, the series field is used instead in two cases: old
    // numbers may be entered while not saving, or the type is not auto-numbered.
    if (!kayit && ASFatParam.Rec_OTONUM_ESKI_NO_GIRILIR_MI && EvrakNoSeri.NotIsNull() && (SeriNo.length == 0))
        SeriNo = EvrakNoSeri.GetAsString();

    if (!ASFatParam.Rec_OTOMATIK_NUMARA && (SeriNo.length == 0) && EvrakNoSeri.NotIsNull())
        SeriNo = EvrakNoSeri.GetAsString();

    // The series field is always overwritten, with empty text when no series was found.
    EvrakNoSeri.SetText(SeriNo);

    // AtlananSeri is the number part compared with the counter below; without a series it is the
    // whole number.
    if (SeriNo.length > 0)
        AtlananSeri = XdenSonra(EvrakNo.GetAsString(),SeriNo);
    else
        AtlananSeri = EvrakNo.GetAsString();

    if (ASFatParam.Rec_OTOMATIK_NUMARA)
    {

        val EskiNo : String
        // EskiNo is the current number only when old numbers cannot be entered. On save,
        // BtSonSeriNo_Getir compares against it to report a changed number.
        if(ASFatParam.Rec_OTONUM_ESKI_NO_GIRILIR_MI)
            EskiNo = ""
        else
            EskiNo = EvrakNo.GetAsString();

        if(ASFatParam.Rec_OTONUM_ESKI_NO_GIRILIR_MI)
        {
            // Reads the next counter number without saving, then strips the series so that it can
            // be compared with the typed part.
            NumaraNo = BtSonSeriNo_Getir(appInfo.appSube_Kodu,
                    SeriNo,
                    ASFatParam.Rec_BELGE_TIPI,
                    "",
                    false);

            if (SeriNo.length > 0)
                NumaraNo = XdenSonra(NumaraNo,SeriNo);

            // Both parts must be non-empty and numeric. A typed number below the counter is kept,
            // padded to NUMARA_BOY minus the series length, and the counter is left alone.
            // Example: series "A" and length 10 with typed 57 against counter 60 keep "A" plus 57
            // padded to nine characters.
            if (AtlananSeri.length > 0 && (NumaraNo.length > 0) && StringNumerikMi(AtlananSeri) && StringNumerikMi(NumaraNo))
            {

                if (AtlananSeri.toDouble() < NumaraNo.toDouble())
                {
                    EvrakNo.SetText(SeriNo + BtDoldur_Chr(AtlananSeri,ASFatParam.Rec_NUMARA_BOY - SeriNo.length,'0'));
                    return;
                }
                else if (AtlananSeri.toDouble() > NumaraNo.toDouble())
                {
                    // A typed number above the counter is kept in the same way. On save, the
                    // counter row is moved to it and a message reports the jump. Equal numbers
                    // fall through to normal numbering.
                    EvrakNo.SetText(SeriNo + BtDoldur_Chr(AtlananSeri, ASFatParam.Rec_NUMARA_BOY - SeriNo.length,'0'));

                    if (kayit)
                    {
                        OtomEvrakNoGuncelle(ASFatParam.Rec_BELGE_TIPI,SeriNo,EvrakNo.GetAsString());
                        BtMes("Otomatik Numaratör Numara Atladı: \n " + NumaraNo + " --> " + EvrakNo.GetAsString());  //'User Notify...
                    }
                    return;
                }
            }
        }

        // Normal numbering: on save the counter is advanced and any change from EskiNo is
        // reported; otherwise only a preview number is shown.
        if(kayit)
            EvrakNo.SetText(BtSonSeriNo_Getir(appInfo.appSube_Kodu, SeriNo, ASFatParam.Rec_BELGE_TIPI, EskiNo, kayit))
        else
            EvrakNo.SetText(BtSonSeriNo_Getir(appInfo.appSube_Kodu, SeriNo, ASFatParam.Rec_BELGE_TIPI, "", kayit))
    }
}

/**
 * Moves the counter row for this type, the current branch and the exact series to sonEvrakNo.
 * FATIRSIP_NO gets the whole number, and FATIRS_SONNO gets the part after the series, or the whole
 * number when there is no series. If no row matches, nothing is written. Single quotes in the
 * series are doubled inside the SQL literal.
 */
fun OtomEvrakNoGuncelle(belgeTipi : Int,sonSeri : String,sonEvrakNo : String)
{
    var Q : BtQuery = BtQuery();

    Q.SQL.setText("SELECT * FROM TBLFATBELGENUMSB");
    Q.SQL.Add("WHERE FATIRSIP = " + belgeTipi);
    Q.SQL.Add("AND SUBE_KODU = " + appInfo.appSube_Kodu);
    Q.SQL.Add("AND FATIRS_SERI = '" + sonSeri.replace("'", "''") + "'");

    Q.Open();

    if(Q.Found())
    {
            Q.Edit();

            Q.FieldByName("FATIRSIP_NO").setAsString(sonEvrakNo);
            if (sonSeri.length > 0)
                Q.FieldByName("FATIRS_SONNO").setAsString(XdenSonra(sonEvrakNo, sonSeri));
            else
                Q.FieldByName("FATIRS_SONNO").setAsString(sonEvrakNo);

            Q.Post();
    }

    Q.Close();
}

/**
 * Returns the series prefix of a typed number. Stored series for this type and branch are tried
 * longest first, so with both "A" and "AB" stored, "AB123" matches "AB". Without a stored match, a
 * series is derived from the text and upper-cased. Any exception returns whatever Sonuc held,
 * which may be empty.
 */
fun GetSeriInNumara(gelNumara: String,gelTip : Int) : String
{
    var Sonuc: String = "";
    var Pos: Int = 10;

    val Qeri: BtQuery = SQLQuery("SELECT * FROM TBLFATBELGENUMSB WHERE LENGTH(FATIRS_SERI) > 0 AND FATIRSIP = " + gelTip + " AND SUBE_KODU = " + appInfo.appSube_Kodu + " ORDER BY LENGTH(FATIRS_SERI) DESC");

    try
    {
        for (i in 0..Qeri.RecordCount() - 1)
        {
            // A stored series matches when the number's leading characters, as many as the series
            // has, contain it, which means they equal it.
            if (StringPos(Qeri.FieldByName("FATIRS_SERI").AsString(), GetString(gelNumara, 0, Qeri.FieldByName("FATIRS_SERI").AsString().length)) > 0)
            {
                return Qeri.FieldByName("FATIRS_SERI").AsString(); //DireKt Dnen
            }
            else
                Qeri.Next();
        }
        Qeri.Close();

        //Uzunluu 1 Karakter ve Numerik Olmayanlar yeterli
        if ((gelNumara.length == 1) && (!StringNumerikMi(gelNumara)))
            return BtUpCase(gelNumara);

        // A non-numeric text shorter than 10 characters is first taken whole. It stays whole when
        // no digit appears before position 10 or when the first digit is at position 1.
        if ((gelNumara.length < 10) && (!StringNumerikMi(gelNumara)))
            Sonuc = gelNumara;

        // The position of the first digit is kept
        for (k in 0..9)
        {
            // Pos ends as the 1-based position of the earliest digit; only positions below 10
            // count, because Pos starts at 10.
            if ((StringPos(k.toString(), gelNumara) > 0) && (StringPos(k.toString(), gelNumara) < Pos))
            {
                Pos = StringPos(k.toString(), gelNumara);
            }
        }

        if((Pos > 1) && (Pos< 10))
            // When the first digit is at position 2 to 9, the series is the text before it, capped
            // at three characters. So "AB123" gives "AB" and "ABCDE12" gives "ABC".
            Sonuc = GetString(gelNumara, 0, (if (Pos > 4) 4 else Pos) - 1);

        Sonuc = BtUpCase(Sonuc);
    }
    catch (e: Exception)
    { }

    return Sonuc;
}

/**
 * Builds the next number for a type and branch from the counter row. When kayit is true it also
 * stores the number, creating the row if none exists. The row is looked up under the type and
 * branch that GetBelgeNumaratorInfo returns, which also supplies the number length. After a
 * message it returns empty text when the series is as long as the length, the series is locked, or
 * the stored number is too long.
 */
fun BtSonSeriNo_Getir(sb_Kodu: Int, seri: String, blgTipi: Int, ilkNumara: String, kayit: Boolean = false): String
{
    lateinit var Q: BtQuery;

    var SonNo: String = "";
    var Son: Int = 0;

    // May be replaced by the series stored in the numbering record
    var Seri: String = seri;

    // A listener with an empty handler, passed to the messages that end numbering with an empty
    // result.
    var Mes: BtMesEventListener =
            object : BtMesEventListener {
                override fun BtMesTamamClick() {
                }
            }

    val Numaratorinfo = GetBelgeNumaratorInfo(blgTipi, sb_Kodu);

    var Boy : Int = Numaratorinfo.rec_NUMARA_BOY;
    var RecBelgeTipi : Int = Numaratorinfo.rec_NUMARATOR_BELGE_TIPI;
    var RecSubeKodu : Int = Numaratorinfo.rec_NUMARATOR_SUBE_KODU;

    Q = BtQuery();

    Q.SQL.setText("SELECT * FROM TBLFATBELGENUMSB");
    Q.SQL.Add("WHERE FATIRSIP = " + RecBelgeTipi);
    Q.SQL.Add("AND SUBE_KODU = " + RecSubeKodu);
    if(Seri.length > 0)
        // Without a series the query has no series filter, so the first row found for the type and
        // branch is used.
        Q.SQL.Add("AND FATIRS_SERI = '" + Seri.replace("'", "''") + "'");

    Q.Open();

    // The series must leave room for at least one digit. This is checked after the query opens, so
    // the query is closed before returning.
    if (Boy <= Seri.length)
    {
        Q.Close();
        BtMes("Seri Boyu Numara Boyundan Uzun Olduğundan Evrak Numarası Verilemiyor", null, null, Mes);
        return ""
    }

    if (Q.Found())
    {
        // SERI_KILIT 1 blocks numbering for this row.
        if(Q.FieldByName("SERI_KILIT").AsInteger() == 1) {
            BtMes("Seri Kilitli Olduğundan Evrak Numarası Verilemiyor",null,null,Mes);
            Q.Close()
            return ""
        }

        var FatirsNo = Q.FieldByName("FATIRSIP_NO").AsString();

        if((FatirsNo.length > 0) && (Boy < FatirsNo.length))
        {
            Q.Close();
            BtMes("Son Oluşan Numara Boyu, Seçenekteki Numara Boyundan Uzun Olduğundan Evrak Numarası Verilemiyor. " + FatirsNo + " > " + Boy + " < " + FatirsNo.length + " ",null,null,Mes);
            return ""
        }

        // A non-empty stored series replaces the one passed in and is used for splitting and
        // prefixing below.
        if (Q.FieldByName("FATIRS_SERI").AsString().length > 0)
            Seri = Q.FieldByName("FATIRS_SERI").AsString();

        if (FatirsNo.length == 0)
            // An empty stored number counts as the series followed by zeros, so the next number
            // becomes 1.
            FatirsNo = Seri + BtDoldur_Chr("0", Boy - Seri.length,'0');

        // With a series, the digits after it are parsed, incremented and padded back: length 10,
        // series "A" and stored "A000000041" give "A000000042". Without a series the whole stored
        // number is parsed. toInt throws for non-digit text or for values beyond Int range, and
        // that exception leaves this function.
        if((Seri.length > 0) && (Boy > Seri.length))
        {
            //Seri Boyunu karakter Numara Boyundan Çıkarsın Kendinde
            Son = GetString(FatirsNo, Seri.length + 0, Boy - Seri.length).toInt() + 1;

            SonNo = Seri + BtDoldur_Chr(Son.toString(), Boy - Seri.length,'0');
        }
        else
        {
            Son = FatirsNo.toInt() + 1;

            SonNo = BtDoldur_Chr(Son.toString(), Boy, '0');
        }

        // On save, a message reports when the new number differs from ilkNumara.
        if (kayit && (ilkNumara.length > 0) && (SonNo != ilkNumara))
            BtMes("[ " + ilkNumara + " ] Evrak Numarası [ " + SonNo + " ] olarak Değişti...");

        if(kayit)
        {
            Q.Edit();

            // FATIRS_SONNO keeps only the padded digits, while FATIRSIP_NO keeps the whole number
            // including the series.
            Q.FieldByName("FATIRS_SONNO").setAsString(BtDoldur_Chr(Son.toString(), Boy - Seri.length,'0'));
            Q.FieldByName("FATIRSIP_NO").setAsString(SonNo);

            Q.Post();
        }

    }
    else
    {
        // With no counter row yet, the first number is 1 padded after the series, e.g.
        // "A000000001" for series "A" and length 10.
        if ((Seri.length > 0) && (Boy > Seri.length))
            SonNo = Seri + BtDoldur_Chr("1",Boy - Seri.length,'0');
        else
            SonNo = Seri + BtDoldur_Chr("1",Boy,'0');

        if (kayit && (ilkNumara.length > 0) && (SonNo != ilkNumara))
            BtMes("[ " + ilkNumara + " ] Evrak Numarası [ " + SonNo + " ] olarak Değişti...");

        if(kayit)
        {
            // On save, a new counter row is inserted with the numbering type, branch, series and
            // first number, and a message says that a new series was opened.
            Q.Insert();

            Q.FieldByName("FATIRSIP").setAsInteger(RecBelgeTipi);
            Q.FieldByName("SUBE_KODU").setAsInteger(RecSubeKodu);
            if (Seri.length > 0)
                Q.FieldByName("FATIRS_SERI").setAsString(Seri);
            else
                Q.FieldByName("FATIRS_SERI").setAsString("");
            Q.FieldByName("FATIRS_SONNO").setAsString(BtDoldur_Chr("1",Boy - Seri.length,'0'));
            Q.FieldByName("FATIRSIP_NO").setAsString(SonNo);

            Q.Post();

            BtMes("Girilen Evrak Numarasına Yeni Seri Açıldı");
        }
    }

    return SonNo;
}
