/*
 * Thin lookup helpers over TBLCARISB and TBLSTOKSB. Each Get function runs one parameterized query
 * through IlkDeger and returns its first column. The two Rehber functions only configure a BitekBt
 * picker with its SQL, caption, image flag and linked table and key.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BitekBt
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

/**
 * REC_NO comes back as text and is parsed as a Double first, so "12" and "12.0" both give 12. A
 * missing card or unparsable text gives 0, so 0 also means "not found".
 */
fun GetCariRecID(cariKodu: String): Int = IlkDeger("SELECT REC_NO FROM TBLCARISB WHERE CARI_KODU = ?", cariKodu).toDoubleOrNull()?.toInt() ?: 0

/**
 * Reverse of GetCariRecID; an unknown recNo yields the empty result of IlkDeger.
 */
fun GetCariKoduByRecID(recNo: Int): String = IlkDeger("SELECT CARI_KODU FROM TBLCARISB WHERE REC_NO = ?", recNo)

fun GetStokAdi(stokKodu: String): String = IlkDeger("SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = ?", stokKodu)

/**
 * Same parsing as GetCariRecID: no matching stock card gives 0.
 */
fun GetStokRecID(stokKodu: String): Int = IlkDeger("SELECT REC_NO FROM TBLSTOKSB WHERE STOK_KODU = ?", stokKodu).toDoubleOrNull()?.toInt() ?: 0

fun GetStokKoduByRecID(recNo: Int): String = IlkDeger("SELECT STOK_KODU FROM TBLSTOKSB WHERE REC_NO = ?", recNo)

// cari kodu rehberi (yerel TBLCARISB); resimli ise kartın ATBLBELGE'deki resimleriyle tam ekran açılır
fun DoCariRehber(bt: BitekBt, resimli: Boolean, adGoster: Boolean) {
    // With adGoster the name becomes a second column, e.g. "SELECT CARI_KODU, CARI_ADI FROM
    // TBLCARISB ORDER BY CARI_KODU"; without it the picker lists codes only.
    bt.btSQL = "SELECT CARI_KODU" + (if (adGoster) ", CARI_ADI" else "") + " FROM TBLCARISB ORDER BY CARI_KODU"
    bt.btCaption = "Cari"
    bt.resimli = resimli
    bt.bagliTablo = "TBLCARISB"
    bt.bagliKeyAlan = "CARI_KODU"
}

// stok kodu rehberi (yerel TBLSTOKSB); resimli ise kartın ATBLBELGE'deki resimleriyle tam ekran açılır
fun DoStokRehber(bt: BitekBt, resimli: Boolean, adGoster: Boolean) {
    // Mirrors DoCariRehber for stock cards: with adGoster true STOK_ADI is added after STOK_KODU,
    // and the ordering stays by code.
    bt.btSQL = "SELECT STOK_KODU" + (if (adGoster) ", STOK_ADI" else "") + " FROM TBLSTOKSB ORDER BY STOK_KODU"
    bt.btCaption = "Stok"
    bt.resimli = resimli
    bt.bagliTablo = "TBLSTOKSB"
    bt.bagliKeyAlan = "STOK_KODU"
}
