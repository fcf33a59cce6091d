/*
 * Plain data holders for document-type settings, running document totals, table names, numbering
 * and program-wide parameters; none of the classes has behaviour of its own. Every field is
 * mutable and starts from a fixed default, so an instance that nobody has filled reads as zero,
 * empty or "H". The top-level genelPrm and stokParam instances are shared across the program, and
 * LocalParamsInit replaces both with fresh defaults.
 */
package com.obvatia.atikerp10.Libs

import java.util.Date

// Belge tipinin parametreleri: FatBelgeParamOku TBLSTOKBELGETIPSB satırından ve "FAT<tip>" genel ayarlarından doldurur
class TFatParam {
    /**
     * Zero until filled, so 0 here means no document type has been loaded into this instance.
     */
    var Rec_BELGE_TIPI: Int = 0
    var Rec_MENUAD: String = ""
    /**
     * Char-typed options start at 'H' and Boolean ones at false. A fresh TFatParam therefore
     * reports every option in its 'H' or false state until it is filled.
     */
    var Rec_GCKOD: Char = 'H'
    var Rec_YEVMIYE_TANIMI: String = ""
    var Rec_BELGE_SINIF_KODU: Int = 0
    var Rec_KARSI_BELGE_TIPI: Int = 0
    var Rec_NUMARA_BOY: Int = 0
    var Rec_YEVMIYE_KAYDI_VARMI: Char = 'H'
    var Rec_BelgeSB: String = ""
    var Rec_BelgeHR: String = ""
    var Rec_BelgeViewSB: String = ""
    var Rec_BelgeViewHR: String = ""
    var Rec_KARSIT_INCELEME: Boolean = false
    var Rec_KDV_HESAPLANSIN: Boolean = false
    var Rec_TEVKIFATLI_MI: Boolean = false
    var Rec_OTOMATIK_NUMARA: Boolean = false
    var Rec_BELGEADI: String = ""
    var Rec_OTONUM_ESKI_NO_GIRILIR_MI: Boolean = false
    var Rec_GENEL_DEPO_KODU: Boolean = false
    var Rec_DEPO_KODU_SORULSUN: Boolean = false
    var Rec_DEPO_HUCRE_SOR: Boolean = false
    var Rec_DEPO_BAKIYE_GOSTER: Boolean = false
    var Rec_OLCU_BR: Char = 'H'
    var Rec_CEVRIM_DEGERI: Char = 'H'
    var Rec_MALFISK: Char = 'H'
    var Rec_SATRISK1: Char = 'H'
    var Rec_SATRISK2: Char = 'H'
    var Rec_SATRISK3: Char = 'H'
    var Rec_SATRISK4: Char = 'H'
    var Rec_SATIRDA_KDV_ORANI_SOR: Boolean = false
    var Rec_SATIR_KDV_STOK_KDV_KONTROL_ETME: Boolean = false
    var Rec_VADE_GUN: Char = 'H'
    var Rec_STOK_NF: Char = 'H'
    var Rec_SATIR_ACIKLAMA: Char = 'H'
    var Rec_STOK_ACIKLAMA: Char = 'H'
    var Rec_TUTARDAN_FIYATA: Char = 'H'
    /**
     * Rec_FIYAT_KODU is a Double, while Rec_MALIYET_FIYAT_KODU and Rec_BELGEDE_GUNCELLE_FIYAT_KODU
     * are Int, so comparing them needs an explicit conversion.
     */
    var Rec_FIYAT_KODU: Double = 0.0
    var Rec_FIYAT_YERI: Char = 'H'
    var Rec_BELGE_EKNOT_ACIKLAMA_SOR: Boolean = false
    var Rec_DETAYLI_KDVBILGISI: Char = 'H'
    var Rec_FATURA_ISKONTO_SOR: Char = 'H'
    var Rec_ISKONTO_VARMI: Boolean = false
    var Rec_VADE_TARIHI_DEGISTIRILSIN: Char = 'H'
    var Rec_VADE_TARIHI_SORULSUN_MU: Char = 'H'
    var Rec_FIYAT_KODLARI_SORULSUNMU: Char = 'H'
    var Rec_BELGE_KODU_SORULSUNMU: Char = 'H'
    var Rec_VADELERE_BOLUNSUN: Char = 'H'
    var Rec_GENELDE_KDV_DAHILMI: Char = 'H'
    var Rec_DETAY_TIPI_SORULSUN: Boolean = false
    var Rec_FATURA_TIPI_SORULSUN: Boolean = false
    var Rec_FIKTIF_KALEM: Boolean = false
    var Rec_TAKIP_NO: Boolean = false
    var Rec_MALIYET_GORULEBILIR: Char = 'H'
    var Rec_MALIYET_FIYAT_KODU: Int = 0
    var Rec_SATIRDA_NET_TUTAR_GOSTER: Char = 'H'
    var Rec_TEKLIF_BILGI_SORULSUN: Char = 'H'
    var Rec_KONFIGURASYON_UYGULA: Char = 'H'
    var Rec_KONFIGURASYON_GRUP_FIELD: String = ""
    var Rec_PROFORMA_TARIHI_SOR: Boolean = false
    var Rec_BAGLANTIDAN_GELEN_DEGISIR: Boolean = false
    var Rec_SATIRDA_BAGLANTI_SOR: Char = 'H'
    var Rec_SATIRDA_BAGLANTI_SIPARIS_EK_SAHALAR: String = ""
    var Rec_SATIRDA_BAGLANTI_TEKLIF_EK_SAHALAR: String = ""
    var Rec_SATIRDA_BAGLANTI_TALEP_EK_SAHALAR: String = ""
    var Rec_SATIRDA_BAGLANTI_EVRAKNO_GOSTER: Boolean = false
    var Rec_SATIRDA_BAGLANTI_ZORUNLU: Boolean = false
    var Rec_TESLIM_BILGISI_SOR: Char = 'H'
    var Rec_BAGLANTI_FAZLA_TESLIMAT: Char = 'H'
    var Rec_CARIYE_ISLENSIN_MI: Char = 'H'
    var Rec_BAGLANTI_KAYNAKTABLO: String = ""
    var Rec_TUTAR_KASAYA_ISLENSIN_MI: Char = 'H'
    var Rec_KASA_KODU: String = ""
    /**
     * A Double starting at 0.0; nothing in this class enforces a range.
     */
    var Rec_MIKTAR_ICIN_ONDEGER: Double = 0.0
    var Rec_TEKRAR_EDEN_STOKKONTROL: Char = 'H'
    var Rec_TEKRAR_EDEN_STOKBULUNSUN: Boolean = false
    var Rec_SATIRDA_FIYAT_KODU: Char = 'H'
    var Rec_GCADET: Char = 'H'
    var Rec_ADET_BASLIK: String = ""
    var Rec_BELGE_SIRASI: String = ""
    var Rec_BELGE_KALEM_SIRASI: String = ""
    var Rec_PLASIYER_TAKIBI: Char = 'H'
    var Rec_SERI_SORULSUNMU: Char = 'H'
    var Rec_EKSI_BAKIYEDEISLEM: Char = 'H'
    var Rec_ALTFIYATKONTROLVARMI: Char = 'H'
    /**
     * Rec_ALTFIYAT and Rec_USTFIYAT hold text while their control flags just above them are Char,
     * so any numeric use has to parse them.
     */
    var Rec_ALTFIYAT: String = ""
    var Rec_USTFIYATKONTROLVARMI: Char = 'H'
    var Rec_USTFIYAT: String = ""
    var Rec_BELGE_UYGULAMASI: Char = 'H'
    var Rec_FIYAT_TUTAR_SORULMASIN: Char = 'H'
    var Rec_METIN_ACIKLAMA_SORULSUN: Char = 'H'
    var Rec_METIN_ACIKLAMA_BASLIK: String = ""
    var Rec_MIKTAR_BASLIK: String = ""
    var Rec_SATIR_ACIKLAMA_BASLIK: String = ""
    var Rec_GELIS_SEKLI_SORULSUN: Char = 'H'
    var Rec_GELIS_SEKLI_BASLIK: String = ""
    var Rec_CARI_OZET_BILGI_GOSTER: Char = 'H'
    var Rec_ACIKLAMA_KONTROL: String = ""
    var Rec_TESLIM_CARI_KOD_SOR: Char = 'H'
    var Rec_TESLIM_CARI_ISIM_SOR: Char = 'H'
    var Rec_SERI_GC_KONTROL: Char = 'H'
    /**
     * The three numbered flags share a suffix scheme with the other numbered groups in this class:
     * _1.._4 for ISK_TIP, and _1.._5 for BELGE_KOD_SOR and BELGE_KOD_BASLIK.
     */
    var Rec_OLCU_MIKTAR_SOR_1: Boolean = false
    var Rec_OLCU_MIKTAR_SOR_2: Boolean = false
    var Rec_OLCU_MIKTAR_SOR_3: Boolean = false
    var Rec_TRANSFER_KARSIDA_ONAYLANSIN: Boolean = false
    var Rec_IRSALIYE_SAKLANSIN: Boolean = false
    var Rec_BELGETUTAR_LISTEDE_GELSIN: Boolean = false
    var Rec_TUTAR_VADEGUN_PARCALA: Boolean = false
    var Rec_TUTAR_PROJE_KODU_PARCALA: Boolean = false
    var Rec_TUTAR_STOK_KODU_PARCALA: Boolean = false
    var Rec_TUTAR_CARI_KIRILIM_ONAY: Boolean = false
    var Rec_HIZMET_GIDERI_UYGULAMASI: Boolean = false
    var Rec_STOK_VERGI_UYGULAMASI: Boolean = false
    var Rec_ALT_ISK_HIZMET_GIDERE_UYGULANSIN: Boolean = false
    var Rec_ALT_ISK_VERGI_STOKTA_UYGULANSIN: Boolean = false
    var Rec_DOVIZLI_MI: Boolean = false
    var Rec_SATIRDA_DOVIZ_SOR: Boolean = false
    var Rec_SATIRDA_FARKLI_DOVIZ_TIPI_GIRIS: Boolean = false
    var Rec_DOVIZ_DETAY_GOSTER: Char = 'H'
    var Rec_DOVIZTUTAR_CARIDE_PARCALI: Boolean = false
    var Rec_ALIS_FIYAT_GUNCELLE: Boolean = false
    var Rec_SATIS_FIYAT_GUNCELLE: Boolean = false
    var Rec_BELGEDE_GUNCELLE_FIYAT_KODU: Int = 0
    var Rec_FIYAT_FARKI_UYGULAMASI: Boolean = false
    var Rec_SON_ISLEM_FIYATLARI: Char = 'H'
    var Rec_SON_KAC_ISLEM_FIYATI: Int = 0
    var Rec_SON_ISLEM_FIYATLARI_CARININ: Boolean = false
    var Rec_SON_ISLEM_FIYATLARI_YOKSAONER: Boolean = false
    var Rec_SON_ISLEM_ONCEKI_YIL_DAHIL: Boolean = false
    var Rec_KALEM_STOK_ADI_DEGISIRMI: Boolean = false
    var Rec_SUBELERE_GORE_SIPARIS_ONER: Boolean = false
    var Rec_KALEMDE_HIZLI_GIRIS: Boolean = false
    var Rec_SATIR_PLASIYER_SOR: Boolean = false
    var Rec_SUBE_CARIDE_KARSI_KAYIT: Boolean = false
    var Rec_ISK_TIP1_SOR: Boolean = false
    var Rec_ISK_TIP2_SOR: Boolean = false
    var Rec_ISK_TIP3_SOR: Boolean = false
    var Rec_ISK_TIP4_SOR: Boolean = false
    /**
     * The five BELGE_KOD_SOR flags and the five BELGE_KOD_BASLIK strings below use the same
     * suffixes 1..5; nothing here ties a flag to its title except the suffix.
     */
    var Rec_BELGE_KOD_SOR_1: Boolean = false
    var Rec_BELGE_KOD_SOR_2: Boolean = false
    var Rec_BELGE_KOD_SOR_3: Boolean = false
    var Rec_BELGE_KOD_SOR_4: Boolean = false
    var Rec_BELGE_KOD_SOR_5: Boolean = false
    var Rec_BELGE_KODLARINI_LISTEYE_EKLE: Boolean = false
    var Rec_BELGE_KOD_BASLIK_1: String = ""
    var Rec_BELGE_KOD_BASLIK_2: String = ""
    var Rec_BELGE_KOD_BASLIK_3: String = ""
    var Rec_BELGE_KOD_BASLIK_4: String = ""
    var Rec_BELGE_KOD_BASLIK_5: String = ""
    /**
     * SATIR_KOD and SATIR_TUTAR come in sets of three, each a SOR flag plus a BASLIK string with
     * matching suffixes.
     */
    var Rec_SATIR_KOD_SOR_1: Boolean = false
    var Rec_SATIR_KOD_SOR_2: Boolean = false
    var Rec_SATIR_KOD_SOR_3: Boolean = false
    var Rec_SATIR_KOD_BASLIK_1: String = ""
    var Rec_SATIR_KOD_BASLIK_2: String = ""
    var Rec_SATIR_KOD_BASLIK_3: String = ""
    var Rec_SATIR_TUTAR_SOR_1: Boolean = false
    var Rec_SATIR_TUTAR_SOR_2: Boolean = false
    var Rec_SATIR_TUTAR_SOR_3: Boolean = false
    var Rec_SATIR_TUTAR_BASLIK_1: String = ""
    var Rec_SATIR_TUTAR_BASLIK_2: String = ""
    var Rec_SATIR_TUTAR_BASLIK_3: String = ""
    var Rec_ODEME_TIPI_SORULSUN: Boolean = false
    var Rec_BELGE_INDIRILECEK_KDV_SOR: Boolean = false
    var Rec_BELGEDE_DOVIZKUR_DEGISIRMI: Boolean = false
    var Rec_AMBALAJ_TIPI_SORULSUN: Boolean = false
    var Rec_DONUSEN_BELGE_LISTEDEN_CIKAR: Boolean = false
    var Rec_BELGE_PAKETLEME_UYGULAMASI: Boolean = false
    var Rec_BELGE_DISTIC_COKLU_ARAC: Boolean = false
    var Rec_BELGE_DISTIC_PAKETBILGI_SERBEST: Boolean = false
    var Rec_BELGE_CEKILISTESI_UYGULAMASI: Boolean = false
    var Rec_BELGE_YURTICI_PAKETCEKI_SORMA: Boolean = false
    var Rec_BELGE_GRUPICI_AKTARIM_VARMI: Boolean = false
    var Rec_BELGE_GRUPICI_AKTARIM_2_VARMI: Boolean = false
    var Rec_KURDEGISIKLIGI_OTOMATIK: Boolean = false
    var Rec_GRUP_SIRKETLER: String = ""
    /**
     * The GRUPICI settings come in pairs ending in _1 and _2: two Double multipliers, two Int
     * control codes and two Int depot codes.
     */
    var Rec_BELGE_GRUPICI_KATSAYI_1: Double = 0.0
    var Rec_BELGE_GRUPICI_KATSAYI_2: Double = 0.0
    var Rec_BELGE_GRUPICI_KONTROL_KODU_1: Int = 0
    var Rec_BELGE_GRUPICI_KONTROL_KODU_2: Int = 0
    var Rec_BELGE_GRUPICI_DEPO_KODU_1: Int = 0
    var Rec_BELGE_GRUPICI_DEPO_KODU_2: Int = 0
    var Rec_BELGE_GRUPICI_FIKTIF_VARMI: Boolean = false
    var Rec_BELGE_GRUPICI_BAGLANTI_VARMI: Boolean = false
    var Rec_GENELTOPLAM_SIFIRSA_CARIYE_ISLE: Boolean = false
    var Rec_GENELTOPLAM_DUZELTME_VARMI: Boolean = false
    var Rec_SATIR_TESLIM_TARIH_SOR: Boolean = false
    var Rec_REVIZYON_TAKIBI_YAPILSIN: Boolean = false
    var Rec_ISKONTO_DOVIZ_FIYATTAN: Boolean = false
    var Rec_SATIRDA_MIKTARSIZ_STOK_GIRIS: Boolean = false
    var Rec_SATIRDA_TUTARSIZ_STOK_GIRIS: Boolean = false
    var Rec_BELGE_KOPYALA_AKTIF: Boolean = false
    var Rec_BELGE_ISTISNA_UYGULAMASI: Boolean = false
    var Rec_BELGE_KDV_ISTISNA_SORULSUN: Boolean = false
    var Rec_ONERILECEK_DOVIZ_TURU: Char = 'H'
    var Rec_OIV_HESAPLANSIN: Boolean = false
    var Rec_OTV_HESAPLANSIN: Boolean = false
    var Rec_CEVRIMVARSA_MIKTAR_OLSUN: Boolean = false
    var Rec_FIKTIFKALEM_TUTARSIZ_GIRILSIN: Boolean = false
    var Rec_BELGE_ALTCARI_UYGULAMASI: Boolean = false
    var Rec_VADE_TARIHI_DONUSUMDE_SORULSUN: Boolean = false
    var Rec_SIPARIS_EKSIK_TESLIM: Boolean = false
    var Rec_BELGE_REHBER_EK_SAHA: String = ""
    var Rec_TALEP_SECIM_TUM_CARILER: Boolean = false
    var Rec_TEKLIF_SECIM_TUM_CARILER: Boolean = false
    var Rec_MALFISK_SONRADAN_HESAPLA: Boolean = false
    var Rec_SOZLESME_UYGULAMASI: Boolean = false
    var Rec_SOZLESME_CIKISTA_BAKIYE_GOSTERME: Boolean = false
    var Rec_BELGEDE_ISAKIS_VARMI: Boolean = false
    var Rec_BELGE_GIRISINDE_RISK_BILGISI: Boolean = false
    var Rec_STOK_DETAY_KOD_SOR: Boolean = false
    var Rec_KALEMDE_OZEL_LISTEDEN_VERIKAYNAK: String = ""
    var Rec_KALEMDE_OZEL_LISTEDEN_BASLIK: String = ""
    var Rec_KALEMDE_OZEL_LISTEDEN_SECIM: Boolean = false
    var Rec_GENELDE_KDV_DAHILHARIC_DEGISIRMI: Boolean = false
    /**
     * The six ..._ONDALIK counts below are Int and start at 0. TFatSb_Blok has fields with the
     * same names in lower case, and nothing in these classes copies one set into the other.
     */
    var Rec_BELGE_BAZINDA_ONDALIK_KULLAN: Boolean = false
    var Rec_MIKTAR_ONDALIK: Int = 0
    var Rec_FIYAT_ONDALIK: Int = 0
    var Rec_DOV_KUR_ONDALIK: Int = 0
    var Rec_DOV_FIYAT_ONDALIK: Int = 0
    var Rec_ISKONTO_ONDALIK: Int = 0
    var Rec_ORAN_ONDALIK: Int = 0
    var Rec_ModulSeri: String = ""
    var Rec_ILK_KALEM_GIRISTE_STOKKODU_BOSGECILMEZ: Boolean = false
    var Rec_ALIS_SATIS_TUM_FIYATLARGELSIN: Boolean = false
    var Rec_KDV_ILAVE_UYGULAMASI: Boolean = false
    var Rec_TARIH_EVRAKNO_UYUM_KONTOL_EDILMEZ: Boolean = false
    var Rec_DEVIRDEN_GELEN_BELGE_CARI_ISLENMESIN: Boolean = false
    var Rec_CARI_ADRES_KODU_SOR: Boolean = false
}

