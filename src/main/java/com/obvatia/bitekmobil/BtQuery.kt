package com.obvatia.bitekmobil

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

const val VARSAYILAN_CENTER_SERVICE_URL = "http://centerservice.example/WebServicesASMX/CenterService.asmx"

// merkez servisin adresi: "CenterServiceURL" ayarı, yoksa varsayılan
fun CenterServiceURL(): String = KayitliVeriString("CenterServiceURL").ifEmpty { VARSAYILAN_CENTER_SERVICE_URL }

// sorgunun SQL metni
class TBtSQL {
    @JvmField var text: String = ""
    fun setText(metin: String) { text = metin }
    fun getText(): String = text
    fun Add(satir: String) { text = if (text.isEmpty()) satir else text + "\n" + satir }
    fun Clear() { text = "" }
}

class BtField(private val query: BtQuery, private val alanAdi: String) {
    fun AsString(): String = query.getFieldByName(alanAdi)
}

// SQL sorgusu: web servis biçiminde SQL, şirket ve kullanıcı ile servise gönderilir, dönen satırlar okunur
class BtQuery {
    @JvmField val SQL = TBtSQL()
    fun getSQL() = SQL
    val sql get() = SQL

    @JvmField var btUseWebServis = false
    fun setBtUseWebServis(deger: Boolean) { btUseWebServis = deger }
    @JvmField var centerServiceDB = false
    fun setCenterServiceDB(deger: Boolean) { centerServiceDB = deger }
    @JvmField var sirket = ""
    fun setSirket(deger: String) { sirket = deger }
    @JvmField var kullAdi = ""
    fun setKullAdi(deger: String) { kullAdi = deger }

    @Volatile @JvmField var serviceCheck = false
    fun getServiceCheck() = serviceCheck
    @JvmField var errorCode = ""
    fun getErrorCode() = errorCode
    @JvmField var totalMB = ""

    @JvmField val kolonListe = ArrayList<String>()
    private val satirlar = ArrayList<ArrayList<String?>>()
    private var recNo = 0

    fun Open() {
        serviceCheck = false
        kolonListe.clear()
        satirlar.clear()
        recNo = 0
        if (btUseWebServis) ServisAc()
        serviceCheck = true
    }

    private fun ServisUrl(): String = when {
        centerServiceDB -> CenterServiceURL()
        KayitliVeriBool("LOKAL SERVIS2") -> KayitliVeriString("LocalServiceURL2")
        else -> KayitliVeriString("LocalServiceURL")
    }

    private fun ServisAc() {
        try {
            val baglanti = URL(ServisUrl()).openConnection() as HttpURLConnection
            baglanti.requestMethod = "POST"
            baglanti.doOutput = true
            baglanti.connectTimeout = 10000
            baglanti.readTimeout = 60000
            baglanti.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            val govde = "sirket=" + URLEncoder.encode(sirket, "UTF-8") +
                    "&kullanici=" + URLEncoder.encode(kullAdi, "UTF-8") +
                    "&sql=" + URLEncoder.encode(SQL.text, "UTF-8")
            baglanti.outputStream.use { it.write(govde.toByteArray(Charsets.UTF_8)) }
            val cevap = JSONObject(baglanti.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
            baglanti.disconnect()
            errorCode = cevap.optString("ErrorCode", "-1")
            totalMB = cevap.optString("totalMB", "")
            val kolonlar = cevap.optJSONArray("Kolonlar")
            for (i in 0 until (kolonlar?.length() ?: 0)) kolonListe.add(kolonlar!!.getString(i))
            val json = cevap.optJSONArray("Satirlar")
            for (i in 0 until (json?.length() ?: 0)) {
                val satir = json!!.getJSONArray(i)
                satirlar.add(ArrayList((0 until satir.length()).map { if (satir.isNull(it)) null else satir.getString(it) }))
            }
        } catch (e: Exception) {
            errorCode = "-1"
        }
    }

    fun Found(): Boolean = satirlar.isNotEmpty()
    fun RecordCount(): Int = satirlar.size
    fun First() { recNo = 0 }
    fun Next() { recNo++ }
    fun EOF(): Boolean = recNo >= satirlar.size

    fun FieldByName(alanAdi: String) = BtField(this, alanAdi)

    fun getFieldByName(alanAdi: String): String {
        val kolon = kolonListe.indexOfFirst { it.equals(alanAdi, ignoreCase = true) }
        if (kolon < 0 || recNo >= satirlar.size) return ""
        return satirlar[recNo][kolon] ?: ""
    }
}
