package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.StrToChar
import com.obvatia.bitekmobil.appInfo

/**
 * Fills xFatPrm for one document type, first from its TBLSTOKBELGETIPSB row and then from the
 * "FAT<type>" general settings. Returns false only when belgeTipi is negative. If a read throws,
 * the fields after it keep their previous values, and the function still returns true.
 */
fun FatBelgeParamOku(xFatPrm: TFatParam, belgeTipi: Int): Boolean //belge param. verilerini oku..
{

    // A negative type is rejected with a message, while 0 passes through to the query.
    if (belgeTipi < 0) { BtMes("Belge Tipi Seçilmeli"); return false; }

    val q1 = BtQuery()
    try{
        q1.SQL.setText("SELECT * FROM TBLSTOKBELGETIPSB WHERE BELGE_TIPI = "+belgeTipi+"/*FatParamOku*/");
        q1.Open();

        xFatPrm.Rec_BELGE_TIPI = belgeTipi;
        xFatPrm.Rec_MENUAD = q1.FieldByName("MENUAD").AsString();
        xFatPrm.Rec_GCKOD = StrToChar(q1.FieldByName("GCKOD").AsString());
        // BELGE_ADI is the fallback; a non-null YEVMIYE_TANIMI column replaces it.
        xFatPrm.Rec_YEVMIYE_TANIMI = q1.FieldByName("BELGE_ADI").AsString();
        if (!q1.FieldIsNull("YEVMIYE_TANIMI")) {
            xFatPrm.Rec_YEVMIYE_TANIMI = q1.FieldByName("YEVMIYE_TANIMI").AsString();
        }
        xFatPrm.Rec_BELGE_SINIF_KODU = q1.FieldByName("BELGE_SINIF_KODU").AsInteger();
        xFatPrm.Rec_KARSI_BELGE_TIPI = q1.FieldByName("KARSI_BELGE_TIPI").AsInteger();
        xFatPrm.Rec_NUMARA_BOY = q1.FieldByName("NUMARA_BOY").AsInteger();
        // A stored length of 0 means 10 digits.
        if (xFatPrm.Rec_NUMARA_BOY==0) { xFatPrm.Rec_NUMARA_BOY=10; }
        xFatPrm.Rec_YEVMIYE_KAYDI_VARMI = StrToChar(q1.FieldByName("YEVMIYE_KAYDI_VARMI").AsString(),'H');

        // BelgeTabloInfo takes the class code and type set just above, so those two assignments
        // must stay before this call. It supplies the header and line table and view names.
        val tempTablo = BelgeTabloInfo(xFatPrm.Rec_BELGE_SINIF_KODU, xFatPrm.Rec_BELGE_TIPI);
        xFatPrm.Rec_BelgeSB = tempTablo.Rec_USTBILGI_TABLO;
        xFatPrm.Rec_BelgeHR = tempTablo.Rec_KALEMBILGI_TABLO;
        xFatPrm.Rec_BelgeViewSB = tempTablo.Rec_USTBILGI_VIEW;
        xFatPrm.Rec_BelgeViewHR = tempTablo.Rec_KALEMBILGI_VIEW;


        xFatPrm.Rec_KARSIT_INCELEME = ( StrToChar(q1.FieldByName("KARSIT_INCELEME").AsString(),'H') ==  'E' );
        xFatPrm.Rec_KDV_HESAPLANSIN = ( StrToChar(q1.FieldByName("KDV_HESAPLANSIN").AsString(),'H') ==  'E' );
        // Tevkifat applies only when the general setting enables it and this type's flag is 'E'.
        xFatPrm.Rec_TEVKIFATLI_MI = ( (genelPrm.Rec_TEVKIFAT_UYGULAMASI_VARMI ) && ( StrToChar(q1.FieldByName("TEVKIFATLI_MI").AsString(),'H') ==  'E' ) );
        xFatPrm.Rec_OTOMATIK_NUMARA = ( StrToChar(q1.FieldByName("OTOMATIK_NUMARA").AsString(),'H') ==  'E' );
        // Type 55 always numbers automatically, whatever the stored flag says.
        if (xFatPrm.Rec_BELGE_TIPI == 55) { xFatPrm.Rec_OTOMATIK_NUMARA = true; }
        xFatPrm.Rec_BELGEADI = q1.FieldByName("BELGE_ADI").AsString();

        // Every header-row field must be read before this Close, because q1 is reused for the
        // general settings below.
        q1.Close();

        // belge tipine ait genel ayar parametreleri..
        val q2 = ParamGenelAyar(q1, "FAT" + belgeTipi );
        try{
            xFatPrm.Rec_OTONUM_ESKI_NO_GIRILIR_MI = ( StrToChar(q2.ValueByParam("OTONUM_ESKI_NO_GIRILIR_MI").AsString(),'H') ==  'E' );
            xFatPrm.Rec_GENEL_DEPO_KODU = ( (genelPrm.Rec_DEPO_UYGULAMASI ) && ( StrToChar(q2.ValueByParam("GENEL_DEPO_KODU").AsString(),'H') ==  'E' ) );
            xFatPrm.Rec_DEPO_KODU_SORULSUN = ( (genelPrm.Rec_DEPO_UYGULAMASI ) && ( StrToChar(q2.ValueByParam("DEPO_KODU").AsString(),'H') ==  'E' ) );

            if (genelPrm.Rec_DEPO_UYGULAMASI) {
                xFatPrm.Rec_DEPO_KODU_SORULSUN = true;
            }

            xFatPrm.Rec_DEPO_HUCRE_SOR = ( StrToChar(q2.ValueByParam("DEPO_HUCRE_SOR").AsString(),'H') ==  'E' );
            xFatPrm.Rec_DEPO_BAKIYE_GOSTER = ( StrToChar(q2.ValueByParam("DEPO_BAKIYE_GOSTER").AsString(),'H') ==  'E'  );
            xFatPrm.Rec_OLCU_BR = StrToChar(q2.ValueByParam("Olcu_Br").AsString(),'H');
            xFatPrm.Rec_CEVRIM_DEGERI = StrToChar(q2.ValueByParam("CEVRIM_DEGERI").AsString(),'H');
            xFatPrm.Rec_MALFISK = StrToChar(q2.ValueByParam("MALFISK").AsString(),'H');
            xFatPrm.Rec_SATRISK1 = StrToChar(q2.ValueByParam("SATRISK1").AsString(),'H');
            xFatPrm.Rec_SATRISK2 = StrToChar(q2.ValueByParam("SATRISK2").AsString(),'H');
            xFatPrm.Rec_SATRISK3 = StrToChar(q2.ValueByParam("SATRISK3").AsString(),'H');
            xFatPrm.Rec_SATRISK4 = StrToChar(q2.ValueByParam("SATRISK4").AsString(),'H');
            // Unlike most flags, asking the VAT rate on the row falls back to 'E' for every type.
            xFatPrm.Rec_SATIRDA_KDV_ORANI_SOR = ( StrToChar(q2.ValueByParam("SATIRDA_KDV_ORANI_SOR").AsString(),'E') ==  'E' );
            xFatPrm.Rec_SATIR_KDV_STOK_KDV_KONTROL_ETME = ( StrToChar(q2.ValueByParam("SATIR_KDV_STOK_KDV_KONTROL_ETME").AsString(),'H') ==  'E' );
            xFatPrm.Rec_VADE_GUN = StrToChar(q2.ValueByParam("VADE_GUN").AsString(),'H');
            xFatPrm.Rec_STOK_NF = StrToChar(q2.ValueByParam("STOK_NF").AsString(),'H');
            xFatPrm.Rec_SATIR_ACIKLAMA = StrToChar(q2.ValueByParam("SATIR_ACIKLAMA").AsString(),'H');
            xFatPrm.Rec_STOK_ACIKLAMA = StrToChar(q2.ValueByParam("STOK_ACIKLAMA").AsString(),'H');
            xFatPrm.Rec_TUTARDAN_FIYATA = StrToChar(q2.ValueByParam("TUTARDAN_FIYATA").AsString(),'H');
            xFatPrm.Rec_FIYAT_KODU = q2.ValueByParam("FIYAT_KODU").AsFloat();

            System.out.println("rec- rec- rec - \n" + xFatPrm.Rec_FIYAT_KODU );
            // A price code of 0 or below, including a missing value, becomes 1; e.g. -2 gives 1.
            if (xFatPrm.Rec_FIYAT_KODU<=0) { xFatPrm.Rec_FIYAT_KODU = 1;  }
            System.out.println("rec- rec- rec - \n" + xFatPrm.Rec_FIYAT_KODU );

            // The FIYAT_YERI fallback depends on both the type group and GCKOD. For types 11, 12,
            // 57 and 58, 'C' falls back to 'A' and 'G' to 'S'; other types get the reverse. Any
            // other GCKOD leaves Rec_FIYAT_YERI as it was.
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
            xFatPrm.Rec_ISKONTO_VARMI = ((xFatPrm.Rec_SATRISK1 == 'E' ) || (xFatPrm.Rec_SATRISK2 == 'E' ) || (xFatPrm.Rec_SATRISK3 == 'E' ) || (xFatPrm.Rec_SATRISK4 == 'E' ) || (xFatPrm.Rec_MALFISK == 'E' ) || (xFatPrm.Rec_FATURA_ISKONTO_SOR == 'E' ) );
            xFatPrm.Rec_VADE_TARIHI_DEGISTIRILSIN = StrToChar(q2.ValueByParam("VADE_TARIHI_DEGISTIRILSIN").AsString(),'H');
            xFatPrm.Rec_VADE_TARIHI_SORULSUN_MU = StrToChar(q2.ValueByParam("VADE_TARIHI_SORULSUN_MU").AsString(),'H');
            xFatPrm.Rec_FIYAT_KODLARI_SORULSUNMU = StrToChar(q2.ValueByParam("FIYAT_KODLARI_SORULSUNMU").AsString(),'H');
            xFatPrm.Rec_BELGE_KODU_SORULSUNMU = StrToChar(q2.ValueByParam("BELGE_KODU_SORULSUNMU").AsString(),'H');
            // This is fixed to 'H' and is not read from the settings.
            xFatPrm.Rec_VADELERE_BOLUNSUN = 'H';
            xFatPrm.Rec_GENELDE_KDV_DAHILMI = StrToChar(q2.ValueByParam("GENELDE_KDV_DAHILMI").AsString(),'H');
            xFatPrm.Rec_DETAY_TIPI_SORULSUN = ( StrToChar(q2.ValueByParam("DETAY_TIPI_SORULSUN").AsString(),'H') == 'E' );
            xFatPrm.Rec_FATURA_TIPI_SORULSUN = ( StrToChar(q2.ValueByParam("FATURA_TIPI_SORULSUN").AsString(),'H') == 'E' );
            // Type 23 falls back to 'E' for the fictive line; other types fall back to 'H'.
            if (xFatPrm.Rec_BELGE_TIPI==23) {
                xFatPrm.Rec_FIKTIF_KALEM = ( StrToChar(q2.ValueByParam("FIKTIF_KALEM").AsString(),'E') == 'E'  );
            }
            else {
                xFatPrm.Rec_FIKTIF_KALEM = ( StrToChar(q2.ValueByParam("FIKTIF_KALEM").AsString(),'H') == 'E'  );
            }
            // Types 71 and 73 ask for the tracking number unless it is stored as something other
            // than 'E'.
            if (xFatPrm.Rec_BELGE_TIPI == 71 || xFatPrm.Rec_BELGE_TIPI == 73) {
                xFatPrm.Rec_TAKIP_NO = ( StrToChar(q2.ValueByParam("TAKIP_NO").AsString(),'E') == 'E'  );
            }
            else {
                xFatPrm.Rec_TAKIP_NO = ( StrToChar(q2.ValueByParam("TAKIP_NO").AsString(),'H') == 'E'  );
            }

            xFatPrm.Rec_MALIYET_GORULEBILIR = StrToChar(q2.ValueByParam("MALIYET_GORULEBILIR").AsString(),'H');
            xFatPrm.Rec_MALIYET_FIYAT_KODU = q2.ValueByParam("MALIYET_FIYAT_KODU").AsInteger();
            xFatPrm.Rec_SATIRDA_NET_TUTAR_GOSTER = StrToChar(q2.ValueByParam("SATIRDA_NET_TUTAR_GOSTER").AsString(),'H');
            // Type 31 falls back to 'E' for offer info; other types fall back to 'H'.
            if (xFatPrm.Rec_BELGE_TIPI==31) {
                xFatPrm.Rec_TEKLIF_BILGI_SORULSUN = StrToChar(q2.ValueByParam("TEKLIF_BILGI_SORULSUN").AsString(),'E');
            }
            else {
                xFatPrm.Rec_TEKLIF_BILGI_SORULSUN = StrToChar(q2.ValueByParam("TEKLIF_BILGI_SORULSUN").AsString(),'H');
            }

            xFatPrm.Rec_KONFIGURASYON_UYGULA = StrToChar(q2.ValueByParam("KONFIGURASYON_UYGULA").AsString(),'H');
            xFatPrm.Rec_KONFIGURASYON_GRUP_FIELD = q2.ValueByParam("KONFIGURASYON_GRUP_FIELD").AsString();
            // An empty group field falls back to "GRUP_KODU".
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

            // Classes 1 and 10 post to the current account unless a value says otherwise.
            if ( ((xFatPrm.Rec_BELGE_SINIF_KODU==1)) || ((xFatPrm.Rec_BELGE_SINIF_KODU==10)) ) {
                xFatPrm.Rec_CARIYE_ISLENSIN_MI = StrToChar(q2.ValueByParam("CARIYE_ISLENSIN_MI").AsString(),'E'); //varsayılan evet olacak..
            }
            else{
                xFatPrm.Rec_CARIYE_ISLENSIN_MI = StrToChar(q2.ValueByParam("CARIYE_ISLENSIN_MI").AsString(),'H');
            }

            // Classes 1, 5, 7, 9 and 10 link to TBLSIPARHR, and class 2 links to TBLTEKLIFHR. Any
            // other class leaves Rec_BAGLANTI_KAYNAKTABLO as it was.
            when (xFatPrm.Rec_BELGE_SINIF_KODU) {
                1 ->
                    xFatPrm.Rec_BAGLANTI_KAYNAKTABLO="TBLSIPARHR";
                2 ->
                    xFatPrm.Rec_BAGLANTI_KAYNAKTABLO="TBLTEKLIFHR";
                5, 7, 9, 10 ->
                    xFatPrm.Rec_BAGLANTI_KAYNAKTABLO="TBLSIPARHR";
            }

            // When the detail type is asked, classes 1 and 10 fall back to 'X', a third value
            // beside 'E' and 'H'. Every other case falls back to 'H'.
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
            if (xFatPrm.Rec_ADET_BASLIK.isEmpty()) { xFatPrm.Rec_ADET_BASLIK = "Adet"; }; //var saysı..

            xFatPrm.Rec_BELGE_SIRASI = q2.ValueByParam("BELGE_SIRASI").AsString() ;
            xFatPrm.Rec_BELGE_KALEM_SIRASI = q2.ValueByParam("BELGE_KALEM_SIRASI").AsString() ;

            xFatPrm.Rec_PLASIYER_TAKIBI = StrToChar(q2.ValueByParam("PLASIYER_TAKIBI").AsString(),'H') ;
            // If the general salesperson setting is 'H', it overrides the per-type value.
            if (genelPrm.Rec_PLASIYER_UYGULAMASI=='H') {
                xFatPrm.Rec_PLASIYER_TAKIBI='H';
            }

            xFatPrm.Rec_SERI_SORULSUNMU = StrToChar(q2.ValueByParam("SERI_SORULSUNMU").AsString(),'H');

            // The negative-balance fallback is 'I' for class 9 and 'K' for all others.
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

            // This is stored as a one-character String, not as a Char.
            xFatPrm.Rec_ACIKLAMA_KONTROL = StrToChar(q2.ValueByParam("ACIKLAMA_KONTROL").AsString(),'H').toString();//default: hayır olsun..
            xFatPrm.Rec_TESLIM_CARI_KOD_SOR = StrToChar(q2.ValueByParam("TESLIM_CARI_KOD_SOR").AsString(),'H');
            xFatPrm.Rec_TESLIM_CARI_ISIM_SOR= StrToChar(q2.ValueByParam("TESLIM_CARI_ISIM_SOR").AsString(),'H');
            // Asking for the delivery account code implies asking for its name too.
            if (xFatPrm.Rec_TESLIM_CARI_KOD_SOR=='E') { xFatPrm.Rec_TESLIM_CARI_ISIM_SOR='E'; }
            xFatPrm.Rec_SERI_GC_KONTROL = StrToChar(q2.ValueByParam("SERI_GC_KONTROL").AsString(),'H');


            xFatPrm.Rec_OLCU_MIKTAR_SOR_1 = ( StrToChar(q2.ValueByParam("OLCU_MIKTAR_SOR_1").AsString(),'H') ==  'E' );
            xFatPrm.Rec_OLCU_MIKTAR_SOR_2 = ( StrToChar(q2.ValueByParam("OLCU_MIKTAR_SOR_2").AsString(),'H') ==  'E' );
            xFatPrm.Rec_OLCU_MIKTAR_SOR_3 = ( StrToChar(q2.ValueByParam("OLCU_MIKTAR_SOR_3").AsString(),'H') ==  'E' );
            xFatPrm.Rec_TRANSFER_KARSIDA_ONAYLANSIN = ( StrToChar(q2.ValueByParam("TRANSFER_KARSIDA_ONAYLANSIN").AsString(),'H') ==  'E' );
            // This is always true and is not read from the settings.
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

            // Currency fields are read only when the general currency setting is on. Otherwise
            // they are forced off, but Rec_DOVIZTUTAR_CARIDE_PARCALI is not touched in the else
            // branch and keeps its previous value.
            if (genelPrm.Rec_DOVIZ_UYGULAMASI) { //Döviz Genel Ayar Uygulanıyorsa.. True ise
                xFatPrm.Rec_DOVIZLI_MI = ( StrToChar(q2.ValueByParam("DOVIZLI_MI").AsString(),'H') ==  'E' );
                xFatPrm.Rec_SATIRDA_DOVIZ_SOR = ( StrToChar(q2.ValueByParam("SATIRDA_DOVIZ_SOR").AsString(),'H') ==  'E' );
                xFatPrm.Rec_SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS = ( StrToChar(q2.ValueByParam("SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS").AsString(),'H') ==  'E' );
                // Allowing a different currency type per row implies asking for the currency on
                // the row.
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

            // The last-transaction price mode falls back to 'G'.
            xFatPrm.Rec_SON_ISLEM_FIYATLARI = StrToChar(q2.ValueByParam("SON_ISLEM_FIYATLARI").AsString(),'G');
            xFatPrm.Rec_SON_KAC_ISLEM_FIYATI = q2.ValueByParam("SON_KAC_ISLEM_FIYATI").AsInteger() ;
            // A count of 0 means the last 3 transactions.
            if (xFatPrm.Rec_SON_KAC_ISLEM_FIYATI==0) {xFatPrm.Rec_SON_KAC_ISLEM_FIYATI=3; }
            xFatPrm.Rec_SON_ISLEM_FIYATLARI_CARININ = ( StrToChar(q2.ValueByParam("SON_ISLEM_FIYATLARI_CARININ").AsString(),'H') ==  'E' );


            xFatPrm.Rec_SON_ISLEM_FIYATLARI_YOKSAONER = ( StrToChar(q2.ValueByParam("SON_ISLEM_FIYATLARI_YOKSAONER").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SON_ISLEM_ONCEKI_YIL_DAHIL = ( StrToChar(q2.ValueByParam("SON_ISLEM_ONCEKI_YIL_DAHIL").AsString(),'H') ==  'E' );

            xFatPrm.Rec_KALEM_STOK_ADI_DEGISIRMI = ( StrToChar(q2.ValueByParam("KALEM_STOK_ADI_DEGISIRMI").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SUBELERE_GORE_SIPARIS_ONER = ( StrToChar(q2.ValueByParam("SUBELERE_GORE_SIPARIS_ONER").AsString(),'H') ==  'E' );

            xFatPrm.Rec_KALEMDE_HIZLI_GIRIS = ( StrToChar(q2.ValueByParam("KALEMDE_HIZLI_GIRIS").AsString(),'H') ==  'E' );
            xFatPrm.Rec_SATIR_PLASIYER_SOR = ( StrToChar(q2.ValueByParam("SATIR_PLASIYER_SOR").AsString(),'H') ==  'E' ); //Satırda Plasiyer Sorulsun..
            // With salesperson use off in general settings, row-level salesperson entry is
            // disabled as well.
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
            // This is true only for type 45 and is not read from the settings.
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
            // Classes 2, 3 and 4 track revisions unless a value says otherwise; other classes fall
            // back to 'H'.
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
            // The suggested currency type falls back to 'A'.
            xFatPrm.Rec_ONERILECEK_DOVIZ_TURU = StrToChar(q2.ValueByParam("ONERILECEK_DOVIZ_TURU").AsString(),'A');
            // ÖİV and ÖTV are calculated only if the general setting is on and this type's flag is
            // 'E'.
            xFatPrm.Rec_OIV_HESAPLANSIN = ( (genelPrm.Rec_OIV_UYGULAMASI_VARMI) && (StrToChar(q2.ValueByParam("OIV_HESAPLANSIN").AsString(),'H') == 'E')  );
            xFatPrm.Rec_OTV_HESAPLANSIN = ( (genelPrm.Rec_OTV_UYGULAMASI_VARMI) && (StrToChar(q2.ValueByParam("OTV_HESAPLANSIN").AsString(),'H') == 'E')  );
            // This applies only to 'G' documents; for any other GCKOD it is false.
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

            // Without a data source there is nothing to select from, so selection is turned off.
            if (xFatPrm.Rec_KALEMDE_OZEL_LISTEDEN_VERIKAYNAK.isEmpty()) { xFatPrm.Rec_KALEMDE_OZEL_LISTEDEN_SECIM=false; }
            xFatPrm.Rec_GENELDE_KDV_DAHILHARIC_DEGISIRMI= ( StrToChar(q2.ValueByParam("GENELDE_KDV_DAHILHARIC_DEGISIRMI").AsString(),'H') == 'E') ;
            xFatPrm.Rec_BELGE_BAZINDA_ONDALIK_KULLAN= ( StrToChar(q2.ValueByParam("BELGE_BAZINDA_ONDALIK_KULLAN").AsString(),'H') == 'E') ;
            // Per-document decimal counts come from the settings; otherwise the device's local
            // settings supply all six.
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
                // Types below 99 get "F" followed by the type number passed through BasinaEkle
                // with length 2 and '0'.
                xFatPrm.Rec_ModulSeri = "F" + BasinaEkle( xFatPrm.Rec_BELGE_TIPI.toString() , 2, '0');
            }

            xFatPrm.Rec_ILK_KALEM_GIRISTE_STOKKODU_BOSGECILMEZ = ( StrToChar(q2.ValueByParam("ILK_KALEM_GIRISTE_STOKKODU_BOSGECILMEZ").AsString(),'H') == 'E'  );
            xFatPrm.Rec_ALIS_SATIS_TUM_FIYATLARGELSIN = ( StrToChar(q2.ValueByParam("ALIS_SATIS_TUM_FIYATLARGELSIN").AsString(),'H') == 'E'  );
            xFatPrm.Rec_KDV_ILAVE_UYGULAMASI = ( (xFatPrm.Rec_DETAYLI_KDVBILGISI == 'E') && (StrToChar(q2.ValueByParam("KDV_ILAVE_UYGULAMASI").AsString(),'H') == 'E'  ) );
            // Any one of the three amount-splitting flags (vade gün, proje kodu, stok kodu) turns
            // KDV ilave off, even if both conditions above held.
            if ( (xFatPrm.Rec_TUTAR_VADEGUN_PARCALA) || (xFatPrm.Rec_TUTAR_PROJE_KODU_PARCALA) || (xFatPrm.Rec_TUTAR_STOK_KODU_PARCALA) ) { xFatPrm.Rec_KDV_ILAVE_UYGULAMASI = false; }
            xFatPrm.Rec_TARIH_EVRAKNO_UYUM_KONTOL_EDILMEZ = ( StrToChar(q2.ValueByParam("TARIH_EVRAKNO_UYUM_KONTOL_EDILMEZ").AsString(),'H') == 'E'  );
            // This can be true only for types 2, 3 and 4.
            xFatPrm.Rec_DEVIRDEN_GELEN_BELGE_CARI_ISLENMESIN = ( ( (xFatPrm.Rec_BELGE_TIPI == 2) || (xFatPrm.Rec_BELGE_TIPI == 3) || (xFatPrm.Rec_BELGE_TIPI == 4) ) && (StrToChar(q2.ValueByParam("DEVIRDEN_GELEN_BELGE_CARI_ISLENMESIN").AsString(),'H') == 'E')  );



            if ( (xFatPrm.Rec_BELGE_TIPI == 55) || (xFatPrm.Rec_BELGE_TIPI == 57) ) {
                xFatPrm.Rec_MALFISK_SONRADAN_HESAPLA = true;
                xFatPrm.Rec_SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS = false;
            }

            xFatPrm.Rec_CARI_ADRES_KODU_SOR= ( StrToChar(q2.ValueByParam("CARI_ADRES_KODU_SOR").AsString(),'H') == 'E'  );



        }
        catch (e: Exception) {

        }
        finally {
            // q2 is closed whether or not the reads above succeeded.
            q2.Close();
        }

    }
    catch (e: Exception) {
        q1.Close();
    }

    return true;
}
