// Stand-in (stubs/): the HTTP shell shared by the stand-ins of the company's services. It takes what BtQuery's
// web-service form posts (sirket, kullanici, mode, sql, form-encoded) on a loopback port and answers
// {"ErrorCode", "totalMB", "Kolonlar", "Tipler", "Satirlar"} as JSON (Tipler: the column types, totalMB: the answer's size).
package com.obvatia.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class SorguSonucu(val kolonlar: List<String> = emptyList(), val satirlar: List<List<Any?>> = emptyList(), val hataKodu: String = "0",
                  val tipler: List<String> = emptyList())

abstract class ServisStub {
    private var sunucu: HttpServer? = null

    // gönderilen SQL metnini çalıştırır
    abstract fun calistir(sirket: String, kullanici: String, sql: String): SorguSonucu

    // formun mode'uyla gelen istek (-2 belge tamamlama); öteki modlarda SQL metni çalışır
    open fun calistir(sirket: String, kullanici: String, sql: String, mode: String): SorguSonucu = calistir(sirket, kullanici, sql)

    // loopback üzerinde boş bir portta başlar, servis adresini döner
    fun baslat(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { istek ->
            val govde = String(istek.requestBody.readBytes(), Charsets.UTF_8)
            val alanlar = govde.split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val sonuc = try {
                calistir(alanlar["sirket"] ?: "", alanlar["kullanici"] ?: "", alanlar["sql"] ?: "", alanlar["mode"] ?: "-1")
            } catch (e: Exception) {
                SorguSonucu(hataKodu = (e.message ?: "Hata").ifEmpty { "Hata" })
            }
            val cevap = json(sonuc).toByteArray(Charsets.UTF_8)
            istek.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            istek.sendResponseHeaders(200, cevap.size.toLong())
            istek.responseBody.use { it.write(cevap) }
        }
        s.start()
        sunucu = s
        return "http://127.0.0.1:${s.address.port}/WebServicesASMX/Service.asmx"
    }

    fun durdur() {
        sunucu?.stop(0)
        sunucu = null
    }

    private fun json(sonuc: SorguSonucu): String {
        val kolonlar = sonuc.kolonlar.joinToString(",") { metin(it) }
        val tipler = sonuc.tipler.joinToString(",") { metin(it) }
        val satirlar = sonuc.satirlar.joinToString(",") { satir -> "[" + satir.joinToString(",") { if (it == null) "null" else metin(it.toString()) } + "]" }
        val mb = (kolonlar.length + tipler.length + satirlar.length) / 1048576.0
        return "{\"ErrorCode\":${metin(sonuc.hataKodu)},\"totalMB\":\"$mb\",\"Kolonlar\":[$kolonlar],\"Tipler\":[$tipler],\"Satirlar\":[$satirlar]}"
    }

    private fun metin(s: String): String {
        val b = StringBuilder("\"")
        for (c in s) {
            when {
                c == '"' || c == '\\' -> b.append('\\').append(c)
                c < ' ' -> b.append(String.format("\\u%04x", c.code))
                else -> b.append(c)
            }
        }
        return b.append('"').toString()
    }
}
