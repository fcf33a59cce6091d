package com.obvatia.atikerp10.Libs

/**
 * spAlis and tkAlis are both 0, so a type value of 0 alone cannot tell these two apart.
 */
const val spAlis = 0
const val spSatis = 21
const val ftAlis = 2
const val ftSatis = 1
const val irAlis = 4
const val irSatis = 3
const val tkAlis = 0
const val tkSatis = 31
const val FATHR = "TBLSTOKHR"         // Stok Hareket Tablosu
const val YUKLEMEHR = "TBLYUKLEMEHR"

const val TALEPHR = "TBLTALEPHR"         // Talep Hareket
const val TALEPSB = "TBLTALEPSB"         // Talep Sabit
const val SEVKHR = "TBLSEVKHR"         // Sevk
const val SEVKSB = "TBLSEVKSB"         // Sevk
const val YUKLEMESB = "TBLYUKLEMESB"         // Yükləmə Sevk
const val SIPARHAREKET = "TBLSIPARHR"      // Sipariş
const val SIPARSABIT = "TBLSIPARSB"        // Sipariş
const val TEKLIFHR = "TBLTEKLIFHR"           // Teklif Hareket
const val TEKLIFSB = "TBLTEKLIFSB"           // Teklif Sabit
const val FATSABIT = "TBLFATSB"        // Fatura Sabit

/**
 * Same value as spSatis, so both names refer to one type code.
 */
const val MUSTERI_SIPARIS = 21
const val TBLSTOKSERIHR = "TBLSTOKSERIHAR"

//Fatura Belge Tipi (Değişken)
 var FATURA_BELGE_TIPI : Int = -1

//Fatura Belge Tipi Parametreleri
var ASFatPrm = TFatParam()
