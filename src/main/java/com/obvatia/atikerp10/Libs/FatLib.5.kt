package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Trnk
import com.obvatia.bitekmobil.appInfo

fun GetBelgeNumaratorInfo(belgeTipi: Int, subeKodu: Int): TBelgeNumarator {
    // Belge tipleri
    val numarator = TBelgeNumarator()
    val query = BtQuery()
    numarator.rec_NUMARATOR_BELGE_TIPI = belgeTipi
    numarator.rec_NUMARATOR_SUBE_KODU = subeKodu

    query.SQL.setText("SELECT * FROM TBLSTOKBELGETIPSB WHERE BELGE_TIPI = ${belgeTipi}")
    query.Open()
    numarator.rec_NUMARA_BOY = if (query.FieldByName("NUMARA_BOY").AsInteger() > 0) query.FieldByName("NUMARA_BOY").AsInteger() else 10 //Default numaratör boyu
    if (query.FieldByName("NUMARATOR_SUBE_KODU").AsInteger() > - 1
            && query.FieldByName("NUMARATOR_SUBE_KODU").AsInteger() != subeKodu) {
            numarator.rec_NUMARATOR_SUBE_KODU = query.FieldByName("NUMARATOR_SUBE_KODU").AsInteger()
    }

    if (query.FieldByName("NUMARATOR_BELGE_TIPI").AsInteger() > 0
            && query.FieldByName("NUMARATOR_BELGE_TIPI").AsInteger() != belgeTipi) {
            numarator.rec_NUMARATOR_BELGE_TIPI = query.FieldByName("NUMARATOR_BELGE_TIPI").AsInteger()

            //Varsa aktarılan belge tipinin numara boyunu kullan
            query.Close()
            query.SQL.setText("SELECT * FROM TBLSTOKBELGETIPSB WHERE BELGE_TIPI = ${numarator.rec_NUMARATOR_BELGE_TIPI}")
            query.Open()

            numarator.rec_NUMARA_BOY = if (query.FieldByName("NUMARA_BOY").AsInteger() > 0) query.FieldByName("NUMARA_BOY").AsInteger() else 10 //Default numaratör boyu

            query.Close()
    }

    if (SubeBazliBelgeTipAcikMi()) {
            // Şube bazlı belge tiplerinde şubenin program parametrelerini uygula
            numarator.rec_NUMARATOR_BELGE_TIPI = belgeTipi
            numarator.rec_NUMARATOR_SUBE_KODU = subeKodu
            query.Close()

            var fatModulu = "FAT${belgeTipi.toString()}"

            query.SQL.setText("SELECT * FROM ATBLPROGPRMS WHERE PROGRAM_KODU = 1 AND SUBE_KODU = ${subeKodu} AND MODUL = '${fatModulu}'")
            query.SQL.Add("AND PARAM IN ('NUMARA_BOY', 'NUMARATOR_BELGE_TIPI', 'NUMARATOR_SUBE_KODU')")
            query.Open()

            if (query.Found()) {
                if (query.ValueByParam("NUMARA_BOY").AsInteger() > 0) {
                    numarator.rec_NUMARA_BOY = query.ValueByParam("NUMARA_BOY").AsInteger()
                }

                if (query.ValueByParam("NUMARATOR_BELGE_TIPI").AsInteger() > 0) {
                    numarator.rec_NUMARATOR_BELGE_TIPI = query.ValueByParam("NUMARATOR_BELGE_TIPI").AsInteger()
                }

                if (query.ValueByParam("NUMARATOR_SUBE_KODU").AsInteger() > -1) {
                    numarator.rec_NUMARATOR_SUBE_KODU = query.ValueByParam("NUMARATOR_SUBE_KODU").AsInteger()
                }

                if ((numarator.rec_NUMARATOR_BELGE_TIPI != belgeTipi) || (numarator.rec_NUMARATOR_SUBE_KODU != subeKodu)) {
                    var nmr = GetBelgeNumaratorInfo(numarator.rec_NUMARATOR_BELGE_TIPI, numarator.rec_NUMARATOR_SUBE_KODU)
                    numarator.rec_NUMARA_BOY = nmr.rec_NUMARA_BOY
                }
            }
            query.Close()
    }

    query.Close()


    return numarator
}

