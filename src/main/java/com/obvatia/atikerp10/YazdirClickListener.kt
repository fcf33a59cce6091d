/*
 * Builds a PDF from the text in the print dialog and opens it in a PDF viewer the user picks. On
 * API 23 and above it first checks the write-external-storage permission at runtime and, if it is
 * missing, only requests it. Otherwise it stamps a file name from the document number and the
 * current time, passes the edited text to PDFOlustur, then looks for the file under AtikERPPDF on
 * external storage. A content URI from FileProvider is shared through a chooser intent, and any
 * failure along the way is shown as a toast. The lower branch repeats the same steps without the
 * runtime check.
 */
package com.obvatia.atikerp10

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.PDFOlustur
import com.obvatia.bitekmobil.appContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Receives the document number used in the file name and the print view whose edtYazici field
 * holds the text to print.
 */
internal class YazdirClickListener(
    private val raporu: PlasiyerTahsilatRaporu,
    private val belgeNumarasi: String?,
    private val yaziciView: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Runtime permissions exist only from API 23, so the check and request calls are limited
        // to this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (raporu.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // Code for above or equal 23 API Oriented Device
                // Your Permission granted already .Do next code
                val sdf = SimpleDateFormat("dd-MM-yyyy HH-mm-ss")
                // Dashes replace the usual slashes and colons so the stamp can be used in a file
                // name; a null belgeNumarasi becomes the text "null" in the name.
                val currentDateandTime = sdf.format(Date())
                val nDate = ("" + currentDateandTime)
                val pdfAdi = """${belgeNumarasi}_${nDate}"""
                raporu.runOnUiThread(object : Runnable {
                    override fun run() {
                        val edtYazici =
                            yaziciView.findViewById<BtEdit>(R.id.edtYazici)
                        var yaziciText = edtYazici.text.toString()
                        // Line breaks become the same '|' character passed to PDFOlustur as its
                        // last argument.
                        yaziciText = yaziciText.replace("\n", "|")
                        PDFOlustur(
                            yaziciText,
                            pdfAdi,
                            """${belgeNumarasi} $nDate""",
                            '|'
                        )
                        // Queued after PDFOlustur returns, so the viewer is launched only once the
                        // PDF call has finished.
                        raporu.runOnUiThread(object : Runnable {
                            override fun run() {
                                val pdfFolder = File(
                                    Environment.getExternalStorageDirectory()
                                        .toString() + "/AtikERPPDF"
                                )
                                // mkdirs creates AtikERPPDF and any missing parents; its result is
                                // ignored, so a failure shows up later as a missing or unreadable
                                // file.
                                if (!pdfFolder.exists()) {
                                    pdfFolder.mkdirs()
                                }
                                val file = File(pdfFolder.absolutePath, "$pdfAdi.pdf")
                                try {
                                    val target = Intent(Intent.ACTION_VIEW)
                                    // getUriForFile needs an authority that matches a FileProvider
                                    // declared in the manifest, and it throws if the file lies
                                    // outside that provider's configured paths; the catch below
                                    // turns such errors into a toast.
                                    target.setDataAndType(
                                        FileProvider.getUriForFile(
                                            appContext!!,
                                            appContext!!.applicationContext.packageName + ".my.package.name.provider",
                                            file
                                        ), "application/pdf"
                                    )
                                    // NO_HISTORY keeps the viewer out of the back stack, and the
                                    // read grant lets the chosen app open the content URI.
                                    target.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    val intent =
                                        Intent.createChooser(target, "PDF")
                                    raporu.startActivity(intent)
                                } catch (e: Exception) {
                                    // Shows the exception message; a message can be null, leaving
                                    // the toast empty.
                                    Toast.makeText(
                                        appContext,
                                        e.message,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        })
                    }
                })
            } else {
                // Permission not granted yet; request it.
                raporu.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
            }
        } else {
            //Code for Below 23 API Oriented Device
            val sdf = SimpleDateFormat("dd-MM-yyyy HH-mm-ss")
            // Same name stamp as the upper branch; below API 23 the storage permission is granted
            // at install, so no runtime check is made.
            val currentDateandTime = sdf.format(Date())
            val nDate = ("" + currentDateandTime)
            val pdfAdi = """${belgeNumarasi}_${nDate}"""
            raporu.runOnUiThread(object : Runnable {
                override fun run() {
                    val edtYazici = yaziciView.findViewById<BtEdit>(R.id.edtYazici)
                    var yaziciText = edtYazici.text.toString()
                    yaziciText = yaziciText.replace("\n", "|")
                    PDFOlustur(
                        yaziciText,
                        pdfAdi,
                        """${belgeNumarasi} $nDate""",
                        '|'
                    )
                    // Same ordering as above: the viewer is opened only after PDFOlustur has
                    // returned.
                    raporu.runOnUiThread(object : Runnable {
                        override fun run() {
                            val pdfFolder =
                                File(Environment.getExternalStorageDirectory().toString() + "/AtikERPPDF")
                            if (!pdfFolder.exists()) {
                                pdfFolder.mkdirs()
                            }
                            val file = File(pdfFolder.absolutePath, "$pdfAdi.pdf")
                            try {
                                val target = Intent(Intent.ACTION_VIEW)

                                // Same authority rule as the upper branch applies; a mismatch ends
                                // in the toast below.
                                target.setDataAndType(
                                    FileProvider.getUriForFile(
                                        appContext!!,
                                        appContext!!.applicationContext.packageName + ".my.package.name.provider",
                                        file
                                    ), "application/pdf"
                                )
                                target.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                val intent = Intent.createChooser(target, "PDF")
                                raporu.startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    appContext,
                                    e.message,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    })
                }
            })
        }
    }
}