// Belgenin üst bilgisi ve toplamları: FatSip_RowHesap satırları bununla hesaplar, FatSip_KumuleHesap toplamları buraya yazar
class TFatSb_Blok {
    /**
     * Lower-case rec_ fields and upper-case REC_ fields sit side by side; Kotlin treats the case
     * as significant, so both spellings have to be used exactly.
     */
    var rec_BelgeTipi: Int = 0
    var rec_BelgeSinifKodu: Int = 0
    /**
     * Unlike the Char flags of TFatParam, this one is a String defaulting to "H", so comparisons
     * must use a String, not a Char.
     */
    var rec_KDV_DAHILMI: String = "H"
    var REC_KDVDAHILDE_ISKONTO_MATRAHTAN: Boolean = false
    var REC_MALFISK_SONRADAN: Boolean = false
    var rec_Iskonto_DovizFiyattan: Boolean = false
    var rec_CevrimMiktarOlsun: Boolean = false
    var rec_OIV_HESAPLA: Boolean = false
    var rec_OTV_HESAPLA: Boolean = false
    var rec_GV_STOPAJ_HESAPLA: Boolean = false
    var rec_BELGE_TEVKIFATLIMI: Boolean = false
    var rec_KDV_ILAVE_UYGULAMASI: Boolean = false
    /**
     * Decimal-place counts start at 0 here, the same default as the matching fields of TFatParam.
     */
    var rec_MIKTAR_ONDALIK: Int = 0
    var rec_FIYAT_ONDALIK: Int = 0
    var rec_DOV_KUR_ONDALIK: Int = 0
    var rec_DOV_FIYAT_ONDALIK: Int = 0
    var rec_ISKONTO_ONDALIK: Int = 0
    var rec_ORAN_ONDALIK: Int = 0
    /**
     * Three Double values numbered 1..3; rec_T_FATISK1..3 further down use the same numbering.
     */
    var rec_O_FATISK1: Double = 0.0
    var rec_O_FATISK2: Double = 0.0
    var rec_O_FATISK3: Double = 0.0
    var rec_KUR_DEGERI: Double = 0.0
    /**
     * Both dates are set to the moment the object is constructed, not to any document date, until
     * a caller overwrites them.
     */
    var rec_TARIH: Date = Date()
    var rec_VADE_TARIHI: Date = Date()
    var rec_VADE_GUNU: Double = 0.0
    /**
     * Int counters starting at 0; nothing here resets them, so reusing an instance for another
     * document needs a new object or explicit zeroing.
     */
    var rec_KalemAdet: Int = 0
    var rec_Stok_Adet: Int = 0
    var rec_SATIRISK_TUTAR: Double = 0.0
    /**
     * Four per-line totals numbered 1..4, the same count as the SATRISK1..4 flags of TFatParam.
     */
    var REC_SATIR_ISK_TOPLAM1: Double = 0.0
    var REC_SATIR_ISK_TOPLAM2: Double = 0.0
    var REC_SATIR_ISK_TOPLAM3: Double = 0.0
    var REC_SATIR_ISK_TOPLAM4: Double = 0.0
    var rec_MALFISK_TUTAR: Double = 0.0
    var rec_MALFISK_MIK: Double = 0.0
    var rec_TOPLAM_MIKTAR: Double = 0.0
    var rec_T_FATISK1: Double = 0.0
    var rec_T_FATISK2: Double = 0.0
    var rec_T_FATISK3: Double = 0.0
    /**
     * Local-currency totals; rec_DOVIZ_BRUT_TOPLAM, ARA and GENEL further down hold the same
     * figures in the DOVIZ fields.
     */
    var rec_BRUT_TOPLAM: Double = 0.0
    var rec_ARA_TOPLAM: Double = 0.0
    var rec_GENEL_TOPLAM: Double = 0.0
    var rec_BELGE_KDV_TUTARI: Double = 0.0
    var rec_BELGE_OIV_TUTARI: Double = 0.0
    var rec_BELGE_OTV_TUTARI: Double = 0.0
    var rec_BELGE_STOPAJ_TUTARI: Double = 0.0
    /**
     * Five Double slots numbered 1..5 that start at 0.0.
     */
    var rec_KDV_ILAVE1: Double = 0.0
    var rec_KDV_ILAVE2: Double = 0.0
    var rec_KDV_ILAVE3: Double = 0.0
    var rec_KDV_ILAVE4: Double = 0.0
    var rec_KDV_ILAVE5: Double = 0.0
    /**
     * A numerator and denominator pair; both start at 0.0, so a ratio built from them divides by
     * zero until they are set.
     */
    var rec_BELGE_TEVKIFAT_PAY: Double = 0.0
    var rec_BELGE_TEVKIFAT_PAYDA: Double = 0.0
    var rec_BELGE_TEVKIF_EDILEN_KDV: Double = 0.0
    var rec_BELGE_TAHSIL_EDILEN_KDV: Double = 0.0
    /**
     * DOVIZ counterparts of the gross, subtotal, grand total, KDV and tevkifat totals above, each
     * starting at 0.0.
     */
    var rec_DOVIZ_BRUT_TOPLAM: Double = 0.0
    var rec_DOVIZ_ARA_TOPLAM: Double = 0.0
    var rec_DOVIZ_GENEL_TOPLAM: Double = 0.0
    var rec_DOVIZ_BELGE_KDV_TUTARI: Double = 0.0
    var rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV: Double = 0.0
    var rec_DOVIZ_BELGE_TAHSIL_EDILEN_KDV: Double = 0.0
    /**
     * Double fields starting at 0.0 and written by callers.
     */
    var rec_Kalem_GenelToplam: Double = 0.0
    var rec_Kalem_Yuvarlama_Fark: Double = 0.0
    // KDV oranına göre (0..100) matrah ve tutarlar
    val KDV_DIZ = mutableListOf<TFatKdv_Blok>()
}

