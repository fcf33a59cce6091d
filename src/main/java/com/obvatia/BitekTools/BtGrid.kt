/*
 * Open resets or keeps the loaded rows depending on refresh, shows the wait overlay on the
 * foreground form, and runs BtGridOpenTask on a new thread with this grid and redList. dataSet
 * holds one Table per row, and lblList holds the drawn cells, matched to rows by an Int tag. Views
 * are changed only through ekranda, which posts to the UI thread. Page changes and RefreshData
 * reopen with refresh set, so the rows already loaded are kept.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.obvatia.bitekmobil.BtFirstUp
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.TBtSQL
import com.obvatia.bitekmobil.TKolonTipList
import com.obvatia.bitekmobil.Trnk
import com.obvatia.bitekmobil.appContext
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Sorgu tablosu: btSQL'in satırlarını BtGridOpenTask arka planda okur ve sayfa sayfa dizer (başlıklar üstte,
 * her satırın başında sıra numarası). Hücreye dokunmak satırı seçer (clickedCellIndex, clickedCellText:
 * clickCellBaslik kolonunun değeri); aynı satıra çift dokunuş BtBeforeDblClick'tir.
 */
class BtGrid : LinearLayout {
    /**
     * One row, mapping column name to value in insertion order; a value may be null.
     */
    class Table {
        val veriler: MutableMap<String, String?> = LinkedHashMap()
    }

    @JvmField val btSQL = TBtSQL()
    val fqr = BtQuery()
    var btUseWebServis = false
    var centerServiceDB = false
    var btRun = true
    var refresh = false
    /**
     * These are volatile, so a write from one thread is seen by others at once.
     */
    @Volatile var serviceCheck = false
    @Volatile var gridHazir = false

    val baslikSorguList = ArrayList<String>()
    val baslikTextList = ArrayList<String>()
    var baslikInvisibleList = ArrayList<String>()
    val baslikAktifList = ArrayList<Boolean>()
    var kolonTipList = TKolonTipList()
    val maxWidth = ArrayList<Int>()
    val sizeTestText = ArrayList<String>()
    val dataSet = ArrayList<Table>()
    val lblList = ArrayList<BtLabel>()

    var btControlPanel: View? = null
    var kayitSinir = 0
    var sayfaNo = 0
    var redKosulField = ""
    var redKosulDeger = ""
    var textSize = 16f
    var gridBuyukMu = false
    var phoneDisplayList = ArrayList<String>()
    var mailDisplayList = ArrayList<String>()
    var btDrawSingleRow = true
    var gridColumns = false

    var clickCellBaslik = ""
    var clickedCellIndex = -1
    var clickedCellText = ""
    var btGridEventListener: BtGridEventListener? = null