fun DovizdenTLSthar_Row(xStharRow: TStokHr_Blok) {

    val rec_Dov_Kur = xStharRow.rec_Dov_Kur
    xStharRow.rec_Dov_STOK_BF = xStharRow.rec_STOK_BF
    xStharRow.rec_SATRISK1_Tutar = xStharRow.rec_SATRISK1_Tutar * rec_Dov_Kur
    xStharRow.rec_SATRISK2_Tutar = xStharRow.rec_SATRISK2_Tutar * rec_Dov_Kur
    xStharRow.rec_SATRISK3_Tutar = xStharRow.rec_SATRISK3_Tutar * rec_Dov_Kur
    xStharRow.rec_SATRISK4_Tutar = xStharRow.rec_SATRISK4_Tutar * rec_Dov_Kur
    xStharRow.rec_STOK_MF_TUTAR = xStharRow.rec_STOK_MF_TUTAR * rec_Dov_Kur
    xStharRow.rec_OTV_SATIR_TUTAR = xStharRow.rec_OTV_SATIR_TUTAR * rec_Dov_Kur
    xStharRow.rec_STOK_NF = xStharRow.rec_STOK_NF * rec_Dov_Kur
    xStharRow.rec_STOK_BF = xStharRow.rec_STOK_BF * rec_Dov_Kur
    xStharRow.rec_STOK_SATISK_TUT = xStharRow.rec_STOK_SATISK_TUT * rec_Dov_Kur
    xStharRow.rec_STOK_UYGULANAN_ISKONTO = xStharRow.rec_STOK_UYGULANAN_ISKONTO * rec_Dov_Kur
    xStharRow.rec_STOK_SATISK_NET_TOPLAM = xStharRow.rec_STOK_SATISK_NET_TOPLAM * rec_Dov_Kur
    xStharRow.rec_Tutar = xStharRow.rec_Tutar * rec_Dov_Kur
    xStharRow.rec_Satir_BrutTutar = xStharRow.rec_Satir_BrutTutar * rec_Dov_Kur
    xStharRow.rec_STOK_TEVKIF_EDILEN_KDV = xStharRow.rec_STOK_TEVKIF_EDILEN_KDV * rec_Dov_Kur
    xStharRow.rec_STOK_TAHSIL_EDILEN_KDV = xStharRow.rec_STOK_TAHSIL_EDILEN_KDV * rec_Dov_Kur
    xStharRow.rec_SATIR_KDV_TUTAR = xStharRow.rec_SATIR_KDV_TUTAR * rec_Dov_Kur
    xStharRow.rec_KDVsizBrutTutar = xStharRow.rec_KDVsizBrutTutar * rec_Dov_Kur
    xStharRow.rec_STOK_ALT_ISK1_TUTAR = xStharRow.rec_STOK_ALT_ISK1_TUTAR * rec_Dov_Kur
    xStharRow.rec_STOK_ALT_ISK2_TUTAR = xStharRow.rec_STOK_ALT_ISK2_TUTAR * rec_Dov_Kur
    xStharRow.rec_STOK_ALT_ISK3_TUTAR = xStharRow.rec_STOK_ALT_ISK3_TUTAR * rec_Dov_Kur
    xStharRow.rec_STOK_ALT_ISK_TOPLAM_TUTAR = xStharRow.rec_STOK_ALT_ISK_TOPLAM_TUTAR * rec_Dov_Kur
    xStharRow.rec_SATIR_ARA_TUTAR = xStharRow.rec_SATIR_ARA_TUTAR * rec_Dov_Kur
    xStharRow.rec_SATIR_TOPLAM_TUTAR = xStharRow.rec_SATIR_TOPLAM_TUTAR * rec_Dov_Kur
    xStharRow.rec_OIVliTutar = xStharRow.rec_OIVliTutar * rec_Dov_Kur
    xStharRow.rec_SATIR_OIV_TUTAR = xStharRow.rec_SATIR_OIV_TUTAR * rec_Dov_Kur
}

fun SubeBazliBelgeTipAcikMi(): Boolean {
    return appInfo.subeSettings.subeliSistem && genelPrm.rec_GRUP_SIRKET_UYGULAMASI && appInfo.subeSettings.appSubeSayisi > 1
}