// Bir KDV (ve ÖİV) oranının belge toplamları
class TFatKdv_Blok(
    var rec_KDV_MATRAH: Double,
    var rec_KDV_TUTAR: Double,
    var rec_KDV_DOV_MATRAH: Double,
    var rec_KDV_DOV_TUTAR: Double,
    var rec_Kdv_Detay_Tutar: Double,
    var rec_OIV_MATRAH: Double,
    var rec_OIV_TUTAR: Double,
)

// Belge sınıfının üst bilgi ve kalem tabloları ile görünümleri
class TBelgeTablo {
    /**
     * Empty table and view names until a caller fills them for the document class.
     */
    var rec_USTBILGI_TABLO: String = ""
    var rec_KALEMBILGI_TABLO: String = ""
    var rec_USTBILGI_VIEW: String = ""
    var rec_KALEMBILGI_VIEW: String = ""
}

// Belge numarasının boyu ve sayacın tutulduğu belge tipi ile şube
class TBelgeNumarator {
    /**
     * Int settings that stay 0 until set.
     */
    var rec_NUMARA_BOY: Int = 0
    var rec_NUMARATOR_BELGE_TIPI: Int = 0
    var rec_NUMARATOR_SUBE_KODU: Int = 0
}

// Programın genel uygulama parametreleri
class TGenelPrm {
    /**
     * Most program switches are Boolean, but Rec_PLASIYER_UYGULAMASI is a Char defaulting to 'H',
     * and the last two fields use the lower-case rec_ prefix.
     */
    var Rec_TEVKIFAT_UYGULAMASI_VARMI: Boolean = false
    var Rec_DEPO_UYGULAMASI: Boolean = false
    var Rec_PLASIYER_UYGULAMASI: Char = 'H'
    var Rec_OIV_UYGULAMASI_VARMI: Boolean = false
    var Rec_OTV_UYGULAMASI_VARMI: Boolean = false
    var Rec_DOVIZ_UYGULAMASI: Boolean = false
    var rec_TESLIM_BAGLANTI_UYGULAMASI: Boolean = false
    var rec_GRUP_SIRKET_UYGULAMASI: Boolean = false
}

// Stok modülünün parametreleri
class TStokParam {
    /**
     * The only stock-module setting held here; a Char defaulting to 'H'.
     */
    var rec_BARKOD_UYGULAMASI: Char = 'H'
}

/**
 * Program-wide mutable globals. LocalParamsInit assigns new instances to them, so any code that
 * kept a reference to the previous object keeps reading the old values.
 */
var genelPrm = TGenelPrm()
var stokParam = TStokParam()

//Fatura Belge Tipi (Değişken)
 var FATURA_BELGE_TIPI : Int = -1
