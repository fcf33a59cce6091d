/*
 * Loads and lays out the rows of a BtGrid. It can first run the grid's query through fqr and wait
 * for the answer, then turn the records into dataSet rows, headers and column types. For the
 * current page it then builds a row-number label and one label per visible column, measuring each
 * one so that maxWidth and sizeTestText hold the widest content of every column. View changes are
 * handed to runOnUiThread as separate Runnables, in order: clear, headers, then each row number,
 * its cells and the row, then widths and the page bar. At the end it marks matching rows red, sets
 * gridHazir and stops the progress display on appContext.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TableRow
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFirstUp
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.DisplayType
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KarakterDegistir
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.StringKisalt
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.TurkceYap
import com.obvatia.bitekmobil.appContext
import java.math.BigDecimal

/**
 * Fills the grid in the background: rows are measured and built off the UI thread, and each view
 * change is posted with runOnUiThread. redList collects the dataSet indices of rows that meet the
 * red condition.
 */
internal class BtGridOpenTask(val grid: BtGrid, private val redList: ArrayList<Int>) :
        Runnable {

    override fun run() {
        // Slot 0 of maxWidth and sizeTestText belongs to the row-number column. Each later slot
        // belongs to a visible column, in order. Both lists are rebuilt on every run, so widths
        // from an earlier page or load never carry over.
        grid.maxWidth.clear()
        grid.sizeTestText.clear()
        // Example: 3 query columns and baslikAktifList [true,false,true]. i runs 0..3, i=2 is
        // skipped because baslikAktifList[1] is false, and 3 slots are added. When baslikAktifList
        // is empty, every column gets a slot.
        val toplamKolonSayisi = grid.baslikSorguList.size + 1
        for (i in 0..toplamKolonSayisi - 1) {
            if (i > 0 && grid.baslikAktifList.size > 0) {
                if (!grid.baslikAktifList[i - 1])
                    continue
            }

            grid.maxWidth.add(0)
            grid.sizeTestText.add("")
        }

        (grid.context as Activity).runOnUiThread(TemizleRunnable(this))

        println("gelistirmexXx : Open devam")

        // Query only on a normal open. A refresh reuses dataSet, and the flag is cleared below on
        // every path.
        if (grid.btRun && !grid.refresh) {
            println("gelistirmexXx : Open btRun && !refresh")
            // The SQL text and the service settings must be copied to fqr before Open() so that
            // the query runs with this grid's configuration.
            grid.fqr.SQL.text = grid.btSQL.text
            grid.fqr.btUseWebServis = grid.btUseWebServis
            grid.fqr.centerServiceDB = grid.centerServiceDB

            // Configured columns are only seeded into an empty kolonListe, so a list that fqr
            // already holds is not duplicated.
            if ((grid.baslikSorguList.size != 0) && (grid.fqr.kolonListe.size == 0))
                for (item in grid.baslikSorguList)
                    grid.fqr.kolonListe.add(item)

            grid.fqr.Open()

            // The worker thread blocks here, checking every 50 ms, until fqr reports that its
            // service work is done. Nothing after this line reads query results before that.
            while (!grid.fqr.serviceCheck) {
                Thread.sleep(50)
            }

            if (grid.fqr.Found()) {


                // Column types come from fqr first. The local type codes below only fill columns
                // that this list leaves unset.
                grid.kolonTipList = grid.fqr.KolonTipList()

                // With no configured columns, the headers are taken from the query's own column
                // names. Underscores become spaces, then BtFirstUp and TurkceYap are applied in
                // that order. The width lists are then resized to the new column count, with no
                // visibility filter.
                if (grid.baslikSorguList.size == 0) {
                    for (item in grid.fqr.kolonListe) {
                        grid.baslikSorguList.add(item)
                        val baslik = TurkceYap(BtFirstUp(KarakterDegistir(item, '_', ' ')))
                        grid.baslikTextList.add(baslik)
                    }

                    grid.maxWidth.clear()
                    grid.sizeTestText.clear()
                    val kolonSayisi = grid.baslikSorguList.size + 1
                    for (i in 0..kolonSayisi - 1) {
                        grid.maxWidth.add(0)
                        grid.sizeTestText.add("")
                    }
                }

                // Records are read from the first one, RecordCount times, and Next() is called
                // after each. Each row holds one value per header column, looked up by name.
                grid.fqr.First()

                val dataAra = ArrayList<BtGrid.Table>()

                for (i in 0..grid.fqr.RecordCount() - 1) {
                    dataAra.add(BtGrid.Table())

                    for (item in grid.baslikSorguList) {
                        dataAra[i].veriler[item] = grid.fqr.getFieldByName(item)

                        // Local field types are only used when not going through the web service,
                        // and only for columns still without a type. Code 3 maps to "string", 1 to
                        // "int" and 2 to "Float". Code 0 and any other code leave the column
                        // untyped.
                        if (!grid.fqr.btUseWebServis) {
                            val tip = grid.fqr.GetFieldType(item)
                            if (tip != 0) {
                                if (grid.kolonTipList.veriler[item] == null) {
                                    when (tip) {
                                        3 -> grid.kolonTipList.veriler[item] =
                                                "string"
                                        1 -> grid.kolonTipList.veriler[item] =
                                                "int"
                                        2 -> grid.kolonTipList.veriler[item] =
                                                "Float"
                                    }
                                }
                            }
                        }
                    }
                    grid.fqr.Next()
                }

                // The new rows replace dataSet only when the query found records. Otherwise
                // dataSet keeps its earlier contents.
                grid.setDataSet(dataAra)

            }
            // Set once the headers and rows are in, so a caller waiting on it reads them whole.
            grid.serviceCheck = true
        }

        // refresh is reset whether or not a query ran, so the next call queries again unless the
        // flag is set anew.
        grid.refresh = false

        // With no rows only TemizleRunnable runs, but gridHazir is still set at the end.
        if (grid.dataSet.size == 0) {
            (grid.context as Activity).runOnUiThread(TemizleRunnable(this))
        } else {
            // Visibility is derived from baslikInvisibleList only when baslikAktifList is still
            // empty. It holds true for each column not listed as invisible, in baslikSorguList
            // order.
            if (grid.baslikInvisibleList.isNotEmpty() && grid.baslikAktifList.isEmpty())
                for (item in grid.baslikSorguList)
                    grid.baslikAktifList.add(!grid.baslikInvisibleList.contains(item))

            // Captions from a linked BtPanel override header texts. item is the 1-based position
            // in baslikSorguList, so baslikTextList[item - 1] is the same column. A panel field of
            // any other type sets that header to an empty string.
            if ((grid.btControlPanel != null) && (grid.btControlPanel is BtPanel)) {
                val panel = grid.btControlPanel as BtPanel
                var item = 0
                for (alan in grid.baslikSorguList) {
                    item += 1
                    val fl = panel.getField(alan)

                    if (fl != null) {

                        val str: String =
                                when (fl) {
                                    is BtEdit -> fl.btCaption
                                    is BtComboBox -> fl.btCaption
                                    is BtCheck -> fl.btCaption
                                    is BtListBox -> fl.btCaption
                                    is BtImage -> fl.btCaption
                                    else -> ""
                                }

                        if (grid.baslikTextList.isNotEmpty() && grid.baslikTextList.size > item - 1) {
                            grid.baslikTextList[item - 1] = str
                        }

                    }
                }
            }

            (grid.context as Activity).runOnUiThread(BaslikKurRunnable(this))

            // lblList is rebuilt for this page: each row's number label, followed by its visible
            // cell labels, row after row.
            grid.lblList.clear()
            // satırda bulunmayan alanlar boş değerle tamamlanıyor
            for (row in 0..grid.dataSet.size - 1) {
                for (item in grid.baslikSorguList) {

                    var sonuc = false

                    // Linear scan over the row's keys. A header column missing from the row is
                    // stored as "" so that every row has every column.
                    for (field in grid.dataSet[row].veriler.keys) {
                        if (item == field) {
                            sonuc = true
                            break
                        }
                    }
                    if (!sonuc) {
                        grid.dataSet[row].veriler[item] = ""
                    }
                }
            }


            // Rows per page come from kayitSinir when it is positive, else from the saved setting
            // "MaksimumGridSatir". A result of 0 puts all rows on one page. Example: both are 0
            // and there are 230 rows, so the window for sayfaNo 0 is [0, 230).
            val maksimumGridItemInt =
                    if (grid.kayitSinir > 0)
                        grid.kayitSinir
                    else
                        KayitliVeriInt("MaksimumGridSatir", grid.context)

            val maksimumGridItem = if (maksimumGridItemInt == 0)
                grid.dataSet.size
            else
                maksimumGridItemInt

            // Page window is [bas, son). With sayfaNo 2 and 50 rows per page it covers rows
            // 100..149. The break at dataSet.size ends a short last page.
            var bas: Int = grid.sayfaNo * maksimumGridItem
            var son: Int = (grid.sayfaNo + 1) * maksimumGridItem

            // The red check runs only when both condition strings are set. Matching row indices
            // are appended to redList, which is not cleared here.
            if (grid.redKosulField.isNotEmpty() && grid.redKosulDeger.isNotEmpty()) {
                for (i in bas..son - 1) {
                    if (i == grid.dataSet.size)
                        break

                    var rediMi: Boolean

                    // Fields and conditions are split on ';' and paired by position. Example:
                    // field "TUTAR;DURUM" with deger ">1000;=X" marks a row when TUTAR is above
                    // 1000 or DURUM equals X. Only the first matching pair is needed, then the row
                    // is added once.
                    val field = BtDelimitter(grid.redKosulField, ';')
                    val deger = BtDelimitter(grid.redKosulDeger, ';')

                    // koşul değeri '<', '=' veya '>' ile başlar, ardından karşılaştırılacak değer gelir
                    for ((index, item) in field.withIndex()) {
                        try {
                            // Fields that are not grid columns are skipped.
                            if (grid.baslikSorguList.contains(item)) {
                                rediMi = false

                                // b is the numeric form of the cell. A null or non-numeric value
                                // becomes 0.0, so '>' and '<' compare against 0.0 instead of
                                // throwing.
                                val b =
                                        try {
                                            grid.dataSet[i].veriler[item]?.toDouble() ?: 0.0
                                        } catch (e: Exception) {
                                            0.0
                                        }


                                // '=' compares the raw cell text, not b. An empty condition entry,
                                // a missing entry for this index or a non-numeric threshold
                                // throws. The catch below prints it and moves on to the next
                                // field.
                                when (deger[index][0]) {
                                    '=' -> rediMi =
                                            grid.dataSet[i].veriler[item] == GetString(deger[index], 1, deger[index].length - 1)
                                    '>' -> rediMi =
                                            b > GetString(deger[index], 1, deger[index].length - 1).toDouble()
                                    '<' -> rediMi =
                                            b < GetString(deger[index], 1, deger[index].length - 1).toDouble()
                                }

                                if (rediMi) {
                                    redList.add(i)
                                    break
                                }
                            }
                        } catch (err: Exception) {
                            println(">>" + err.message)
                        }
                    }

                }
            }

            // The window is the same [bas, son) as in the red check, so the red indices fall
            // inside the rows built below.
            bas = grid.sayfaNo * maksimumGridItem

            son = (grid.sayfaNo + 1) * maksimumGridItem

            // satirNo counts rows on this page from 1 and drives the alternating background. The
            // label text shows the absolute row number i + 1.
            var satirNo = 0

            for (i in bas..son - 1) {
                if (i == grid.dataSet.size)
                    break

                val rw = TableRow(grid.context)
                val lbl = BtLabel(grid.context)
                lbl.textSize = grid.textSize
                lbl.text = (i + 1).toString()
                lbl.btFullText = lbl.text.toString()
                grid.lblList.add(lbl)
                satirNo++
                lbl.gravity = Gravity.LEFT
                lbl.setPadding(DpToPx(5f), DpToPx(3f), DpToPx(5f), 0)
                lbl.setTextColor(Color.WHITE)
                lbl.setBackgroundResource(R.drawable.grid_column_satir_no)

                if (grid.gridBuyukMu) {
                    lbl.setTextSize(18f)
                    lbl.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f))
                }

                // measure(0, 0) passes unspecified specs, so the label reports its natural size.
                // That size is used for the width of slot 0.
                lbl.measure(0, 0)

                if (lbl.measuredWidth > grid.maxWidth[0]) {
                    grid.maxWidth[0] = lbl.measuredWidth
                    grid.sizeTestText[0] = lbl.text.toString()
                }
                (grid.context as Activity).runOnUiThread(SatirNoEkleRunnable(rw, lbl))
                var item = 0
                var kolonNo = 0

                for (alan in grid.baslikSorguList) {

                    // kolonNo indexes baslikAktifList over all columns. item counts only visible
                    // columns and picks maxWidth slot item + 1. Example: with [true,false,true],
                    // the third column has kolonNo 2 and uses slot 2.
                    if (grid.baslikAktifList.size > 0) {
                        if (!grid.baslikAktifList[kolonNo]) {
                            kolonNo++
                            continue
                        }
                    }


                    for (field in grid.dataSet[i].veriler.keys) {
                        if (field == alan) {
                            // Newlines in the value become spaces so that a cell stays on one
                            // line.
                            val value = grid.dataSet[i].veriler[field].toString()
                            val c = KarakterDegistir(value, '\n', ' ')
                            // The type code chooses the formatting: 0 is numeric, 1 is date-like
                            // and any other code is plain text.
                            val tip = DetayKelimeKontrol(field, grid.kolonTipList)

                            val hucreLbl = BtLabel(grid.context)

                            if (grid.phoneDisplayList.contains(field))
                                hucreLbl.setBtDisplayType(DisplayType.Phone)
                            else if (grid.mailDisplayList.contains(field))
                                hucreLbl.setBtDisplayType(DisplayType.Email)

                            hucreLbl.textSize = grid.textSize
                            hucreLbl.gridLabel = true
                            hucreLbl.btName = field
                            hucreLbl.setTextColor(Color.BLACK)

                            if ((satirNo % 2) != 0 && grid.btDrawSingleRow)
                                hucreLbl.setBackgroundResource(R.drawable.grid_column_dizayn3)
                            else
                                hucreLbl.setBackgroundResource(R.drawable.grid_colum_dizayn2)

                            // The tag holds the absolute dataSet index, not the on-page position.
                            hucreLbl.tag = i
                            hucreLbl.setPadding(DpToPx(5f, grid.context), DpToPx(3f, grid.context), DpToPx(5f, grid.context), 0)

                            when (tip) {
                                0 -> {
                                    if (c == "")
                                        hucreLbl.text = ""
                                    else {
                                        // The value is rounded to 2 decimals, half up, before
                                        // BtFloatToStrOnd formats it. Example: "12.345" becomes
                                        // "12.35". A value that formats as "0,00" is shown blank.
                                        val token = BigDecimal(c).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                                        if (BtFloatToStrOnd(token) == "0,00")
                                            hucreLbl.text = ""
                                        else
                                            hucreLbl.text = (BtFloatToStrOnd(BigDecimal(c).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()))
                                    }
                                    hucreLbl.gravity = Gravity.RIGHT
                                }
                                1 -> {
                                    if (c == "") {
                                        hucreLbl.text = ""

                                    } else if (c.contains('T')) {

                                        // Only the text before the first 'T', or else before the
                                        // first space, goes to TarihDuzenle, so the time part is
                                        // dropped. An empty value keeps the label's default
                                        // gravity.
                                        val tarih = BtDelimitter(c, 'T')[0]
                                        hucreLbl.text = (TarihDuzenle(tarih))
                                        hucreLbl.gravity = Gravity.LEFT
                                    } else if (c.contains(' ')) {
                                        val tarih = BtDelimitter(c, ' ')[0]
                                        hucreLbl.text = (TarihDuzenle(tarih))
                                        hucreLbl.gravity = Gravity.LEFT
                                    } else {
                                        hucreLbl.text = (c)
                                        hucreLbl.gravity = Gravity.LEFT
                                    }
                                }
                                else -> {
                                    if (c == "") {
                                        hucreLbl.text = ""
                                    } else {
                                        hucreLbl.text = c
                                        hucreLbl.gravity = Gravity.LEFT
                                    }
                                }
                            }

                            // btFullText keeps the full formatted text before the display text may
                            // be shortened to 13 characters. Measuring happens after shortening,
                            // so the column width follows the shortened text.
                            hucreLbl.btFullText = hucreLbl.text.toString()
                            grid.lblList.add(hucreLbl)

                            if (!grid.gridColumns) {
                                hucreLbl.text = StringKisalt(hucreLbl.text.toString(), 13)
                            }

                            if (grid.gridBuyukMu) {
                                hucreLbl.textSize = 18f
                                hucreLbl.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f))
                            }

                            // The header label here is only measured and never added to a row. It
                            // finds the header text at the same index as field in baslikSorguList,
                            // or uses BtFirstUp(field) when there are no header texts.
                            val baslikLbl = BtLabel(grid.context)
                            baslikLbl.textSize = grid.textSize

                            if (grid.baslikTextList.size != 0) {
                                for (x in 0..grid.baslikSorguList.size - 1) {
                                    if (field == grid.baslikSorguList[x]) {
                                        baslikLbl.text = grid.baslikTextList[x]
                                        break
                                    }
                                }

                            } else {
                                baslikLbl.text = BtFirstUp(field)
                            }

                            if (grid.gridBuyukMu) {
                                baslikLbl.textSize = 18f
                                baslikLbl.layoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpToPx(35f))
                            }


                            baslikLbl.setPadding(DpToPx(5f), DpToPx(3f), DpToPx(5f), 0)
                            baslikLbl.measure(0, 0)
                            hucreLbl.measure(0, 0)

                            // A cell narrower than its header is widened to the header's width so
                            // that the columns line up. The column's slot then keeps the larger of
                            // the two widths. Example: header 120 px and cell 80 px give a cell
                            // width of 120 and maxWidth at least 120.
                            if (baslikLbl.measuredWidth > hucreLbl.measuredWidth) {

                                if (grid.gridBuyukMu)
                                    hucreLbl.layoutParams = TableRow.LayoutParams(baslikLbl.measuredWidth, DpToPx(35f))
                                else
                                    hucreLbl.layoutParams = TableRow.LayoutParams(baslikLbl.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

                                if (baslikLbl.measuredWidth > grid.maxWidth[item + 1]) {
                                    grid.maxWidth[item + 1] = baslikLbl.measuredWidth
                                    grid.sizeTestText[item + 1] = baslikLbl.text.toString()
                                }
                            } else {
                                if (hucreLbl.measuredWidth > grid.maxWidth[item + 1]) {
                                    grid.maxWidth[item + 1] = hucreLbl.measuredWidth
                                    grid.sizeTestText[item + 1] = hucreLbl.text.toString()
                                }
                            }
                            (grid.context as Activity).runOnUiThread(HucreEkleRunnable(this, hucreLbl, i, rw))
                        }
                    }
                    item++
                    kolonNo++
                }
                (grid.context as Activity).runOnUiThread(SatirEkleRunnable(this, rw))

            }

            // Red rows are applied only after all rows of the page have been queued.
            if (redList.isNotEmpty())
                for (i in redList)
                    grid.SetRowColorRed(i)

            (grid.context as Activity).runOnUiThread(GenislikVerRunnable(this))

            if (grid.dataSet.size > 0) {
                (grid.context as Activity).runOnUiThread(SayfaCubuguKurRunnable(this))
            }


        }

        // gridHazir is set on both the empty and the filled path, and it is set after every UI
        // Runnable has been queued.
        grid.gridHazir = true
        with(appContext as BtAltForm) { ProgressStop() }
    }
}