fun BtCariBilgi(cKod: String, fldName: String): Any? {
    var xResult: Any? = null

    val query = BtQuery()

    try {
        query.SQL.setText("SELECT ${fldName} FROM TBLCARISB WHERE CARI_KODU = '${cKod.replace("'", "''")}'")
        query.Open()
        if (query.Found())
            xResult = query.FieldByName(query.Fields()[0]).AsVariant()
        else
            xResult = ""
    }
    catch (_: Exception) {
    }
    finally {
        query.Close()
    }

    return xResult
}

fun GetDovAdi(dovKod: Int): String?{
    var xResult: String? = ""

    val query = BtQuery()

    try {
        query.SQL.setText("SELECT KISA_ADI FROM BTDOVIZ WHERE DOVIZ_KODU = ${dovKod}")
        query.Open()
        if (query.Found())
            xResult = query.FieldByName("KISA_ADI").AsString()
    }
    catch (_: Exception) {
    }
    finally {
        query.Close()
    }

    return xResult
}

fun KurGetirByKod(kod: String, tarih: String, c: Char, efektifMi: Boolean = false): Double {
    val query = BtQuery()
    var xDovKod = 0
    try {
        query.SQL.setText("SELECT DOVIZ_KODU FROM BTDOVIZ WHERE KISA_ADI = ${Trnk(kod)}")
        query.Open()
        if (query.Found())
            xDovKod = query.FieldByName("DOVIZ_KODU").AsInteger()
    }
    catch (_: Exception) {
    }
    finally {
        query.Close()
    }
    return KurGetir(xDovKod, tarih, c, efektifMi)
}

fun KurGetir(kod: Int, tarih: String, c: Char, efekMi: Boolean = false): Double {
    if (kod == 0 || kod == 0)
        return 1.0

    var efek=efekMi
    var tip = 'A'.toInt()
    if (c == 'E' || c == 'F')
        efek = true
    // 'S' ve 'F' satış kurunu, diğer tüm kodlar alış kurunu kullanır
    if (c == 'A' || c == 'O')
        tip = 'A'.toInt()
    else if (c == 'S' || c == 'F')
        tip = 'S'.toInt()
    val query = BtQuery()
    var xResult = 0.0
    try {
        query.SQL.setText("SELECT KISA_ADI FROM BTDOVIZ")
        query.SQL.Add(" WHERE DOVIZ_KODU = ${kod}")
        query.Open()
        if (query.Found())
            query.FieldByName("KISA_ADI").AsString()
        query.Close()
        query.SQL.setText("SELECT * FROM BTKURLAR")
        query.SQL.Add(" WHERE DOVIZ_KODU = ${kod}")
        query.SQL.Add(" AND TARIH = '${tarih.replace("'", "''")}'")
        query.Open()
        if (query.Found()) {
            if (tip == 'A'.toInt())
                xResult = if (efek) query.FieldByName("EFF_ALIS").AsFloat() else query.FieldByName("ALIS_FIYAT").AsFloat()
            else if (tip == 'S'.toInt())
                xResult = if (efek) query.FieldByName("EFF_SATIS").AsFloat() else query.FieldByName("SATIS_FIYAT").AsFloat()
            else xResult = 0.0
        }
        else xResult = 0.0
        val xAlisSatis = if (tip == 'A'.toInt()) "Alış" else if (tip == 'S'.toInt()) "Satış" else ""
        if (xResult == 0.0)
            BtMes(
                "Kur Kaydı Bulunamadı...\n" +
                " Tarih      :${tarih}\n" +
                " Döv.Tip    :${kod}\n" +
                        "Alış-Satış :${xAlisSatis}"
            )
    }
    catch (_: Exception) {

    }
    finally {
        query.Close()
    }
    return xResult
}

fun SiparisBelgeTeslimVarMi(belgeNo: String): Boolean {
    var xResult = false
    val query = BtQuery()
    query.SQL.setText(
        "SELECT SUM(IFNULL(TESLIM_MIKTAR, 0)) AS TESLIM_MIKTAR " +
        "FROM TBLSIPARHR " +
		"WHERE BELGE_NO = ${Trnk(belgeNo)}"
    )
    query.Open()

    if (query.Found() && query.FieldByName("TESLIM_MIKTAR").AsFloat() != 0.0)
        xResult = true

    query.Close()

    return xResult
}
