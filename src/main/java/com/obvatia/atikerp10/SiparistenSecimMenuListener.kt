/*
 * Opens a dialog for picking order lines to bring into the invoice. Two search combos and the grid
 * all read TBLMOBSIPARISHAREKET filtered by customer, remaining quantity and document type, plus
 * currency when the currency combo is visible; the grid also filters by branch. After the grid
 * loads, its header captions and query names fill the sort combo. One refresher, built from the
 * unordered grid query, the barcode holder and the two selection lists, is shared by every search,
 * sort and barcode listener. The selection lists also go to the select-all, reset and transfer
 * buttons.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.view.Window
import android.widget.Button
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.BelgeTabloInfo
import com.obvatia.atikerp10.Libs.stokParam
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.TypeOfData
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlin.jvm.internal.Ref

/**
 * Handles the "Siparişten Seçim" menu item by opening a dialog that lists the open order lines of
 * the invoice's customer and hands the chosen ones to SecimiFaturayaAktarListener.
 */
class SiparistenSecimMenuListener(override val fatura: Fatura) : BitekBtEventListener, KalemBilgileri {
    /**
     * Any other menu item text falls through without doing anything.
     */
    override fun BtAfterMenuItemClick(menuItem: String) {
        if (menuItem == "Siparişten Seçim") {
            var kayitBilgilerTablo = ""
            // Stays empty when rec_GCKOD is neither 'C' nor 'G', and SecimiFaturayaAktarListener still receives
            // it.
            when (ASFatPrm.Rec_GCKOD) {
                'C' -> kayitBilgilerTablo =
                    BelgeTabloInfo(0, 21).rec_KALEMBILGI_TABLO
                'G' -> kayitBilgilerTablo =
                    BelgeTabloInfo(0, 22).rec_KALEMBILGI_TABLO
            }

            val builder = AlertDialog.Builder(appContext)
            // The layout is inflated with no parent because it is attached to the dialog through
            // setView below.
            val view = (appContext as Activity).layoutInflater.inflate(
                R.layout.siparisten_secim,
                null
            )
            val alert = builder.create()
            // Removing the title is done before show, while the dialog's content is not yet
            // installed.
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alert.setView(view)
            // The barcode field is hidden only when rec_BARKOD_UYGULAMASI is 'H'; otherwise it
            // keeps its layout visibility.
            if (stokParam.rec_BARKOD_UYGULAMASI == 'H') view.findViewById<BtEdit>(R.id.BARKOD).btVisible =
                false
            // The SQL is built in pieces, and WHERE 1=1 lets each later filter start with AND. For
            // 'C' with the currency combo visible, the result is WHERE 1=1 AND BELGE_TIPI IN
            // (21,23) AND IFNULL(DOV_TIP, 0) = <currency> AND CARI_KODU = '<customer>' AND
            // IFNULL(KALAN, 0) > 0 GROUP BY BELGE_NO ORDER BY BELGE_LIST_NO.
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL =
                "SELECT BELGE_NO FROM TBLMOBSIPARISHAREKET WHERE 1=1 "
            // For any Rec_GCKOD other than 'C' or 'G', no document type condition is added.
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL +
                        when (ASFatPrm.Rec_GCKOD) {
                            'C' -> " AND BELGE_TIPI IN (21,23) "
                            'G' -> " AND BELGE_TIPI IN (22,24) "
                            else -> ""
                        }
            // The currency value is written unquoted as the combo's data text, and IFNULL makes
            // rows with a null DOV_TIP compare as 0.
            if (fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).btVisible)
                view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL =
                    view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL +
                            " AND IFNULL(DOV_TIP, 0) = ${fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).BtDataText()} "
            // Single quotes in the customer code are doubled to keep the SQL literal intact, so
            // A'B is written as 'A''B'.
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL +
                        " AND CARI_KODU = '${fatura.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText().replace("'", "''")}' "
            // Lines with a null KALAN count as 0 and are left out, so only orders with something
            // left to deliver are listed.
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL +
                        " AND IFNULL(KALAN, 0) > 0 "
            // Grouping gives one combo entry per document number, even when that document has many
            // lines.
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL +
                        " GROUP BY BELGE_NO "
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).btSQL +
                        " ORDER BY BELGE_LIST_NO "
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).Open()
            // The document-number combo gets the same type, currency, customer and
            // remaining-quantity filters, grouped by EVRAK_NO instead.
            view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL =
                "SELECT EVRAK_NO FROM TBLMOBSIPARISHAREKET WHERE 1=1 "
            view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL +
                        when (ASFatPrm.Rec_GCKOD) {
                            'C' -> " AND BELGE_TIPI IN (21,23) "
                            'G' -> " AND BELGE_TIPI IN (22,24) "
                            else -> ""
                        }
            if (fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).btVisible)
                view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL =
                    view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL +
                            " AND IFNULL(DOV_TIP, 0) = ${fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).BtDataText()} "
            view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL +
                        " AND CARI_KODU = '${fatura.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText().replace("'", "''")}' "
            view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL +
                        " AND IFNULL(KALAN, 0) > 0 "
            view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL +
                        " GROUP BY EVRAK_NO "
            view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL =
                view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).btSQL +
                        " ORDER BY BELGE_LIST_NO "
            view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).Open()
            // The grid's column list is assembled first. The stock name comes from
            // STOK_YAZILAN_ISIM when Rec_KALEM_STOK_ADI_DEGISIRMI is set, and from STOK_ADI
            // otherwise.
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.setText("SELECT BELGE_NO,EVRAK_NO,ACIKLAMA,TESLIM_TARIHI,STOK_KODU")
            if (ASFatPrm.Rec_KALEM_STOK_ADI_DEGISIRMI) view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.Add(",STOK_YAZILAN_ISIM") else view.findViewById<BtGrid>(
                R.id.GrdSiparisSecim
            ).btSQL.Add(",STOK_ADI")
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.Add(",BAGLANTI_MIKTAR,TESLIM_MIKTAR,KALAN,KAYIT_MIKTAR,STOK_BAKIYE")
            // DEPO_BAKIYE is selected only while the general warehouse combo is visible, so the
            // grid's column set changes with it.
            if (fatura.findViewById<BtComboBox>(R.id.GENEL_DEPO_KODU).btVisible) view.findViewById<BtGrid>(
                R.id.GrdSiparisSecim
            ).btSQL.Add(",DEPO_BAKIYE")
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.Add(",TARIH,BAGLANTI_FIYAT,O_FATISK1,O_FATISK2,O_FATISK3,STOK_UYGULANAN_ISKONTO,VADE_GUNU,VADE_TARIHI,KAYIT_NO,BELGE_LIST_NO FROM TBLMOBSIPARISHAREKET ")
            // Only the grid is restricted to the app's branch through SUBE_KODU; the two combo
            // queries above have no branch condition.
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.Add("WHERE CARI_KODU = '${fatura.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText().replace("'", "''")}' AND SUBE_KODU = ${appInfo.appSube_Kodu}")
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.Add(" AND IFNULL(KALAN, 0) > 0 ")
            // Like the combos, the grid adds no type condition when Rec_GCKOD is neither 'C' nor
            // 'G'.
            when (ASFatPrm.Rec_GCKOD) {
                'C' -> view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.Add(
                    " AND BELGE_TIPI IN (21,23) "
                )
                'G' -> view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.Add(
                    " AND BELGE_TIPI IN (22,24) "
                )
            }
            if (fatura.findViewById<BtComboBox>(R.id.DOVIZ_TIPI).btVisible) view.findViewById<BtGrid>(
                R.id.GrdSiparisSecim
            ).btSQL.Add(
                " AND IFNULL(DOV_TIP, 0) = " + fatura.findViewById<BtComboBox>(
                    R.id.DOVIZ_TIPI
                ).BtDataText() + " "
            )
            // Base query without ordering, reused when filtering/sorting
            val formBaslangic: String =
                view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.getText()
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btSQL.Add(" ORDER BY BELGE_LIST_NO ")
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).Open()
            // Wait until the grid has finished loading
            while (!view.findViewById<BtGrid>(R.id.GrdSiparisSecim).serviceCheck) {
                Thread.sleep(50)
            }
            val baslikTextList= view.findViewById<BtGrid>(R.id.GrdSiparisSecim).baslikTextList
            val baslikSorguList= view.findViewById<BtGrid>(R.id.GrdSiparisSecim).baslikSorguList
            // Both lists are joined into pipe-delimited strings that start and end with '|'. For
            // example, captions A and B give |A|B|.
            var baslikListesi = "|"
            var sorguListesi = "|"
            for (aBaslikTextList in baslikTextList) baslikListesi += "$aBaslikTextList|"
            for (aBaslikSorguList in baslikSorguList) sorguListesi += "$aBaslikSorguList|"
            // Captions and query names are built in the same order from the grid's two header
            // lists before they are handed to the sort combo.
            view.findViewById<BtComboBox>(R.id.SIRALAMA_ALANI).setItems(
                GetString(
                    baslikListesi,
                    0,
                    baslikListesi.length - 1
                )
            )
            view.findViewById<BtComboBox>(R.id.SIRALAMA_ALANI).setExItems(
                GetString(
                    sorguListesi,
                    0,
                    sorguListesi.length - 1
                )
            )
            view.findViewById<BtComboBox>(R.id.SIRALAMA_ALANI).btTypeOfData=
                TypeOfData.tdExItemData
            // Shared between the search and barcode listeners
            val barkodStokKodu = Ref.ObjectRef<String>()
            // An empty string means no barcode has been read yet.
            barkodStokKodu.element = ""
            // These two lists are single instances handed to the grid listener, the refresher and
            // the select-all, reset and transfer listeners, so all of them work on the same
            // selection.
            val secilenKayitListesi: ArrayList<Int> = ArrayList()
            val orderFieldList: ArrayList<Double> = ArrayList()
            // The grid is told to use KAYIT_NO as its click-cell column.
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).clickCellBaslik =
                "KAYIT_NO"
            view.findViewById<BtGrid>(R.id.GrdSiparisSecim).btGridEventListener=
                KalemMiktarGridListener(fatura, view, secilenKayitListesi, orderFieldList)
            // One GrdSiparisYenile instance is given to the search edit, barcode edit, both search
            // combos, sort combo and sort button.
            val tekrarlanacakSorgu = GrdSiparisYenile(view, formBaslangic, barkodStokKodu, secilenKayitListesi, orderFieldList)
            view.findViewById<BtEdit>(R.id.ARA_DEGER).setBtEditEventListener(GrdYenileExitListener(
                tekrarlanacakSorgu
            ))
            view.findViewById<BtEdit>(R.id.BARKOD).setBtEditEventListener(BarkodEditListener(view, barkodStokKodu, tekrarlanacakSorgu))
            view.findViewById<BtComboBox>(R.id.BELGE_NO_ARA).setBtComboBoxEventListener(BelgeNoComboListener(view, tekrarlanacakSorgu))
            view.findViewById<BtComboBox>(R.id.EVRAK_NO_ARA).setBtComboBoxEventListener(EvrakNoComboListener(this, view, tekrarlanacakSorgu))
            view.findViewById<BtComboBox>(R.id.SIRALAMA_ALANI).setBtComboBoxEventListener(GrdRefreshComboListener(tekrarlanacakSorgu))
            view.findViewById<BitekBt>(R.id.BtnSIRALAMA_ALANI).setBitekBtEventListener(SiralamaBtListener(view, tekrarlanacakSorgu))
            view.findViewById<Button>(R.id.BtnTumunuSec).setOnClickListener(SecimiTumuEkleListener(this, view, secilenKayitListesi, orderFieldList))
            view.findViewById<Button>(R.id.BtnSifirla).setOnClickListener(SecimiKaldirListener(view, secilenKayitListesi, orderFieldList))
            // The transfer listener receives the table name chosen by Rec_GCKOD and the dialog
            // itself along with the selection lists.
            view.findViewById<Button>(R.id.BtnAktar).setOnClickListener(SecimiFaturayaAktarListener(this, secilenKayitListesi, kayitBilgilerTablo, orderFieldList, alert))
            // The dialog is shown only after every query and listener has been set up.
            alert.show()
        }
    }
}
