/*
 * Rebuilds the order-selection grid's SQL from the search controls on the view, reopens the grid,
 * then marks rows that already have entered quantities. The text starts from defGrdSQL and gains,
 * in order, one AND clause per non-empty filter, an ORDER BY and optionally DESC, so defGrdSQL
 * must end where further AND conditions can follow. The class is a () -> Unit so it can be passed
 * as a GrdYenileAction; barkodStokKodu is read through its shared reference on each call, so a
 * barcode set after construction still filters. kayitIndexList and kayitVeriList are paired by
 * position: entry n of one belongs to entry n of the other.
 */
package com.obvatia.atikerp10

import android.view.View
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import kotlin.jvm.internal.Ref

/**
 * Each of these extensions looks its control up by id on every access.
 */
private val View.GrdSiparisSecim: BtGrid
    get() = findViewById(R.id.GrdSiparisSecim)

private val View.BELGE_NO_ARA: BtComboBox
    get() = findViewById(R.id.BELGE_NO_ARA)

private val View.EVRAK_NO_ARA: BtComboBox
    get() = findViewById(R.id.EVRAK_NO_ARA)

private val View.ARA_DEGER: BtEdit
    get() = findViewById(R.id.ARA_DEGER)

private val View.SIRALAMA_ALANI: BtComboBox
    get() = findViewById(R.id.SIRALAMA_ALANI)

private val View.BtnSIRALAMA_ALANI: BitekBt
    get() = findViewById(R.id.BtnSIRALAMA_ALANI)

class GrdSiparisYenile(private val view: View,
                               private val defGrdSQL: String,
                               private val barkodStokKodu: Ref.ObjectRef<String>,
                               private val kayitIndexList: ArrayList<Int>,
                               private val kayitVeriList: ArrayList<Double>) : () -> Unit {
    override fun invoke() {
        view.GrdSiparisSecim.btSQL.setText(defGrdSQL);

        var uzunluk = view.BELGE_NO_ARA.BtDataText().length
        if (uzunluk > 0) {
            // Single quotes are doubled so the value stays one SQL string literal; for example A'1
            // is added as 'A''1'.
            view.GrdSiparisSecim.btSQL.Add(" AND BELGE_NO = '" + view.BELGE_NO_ARA.BtDataText().replace("'", "''") + "' ");
        }

        uzunluk = view.EVRAK_NO_ARA.BtDataText().length
        if (uzunluk > 0) {
            view.GrdSiparisSecim.btSQL.Add(" AND EVRAK_NO = '" + view.EVRAK_NO_ARA.BtDataText().replace("'", "''") + "' ");
        }

        uzunluk = barkodStokKodu.element.length
        if (uzunluk > 0) {
            view.GrdSiparisSecim.btSQL.Add(" AND STOK_KODU = '" + barkodStokKodu.element.replace("'", "''") + "' ");
        }

        uzunluk = view.ARA_DEGER.BtDataText().length
        if (uzunluk > 0) {
            view.GrdSiparisSecim.btSQL.Add(" AND " + view.GrdSiparisSecim.RefreshWhereStr(view.ARA_DEGER.BtDataText()) + " ");
        }

        // An empty sort field falls back to BELGE_LIST_NO.
        if (view.SIRALAMA_ALANI.BtDataText().length == 0) {
            view.GrdSiparisSecim.btSQL.Add(" ORDER BY BELGE_LIST_NO ");
        } else {
            view.GrdSiparisSecim.btSQL.Add(" ORDER BY " + view.SIRALAMA_ALANI.BtDataText() + " ");
        }

        // upDown false means descending; DESC follows the ORDER BY column directly, after the
        // trailing space added above.
        if (!view.BtnSIRALAMA_ALANI.upDown) {
            view.GrdSiparisSecim.btSQL.Add("DESC");
        }

        view.GrdSiparisSecim.Clear();
        view.GrdSiparisSecim.Open();

        // wait until the grid has finished loading, on a thread of its own so the UI thread (which
        // runs the listeners) stays free; the grid posts the cell changes to the UI thread
        Thread {
        while (view.GrdSiparisSecim.gridHazir == false) {
            Thread.sleep(50);
        }

        if (kayitIndexList.isNotEmpty()) {
            for (n in 0 until kayitIndexList.size) {
                // A KAYIT_NO the current filters dropped from the grid returns -1 and is skipped.
                if (view.GrdSiparisSecim.getRowIndex(kayitIndexList[n].toString(), "KAYIT_NO") != -1) {
                    view.GrdSiparisSecim.SetRowColorRed(view.GrdSiparisSecim.getRowIndex(kayitIndexList[n].toString(), "KAYIT_NO"))
                    // The quantity comes from kayitVeriList at the same position n, written as a
                    // float column value.
                    view.GrdSiparisSecim.setColumnValue(view.GrdSiparisSecim.getRowIndex(kayitIndexList[n].toString(), "KAYIT_NO"), "KAYIT_MIKTAR", kayitVeriList[n].toString(), "float")
                }
            }
        }
        }.start()
    }
}

typealias GrdYenileAction = () -> Unit
