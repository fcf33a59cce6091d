/*
 * Signs a user in against the login table on the web service and then shows the menu grid. The
 * login button runs the query on a background thread and returns to the UI thread, where an error
 * code, a missing row or a match picks between a message and the session setup. A match fills the
 * shared appInfo session fields, stores the user name and database name, hides the login panel and
 * builds the menu. The hidden login panel is the marker of a signed-in screen: onResume rebuilds
 * the menu whenever it is gone, so the grid picks up local menu tables that arrive later.
 */
package com.obvatia.atikerp10

import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp10.adapters.MenuAdapter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.TLocalSettings
import com.obvatia.bitekmobil.TSubeSettings
import com.obvatia.bitekmobil.TUserSettings
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.VeriTabaniAdi
import com.obvatia.bitekmobil.appInfo

// giriş ekranı: LisansGiris lisans onaylandıktan sonra açar. Kullanıcı, şirketin servisindeki TBLLOGINMAS satırıyla
// (BITEK şirketinin tablosu; yerel kopyası ilk Güncelle'den sonra olur) girer; sonra ana menü gösterilir.
class Giris : BtAltForm() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giris)
        cl = findViewById(R.id.clGiris)
        // Prefills the user name that KullaniciBilgileri stored after the last successful login.
        findViewById<EditText>(R.id.KULLANICI_ADI).setText(KayitliVeriString("KullaniciAdi"))
    }

    override fun onResume() {
        super.onResume()
        // Güncelle'den dönüldüğünde yerel menü tabloları gelmiş olabilir
        if (findViewById<View>(R.id.llGiris).visibility == View.GONE) MenuGoster()
    }

    fun btnGirisClicked(view: View) {
        // The user name is trimmed but the password is taken as typed, so leading or trailing
        // spaces stay part of it.
        val kullanici = findViewById<EditText>(R.id.KULLANICI_ADI).text.toString().trim()
        val sifre = findViewById<EditText>(R.id.SIFRE).text.toString()
        if (kullanici.isEmpty() || sifre.isEmpty()) {
            Toast.makeText(this, R.string.Lutfen_Tum_Bilgileri_Eksiksiz_Doldurunuz, Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button stops a second login query while one is running; every outcome on
        // the UI thread enables it again.
        view.isEnabled = false
        ProgressStart(getString(R.string.Lutfen_Bekleyiniz))
        Thread {
            val q = BtQuery()
            // The query goes to the web service under the BITEK company, not to the local
            // database, so login works before any local tables exist.
            q.setBtUseWebServis(true)
            q.setSirket("BITEK")
            q.SQL.text = "SELECT * FROM TBLLOGINMAS WHERE KULLANICI_ADI = ? AND SIFRE = ?"
            // The two values bind in order to the two ? placeholders: user name first, then
            // password.
            q.Open(kullanici, sifre)
            // Views and dialogs may only be touched on the UI thread, so the whole result handling
            // is posted back there.
            runOnUiThread {
                ProgressStop()
                view.isEnabled = true
                // Any error code other than "0" counts as a connection failure and is checked
                // before Found(), so a failed query is never reported as a wrong password.
                if (q.getErrorCode() != "0") BtMes(getString(R.string.Hata), getString(R.string.Baglanti_Sagladiktan_Sonra_Tekrar_Deneyiniz))
                else if (!q.Found()) BtMes(getString(R.string.Hata), getString(R.string.Kullanici_Adi_Veya_Sifre_Hatali))
                else {
                    KullaniciBilgileri(q)
                    // The panel is hidden before MenuGoster runs because onResume uses its GONE
                    // state to decide whether to rebuild the menu.
                    findViewById<View>(R.id.llGiris).visibility = View.GONE
                    findViewById<TextView>(R.id.tvGirisBilgi).text = GirisBilgi()
                    findViewById<View>(R.id.tvGirisBilgi).visibility = View.VISIBLE
                    MenuGoster()
                }
            }
        }.start()
    }

    // oturumun kullanıcısı TBLLOGINMAS satırından; ondalık ve şube ayarları varsayılanlarıyla
    private fun KullaniciBilgileri(q: BtQuery) {
        appInfo.appUserID = q.FieldByName("KULLANICI_NO").AsInteger()
        appInfo.appUserName = q.FieldByName("KULLANICI_ADI").AsString()
        appInfo.appSube_Kodu = q.FieldByName("SUBE_KODU").AsInteger()
        // Fresh settings objects replace those of any earlier session, so nothing carries over
        // from a previous user.
        appInfo.userSettings = TUserSettings()
        // Only the exact value "E" grants super-user; any other value, including an empty one,
        // gives false.
        appInfo.userSettings.USUPER_USER = q.FieldByName("SUPER_USER").AsString() == "E"
        appInfo.userSettings.rec_PLASIYER_KODU = q.FieldByName("PLASIYER_KODU").AsString()
        appInfo.userSettings.onlineAktarimVarmi = q.FieldByName("ONLINE_AKTARIM").AsString() == "E"
        appInfo.localSettings = TLocalSettings()
        appInfo.subeSettings = TSubeSettings()
        // LisansGiris bunlar kayıtlıysa servise ulaşamadığında da girişe geçer
        VeriKaydetString(appInfo.appUserName, "KullaniciAdi")
        VeriKaydetString(VeriTabaniAdi(), "Sirketler")
    }

    // lisanslı ve kullanıcının yetkili olduğu menüler, en sonda Güncelle; yerel menü tabloları yoksa (ilk Güncelle'den
    // önce) yalnız Güncelle
    private fun MenuGoster() {
        // Missing local menu tables raise SQLiteException; the catch then builds the menu from
        // empty lists instead of failing the login.
        val menuler = try {
            val menuNo = LisansKontrol()
            MenuOlsutur(menuNo, menuNo, LisansMenuAdiKontrol())
        } catch (e: SQLiteException) {
            MenuOlsutur(ArrayList(), ArrayList(), ArrayList())
        }
        val grid = findViewById<GridView>(R.id.grdMenu)
        // The adapter gets its own copy of the menu list.
        grid.adapter = MenuAdapter(this, ArrayList(menuler))
        grid.visibility = View.VISIBLE
    }
}
