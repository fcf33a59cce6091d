/*
 * Runs the licence-entry screen, which decides at launch whether this device already has a stored
 * order number. If it does, the screen checks the service connection and the device's approval,
 * then opens Giris or shows an activation notice; if not, it shows a registration form. State
 * lives in the key-value store read by KayitliVeriString and written by VeriKaydetString, and in
 * appInfo. The "Baglanti" key is set to "*" by a worker thread, which then polls it until it
 * changes. Each BtQuery is awaited by sleeping 50 ms until getServiceCheck reports true. A
 * separate flow requests camera, storage and location permissions and restarts this screen once
 * all three are granted.
 */
package com.obvatia.atikerp10

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp10.Libs.LocalParamsInit
import com.obvatia.bitekmobil.BitekWebServer
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.EPostaKontrol
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.ImeiNumber
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

/**
 * onCreate starts one of two worker threads, chosen by IlkGirisKontrol; the register button starts
 * a third.
 */
class LisansGiris : BtAltForm() {

    /**
     * Log tag used only by onRequestPermissionsResult.
     */
    private val TAG = "tag"


    /**
     * Set in onCreate; sent only as the device argument of the registration procedure.
     */
    private var imeiNumber: String = ""
    /**
     * The four kullanici fields are filled from the form in btnKayitOlClicked and read by its
     * worker thread and result block, so a new click overwrites them.
     */
    private var kullaniciSiparisNumarasi: String = ""
    private var kullaniciSiparisSifresi: String = ""
    private var kullaniciEPosta: String = ""
    private var kullaniciTelNo: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lisans_giris)
        // Replaces the uncaught-exception handler for every thread of the process, including the
        // worker threads started below.
        Thread.setDefaultUncaughtExceptionHandler(
                ExceptYakala(FormAdi = "Lisans Giris")
        )

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        cl = findViewById<ConstraintLayout>(R.id.clLisansGiris)
        LocalParamsInit()

        // Shows the Android OS release with a "V" prefix, not a version of this app.
        findViewById<TextView>(R.id.tvVersiyon2).text = "V${android.os.Build.VERSION.RELEASE}"

        val LutfenBekleyiniz = getString(R.string.Lutfen_Bekleyiniz)
        // Most later branches call ProgressStop when they show their result. The error-dialog
        // paths do not call it before ending the process.
        ProgressStart(LutfenBekleyiniz)

        // Thread-policy checks are lifted for the main thread, where the runOnUiThread block below
        // runs queries and sleep loops.
        val policy = android.os.StrictMode.ThreadPolicy.Builder().permitAll().build()
        android.os.StrictMode.setThreadPolicy(policy)


        // The form stays hidden until the unregistered path confirms a connection and makes it
        // visible again.
        findViewById<EditText>(R.id.SIPARIS_NUMARASI).visibility = View.INVISIBLE
        findViewById<EditText>(R.id.SIPARIS_SIFRESI).visibility = View.INVISIBLE
        findViewById<EditText>(R.id.EPOSTA).visibility = View.INVISIBLE
        findViewById<EditText>(R.id.TEL_NO).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btnKayitOl).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.llLokalMi).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tvAktivasyonMesaj).visibility = View.INVISIBLE




        imeiNumber = ImeiNumber()

        // Writes the OS release whenever the stored value is empty or differs, so it is kept
        // current across OS upgrades.
        if(KayitliVeriString("MobilVersiyon").length == 0 || KayitliVeriString("MobilVersiyon") != android.os.Build.VERSION.RELEASE)
        {
            VeriKaydetString(android.os.Build.VERSION.RELEASE, "MobilVersiyon")
        }


        // daha önce kayıt olunmuşsa...
        if(IlkGirisKontrol())
        {
            // Registered path: everything up to the UI updates runs off the main thread.
            Thread {

                // The "*" marker is written before the connection attempt, so the wait loop below
                // cannot read an outcome left by an earlier run.
                VeriKaydetString("*", "Baglanti")
                val webServer = BitekWebServer()
                // lokal servis kullanılıyorsa merkezi servis bağlantısı denenmez
                if(KayitliVeriBool("LOKAL SERVIS2"))
                {
                    // In LOKAL SERVIS2 mode the code writes "-" itself, so it takes the same
                    // branch as a missing connection and relies on stored data.
                    VeriKaydetString("-", "Baglanti")
                }else{
                    webServer.execute("1")
                }
                // Polls every 50 ms with no time limit; the thread stays here as long as the key
                // remains "*".
                while(KayitliVeriString("Baglanti") == "*")
                {
                    Thread.sleep(50)
                }

                // Both error messages in this file treat "-" as the no-connection outcome. In that
                // case the stored data decides whether the user may continue.
                if(KayitliVeriString("Baglanti") == "-")
                {
                    runOnUiThread {

                        // Passes when user name, licence and companies are all stored. It also
                        // passes when only a licence is stored and LOKAL SERVIS2 is true. Example:
                        // licence "X", empty company list, LOKAL SERVIS2 false gives false, so a
                        // second connection attempt follows.
                        if((KayitliVeriString("KullaniciAdi").length > 0 && KayitliVeriString("Lisans").length > 0 && KayitliVeriString("Sirketler").length > 0) || (KayitliVeriString("Lisans").length > 0 && KayitliVeriBool("LOKAL SERVIS2")))
                        {
                            // In LOKAL SERVIS2 mode, the device is registered with the local
                            // service if that service has no row for this IMEI.
                            if(KayitliVeriBool("LOKAL SERVIS2"))
                            {
                                appInfo.setAppSiparisNumarasi(KayitliVeriString("SiparisNumarasi"))
                                appInfo.setAppSiparisSifresi(KayitliVeriString("SiparisSifresi"))
                                appInfo.setAppUserImei(KayitliVeriString("ImeiNo"))

                                // These queries and their 50 ms waits run on the main thread,
                                // because they are inside runOnUiThread.
                                val TestQuery = BtQuery()
                                TestQuery.setBtUseWebServis(true)
                                TestQuery.setSirket("BITEK")
                                TestQuery.setKullAdi("LocalService")
                                TestQuery.getSQL().text = "SELECT * FROM TBLMOBILCIHAZ WHERE IMEI_NO = '${sqlMetni(appInfo.getAppUserImei())}'"
                                TestQuery.Open()
                                while(!TestQuery.getServiceCheck())
                                {
                                    Thread.sleep(50)
                                }

                                if(!TestQuery.Found())
                                {
                                    val KayitQuery = BtQuery()
                                    KayitQuery.setBtUseWebServis(true)
                                    KayitQuery.setSirket("BITEK")
                                    KayitQuery.setKullAdi("LocalService")
                                    // The new row carries both timestamps, flag 'R', the order
                                    // number and the IMEI, each passed through sqlMetni.
                                    KayitQuery.getSQL().text = "INSERT INTO TBLMOBILCIHAZ(REC_DATE, REC_UPDATE, REC_CHANGED, SIPARIS_NUMARASI, IMEI_NO) VALUES(GETDATE(), GETDATE(), 'R', '${sqlMetni(appInfo.getAppSiparisNumarasi())}','${sqlMetni(appInfo.getAppUserImei())}')"
                                    KayitQuery.Open()
                                    while(!KayitQuery.getServiceCheck())
                                    {
                                        Thread.sleep(50)
                                    }
                                }
                            }

                            val GirisActivity = Intent(appContext, Giris::class.java)
                            finish()
                            startActivity(GirisActivity)
                        }else{
                            // Second connection attempt, made when the stored data is not complete
                            // enough to skip the check.
                            VeriKaydetString("*", "Baglanti")
                            BitekWebServer().execute("0")
                            while(KayitliVeriString("Baglanti") == "*")
                            {
                                Thread.sleep(50)
                            }

                            if(KayitliVeriString("Baglanti") == "-")
                            {
                                // Pressing OK finishes the activity and kills the process, so the
                                // connection is tried again on the next launch.
                                val MesEvent = object : BtMesEventListener {
                                    override fun BtMesTamamClick() {
                                        finish()
                                        android.os.Process.killProcess(android.os.Process.myPid())
                                        moveTaskToBack(true)
                                    }
                                }
                                BtMes(getString(R.string.Hata), "Servis Bağlantısı Sağlanamadı...\n" + getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz), listener = MesEvent)
                            }
                        }


                    }
                }else{



                    // Connection present: reload the stored order number, password and IMEI into
                    // appInfo before the approval query uses them.
                    appInfo.setAppSiparisNumarasi(KayitliVeriString("SiparisNumarasi"))
                    appInfo.setAppSiparisSifresi(KayitliVeriString("SiparisSifresi"))
                    appInfo.setAppUserImei(KayitliVeriString("ImeiNo"))

                    val btQuery = BtQuery()
                    btQuery.setBtUseWebServis(true)
                    btQuery.setCenterServiceDB(true)
                    // ISNULL makes a missing ONAY read as 'H' and a missing LOKAL_MI read as 'H',
                    // so only an explicit 'E' counts as approved or local.
                    btQuery.getSQL().text = "SELECT ISNULL(ONAY, 'H') AS ONAY, ISNULL(BILDIRIM_ID, '') AS BILDIRIM_ID, ISNULL(LOKAL_MI, 'H') AS LOKAL_MI FROM TBLMOBILCIHAZ WHERE SIPARIS_NUMARASI = '${sqlMetni(appInfo.getAppSiparisNumarasi())}' AND IMEI_NO = \'${sqlMetni(appInfo.getAppUserImei())}\'"
                    btQuery.Open()
                    while(!btQuery.getServiceCheck()){
                        Thread.sleep(50)
                    }

                    if (btQuery.Found()) {
                        // Only approval value "E" leads to Giris. Any other value, or no row at
                        // all, shows the activation card.
                        if(btQuery.getFieldByName("ONAY") == "E")
                        {

                            // Device-level local flag: the service URL comes from the order's
                            // LOKAL_SERVIS_URL and is stored under the "2" keys.
                            if(btQuery.FieldByName("LOKAL_MI").AsString() == "E")
                            {
                                val SorguA = BtQuery()
                                SorguA.setBtUseWebServis(true)
                                SorguA.setCenterServiceDB(true)
                                SorguA.getSQL().text = "SELECT LOKAL_SERVIS_URL, LISANS FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '${sqlMetni(appInfo.getAppSiparisNumarasi())}'"
                                SorguA.Open()
                                while(!SorguA.getServiceCheck())
                                {
                                    Thread.sleep(50)
                                }

                                // Stays empty when the order has no row; the stored licence is
                                // then left unchanged.
                                var LokalServiceURL2 = ""
                                if(SorguA.Found())
                                {
                                    LokalServiceURL2 = SorguA.FieldByName("LOKAL_SERVIS_URL").AsString()
                                    VeriKaydetString(SorguA.FieldByName("LISANS").AsString(), "Lisans")
                                }

                                VeriKaydetString(LokalServiceURL2, "LocalServiceURL2")
                                val msCase = BtDelimitter(LokalServiceURL2, '/')
                                VeriKaydetString(msCase[2], "LocalServiceCheck2")
                                // This pairing (LOKAL SERVIS2 true, LOKAL SERVIS false) makes the
                                // next launch skip the central connection at the top of this
                                // thread.
                                VeriKaydetBool(true, "LOKAL SERVIS2")
                                // The central service URL and its check host are stored in every
                                // approved branch.
                                VeriKaydetString("http://centerservice.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
                                VeriKaydetString("centerservice.example", "CenterServiceCheck")
                                VeriKaydetBool(false, "LOKAL SERVIS")
                            }else{

                                val SorguA = BtQuery()
                                SorguA.setBtUseWebServis(true)
                                SorguA.setCenterServiceDB(true)
                                // Order-level path: LOKAL_MI here comes from the order's service
                                // row, not from the device row.
                                SorguA.getSQL().text = "SELECT ISNULL(LOKAL_MI, 'H') AS LOKAL_MI, SERVIS_URL, LISANS FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '${sqlMetni(appInfo.getAppSiparisNumarasi())}'"
                                SorguA.Open()
                                while(!SorguA.getServiceCheck())
                                {
                                    Thread.sleep(50)
                                }

                                // The licence is saved without a Found check, unlike the
                                // device-level branch above.
                                VeriKaydetString(SorguA.FieldByName("LISANS").AsString(), "Lisans")

                                // An order with a local service gets its own device row on that
                                // service, and LOKAL SERVIS is set to true.
                                if(SorguA.getFieldByName("LOKAL_MI") == "E")
                                {
                                    val KayitQuery = BtQuery()
                                    KayitQuery.setBtUseWebServis(true)
                                    KayitQuery.setSirket("BITEK")
                                    KayitQuery.setKullAdi("LocalService")
                                    // Looks up this IMEI in the local service's device table; only
                                    // IMEI_NO is written if it is missing.
                                    KayitQuery.getSQL().text = "SELECT * FROM BITEK..TBLMOBILCIHAZ WHERE IMEI_NO = '${sqlMetni(appInfo.getAppUserImei())}'"
                                    KayitQuery.Open()
                                    while(!KayitQuery.getServiceCheck())
                                    {
                                        Thread.sleep(50)
                                    }

                                    if(!KayitQuery.Found())
                                    {
                                        val KayitQuery2 = BtQuery()
                                        KayitQuery2.setBtUseWebServis(true)
                                        KayitQuery2.setSirket("BITEK")
                                        KayitQuery2.setKullAdi("LocalService")
                                        KayitQuery2.getSQL().text = "INSERT INTO BITEK..TBLMOBILCIHAZ(IMEI_NO) VALUES('${sqlMetni(appInfo.getAppUserImei())}')"
                                        KayitQuery2.Open()
                                        while(!KayitQuery2.getServiceCheck())
                                        {
                                            Thread.sleep(50)
                                        }
                                    }

                                    VeriKaydetString("http://centerservice.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
                                    VeriKaydetString("centerservice.example", "CenterServiceCheck")
                                    VeriKaydetString(SorguA.getFieldByName("SERVIS_URL"), "LocalServiceURL")
                                    // Same index-2 extraction as the device-level branch, applied
                                    // to SERVIS_URL and stored as LocalServiceCheck.
                                    val msCase = BtDelimitter(SorguA.getFieldByName("SERVIS_URL"), '/')
                                    VeriKaydetString(msCase[2], "LocalServiceCheck")
                                    VeriKaydetBool(true, "LOKAL SERVIS")
                                }else{
                                    VeriKaydetString("http://centerservice.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
                                    VeriKaydetString("centerservice.example", "CenterServiceCheck")
                                    // Central-only order: LOKAL SERVIS is false and only the
                                    // central URL and host are kept.
                                    VeriKaydetBool(false, "LOKAL SERVIS")
                                }
                            }

                            // Settings are stored before this block is posted, so Giris starts
                            // with them in place.
                            runOnUiThread {
                                ProgressStop()

                                val GirisActivity = Intent(appContext, Giris::class.java)
                                finish()
                                startActivity(GirisActivity)
                            }
                        }else{
                            // Not yet approved: hide the form area and show the activation notice.
                            // The refresh button reruns the whole check.
                            runOnUiThread {
                                findViewById<TextView>(R.id.tvAktivasyonMesaj).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.crdOnay).visibility = View.VISIBLE
                                findViewById<ScrollView>(R.id.scrollEdit).visibility = View.GONE
                                ProgressStop()
                            }
                        }


                    }else{
                        // No device row for this order number and IMEI gets the same activation
                        // notice as an unapproved one.
                        runOnUiThread {
                            findViewById<TextView>(R.id.tvAktivasyonMesaj).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.crdOnay).visibility = View.VISIBLE
                            findViewById<ScrollView>(R.id.scrollEdit).visibility = View.GONE
                            ProgressStop()
                        }
                    }
                }
            }.start()
        }
        else
        {
            // Unregistered path: only a connection check with argument "0" runs before the form is
            // shown.
            Thread {
                VeriKaydetString("*", "Baglanti")
                BitekWebServer().execute("0")
                while(KayitliVeriString("Baglanti") == "*")
                {

                }

                // internet yok ise tekrar kontrol etsin diye app kapatılacak
                if(KayitliVeriString("Baglanti") == "-")
                {
                    runOnUiThread {
                        val MesEvent = object : BtMesEventListener {
                            override fun BtMesTamamClick() {
                                finish()
                                android.os.Process.killProcess(android.os.Process.myPid())
                                moveTaskToBack(true)
                            }
                        }
                        BtMes(getString(R.string.Hata), getString(R.string.Internet_Baglanti_Bulunamadi) + "\n" + getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz), listener = MesEvent)
                    }
                }else{
                    // Connected: show the inputs and the register button, and hide the activation
                    // card.
                    runOnUiThread {
                        ProgressStop()
                        findViewById<EditText>(R.id.SIPARIS_NUMARASI).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.SIPARIS_SIFRESI).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.EPOSTA).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.TEL_NO).visibility = View.VISIBLE
                        findViewById<Button>(R.id.btnKayitOl).visibility = View.VISIBLE

                        findViewById<TextView>(R.id.tvAktivasyonMesaj).visibility = View.INVISIBLE
                        findViewById<LinearLayout>(R.id.crdOnay).visibility = View.GONE
                        findViewById<ScrollView>(R.id.scrollEdit).visibility = View.VISIBLE
                    }
                }
            }.start()
        }


        // Refresh finishes this instance and starts it again with the same intent, which repeats
        // the whole onCreate check.
        findViewById<Button>(R.id.btnSayfayıYenile).setOnClickListener(object :View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
                startActivity(intent)
            }
        })


    }


    /**
     * Validates the four inputs, then calls the registration procedure on a worker thread. Success
     * stores the order data, so IlkGirisKontrol is true on the next launch.
     */
    fun btnKayitOlClicked(view: View)
    {
        val sipNum = findViewById<EditText>(R.id.SIPARIS_NUMARASI)
        val sipSif = findViewById<EditText>(R.id.SIPARIS_SIFRESI)
        val eposta = findViewById<EditText>(R.id.EPOSTA)
        val telNo = findViewById<EditText>(R.id.TEL_NO)
        val kayitOl = findViewById<Button>(R.id.btnKayitOl)

        // Always empty; passed unescaped as the last procedure argument.
        val siparisOnay = ""

        kullaniciSiparisNumarasi = sipNum.text.toString()
        kullaniciSiparisSifresi = sipSif.text.toString()
        kullaniciEPosta = eposta.text.toString()
        kullaniciTelNo = telNo.text.toString()


        // test kodu girilirse sabit test hesabı bilgileri kullanılır
        if(kullaniciSiparisNumarasi == "284537")
        {
            // The reserved order number replaces all four inputs with fixed test values, so the
            // checks below run on those values.
            kullaniciSiparisSifresi = "TEST_SIPARIS_SIFRESI"
            kullaniciSiparisNumarasi = "17RF210000010003"
            kullaniciEPosta = "mobil.test@firma.example"
            kullaniciTelNo = "5550000"
        }


        // Any empty field stops the click with a toast; the e-mail format is checked only after
        // all four are filled.
        if(kullaniciSiparisNumarasi.length == 0 || kullaniciSiparisSifresi.length == 0 || kullaniciEPosta.length == 0 || kullaniciTelNo.length == 0)
        {
            Toast.makeText(appContext, getString(R.string.Lutfen_Tum_Bilgileri_Eksiksiz_Doldurunuz), Toast.LENGTH_LONG).show()
        }else{
            if(!EPostaKontrol(kullaniciEPosta))
            {
                Toast.makeText(appContext, getString(R.string.E_Posta_Hatali), Toast.LENGTH_LONG).show()
            }else
            {
                val KayitOluyor = getString(R.string.Kayit_Yapiliyor)
                ProgressStart(KayitOluyor)
                // Inputs and the button stay disabled while the query runs. Only failure results
                // enable them again.
                sipNum.isEnabled = false
                sipSif.isEnabled = false
                eposta.isEnabled = false
                telNo.isEnabled = false
                kayitOl.isEnabled = false

                Thread {
                    val btQuery = BtQuery()
                    btQuery.setBtUseWebServis(true)
                    btQuery.setCenterServiceDB(true)
                    // Argument order is order number, password, phone, e-mail, IMEI, the constant
                    // 1, the stored notification user id, then siparisOnay. Phone comes before
                    // e-mail here, unlike the field order above.
                    btQuery.getSQL().text = "EXEC ZZ_Prg_Prog_MOBILKULLKAYIT '${sqlMetni(kullaniciSiparisNumarasi)}','${sqlMetni(kullaniciSiparisSifresi)}','${sqlMetni(kullaniciTelNo)}','${sqlMetni(kullaniciEPosta)}','${sqlMetni(imeiNumber)}',1,'${sqlMetni(KayitliVeriString("BildirimUserID"))}','${siparisOnay}'"
                    btQuery.Open()
                    while(!btQuery.getServiceCheck()){
                        Thread.sleep(50)
                    }

                    // SONUC "0" means no matching order and "-1" means the licence count is full.
                    // Any other value falls through to the error-code check.
                    if (btQuery.getFieldByName("SONUC") == "0") {
                        runOnUiThread {
                            ProgressStop()
                            Toast.makeText(appContext, getString(R.string.Siparis_No_Kayit_Bulunamadi), Toast.LENGTH_LONG).show()
                            sipNum.isEnabled = true
                            sipSif.isEnabled = true
                            eposta.isEnabled = true
                            telNo.isEnabled = true
                            kayitOl.isEnabled = true
                        }
                    }else if (btQuery.getFieldByName("SONUC") == "-1") {
                        runOnUiThread {
                            ProgressStop()
                            Toast.makeText(appContext, getString(R.string.Lisans_sayisi_doldu), Toast.LENGTH_LONG).show()
                            sipNum.isEnabled = true
                            sipSif.isEnabled = true
                            eposta.isEnabled = true
                            telNo.isEnabled = true
                            kayitOl.isEnabled = true
                        }
                    }
                    else{
                        // Success requires error code "0"; any other code shows the fixed error
                        // message and re-enables the form.
                        if (btQuery.getErrorCode() == "0") {
                            runOnUiThread {
                                ProgressStop()
                                // Saving the order number here is what makes IlkGirisKontrol true
                                // on later launches, so those launches go to the approval check.
                                VeriKaydetString(kullaniciSiparisNumarasi, "SiparisNumarasi")
                                VeriKaydetString(kullaniciSiparisSifresi, "SiparisSifresi")
                                VeriKaydetString(kullaniciEPosta, "LisansEPosta")

                                appInfo.setAppSiparisNumarasi(kullaniciSiparisNumarasi)
                                appInfo.setAppSiparisSifresi(kullaniciSiparisSifresi)

                                // After success the inputs stay disabled and hidden, and the
                                // activation notice replaces the form.
                                sipNum.visibility = View.INVISIBLE
                                sipSif.visibility = View.INVISIBLE
                                eposta.visibility = View.INVISIBLE
                                telNo.visibility = View.INVISIBLE
                                findViewById<LinearLayout>(R.id.llLokalMi).visibility = View.INVISIBLE
                                kayitOl.visibility = View.INVISIBLE
                                findViewById<TextView>(R.id.tvAktivasyonMesaj).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.crdOnay).visibility = View.VISIBLE
                                findViewById<ScrollView>(R.id.scrollEdit).visibility = View.GONE
                            }
                        }else{
                            runOnUiThread {
                                ProgressStop()
                                BtMes(getString(R.string.Hata), getString(R.string.Bir_Hata_Olustu) + "\n" + getString(R.string.Hata_Kodu) + ": 0103")
                                sipNum.isEnabled = true
                                sipSif.isEnabled = true
                                eposta.isEnabled = true
                                telNo.isEnabled = true
                                kayitOl.isEnabled = true
                            }
                        }
                    }
                }.start()
            }
        }
    }

    /**
     * Returns true only if all three permissions are already granted. Otherwise it requests just
     * the missing ones and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val camerapermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val writepermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()

        if (camerapermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }

        if (writepermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Handles only REQUEST_ID_MULTIPLE_PERMISSIONS; an empty grantResults array leaves the screen
     * unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d(TAG, "Permission callback called-------")
        when (requestCode) {
            REQUEST_ID_MULTIPLE_PERMISSIONS -> {

                val perms = HashMap<String, Int>()
                // Initialize the map with the requested permissions
                perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
                // Prefilling each permission as granted means permissions left out of this request
                // count as granted. Example: only CAMERA requested and denied makes CAMERA the
                // single denied entry.
                perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.ACCESS_FINE_LOCATION] = PackageManager.PERMISSION_GRANTED

                if (grantResults.size > 0) {
                    // Each result overwrites the prefilled value for its permission, paired by
                    // index with permissions.
                    for (i in permissions.indices)
                        perms[permissions[i]] = grantResults[i]


                    // Check for all requested permissions
                    if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED
                            && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                            &&
                            perms[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                        // All three granted: a fresh LisansGiris is started and this one finished.
                        Log.d(TAG, "sms & location services permission granted")
                        // process the normal flow
                        val GirisActivity = Intent(this, LisansGiris::class.java)
                        startActivity(GirisActivity)
                        finish()
                    } else {
                        Log.d(TAG, "Some permissions are not granted ask again ")
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        // shouldShowRequestPermissionRationale will return true
                        //show the dialog saying its necessary and try again
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // Rationale case: OK calls checkAndRequestPermissions again and Cancel
                            // finishes the activity.
                            showDialogOK("Service Permissions are required for this app",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        when (which) {
                                            DialogInterface.BUTTON_POSITIVE -> checkAndRequestPermissions()
                                            DialogInterface.BUTTON_NEGATIVE ->
                                                // quit the app
                                                finish()
                                        }
                                    })
                        } //permission is denied (and never ask again is  checked)
                        else {
                            // No rationale for any of the three: offer the app settings screen
                            // instead of asking again.
                            explain("You need to give some mandatory permissions to continue. Do you want to go to app settings?")
                        }
                    }
                }
            }
        }

    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument.
     */
    private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show()
    }

    /**
     * Yes opens this package's app-details settings without finishing the activity; Cancel
     * finishes it.
     */
    private fun explain(msg: String) {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
        dialog.setMessage(msg)
                .setPositiveButton("Yes") { paramDialogInterface, paramInt ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    startActivity(intent)
                }
                .setNegativeButton("Cancel") { paramDialogInterface, paramInt -> finish() }
        dialog.show()
    }

    // kayıtlı sipariş numarası varsa true döner
    private fun IlkGirisKontrol(): Boolean {
        // The value is written only by a successful registration result in btnKayitOlClicked.
        return KayitliVeriString("SiparisNumarasi").length > 0
    }

    // SQL metin değeri içindeki tek tırnakları çiftler
    private fun sqlMetni(deger: Any?): String {
        // For deger = "a'b" the result is "a''b"; a null deger becomes the text "null".
        return deger.toString().replace("'", "''")
    }

    private fun btnSifreGosterClicked(view: View)
    {
        val sipSif = findViewById<EditText>(R.id.SIPARIS_SIFRESI)

        // Switches the password field's input type between 129 and 1; any other current value
        // becomes 129.
        if(sipSif.inputType == 129)
            sipSif.inputType = 1
        else
            sipSif.inputType = 129

    }



    companion object{
         /**
          * Sent as the request code in checkAndRequestPermissions and matched in
          * onRequestPermissionsResult; the setter is private to this class.
          */
         var REQUEST_ID_MULTIPLE_PERMISSIONS = 1
             private set
    }

}
