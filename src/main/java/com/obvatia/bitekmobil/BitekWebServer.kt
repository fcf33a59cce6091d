package com.obvatia.bitekmobil

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

// bağlantı kontrolü: "0" merkez sunucuya ulaşılıyor mu, "1" merkez servis cevap veriyor mu;
// sonuç "Baglanti" ayarına yazılır ("-" bağlantı yok, "+" var)
class BitekWebServer {
    fun execute(kontrol: String) {
        Thread {
            val sonuc = try {
                val url = URL(CenterServiceURL())
                if (kontrol == "1") {
                    val baglanti = url.openConnection() as HttpURLConnection
                    baglanti.connectTimeout = 5000
                    baglanti.readTimeout = 5000
                    baglanti.responseCode
                    baglanti.disconnect()
                } else {
                    Socket().use { it.connect(InetSocketAddress(url.host, if (url.port > 0) url.port else url.defaultPort), 5000) }
                }
                "+"
            } catch (e: Exception) {
                "-"
            }
            VeriKaydetString(sonuc, "Baglanti")
        }.start()
    }
}

// internet ve şirketin servisi (uzak sunucu) erişilebilir mi: servis adresinin sunucusuna bağlanılabiliyor mu
fun BaglantiKontrol2(): Boolean = try {
    val url = URL(if (KayitliVeriBool("LOKAL SERVIS2")) KayitliVeriString("LocalServiceURL2") else KayitliVeriString("LocalServiceURL"))
    Socket().use { it.connect(InetSocketAddress(url.host, if (url.port > 0) url.port else url.defaultPort), 5000) }
    true
} catch (e: Exception) {
    false
}
