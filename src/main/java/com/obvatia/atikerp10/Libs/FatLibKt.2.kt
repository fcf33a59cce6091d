@file:JvmName("FatLibKt")

package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.BtFloatToDecimal
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appInfo

/*
  Fatura Kütüphanesi
 */

/*
 Fatura Eğer KDV Dahil İse Önce Malın KDV'li Değerini Bulur.
 Sonra İskonto Uygular. En Son KDV'yi Değillendirirken İse
 KDV Dahilseki Gibi KDV Bulur..
*/

fun FatSip_RowHesap(xSthar_Row: TStokHr_Blok,xFatSb_Row: TFatSb_Blok){

    var tempNF = 0.0
    var KdvDahilToplam=0.0

    //İskonto Dövizden Yapılıyorsa Net Fiyatı Döviz Ondalığına Yuvarlar..
    fun StokNfDovizYuvarla() {
        if (xFatSb_Row.rec_Iskonto_DovizFiyattan) {
            xSthar_Row.rec_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_STOK_NF, xFatSb_Row.rec_DOV_FIYAT_ONDALIK)
        }
    }

    //İskonto Dövizden Yapılıyorsa Ara Tutarı Döviz Ondalığına Yuvarlar..
    fun TempNfDovizYuvarla() {
        if (xFatSb_Row.rec_Iskonto_DovizFiyattan) {
            tempNF = BtFloatToDecimal(tempNF, xFatSb_Row.rec_DOV_FIYAT_ONDALIK)
        }
    }

    //Tutar Yuvarlamasında Kullanılacak Ondalık Sayısı..
    fun TutarOndalik(): Int {
        return if (xFatSb_Row.rec_Iskonto_DovizFiyattan) xFatSb_Row.rec_DOV_FIYAT_ONDALIK else appInfo.localSettings.uTutar_Digit
    }

    //Belge Sınıf Kodu Tanımlanmamış Sistem Kapar..
    if (xFatSb_Row.rec_BelgeSinifKodu == 0){
        BtMes("Belge Sınıf Kodu Tanımsız.");
    }


    // Quantity-less rows are priced as one unit here and set back to zero at the end, so these two
    // steps must stay paired.
    if (xSthar_Row.rec_MiktarsizHareket){
        xSthar_Row.rec_GCMIK = 1.0;
    }
    //Normal Satır Miktar Hasaplanıyor ==>> Miktar + Serbest Miktar

    xSthar_Row.rec_SATIR_MIKTAR = xSthar_Row.rec_GCMIK + xSthar_Row.rec_MALFISK;

    //Sayaç Okuma İşlemleri İçin Alternatif Miktar Hesaplanıyor Cevrim Degerinden...
    //Elimizdeki Satış Miktarı Eğer 32 İşlemesinde SayaçOkuması ise ve Satıı Birimi Alt Birime Eşit Değil.
    //Ve Cevrim Birimi Boş Değil ise Satır Miktarından Geleblir..
    var rec_GCMIK = xSthar_Row.rec_GCMIK

    // When a conversion unit is set and differs from the row unit, the converted value replaces
    // the quantity. The local rec_GCMIK then holds that value for the per-unit splits and the ÖTV
    // and stopaj amounts, while the row's own rec_GCMIK stays unchanged.
    if (xFatSb_Row.rec_CevrimMiktarOlsun && xSthar_Row.rec_CEVRIM_BR.length > 0 && xSthar_Row.OLCU_BR != xSthar_Row.rec_CEVRIM_BR){
        xSthar_Row.rec_SATIR_MIKTAR = xSthar_Row.rec_CEVRIM_DEGERI+xSthar_Row.rec_MALFISK;
        rec_GCMIK = xSthar_Row.rec_CEVRIM_DEGERI;
    }


    // Currency-price discounting is turned off for local-currency rows and for VAT-inclusive
    // documents. The flag is cleared on the document object itself, so later rows using the same
    // object also see it as false.
    if (( xSthar_Row.rec_Dov_Tip == 0 || xFatSb_Row.rec_KDV_DAHILMI == "E") && xFatSb_Row.rec_Iskonto_DovizFiyattan ){
        xFatSb_Row.rec_Iskonto_DovizFiyattan=false;
    }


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
        xSthar_Row.rec_Dov_Tutar = BtFloatToDecimal( xSthar_Row.rec_SATIR_MIKTAR*xSthar_Row.rec_Dov_STOK_BF,appInfo.localSettings.uDov_Tutar_Digit)
    }

    xSthar_Row.rec_Satir_BrutTutar = 0.0

    //İlk Olarak KDV Dahil Miktar Bulunuyor...
    //Fatura KDV Dahil Yapıldı İse Önce KDV li Değerini Bulacağız.
    //İlk Olarak Malın Dahil Değerini Bulup Sıfırlıyoruz.
    if( xFatSb_Row.rec_KDV_DAHILMI == "E" ){ //Örn. İade Faturasında kdvdhildepiyattandeğeri E Bile Olsa KDVdahilMI H....
        // Example: Tutar 118 with KDV 18 gives BrutTutar 118 / 1.18 = 100.
        xSthar_Row.rec_Satir_BrutTutar = BtFloatToDecimal( xSthar_Row.rec_Tutar  / ( 1+(xSthar_Row.rec_KDV_ORANI/100.0) ),TutarOndalik()); // > Eğer Döviz Ondalıktan Alınıyorsa Ondalık Yuvarlar
        // With MATRAHTAN the discounts are taken from the VAT-free amount. Otherwise they run on
        // the VAT-inclusive amount, and VAT is separated after all discounts.
        if( xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN ){
            tempNF = xSthar_Row.rec_Tutar/( 1+(xSthar_Row.rec_KDV_ORANI/100.0) );
            KdvDahilToplam = tempNF;
            xSthar_Row.rec_KDVliTutar = xSthar_Row.rec_Tutar/( 1+(xSthar_Row.rec_KDV_ORANI/100.0) );
            // The per-unit amount is scaled by the goods quantity only, leaving out the free
            // quantity. Example: Tutar 118, SATIR_MIKTAR 12 (10 + 2) and GCMIK 10 give 98.33.
            xSthar_Row.rec_KDVsizBrutTutar = (xSthar_Row.rec_KDVliTutar/xSthar_Row.rec_SATIR_MIKTAR) * rec_GCMIK;
        }else{
            tempNF = xSthar_Row.rec_Tutar;
            KdvDahilToplam = tempNF;
            xSthar_Row.rec_KDVsizBrutTutar = (xSthar_Row.rec_Tutar/xSthar_Row.rec_SATIR_MIKTAR) * rec_GCMIK;
        }

    }else{
        KdvDahilToplam = xSthar_Row.rec_Tutar;
        tempNF = xSthar_Row.rec_Tutar
        if( xFatSb_Row.rec_Iskonto_DovizFiyattan ){
            // In currency-price mode the discount chain starts from the unit base price, not the
            // row total, and is multiplied by the quantity once the line discounts are done.
            KdvDahilToplam = xSthar_Row.rec_STOK_BF;
            tempNF = xSthar_Row.rec_STOK_BF;
        }
        xSthar_Row.rec_Satir_BrutTutar = xSthar_Row.rec_Tutar;
    }

    xSthar_Row.rec_STOK_MF_TUTAR = 0.0;

    //Bakiyeden Düşecek Miktar Eğer Kalemden Düşürülüyorsa Fiyat&Tutardan Aktarılıyor.
    //MaliFislenemese De KDv Hesaplanacak Da..
    //Malın Net Değeri Burada Hesaplanıyor...
    if (!xFatSb_Row.REC_MALFISK_SONRADAN){
        // Free-goods value comes off before the line discounts only when MALFISK_SONRADAN is off.
        // Otherwise it is taken from the discounted net further down.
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
            // KdvDahilToplam follows tempNF, so percentage discounts are computed on the amount
            // left after the free goods.
            tempNF = tempNF - xSthar_Row.rec_STOK_MF_TUTAR;
            KdvDahilToplam = tempNF ;
        }
    }

    // Type 'T' is a fixed amount and any other type is a percentage. Discount 1 is taken from
    // KdvDahilToplam, and discounts 2 to 4 cascade on the running net. Example: 100 with 10% then
    // 5% gives 90 then 85.5, so SATRISK2_Tutar is 4.5.
    if( xSthar_Row.rec_SatirIsk1Tip == 'T' ){
        xSthar_Row.rec_STOK_NF = KdvDahilToplam - xSthar_Row.rec_SATRISK1;
    }else{
        xSthar_Row.rec_STOK_NF = KdvDahilToplam - (xSthar_Row.rec_SATRISK1 * KdvDahilToplam) / 100;
    }

    StokNfDovizYuvarla()
    // Each SATRISKn_Tutar is the drop from that step alone: tempNF minus the current net minus the
    // discounts already recorded. The four amounts therefore add up to tempNF minus STOK_NF.
    xSthar_Row.rec_SATRISK1_Tutar  = tempNF-xSthar_Row.rec_STOK_NF;
    xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = xSthar_Row.rec_SATRISK1_Tutar;

    // İskonto2 Hesaplaması..
    if( xSthar_Row.rec_SatirIsk2Tip == 'T' ){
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

    if( xFatSb_Row.rec_KDV_DAHILMI == "E" && !xFatSb_Row.rec_Iskonto_DovizFiyattan ){
        // VAT-inclusive lines rebuild the net from KdvDahilToplam minus the rounded discount
        // total, so the net and the rounded discounts add up exactly.
        xSthar_Row.rec_STOK_NF = KdvDahilToplam - BtFloatToDecimal(xSthar_Row.rec_STOK_SATISK_NET_TOPLAM,TutarOndalik());
    }

    //Fatura Siparişe Bağlı ve Satır Sıfırlanmış İse....
    if (rec_GCMIK ==0.0 ){
        xSthar_Row.rec_STOK_NF = 0.0 ;
    }



    //Toplam İndirimler Miktar ile Çarpılıyor....
    xSthar_Row.rec_STOK_SATISK_TUT = xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
    // Up to here, currency-price mode kept the discounts and the net per unit. They become row
    // totals here, with the net rounded to uDov_Tutar_Digit.
    if (xFatSb_Row.rec_Iskonto_DovizFiyattan){
        xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = xSthar_Row.rec_SATIR_MIKTAR *xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
        xSthar_Row.rec_STOK_SATISK_TUT = xSthar_Row.rec_STOK_SATISK_NET_TOPLAM;
        xSthar_Row.rec_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_STOK_NF *xSthar_Row.rec_SATIR_MIKTAR,appInfo.localSettings.uDov_Tutar_Digit);
    }



    //Eğer Malın Fiş Fazlası Fatura  Sonradan İşlenecek İse Fatura Tutarından Fiş Toplamını Düşürüyoruz. Fakat KDV Yi Daha Önce Almıştık Zaten...
    if (xFatSb_Row.REC_MALFISK_SONRADAN && xSthar_Row.rec_MALFISK > 0.0){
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


    if (xSthar_Row.rec_KalemeAltIskontoUygulansin && ( xFatSb_Row.rec_O_FATISK1 != 0.0  || xFatSb_Row.rec_O_FATISK2 != 0.0  || xFatSb_Row.rec_O_FATISK3 != 0.0 )){

        // Footer discounts cascade, each percentage applying to what is left after the one before.
        // Example: 100 with 10%, 5% and 0% gives 10, 4.5 and 0, leaving 85.5.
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
        // VAT-inclusive lines subtract the rounded footer total from the net. Other lines take the
        // cascaded remainder directly.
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
        // STOK_NF becomes the VAT-free amount. Example: 118 at 18% gives KDV 18 and a net of 100.
        xSthar_Row.rec_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_STOK_NF,TutarOndalik()) / ( 1+(xSthar_Row.rec_KDV_ORANI/100.0) )
    } else {
        // VAT and ÖİV are computed on the net after every discount.
        xSthar_Row.rec_SATIR_KDV_TUTAR = xSthar_Row.rec_STOK_NF*(xSthar_Row.rec_KDV_ORANI)/100;
        if( xFatSb_Row.rec_OIV_HESAPLA) {
            xSthar_Row.rec_SATIR_OIV_TUTAR = xSthar_Row.rec_STOK_NF*(xSthar_Row.rec_OIV_ORANI)/100;
        }

    }

    //Netleri hesapla
    xSthar_Row.rec_STOK_SATISK_TUT = BtFloatToDecimal(xSthar_Row.rec_STOK_SATISK_TUT,TutarOndalik());
    xSthar_Row.rec_STOK_MF_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_MF_TUTAR,TutarOndalik());
    xSthar_Row.rec_STOK_SATISK_NET_TOPLAM = BtFloatToDecimal(xSthar_Row.rec_STOK_SATISK_NET_TOPLAM,TutarOndalik());
    xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR = BtFloatToDecimal(xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR,TutarOndalik());

    xSthar_Row.rec_STOK_UYGULANAN_ISKONTO = xSthar_Row.rec_STOK_MF_TUTAR + xSthar_Row.rec_STOK_SATISK_NET_TOPLAM + xSthar_Row.rec_STOK_ALT_ISK_TOPLAM_TUTAR // Brüt Tutardan Düşülecek
    // The intermediate total is the gross amount minus free goods, line discounts and footer
    // discounts.
    xSthar_Row.rec_SATIR_ARA_TUTAR =  xSthar_Row.rec_Satir_BrutTutar - xSthar_Row.rec_STOK_UYGULANAN_ISKONTO ;
    xSthar_Row.rec_SATIR_TOPLAM_TUTAR =xSthar_Row.rec_SATIR_ARA_TUTAR + xSthar_Row.rec_SATIR_KDV_TUTAR;

    //Döviz Tiplerde Yapacak..
    if (xFatSb_Row.rec_Iskonto_DovizFiyattan ){
        xSthar_Row.rec_SATIR_ARA_TUTAR =   BtFloatToDecimal(xSthar_Row.rec_SATIR_ARA_TUTAR,appInfo.localSettings.uDov_Tutar_Digit);
        xSthar_Row.rec_SATIR_TOPLAM_TUTAR =   BtFloatToDecimal(xSthar_Row.rec_SATIR_TOPLAM_TUTAR,appInfo.localSettings.uDov_Tutar_Digit);
    }


    if( xFatSb_Row.rec_KDV_DAHILMI == "E" ){
        if (xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN){
            xSthar_Row.rec_STOK_NF = xSthar_Row.rec_KDVliTutar - xSthar_Row.rec_STOK_UYGULANAN_ISKONTO;
        }

        // Dividing by SATIR_MIKTAR, which includes the free quantity, turns the row net into a
        // unit price. With Double arithmetic a zero SATIR_MIKTAR gives Infinity or NaN rather than
        // an exception.
        xSthar_Row.rec_STOK_NF = xSthar_Row.rec_STOK_NF / xSthar_Row.rec_SATIR_MIKTAR;
    }
    else {
        // KDVliTutar is the row net plus VAT, taken before the net is turned into a unit price.
        xSthar_Row.rec_KDVliTutar = xSthar_Row.rec_STOK_NF * (1 + (xSthar_Row.rec_KDV_ORANI/100.0));
        if( xFatSb_Row.rec_OIV_HESAPLA ){
            xSthar_Row.rec_OIVliTutar = xSthar_Row.rec_STOK_NF * (1 + (xSthar_Row.rec_OIV_ORANI/100.0));
        }

        //KDV ' li Toplama Yardımcı Olması İçin Yazıyoruz.. O Birim Başına Düştü..
        xSthar_Row.rec_STOK_NF =   BtFloatToDecimal(xSthar_Row.rec_STOK_NF, TutarOndalik()) / xSthar_Row.rec_SATIR_MIKTAR;
    }

    //Net Bire Bir ===>> Nete 1 Çarpı Miktar.
    xSthar_Row.rec_Tutar_NF = BtFloatToDecimal(xSthar_Row.rec_SATIR_MIKTAR *  xSthar_Row.rec_STOK_NF, TutarOndalik());

    //Dövizde Hesaplanıyor
    xSthar_Row.rec_Dov_STOK_NF = 0.0;

    if ( xSthar_Row.rec_Dov_Tip != 0 && xSthar_Row.rec_Dov_STOK_NF > 0 && xSthar_Row.rec_Dov_Kur > 0 ) {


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
            xSthar_Row.rec_SATIR_ARA_TUTAR =  xSthar_Row.rec_Satir_BrutTutar - xSthar_Row.rec_STOK_UYGULANAN_ISKONTO ;
            xSthar_Row.rec_SATIR_TOPLAM_TUTAR =xSthar_Row.rec_SATIR_ARA_TUTAR + xSthar_Row.rec_SATIR_KDV_TUTAR;


            xSthar_Row.rec_Dov_STOK_NF = BtFloatToDecimal(xSthar_Row.rec_Dov_STOK_NF, xFatSb_Row.rec_DOV_FIYAT_ONDALIK)

        } else {

            xSthar_Row.rec_STOK_NF = xSthar_Row.rec_STOK_NF/xSthar_Row.rec_Dov_Kur
            xSthar_Row.rec_STOK_NF = xSthar_Row.rec_Dov_STOK_NF * xSthar_Row.rec_SATIR_MIKTAR;



            xSthar_Row.rec_Dov_STOK_BF = BtFloatToDecimal(xSthar_Row.rec_Dov_STOK_NF,appInfo.localSettings.uDov_Tutar_Digit)
            xSthar_Row.rec_Dov_STOK_BF = xSthar_Row.rec_Dov_STOK_NF / xSthar_Row.rec_SATIR_MIKTAR;
        }
    }

    //ÖTV hesabı yapılıyor..
    xSthar_Row.rec_OTV_SATIR_TUTAR = 0.0;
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
        if( xSthar_Row.rec_STOK_GV_STOPAJ_ORAN > 0.0 ){
            xSthar_Row.rec_STOK_GV_STOPAJ_TUTAR = xSthar_Row.rec_STOK_NF*(xSthar_Row.rec_STOK_GV_STOPAJ_ORAN/100)*rec_GCMIK;
        }
	}

    // Tevkifat hesabı yapılıyor..
    if (xFatSb_Row.rec_BELGE_TEVKIFATLIMI && xSthar_Row.rec_STOK_TEVKIFAT_PAY >0.0){
        // The withheld VAT is PAY / PAYDA of the row VAT. Example: KDV 180 with 5/10 gives 90
        // withheld and 90 collected.
        xSthar_Row.rec_STOK_TEVKIF_EDILEN_KDV =  xSthar_Row.rec_STOK_TEVKIFAT_PAY * (xSthar_Row.rec_SATIR_KDV_TUTAR / xSthar_Row.rec_STOK_TEVKIFAT_PAYDA)
        xSthar_Row.rec_STOK_TEVKIF_EDILEN_KDV = BtFloatToDecimal(xSthar_Row.rec_STOK_TEVKIF_EDILEN_KDV,8);
        xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV = xSthar_Row.rec_SATIR_KDV_TUTAR - xSthar_Row.rec_STOK_TEVKIF_EDILEN_KDV;
        xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV = BtFloatToDecimal(xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV,8);
    }else{
        xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV = xSthar_Row.rec_SATIR_KDV_TUTAR;
        xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV = BtFloatToDecimal(xSthar_Row.rec_STOK_TAHSIL_EDILEN_KDV,8);
    }

    // Restores the zero quantity for quantity-less rows once every amount has been computed with
    // 1.
    if( xSthar_Row.rec_MiktarsizHareket ){
        xSthar_Row.rec_GCMIK = 0.0
    }
}
