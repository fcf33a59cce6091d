/*
 * Shows the guide list full screen and, once the grid's rows are ready, fetches the pictures for
 * every listed key in one web-service query on a background thread. The decoded bitmaps are
 * grouped by key value and then attached on the UI thread. Two paths place the pictures, and both
 * call ResimKoy: a hierarchy listener handles rows added later, and a one-time loop handles rows
 * already shown. The shared `resimler` map is written only on the UI thread, and until then it is
 * null.
 */
package com.obvatia.bitekmobil

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableRow
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.RehberGrid

// resimli rehber (BitekBt.resimli): rehber listesi tam ekran açılır, çift dokunulan satır seçilip ekran kapanır;
// listelenen her satırın sonunda servisteki resimleri (ATBLBELGE: BAGLI_TABLO kaydedilen tablo, BAGLI_KEYVALUE
// satırın kaydedilen anahtar alanının değeri, SIRA_NO sırasıyla)
class RehberResimli : BtAltForm() {
    /**
     * Key value mapped to its bitmaps, kept in SIRA_NO order; it stays null until the background
     * query finishes.
     */
    private var resimler: Map<String, List<Bitmap>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = KayitliVeriString("RehberTitle", this)
        // The callback passed to the grid closes the screen.
        val grid = RehberGrid(this) { finish() }
        setContentView(grid)
        grid.Open()
        val tablo = KayitliVeriString("ResimliRehberBagliTablo", this)
        val keyAlan = KayitliVeriString("ResimliRehberBagliKeyAlan", this)
        // sonraki sayfaların satırları eklenirken resimleri de konur
        grid.govdeTablo.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            // Until `resimler` is set, this returns at once, so rows present before the query ends
            // get their pictures only from the loop in runOnUiThread; rows added afterwards get
            // them here.
            override fun onChildViewAdded(parent: View?, child: View?) = ResimKoy(grid, child as TableRow, keyAlan)
            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })
        Thread {
            while (!grid.gridHazir) Thread.sleep(50)
            // A row without the key field counts as "", and repeats are dropped so each value is
            // bound once.
            val degerler = grid.dataSet.map { it.veriler[keyAlan] ?: "" }.distinct()
            val liste = LinkedHashMap<String, ArrayList<Bitmap>>()
            if (degerler.isNotEmpty()) {
                val QResim = BtQuery()
                QResim.btUseWebServis = true
                QResim.sql.text = "SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = ? " +
                        "AND BAGLI_KEYVALUE IN (" + degerler.joinToString(", ") { "?" } + ") ORDER BY SIRA_NO"
                QResim.Open(tablo, *degerler.toTypedArray())
                QResim.First()
                while (!QResim.EOF()) {
                    val dosya = QResim.FieldByName("BELGE_DOSYA").AsString()
                    // Text that passes StrHexMi is read as hex and anything else as Base64.
                    val bytes: ByteArray = if (StrHexMi(dosya)) hexStringToByteArray(dosya) else Base64.decode(dosya, Base64.DEFAULT)
                    // Data that does not decode to an image gives a null bitmap and is skipped, so
                    // that key may end up with fewer pictures or none.
                    val bitmap: Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // getOrPut on a LinkedHashMap keeps each key's pictures in the query's SIRA_NO
                    // order.
                    if (bitmap != null) liste.getOrPut(QResim.FieldByName("BAGLI_KEYVALUE").AsString()) { ArrayList() }.add(bitmap)
                    QResim.Next()
                }
            }
            // satırlar ekrana işlendikten sonra (aynı kuyruğun arkasından)
            runOnUiThread {
                resimler = liste
                for (i in 0 until grid.govdeTablo.childCount) ResimKoy(grid, grid.govdeTablo.getChildAt(i) as TableRow, keyAlan)
            }
        }.start()
    }

    // satırın hücrelerinin etiketi dataSet'teki sırasıdır
    private fun ResimKoy(grid: BtGrid, satir: TableRow, keyAlan: String) {
        // A row whose second cell has no Int tag gets no pictures.
        val sira = satir.getChildAt(1)?.tag as? Int ?: return
        // Returns if the map is not ready or the row's key has no pictures; each bitmap is added
        // as a 60dp square cell at the end of the row.
        for (bitmap in resimler?.get(grid.getRowByIndex(sira)?.get(keyAlan) ?: "") ?: return) {
            val resim = ImageView(this)
            resim.setImageBitmap(bitmap)
            resim.layoutParams = TableRow.LayoutParams(DpToPx(60f, this), DpToPx(60f, this))
            satir.addView(resim)
        }
    }

    override fun onDestroy() {
        // Stores true under "RehberKontrol" before the base teardown.
        VeriKaydetBool(true, "RehberKontrol", this)
        super.onDestroy()
    }
}
