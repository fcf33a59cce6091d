// Stand-in (stubs/) for the centre service, the licence server that LisansGiris registers the device with and asks for
// approval. As a licence server's stand-in it always refuses: the registration procedure ZZ_Prg_Prog_MOBILKULLKAYIT
// answers SONUC 0 (no such order), and the approval queries on TBLMOBILCIHAZ / TBLWEBSERVICESSB find no row.
package com.obvatia.stubs

class MerkezServisStub : ServisStub() {
    // gelen kayıt istekleri (sırasıyla)
    val kayitIstekleri = ArrayList<String>()

    override fun calistir(sirket: String, kullanici: String, sql: String): SorguSonucu {
        val komut = sql.trim()
        if (komut.startsWith("EXEC ZZ_Prg_Prog_MOBILKULLKAYIT", ignoreCase = true)) {
            synchronized(kayitIstekleri) { kayitIstekleri.add(komut) }
            return SorguSonucu(listOf("SONUC"), listOf(listOf("0")))
        }
        return SorguSonucu()
    }
}
