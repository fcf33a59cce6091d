/*
 * Holds the session-wide state in one shared TAppInfo instance, appInfo. Nested objects inside it
 * keep decimal digit counts, user rights and preferences, and branch data. Every field is a
 * mutable value with a default. Code that reads appInfo sees the latest value written anywhere,
 * and nothing in these classes loads or saves the values.
 */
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
    /**
     * Capitalised read-only aliases that return the same values as the fields above.
     */
    val UTutar_Digit get() = uTutar_Digit
    val UDov_Tutar_Digit get() = uDov_Tutar_Digit
}

// oturumdaki kullanıcının yetki ve tercihleri
class TUserSettings {
    @JvmField var USUPER_USER = false
    @JvmField var rec_PLASIYER_KODU = ""
    @JvmField var onlineAktarimVarmi = false
}

// şube bilgileri
class TSubeSettings {
    @JvmField var subeliSistem = false
    @JvmField var appSubeSayisi = 0
}

// oturumdaki kullanıcı, cihaz ve lisans bilgileri
class TAppInfo {
    /**
     * These three values are private, so the only way to reach them is through the get and set
     * functions below.
     */
    private var appSiparisNumarasi = ""
    private var appSiparisSifresi = ""
    private var appUserImei = ""

    var appUserID = 0
    var appUserName = ""
    var appSube_Kodu = 0
    var appSirket = ""
    var versiyon = ""
    var userSettings = TUserSettings()
    @JvmField var localSettings = TLocalSettings()
    @JvmField var subeSettings = TSubeSettings()
    /**
     * The return type is nullable, but the field is declared non-null and starts with default
     * values.
     */
    fun getSubeSettings(): TSubeSettings? = subeSettings
    fun getLocalSettings() = localSettings

    fun getAppSiparisNumarasi() = appSiparisNumarasi
    fun setAppSiparisNumarasi(deger: String) { appSiparisNumarasi = deger }
    fun getAppSiparisSifresi() = appSiparisSifresi
    fun setAppSiparisSifresi(deger: String) { appSiparisSifresi = deger }
    fun getAppUserImei() = appUserImei
    fun setAppUserImei(deger: String) { appUserImei = deger }
}

/**
 * The single shared instance, with every value at its default until the code writes to it.
 */
val appInfo = TAppInfo()
