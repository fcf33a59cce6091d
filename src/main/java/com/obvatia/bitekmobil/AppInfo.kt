package com.obvatia.bitekmobil

// tutar, miktar, fiyat ... ondalık basamak sayıları
class TLocalSettings {
    @JvmField var uTutar_Digit = 2
    @JvmField var uDov_Tutar_Digit = 2
    @JvmField var uMiktar_Digit = 2
    @JvmField var uFiyat_Digit = 2
    @JvmField var uDov_Kur_Digit = 4
    @JvmField var uDov_Fiyat_Digit = 2
    @JvmField var uIskonto_Digit = 2
    @JvmField var uOran_Digit = 2
}

// oturumdaki kullanıcı, cihaz ve lisans bilgileri
class TAppInfo {
    private var appSiparisNumarasi = ""
    private var appSiparisSifresi = ""
    private var appUserImei = ""

    @JvmField var localSettings = TLocalSettings()
    fun getLocalSettings() = localSettings

    fun getAppSiparisNumarasi() = appSiparisNumarasi
    fun setAppSiparisNumarasi(deger: String) { appSiparisNumarasi = deger }
    fun getAppSiparisSifresi() = appSiparisSifresi
    fun setAppSiparisSifresi(deger: String) { appSiparisSifresi = deger }
    fun getAppUserImei() = appUserImei
    fun setAppUserImei(deger: String) { appUserImei = deger }
}

val appInfo = TAppInfo()
