package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.BtQuery

// Builds the table and view names for a document class and looks up a document class
// from a document type.
fun BelgeTabloInfo(gelenBelgeSinifKod: Int, belgeTipi: Int): TBelgeTablo {

    val res = TBelgeTablo()

    var belgeSinifKod: Int

    // A passed class code of 0 means the class is not known, so it is looked up from the document
    // type.
    if (gelenBelgeSinifKod == 0)
        belgeSinifKod = GetBelgeSinifByBelgeTipi(belgeTipi)
    else
        belgeSinifKod = gelenBelgeSinifKod

    // Any class code not listed here, including 0 when the lookup finds no row, returns res
    // unchanged from TBelgeTablo().
    when(belgeSinifKod)
    {
        1, 5, 7, 8, 9, 10 ->
        {
            res.rec_USTBILGI_TABLO = "TBLFATSB"
            res.rec_KALEMBILGI_TABLO = "TBLSTOKHR"
            res.rec_USTBILGI_VIEW = "PRG_VIEW_FATSB"
            res.rec_KALEMBILGI_VIEW = "PRG_VIEW_STOKHAREKET"

            // Document types 45 and 46 keep their header and line data in their own tables
            if (belgeTipi == 45)
            {
                // Only the tables are replaced here; the views stay PRG_VIEW_FATSB and
                // PRG_VIEW_STOKHAREKET for these types.
                res.rec_USTBILGI_TABLO = "TBLSEVKSB"
                res.rec_KALEMBILGI_TABLO = "TBLSEVKHR"
            }
            else if (belgeTipi == 46)
            {
                res.rec_USTBILGI_TABLO = "TBLYUKLEMESB"
                res.rec_KALEMBILGI_TABLO = "TBLYUKLEMEHR"
            }
        }
        2 ->
        {
            res.rec_USTBILGI_TABLO = "TBLSIPARSB"
            res.rec_KALEMBILGI_TABLO = "TBLSIPARHR"
            res.rec_USTBILGI_VIEW = "PRG_VIEW_SIPARSB"
            res.rec_KALEMBILGI_VIEW = "PRG_VIEW_SIPARHAREKET"
        }
        3 ->
        {
            res.rec_USTBILGI_TABLO = "TBLTEKLIFSB"
            res.rec_KALEMBILGI_TABLO = "TBLTEKLIFHR"
            res.rec_USTBILGI_VIEW = "PRG_VIEW_TEKLIFSB"
            res.rec_KALEMBILGI_VIEW = "PRG_VIEW_TEKLIFHAREKET"
        }
        4 ->
        {
            res.rec_USTBILGI_TABLO = "TBLTALEPSB"
            res.rec_KALEMBILGI_TABLO = "TBLTALEPHR"
            res.rec_USTBILGI_VIEW = "PRG_VIEW_TALEPSB"
            res.rec_KALEMBILGI_VIEW = "PRG_VIEW_TALEPHAREKET"
        }
    }

    return res
}

fun GetBelgeSinifByBelgeTipi(belgeTipi: Int): Int {

    val query = BtQuery()
    query.btUseWebServis = false
    query.SQL.text =
        "SELECT BELGE_SINIF_KODU FROM TBLSTOKBELGETIPSB " +
            "WHERE BELGE_TIPI = '${belgeTipi}'"
    query.Open()

    // A document type with no row gives 0, which BelgeTabloInfo matches to no branch.
    if (query.Found())
        return query.FieldByName("BELGE_SINIF_KODU").AsInteger()
    else
        return 0
}
