package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.BtQuery

// yerel veritabanında sorgunun ilk kaydının ilk alanı; kayıt yoksa ""
private fun IlkDeger(sql: String, deger: Any): String {
    val query = BtQuery()
    query.SQL.setText(sql)
    query.Open(deger)
    val sonuc = if (query.Found()) query.FieldByName(query.Fields()[0]).AsString() else ""
    query.Close()
    return sonuc
}

fun GetCariIsim(cariKodu: String): String = IlkDeger("SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = ?", cariKodu)

fun GetCariRecID(cariKodu: String): Int = IlkDeger("SELECT REC_NO FROM TBLCARISB WHERE CARI_KODU = ?", cariKodu).toDoubleOrNull()?.toInt() ?: 0

fun GetCariKoduByRecID(recNo: Int): String = IlkDeger("SELECT CARI_KODU FROM TBLCARISB WHERE REC_NO = ?", recNo)

fun GetStokAdi(stokKodu: String): String = IlkDeger("SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = ?", stokKodu)

fun GetStokRecID(stokKodu: String): Int = IlkDeger("SELECT REC_NO FROM TBLSTOKSB WHERE STOK_KODU = ?", stokKodu).toDoubleOrNull()?.toInt() ?: 0

fun GetStokKoduByRecID(recNo: Int): String = IlkDeger("SELECT STOK_KODU FROM TBLSTOKSB WHERE REC_NO = ?", recNo)