    private val redList = ArrayList<Int>()
    /**
     * Holds the original background of each cell painted red, kept until SetRowColorDef restores
     * it or Temizle drops it.
     */
    private val zeminler = HashMap<BtLabel, Drawable?>()
    private var sonTiklama = 0L
    private val baslikTablo = TableLayout(context)
    internal val govdeTablo = TableLayout(context)
    private val sayfaCubugu = LinearLayout(context)

    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init() }

    private fun init() {
        orientation = VERTICAL
        val icerik = LinearLayout(context)
        icerik.orientation = VERTICAL
        icerik.addView(baslikTablo)
        icerik.addView(ScrollView(context).also { it.addView(govdeTablo) })
        // Height 0 with weight 1 makes the scrolling table take all the height left above the page
        // bar.
        addView(HorizontalScrollView(context).also { it.addView(icerik) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        sayfaCubugu.gravity = Gravity.CENTER
        sayfaCubugu.visibility = View.GONE
        addView(sayfaCubugu)
    }

    /**
     * This requires the grid's context to be an Activity.
     */
    private fun ekranda(is_: () -> Unit) = (context as Activity).runOnUiThread(is_)

    fun Open() {
        gridHazir = false
        // Without refresh, the rows, the page and serviceCheck are reset. With refresh, Open
        // reuses the rows already in dataSet, which page changes and RefreshData rely on.
        if (!refresh) {
            serviceCheck = false
            sayfaNo = 0
            dataSet.clear()
        }
        redList.clear()
        (appContext as? BtAltForm)?.ProgressStart(context.getString(R.string.Lutfen_Bekleyiniz))
        Thread(BtGridOpenTask(this, redList)).start()
    }

    fun Clear() {
        dataSet.clear()
        lblList.clear()
        // The lists are cleared on the calling thread, the views on the UI thread.
        ekranda { Temizle() }
    }

    // yüklü satırlardan alan değeri verilene eşit olanlar kalır, sorgu yeniden çalışmaz
    fun RefreshData(deger: String, alan: String) {
        // Filtering is destructive: RefreshData("5", "DEPO") keeps only rows whose DEPO value is
        // 5, and a null value never matches. Open with refresh set does not reset sayfaNo, so it
        // is set to 0 here.
        dataSet.retainAll { it.veriler[alan] == deger }
        refresh = true
        sayfaNo = 0
        Open()
    }

    // aranan metni kolonların herhangi birinde arayan koşul
    fun RefreshWhereStr(metin: String): String = "(" + baslikSorguList.joinToString(" OR ") { it + " LIKE " + Trnk("%$metin%") } + ")"

    fun setDataSet(satirlar: ArrayList<Table>) {
        dataSet.clear()
        dataSet.addAll(satirlar)
    }

    fun RecordCount(): Int = dataSet.size
    fun getRowByIndex(satir: Int): MutableMap<String, String?>? = dataSet.getOrNull(satir)?.veriler
    /**
     * Returns -1 when no row matches.
     */
    fun getRowIndex(deger: String, alan: String): Int = dataSet.indexOfFirst { it.veriler[alan] == deger }

    /**
     * A row's cells are the labels whose tag equals that row index.
     */
    private fun hucreler(satir: Int) = lblList.filter { it.tag == satir }

    // tip "float" ise değer iki basamakla gösterilir
    fun setColumnValue(satir: Int, alan: String, deger: String, tip: String) {
        dataSet.getOrNull(satir)?.veriler?.set(alan, deger)
        // For the float type, deger must parse as a BigDecimal; 3.456 is rounded half up to 3.46
        // before BtFloatToStrOnd. The row data changes even when none of its cells is drawn.
        val metin = if (tip == "float") BtFloatToStrOnd(BigDecimal(deger).setScale(2, RoundingMode.HALF_UP).toPlainString()) else deger
        val liste = hucreler(satir).filter { it.btName == alan }
        ekranda { for (l in liste) { l.text = metin; l.btFullText = metin } }
    }

    fun SetRowColorRed(satir: Int) {
        val liste = hucreler(satir)
        ekranda {
            for (l in liste) {
                // The original background is saved only once, so a row painted red twice still
                // gets its real background back.
                if (!zeminler.containsKey(l)) zeminler[l] = l.background
                l.setBackgroundColor(KIRMIZI)
            }
        }
    }

    fun SetRowColorDef(satir: Int) {
        val liste = hucreler(satir)
        // Cells never painted red are left untouched.
        ekranda { for (l in liste) if (zeminler.containsKey(l)) l.background = zeminler.remove(l) }
    }

    internal fun HucreTiklandi(satir: Int, hucre: BtLabel) {
        val simdi = SystemClock.uptimeMillis()
        // A double tap is a second tap on the same row within the system double-tap timeout.
        val cift = satir == clickedCellIndex && simdi - sonTiklama <= ViewConfiguration.getDoubleTapTimeout()
        // After a double tap, the stored time is pushed far back. Taps at 0, 200 and 400 ms on one
        // row therefore give one double tap, and the third tap starts a new pair.
        sonTiklama = if (cift) -1000000L else simdi
        clickedCellIndex = satir
        // With no clickCellBaslik, the tapped cell's full text is used. Otherwise it is that
        // column of the row, or empty when the value is missing or null.
        clickedCellText = if (clickCellBaslik.isEmpty()) hucre.btFullText else dataSet[satir].veriler[clickCellBaslik] ?: ""
        if (cift) btGridEventListener?.BtBeforeDblClick()
    }

    internal fun Temizle() {
        baslikTablo.removeAllViews()
        govdeTablo.removeAllViews()
        zeminler.clear()
        sayfaCubugu.visibility = View.GONE
    }

    // görünen kolonların başlıkları, sıra numarası kolonunun üstü boş
    internal fun BaslikKur() {
        val satir = TableRow(context)
        satir.addView(BaslikHucresi(""))
        for ((x, alan) in baslikSorguList.withIndex()) {
            // A column is hidden only when its baslikAktifList entry exists and is false.
            if (baslikAktifList.size > x && !baslikAktifList[x]) continue
            satir.addView(BaslikHucresi(if (baslikTextList.size > x) baslikTextList[x] else BtFirstUp(alan)))
        }
        baslikTablo.addView(satir)
    }

    private fun BaslikHucresi(metin: String) = BtLabel(context).also {
        it.text = metin
        it.textSize = if (gridBuyukMu) 18f else textSize
        it.setTypeface(null, Typeface.BOLD)
        it.setTextColor(Color.WHITE)
        it.setBackgroundResource(R.drawable.grid_column_satir_no)
        it.setPadding(DpToPx(5f, context), DpToPx(3f, context), DpToPx(5f, context), 0)
    }

    // başlık ve satır hücreleri kolonun en geniş hücresi kadar olur
    internal fun GenislikVer() {
        // Cell c in each row gets maxWidth[c], so index 0 is the row-number column and hidden
        // columns are not counted. A cell with no width entry keeps its layout.
        for (tablo in listOf(baslikTablo, govdeTablo)) for (r in 0 until tablo.childCount) {
            val satir = tablo.getChildAt(r) as TableRow
            for (c in 0 until satir.childCount) {
                val h = satir.getChildAt(c)
                h.layoutParams = TableRow.LayoutParams(maxWidth.getOrNull(c) ?: continue, h.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    // birden çok sayfa varsa önceki / sonraki sayfa düğmeleri
    internal fun SayfaCubuguKur() {
        // The page size is kayitSinir if positive, otherwise the saved MaksimumGridSatir; a value
        // of 0 puts all rows on one page.
        val boy = (if (kayitSinir > 0) kayitSinir else KayitliVeriInt("MaksimumGridSatir", context)).let { if (it == 0) dataSet.size else it }
        // This division rounds up: 45 rows at 20 per page give 64 / 20 = 3 pages.
        val sayfaSayisi = (dataSet.size + boy - 1) / boy
        sayfaCubugu.removeAllViews()
        sayfaCubugu.visibility = if (sayfaSayisi > 1) View.VISIBLE else View.GONE
        if (sayfaSayisi < 2) return
        // The buttons are disabled on the first and last pages, and the label counts pages from 1.
        sayfaCubugu.addView(Button(context).also { it.text = "<"; it.isEnabled = sayfaNo > 0; it.setOnClickListener { Sayfa(sayfaNo - 1) } })
        sayfaCubugu.addView(TextView(context).also { it.text = "${sayfaNo + 1} / $sayfaSayisi" })
        sayfaCubugu.addView(Button(context).also { it.text = ">"; it.isEnabled = sayfaNo < sayfaSayisi - 1; it.setOnClickListener { Sayfa(sayfaNo + 1) } })
    }

    private fun Sayfa(no: Int) {
        // Setting refresh makes Open keep the loaded rows and the new page number.
        sayfaNo = no
        refresh = true
        Open()
    }

    companion object {
        // koşulu sağlayan satırların zemini
        val KIRMIZI = Color.rgb(0xFF, 0x8A, 0x80)
    }
}
