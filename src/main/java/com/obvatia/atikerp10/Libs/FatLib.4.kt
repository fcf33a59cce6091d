package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BtFloatToDecimal
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.DateAddDay
import com.obvatia.bitekmobil.appInfo

  //************************************************************************/
  // Faturadaki kalemleri dolaşarak toplamları toplar ve Tb.Ft.Sb alanarına yazar
  //************************************************************************/
  fun FatSip_KumuleHesap(xStrhar_Row:ArrayList<TStokHr_Blok>, xFatSb_Row: TFatSb_Blok, xKdvPanel:BtPanel?, xOIVPanel:BtPanel?) {
    val vStokList = mutableListOf<String>()
    var vVadeGunTop = 0.0   //Vade günü için toplam değeri (iç kullanım)
    try {
      xFatSb_Row.KDV_DIZ.clear()
      // KDV_DIZ is indexed by the rate percent itself, so it is rebuilt with 101 slots (0..100) on
      // every call. Each line's rec_KDV_ORANI and rec_OIV_ORANI must be an integer from 0 to 100,
      // or the lookup throws and the catch below leaves the totals partly summed.
      for (x in 0..100) xFatSb_Row.KDV_DIZ.add(TFatKdv_Blok(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0))

      // Every total is reset here, so the function can be run again on the same header without
      // adding onto earlier results.
      xFatSb_Row.rec_SATIRISK_TUTAR    = 0.0
      xFatSb_Row.rec_MALFISK_TUTAR     = 0.0
      xFatSb_Row.rec_TOPLAM_MIKTAR     = 0.0
      xFatSb_Row.rec_BELGE_KDV_TUTARI  = 0.0
      xFatSb_Row.rec_BELGE_OIV_TUTARI  = 0.0
      xFatSb_Row.rec_BELGE_OTV_TUTARI  = 0.0
      xFatSb_Row.rec_BELGE_STOPAJ_TUTARI = 0.0
      xFatSb_Row.rec_ARA_TOPLAM        = 0.0
      xFatSb_Row.rec_GENEL_TOPLAM      = 0.0
      xFatSb_Row.rec_DOVIZ_ARA_TOPLAM  = 0.0
      xFatSb_Row.rec_DOVIZ_GENEL_TOPLAM = 0.0
      xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI = 0.0
      xFatSb_Row.rec_BRUT_TOPLAM =0.0
      xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM = 0.0
      xFatSb_Row.rec_MALFISK_MIK = 0.0
      xFatSb_Row.rec_Stok_Adet   = 0
      xFatSb_Row.rec_VADE_GUNU = 0.0
      xFatSb_Row.rec_T_FATISK1   = 0.0
      xFatSb_Row.rec_T_FATISK2   = 0.0
      xFatSb_Row.rec_T_FATISK3   = 0.0
      xFatSb_Row.rec_BELGE_TEVKIF_EDILEN_KDV     = 0.0
      xFatSb_Row.rec_BELGE_TAHSIL_EDILEN_KDV     = 0.0
      xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV = 0.0
      xFatSb_Row.rec_DOVIZ_BELGE_TAHSIL_EDILEN_KDV = 0.0

      xFatSb_Row.REC_SATIR_ISK_TOPLAM1 = 0.0
      xFatSb_Row.REC_SATIR_ISK_TOPLAM2 = 0.0
      xFatSb_Row.REC_SATIR_ISK_TOPLAM3 = 0.0
      xFatSb_Row.REC_SATIR_ISK_TOPLAM4 = 0.0


      var vRowBrutTutar = 0.0
      var vTop = 0.0

      var I:Int
      //Tüm satırları dolaş
      I = 0
      // The loop is bounded by rec_KalemAdet, not by the list size, so rec_KalemAdet must not
      // exceed xStrhar_Row.size.
      while (I < xFatSb_Row.rec_KalemAdet) {
        // Satır içerisindeki farklı stok sayısı hesaplanıyor
        if (vStokList.contains("${xStrhar_Row[I].rec_Stok_Kodu_RECID}") == false) vStokList.add("${xStrhar_Row[I].rec_Stok_Kodu_RECID}")
        // Distinct stock count. Lines with the same rec_Stok_Kodu_RECID count once.
        xFatSb_Row.rec_Stok_Adet = vStokList.size

        xFatSb_Row.rec_SATIRISK_TUTAR += xStrhar_Row[I].rec_STOK_SATISK_TUT

        xFatSb_Row.REC_SATIR_ISK_TOPLAM1 += xStrhar_Row[I].rec_SATRISK1_Tutar
        xFatSb_Row.REC_SATIR_ISK_TOPLAM2 += xStrhar_Row[I].rec_SATRISK2_Tutar
        xFatSb_Row.REC_SATIR_ISK_TOPLAM3 += xStrhar_Row[I].rec_SATRISK3_Tutar
        xFatSb_Row.REC_SATIR_ISK_TOPLAM4 += xStrhar_Row[I].rec_SATRISK4_Tutar

        xFatSb_Row.rec_MALFISK_TUTAR  += xStrhar_Row[I].rec_STOK_MF_TUTAR
        xFatSb_Row.rec_TOPLAM_MIKTAR  += xStrhar_Row[I].rec_SATIR_MIKTAR


        //Genel brüt toplama satırdaki brüt tutarı koy (Belge KDV Hariç yada dahil + isk.matrahtan tikli)
        vRowBrutTutar = 0.0
        // vTop is used only for KDV-inclusive documents, after the loop. It takes the VAT-less
        // gross when discounts come from the base, otherwise rec_Tutar.
        if ((xFatSb_Row.rec_KDV_DAHILMI == "E") && (xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN))
          //Fiyatlar KDV Dahil ise saırdaki KDV Sız brüt tutarı aş
          vRowBrutTutar = xStrhar_Row[I].rec_Satir_BrutTutar
        else
          // KDV Hariç belge yada dahilde İskonto Matrahtan tikli değilse satırdaki Tutar alanını al
          vRowBrutTutar = xStrhar_Row[I].rec_Tutar

        vTop += vRowBrutTutar


        //Belge satış özellikleri kdv dahilmi ise fiyatlar kdvsiz kısmını toplama yaz
        if (xFatSb_Row.rec_KDV_DAHILMI == "E") {
          //Belge döviz alanları doldur
          if (xFatSb_Row.rec_KUR_DEGERI > 0) {
            // rec_BRUT_TOPLAM is not summed here for inclusive documents; it is set from vTop
            // after the KDV is known. The foreign gross is only summed when the rate is positive,
            // which avoids a division by zero.
            xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM += xStrhar_Row[I].rec_KDVsizBrutTutar / xFatSb_Row.rec_KUR_DEGERI
          }
        } else {
          xFatSb_Row.rec_BRUT_TOPLAM += xStrhar_Row[I].rec_Tutar
          //Belge döviz alanları doldur
          xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM += xStrhar_Row[I].rec_Dov_Tutar
        }
        var vSatirNF = xFatSb_Row.rec_BRUT_TOPLAM - xStrhar_Row[I].rec_Tutar

        xFatSb_Row.rec_MALFISK_MIK += xStrhar_Row[I].rec_MALFISK


        //Döviz alanlarınıda doldur
        var vSatirDovTutar = BtFloatToDecimal(xStrhar_Row[I].rec_Dov_STOK_NF * xStrhar_Row[I].rec_SATIR_MIKTAR, appInfo.getLocalSettings().UDov_Tutar_Digit)
        xFatSb_Row.rec_DOVIZ_ARA_TOPLAM += vSatirDovTutar
        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_DOV_MATRAH += vSatirDovTutar
        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_DOV_TUTAR += vSatirDovTutar * (xStrhar_Row[I].rec_KDV_ORANI.toDouble() / 100.0)

        //Vade gün için hesapla
        var vGun = xStrhar_Row[I].rec_VADE_GUN
        xStrhar_Row[I].rec_Tutar
        // This is a weighted maturity sum, divided by the sub-total in finally. For example, 100
        // at 30 days and 300 at 60 days over a 400 sub-total give (3000+18000)/400 = 52.5, and the
        // date adds 52 days.
        vVadeGunTop += xStrhar_Row[I].rec_Tutar_NF * xStrhar_Row[I].rec_VADE_GUN.toDouble()

        //Satır ızerindeki stok fiyat ıskontolarını dikkate alarak alanları yaz
        var vRec_STOK_NF = BtFloatToDecimal(xStrhar_Row[I].rec_STOK_NF * xStrhar_Row[I].rec_SATIR_MIKTAR, appInfo.getLocalSettings().UTutar_Digit)

        if (xFatSb_Row.rec_OTV_HESAPLA) xFatSb_Row.rec_BELGE_OTV_TUTARI  += xStrhar_Row[I].rec_OTV_SATIR_TUTAR
        if (xFatSb_Row.rec_GV_STOPAJ_HESAPLA) xFatSb_Row.rec_BELGE_STOPAJ_TUTARI += xStrhar_Row[I].rec_STOK_GV_STOPAJ_TUTAR

        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_MATRAH += vRec_STOK_NF
        // When ÖTV is computed, it is added to the KDV base of that rate.
        if (xFatSb_Row.rec_OTV_HESAPLA) xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_MATRAH += xStrhar_Row[I].rec_OTV_SATIR_TUTAR

        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_TUTAR    += xStrhar_Row[I].rec_SATIR_KDV_TUTAR
        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_Kdv_Detay_Tutar += (xStrhar_Row[I].rec_STOK_NF * xStrhar_Row[I].rec_KDV_ORANI.toDouble()/100.0) * xStrhar_Row[I].rec_SATIR_MIKTAR
        if (xFatSb_Row.rec_OIV_HESAPLA) {
          // ÖİV totals share the KDV_DIZ slots, indexed by the ÖİV rate, and use their own fields.
          xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_OIV_ORANI].rec_OIV_MATRAH += vRec_STOK_NF
          xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_OIV_ORANI].rec_OIV_TUTAR += xStrhar_Row[I].rec_SATIR_OIV_TUTAR
        }
        if (xFatSb_Row.rec_BELGE_TEVKIFATLIMI) {
          xFatSb_Row.rec_BELGE_TEVKIF_EDILEN_KDV += xStrhar_Row[I].rec_STOK_TEVKIF_EDILEN_KDV
          xFatSb_Row.rec_BELGE_TAHSIL_EDILEN_KDV += xStrhar_Row[I].rec_STOK_TAHSIL_EDILEN_KDV
        }

        //Dipten ıskontoları doldur
        xFatSb_Row.rec_T_FATISK1  += xStrhar_Row[I].rec_STOK_ALT_ISK1_TUTAR
        xFatSb_Row.rec_T_FATISK2  += xStrhar_Row[I].rec_STOK_ALT_ISK2_TUTAR
        xFatSb_Row.rec_T_FATISK3  += xStrhar_Row[I].rec_STOK_ALT_ISK3_TUTAR

        ++I
      }

      //Tüm kalemler için genel matrahı dolaş ve kdvleri hesla
      xFatSb_Row.rec_BELGE_KDV_TUTARI = 0.0
      xFatSb_Row.rec_BELGE_OIV_TUTARI = 0.0

      //Along with the KDV addition (Use or not--> xFatSb_Row.rec_KDV_ILAVE_UYGULAMASI)
      if (xFatSb_Row.rec_KDV_ILAVE_UYGULAMASI) {
        // With KDV additions on, the document KDV starts from the five added amounts, and the
        // per-rate amounts below are added on top of them.
        xFatSb_Row.rec_BELGE_KDV_TUTARI = xFatSb_Row.rec_KDV_ILAVE1 + xFatSb_Row.rec_KDV_ILAVE2 + xFatSb_Row.rec_KDV_ILAVE3 + xFatSb_Row.rec_KDV_ILAVE4 + xFatSb_Row.rec_KDV_ILAVE5
      }
      //KDV Hesapla
      for (I in 0..100) {
        if (xFatSb_Row.KDV_DIZ[I].rec_KDV_MATRAH > 0) {
          if (xFatSb_Row.rec_KDV_DAHILMI =="H") {
            // For KDV-exclusive documents, the summed line KDV is replaced by base × rate / 100.
            // For example, a base of 1000 in slot 18 gives 180.
            xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR =  (xFatSb_Row.KDV_DIZ[I].rec_KDV_MATRAH / 100.0) * I
            xFatSb_Row.KDV_DIZ[I].rec_KDV_DOV_TUTAR =  (xFatSb_Row.KDV_DIZ[I].rec_KDV_DOV_MATRAH / 100.0) * I
          }
          // Each slot is rounded before it is summed, so the document KDV equals the sum of the
          // per-rate amounts shown in the panel.
          xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR = BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR, appInfo.getLocalSettings().UTutar_Digit)
          xFatSb_Row.rec_BELGE_KDV_TUTARI += BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR, appInfo.getLocalSettings().UTutar_Digit)
          xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI += BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_KDV_DOV_TUTAR, appInfo.getLocalSettings().UDov_Tutar_Digit)
        }
        if ( (xFatSb_Row.rec_OIV_HESAPLA == true) && (xFatSb_Row.KDV_DIZ[I].rec_OIV_MATRAH > 0.0) ) {
          if ( xFatSb_Row.rec_KDV_DAHILMI =="H")
             xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR = xFatSb_Row.KDV_DIZ[I].rec_OIV_MATRAH / 100.0 * I
          xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR = BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR, appInfo.getLocalSettings().UTutar_Digit)
          xFatSb_Row.rec_BELGE_OIV_TUTARI += BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR, appInfo.getLocalSettings().UTutar_Digit)
        }
      }


      if (xFatSb_Row.rec_KDV_DAHILMI == "E") {
        xFatSb_Row.rec_BELGE_KDV_TUTARI = BtFloatToDecimal(xFatSb_Row.rec_BELGE_KDV_TUTARI, appInfo.getLocalSettings().UTutar_Digit)

        // For inclusive documents, when discounts do not come from the base, the gross still
        // contains KDV and the KDV is subtracted. For example, 118 at 18% gives 118 − 18 = 100.
        if (xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN) {
          //KDV Dahil belgede İskonto Matrahtan tikli ise Toplam Brüt Toplam KDV Dahil tutarlardan toplanmış olduğu için bir şey yapma
          xFatSb_Row.rec_BRUT_TOPLAM = vTop
        } else {
          //KDV Dahil toplamdan belge KDV tutarını düş
          xFatSb_Row.rec_BRUT_TOPLAM = vTop - xFatSb_Row.rec_BELGE_KDV_TUTARI
        }
      }

      //SOn toplamları hesapla
      xFatSb_Row.rec_T_FATISK1 = BtFloatToDecimal(xFatSb_Row.rec_T_FATISK1, appInfo.getLocalSettings().UTutar_Digit)
      xFatSb_Row.rec_T_FATISK2 = BtFloatToDecimal(xFatSb_Row.rec_T_FATISK2, appInfo.getLocalSettings().UTutar_Digit)
      xFatSb_Row.rec_T_FATISK3 = BtFloatToDecimal(xFatSb_Row.rec_T_FATISK3, appInfo.getLocalSettings().UTutar_Digit)

      // The total discount is the line discounts, plus the free-goods amount, plus the three
      // footer discounts. The sub-total is the gross minus this total.
      var vTFatIsk = xFatSb_Row.rec_SATIRISK_TUTAR + xFatSb_Row.rec_MALFISK_TUTAR + (xFatSb_Row.rec_T_FATISK1 + xFatSb_Row.rec_T_FATISK2 + xFatSb_Row.rec_T_FATISK3)
      xFatSb_Row.rec_ARA_TOPLAM   = xFatSb_Row.rec_BRUT_TOPLAM - vTFatIsk
      xFatSb_Row.rec_GENEL_TOPLAM = xFatSb_Row.rec_BELGE_KDV_TUTARI + xFatSb_Row.rec_ARA_TOPLAM

      if (xFatSb_Row.rec_OIV_HESAPLA) xFatSb_Row.rec_GENEL_TOPLAM += xFatSb_Row.rec_BELGE_OIV_TUTARI
      if (xFatSb_Row.rec_OTV_HESAPLA) xFatSb_Row.rec_GENEL_TOPLAM += xFatSb_Row.rec_BELGE_OTV_TUTARI
      // Withholding is subtracted only when it is positive and enabled.
      if ((xFatSb_Row.rec_BELGE_STOPAJ_TUTARI >  0.0) && (xFatSb_Row.rec_GV_STOPAJ_HESAPLA)) xFatSb_Row.rec_GENEL_TOPLAM -= xFatSb_Row.rec_BELGE_STOPAJ_TUTARI

      if (xFatSb_Row.rec_KUR_DEGERI > 0) {
        // The foreign gross summed in the loop is replaced by the local gross divided by the rate.
        // When the rate is 0, the loop sums stay.
        xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM = BtFloatToDecimal(xFatSb_Row.rec_BRUT_TOPLAM / xFatSb_Row.rec_KUR_DEGERI, appInfo.getLocalSettings().UDov_Tutar_Digit)

        //Fiyat döviz değerleri variyse toplam dövizi döviz arata toplama at
        if ((xFatSb_Row.rec_Iskonto_DovizFiyattan == false) && (vTFatIsk == 0.0)) {
          xFatSb_Row.rec_DOVIZ_ARA_TOPLAM = xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM
        }

        xFatSb_Row.rec_DOVIZ_GENEL_TOPLAM = xFatSb_Row.rec_DOVIZ_ARA_TOPLAM + xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI
      }
    } catch (ex: Exception) {
      // Errors are only printed. Processing continues with whatever totals were reached.
      println(">>>"+ex.message)
    } finally {
      // This runs even after an error. When the sub-total is zero or negative, the maturity stays
      // 0 and the maturity date equals rec_TARIH.
      if (xFatSb_Row.rec_ARA_TOPLAM > 0) xFatSb_Row.rec_VADE_GUNU = (vVadeGunTop / xFatSb_Row.rec_ARA_TOPLAM)
      xFatSb_Row.rec_VADE_TARIHI = DateAddDay(xFatSb_Row.rec_TARIH, xFatSb_Row.rec_VADE_GUNU.toLong())

      vStokList.clear()
    }

    //Tevkifat uygulanmışsa
    if (xFatSb_Row.rec_BELGE_TEVKIFATLIMI){
      if (xFatSb_Row.rec_BELGE_TEVKIF_EDILEN_KDV > 0.0) {
        xFatSb_Row.rec_GENEL_TOPLAM -= xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV
        if ((xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI > 0) && (xFatSb_Row.rec_BELGE_TEVKIFAT_PAY > 0) && (xFatSb_Row.rec_BELGE_TEVKIFAT_PAYDA > 0))  {
          // The guards keep the denominator positive. For example, 5 parts out of 10 on 200 of
          // foreign KDV give 100 withheld.
          xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV = xFatSb_Row.rec_BELGE_TEVKIFAT_PAY * (xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI / xFatSb_Row.rec_BELGE_TEVKIFAT_PAYDA)
          xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV = BtFloatToDecimal(xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV, appInfo.getLocalSettings().UDov_Tutar_Digit)
          xFatSb_Row.rec_DOVIZ_BELGE_TAHSIL_EDILEN_KDV = xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI - xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV
          xFatSb_Row.rec_BELGE_TAHSIL_EDILEN_KDV = BtFloatToDecimal(xFatSb_Row.rec_BELGE_TAHSIL_EDILEN_KDV, appInfo.getLocalSettings().UDov_Tutar_Digit)
          xFatSb_Row.rec_DOVIZ_GENEL_TOPLAM -= xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV
        }
      }
    }

    //Panelleri doldur eğer panel gelmiş ise doldur
    if (xKdvPanel!= null) {
      try {
        // The panel has five slots. All are hidden first, so rates from an earlier call do not
        // stay on screen.
        for (I in 1..5) {
          var vCntTxt_Oran = xKdvPanel.GetBtControlByName("KDV$I")
          vCntTxt_Oran?.setBtVisible( false )
          vCntTxt_Oran = xKdvPanel.GetBtControlByName("KDV_TUT${I}")
          vCntTxt_Oran?.setBtVisible( false )
          vCntTxt_Oran = xKdvPanel.GetBtControlByName("KDV_MATRAH${I}")
          vCntTxt_Oran?.setBtVisible( false )
          vCntTxt_Oran = xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")
          vCntTxt_Oran?.setBtVisible( false )
        }

        //KDV Açılır Panelini Doldur
        var vVisibleCount = 0
        for (I in 0..100) {
          // Slots are filled in ascending rate order, one per used rate. A slot name the panel
          // lacks returns null, and ?. skips it.
          if (xFatSb_Row.KDV_DIZ[I].rec_Kdv_Detay_Tutar > 0 || xFatSb_Row.KDV_DIZ[I].rec_KDV_MATRAH > 0) {
            ++vVisibleCount
            // The rate shown is the array index.
            xKdvPanel.GetBtControlByName("KDV$vVisibleCount")?.SetText(I.toString())
            xKdvPanel.GetBtControlByName("KDV_TUT${vVisibleCount}")?.SetText(xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR.toString())
            xKdvPanel.GetBtControlByName("KDV_MATRAH${vVisibleCount}")?.SetText(xFatSb_Row.KDV_DIZ[I].rec_KDV_MATRAH.toString())

            xKdvPanel.GetBtControlByName("KDV$vVisibleCount")?.setBtVisible( true )
            xKdvPanel.GetBtControlByName("KDV_TUT${vVisibleCount}")?.setBtVisible( true )
            xKdvPanel.GetBtControlByName("KDV_MATRAH${vVisibleCount}")?.setBtVisible( true )
            // The addition field is shown only when KDV additions apply.
            xKdvPanel.GetBtControlByName("KDV_ILAVE${vVisibleCount}")?.setBtVisible( xFatSb_Row.rec_KDV_ILAVE_UYGULAMASI )
          }
        }

        //Eklenen KDV'nin sonu boşsa ve orana karşı gelmiyorsa Ekle alanını Enable Yapma
        if ( xFatSb_Row.rec_KDV_ILAVE_UYGULAMASI ) {
          // An addition slot that is hidden, or whose rate field is empty, is cleared. It stays
          // editable only while its rate field holds a value.
          for (I in 1..5) {
            val vTxt = xKdvPanel.GetBtControlByName("KDV_ILAVE${I}") ?: null
            if (((vTxt != null) && (!xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")!!.getBtVisible()))
              || (xKdvPanel.GetBtControlByName("KDV${I}")?.IsNull() == true)
            ) {
              xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")?.Clear()
              xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")?.setBtEnable((xKdvPanel.GetBtControlByName("KDV${I}")?.NotIsNull() == true))
            }
          }
        }

      } catch (e: Exception) {
        BtMes("KDV Oluşturmada Hata: " + (e.message))
      }
    }
    //OIV olanlar için
    if (xFatSb_Row.rec_OIV_HESAPLA) {
      if (xOIVPanel!= null) {
        try {
          // The ÖİV panel has four slots and is filled only when ÖİV is computed.
          for (I in 1..4) {
            var vCntTxt_Oran = xOIVPanel.GetBtControlByName("OIV$I")
            vCntTxt_Oran?.setBtVisible( false )
            vCntTxt_Oran = xOIVPanel.GetBtControlByName("OIV_TUT${I}")
            vCntTxt_Oran?.setBtVisible( false )
            vCntTxt_Oran = xOIVPanel.GetBtControlByName("OIV_MATRAH${I}")
            vCntTxt_Oran?.setBtVisible( false )
          }
          //OIV Açılır Panelini Doldur
          var vVisibleCount = 0
          for (I in 0..100) {
            if (xFatSb_Row.KDV_DIZ[I].rec_OIV_MATRAH > 0) {
              ++vVisibleCount
              xOIVPanel.GetBtControlByName("OIV$vVisibleCount")?.SetText(I.toString())
              xOIVPanel.GetBtControlByName("OIV_TUT${vVisibleCount}")?.SetText(xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR.toString())
              xOIVPanel.GetBtControlByName("OIV_MATRAH${vVisibleCount}")?.SetText(xFatSb_Row.KDV_DIZ[I].rec_OIV_MATRAH.toString())

              xOIVPanel.GetBtControlByName("OIV${vVisibleCount}")?.setBtVisible( true )
              xOIVPanel.GetBtControlByName("OIV_TUT${vVisibleCount}")?.setBtVisible( true )
              xOIVPanel.GetBtControlByName("OIV_MATRAH${vVisibleCount}")?.setBtVisible( true )
            }
          }
        } catch (ex: Exception) {
          BtMes("OIV Oluşturmada Hata")
        }
      }
    }
  }
