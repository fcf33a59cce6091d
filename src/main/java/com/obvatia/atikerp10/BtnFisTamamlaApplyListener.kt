/*
 * Handles the yes and no answers of the completion question for the open Fatura form, filling
 * status fields on mainQuery and posting it. A yes answer marks the record for transfer. If the
 * form has a risk limit, it then compares the account's remaining limit with the grand total. The
 * result is either a post followed by a transfer, or, on overrun, a choice between posting,
 * warning or deleting the document, driven by a per-type BELGE_ISLEM value. A no answer posts the
 * record as not for transfer, asks first about transfer documents, and reopens a fresh Fatura
 * form. bakiyeEkle keeps the local balance in ZZ_MOBCARIBAKIYE in step on the yes paths, except
 * the one that stops the document.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.content.Intent
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.atikerp10.Libs.BelgeleriAktar
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

/**
 * mainQuery is the record being completed and is exposed as query for FisTamamlaAction, while
 * fatura supplies the view fields read by every query here.
 */
class BtnFisTamamlaApplyListener(val mainQuery: BtQuery, override val fatura: Fatura) : BtMesEventListener, FisTamamlaAction {
    override val query get() = mainQuery

    // carinin yerel bakiyesine belge toplamı eklenir (belge risk limiti yüzünden durdurulursa eklenmez)
    private fun bakiyeEkle() {
        // With aktarKnt set, only the difference from belgeToplam is added: a total of 150 with
        // belgeToplam 100 adds 50; otherwise the whole total of 150 is added.
        if (fatura.aktarKnt) {

            BtQuery().apply {
                SQL.text =
                    "UPDATE ZZ_MOBCARIBAKIYE SET BAKIYE = BAKIYE + (${fatura.findViewById<BtEdit>(R.id.GENEL_TOPLAM).BtDataText().toDouble()} - ${fatura.belgeToplam}) WHERE CARI_KODU = ${fatura.findViewById<BtEdit>(R.id.CARI_KODU).SQLText()}"
                Open()
            }

        } else {
            BtQuery().apply {
                SQL.text =
                    "UPDATE ZZ_MOBCARIBAKIYE SET BAKIYE = BAKIYE + ${fatura.findViewById<BtEdit>(R.id.GENEL_TOPLAM).BtDataText().toDouble()} WHERE CARI_KODU = ${fatura.findViewById<BtEdit>(R.id.CARI_KODU).SQLText()}"
                Open()
            }
        }
    }

    override fun BtMesEvetClick() {
        // These values mark the record as completed and counted for transfer, and the no answer
        // writes 0 into the same fields.
        mainQuery.FieldByName("BELGE_ISLEM").setAsString("1");
        mainQuery.FieldByName("AKTAR_KONTROL").setAsInteger(1);
        mainQuery.FieldByName("TOP_KALEM").setAsInteger(fatura.kalemVeriler.size);
        mainQuery.FieldByName("MOB_UID").setAsString(fatura.mobUID);
        // The e-invoice GUID reuses mobUID when the form has an ETTN or the document type is 55.
        if (fatura.ettnVarmi || FATURA_BELGE_TIPI == 55) {
            mainQuery.FieldByName("EFATURA_GUID").setAsString(fatura.mobUID);
        }
        // Without a risk limit the record is posted straight away.
        if (!fatura.RiskLimitVarMi) {
            bakiyeEkle()
            mainQuery.Post()
            fatura.runOnUiThread(TamamlaAktarimRunnable(this));
        } else {
            // Both stay 0 when the risk view has no row for the account, so the check below sees 0
            // and takes the within-limit branch.
            var limitKontrol = 0.0f
            var belgeIslem = 0
            BtQuery().apply {
                SQL.text =
                    "SELECT  IFNULL(KALAN_LIMIT,0) AS KALAN_LIMIT ,IFNULL(${fatura.limitKontrolKolon.get(FATURA_BELGE_TIPI)},0) AS BELGE_ISLEM FROM ZZ_PRG_VIEWMOBCARIRISKLERI WHERE CARI_KODU = ${fatura.findViewById<BtEdit>(R.id.CARI_KODU).SQLText()}"
                Open()
                if (Found()) {
                    val kalanLimit: Float = FieldByName("KALAN_LIMIT").AsFloat().toFloat()
                    belgeIslem = FieldByName("BELGE_ISLEM").AsString().toInt()
                    println("belgeIslem : " + belgeIslem)
                    // Example: KALAN_LIMIT 500 and GENEL_TOPLAM 620 give -120, which leads to the
                    // overrun branch; a total of exactly 500 gives 0 and still passes.
                    limitKontrol = kalanLimit - fatura.findViewById<BtEdit>(R.id.GENEL_TOPLAM).BtDataText().toFloat()

                }
                Close()
            }

            if (limitKontrol >= 0) {
                // The account's risk limit is updated before the balance is added and the record
                // posted.
                fatura.cariRiskLimitDegistir();
                bakiyeEkle()
                mainQuery.Post();

                // The AnlıkAktarım flag is saved as true first and reset to false only when the
                // online transfer starts below, so it stays true when the transfer is left for
                // later.
                VeriKaydetBool(true,"AnlıkAktarım");
                // With online transfer off, or with no connection, the posted document is only
                // reported as waiting.
                if (!appInfo.userSettings.onlineAktarimVarmi) {
                    fatura.ToastMessage("Belge aktarım için hazır.");
                } else if (!BaglantiKontrol2()) {
                    fatura.ToastMessage(
                        "Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız..."
                    );
                }
                else {
                    VeriKaydetBool(false,"AnlıkAktarım");
                   (appContext as Activity).runOnUiThread(object : Runnable {
                        override fun run() {
                            fatura.ProgressStart(fatura.belgeMesajBul());
                            // Document types 3, 1, 55 and 101 go through BelgeleriAktar; any other
                            // type passes Rec_BelgeSB and Rec_BelgeHR to belgeAktar, and intentAc
                            // runs after either call.
                            if (FATURA_BELGE_TIPI == 3 || FATURA_BELGE_TIPI == 1  || FATURA_BELGE_TIPI == 55 || FATURA_BELGE_TIPI == 101) {
                                BelgeleriAktar();
                            } else {
                                belgeAktar(ASFatPrm.Rec_BelgeSB, ASFatPrm.Rec_BelgeHR, true)
                            }
                            fatura.intentAc()

                        }
                    })
                }


            } else {
                // The shared account selection is cleared on every overrun outcome, before
                // belgeIslem is examined.
                Fatura.GlobalCariBilgileri.globalCariKodu = ""
                Fatura.GlobalCariBilgileri.globalCariAdi = ""
                Fatura.GlobalCariBilgileri.globalAltCariKodu = ""
                Fatura.GlobalCariBilgileri.globalAltCariAdi = ""
                // With belgeIslem 0 the document goes through as usual; with 1 the balance is
                // added and a warning is shown whose listener takes over without a post here; with
                // 2 the document is stopped; any other value does nothing more.
                if (belgeIslem == 0) {
                    bakiyeEkle()
                    mainQuery.Post()
                    fatura.runOnUiThread(TamamlaRiskAktarimRunnable(this));
                } else if (belgeIslem == 1) {
                    bakiyeEkle()

                    BtMes(
                        "Cari Risk Limiti Aşıldı!",
                        listener = TamamlaMesListener(this)
                    )
                } else if (belgeIslem == 2) {

                    BtMes("Cari Risk Limiti Aşıldı. İşlem Durdurulacak !",
                        listener = object : BtMesEventListener, TamamlaCloseAction {
                            override val action = this@BtnFisTamamlaApplyListener
                            // On confirmation, rows with this BELGE_NO are deleted from the
                            // Rec_BelgeHR and Rec_BelgeSB tables, and the balance is not added on
                            // this path.
                            override fun BtMesTamamClick() {

                                SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeHR} WHERE BELGE_NO = ${fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}").Delete()
                                SQLQuery("SELECT * FROM ${ASFatPrm.Rec_BelgeSB} WHERE BELGE_NO = ${fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}").Delete()
                                fatura.runOnUiThread(TamamlaCloseRunnable(this));


                            }

                        }
                    )
                }
            }
        }
    }

    /**
     * The record is posted with BELGE_ISLEM, AKTAR_KONTROL and TOP_KALEM at 0, so it is not
     * counted for transfer and the account balance is left unchanged.
     */
    override fun BtMesHayirClick() {
        mainQuery.FieldByName("BELGE_ISLEM").setAsString("0");
        mainQuery.FieldByName("AKTAR_KONTROL").setAsInteger(0);
        mainQuery.FieldByName("TOP_KALEM").setAsInteger(0);
        mainQuery.FieldByName("MOB_UID").setAsString(fatura.mobUID);
        if (fatura.ettnVarmi || FATURA_BELGE_TIPI == 55) {
            mainQuery.FieldByName("EFATURA_GUID").setAsString(fatura.mobUID);
            println("deniz Doydu E Belge")
        }
        // When Rec_BELGE_SINIF_KODU is 9 and Rec_TRANSFER_KARSIDA_ONAYLANSIN is set, the user is
        // asked whether the transfer is complete: yes stores BELGE_DURUM H and offers transfer,
        // while no stores Y.
        if (ASFatPrm.Rec_BELGE_SINIF_KODU == 9 && ASFatPrm.Rec_TRANSFER_KARSIDA_ONAYLANSIN) {

            Sor(Msg = "Transfer Belgesini Tamamladınız Mı?",
                listener = object : BtMesEventListener {
                    override fun BtMesEvetClick() {

                        mainQuery.FieldByName("BELGE_DURUM").setAsString("H")
                        mainQuery.Post()
                        fatura.runOnUiThread(object : Runnable {
                            override fun run() {
                                if (!appInfo.userSettings.onlineAktarimVarmi) {
                                    fatura.ToastMessage("Belge aktarım için hazır.");
                                } else if (!BaglantiKontrol2()) {
                                    fatura.ToastMessage(
                                        "Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız..."
                                    );
                                }
                                else{
                                    fatura.ProgressStart("Belgenin Aktarımı Gerçekleşiyor...");
                                    fatura.runOnUiThread(BtnFisTamamlaEmptyRunnable);
                                }
                                // Finishing this form and starting a new Fatura gives an empty
                                // form; each path of the no answer ends this way.
                                val intent =
                                    Intent(appContext, Fatura::class.java)//intent nesnesi oluşturuldu
                                fatura.finish()
                                fatura.startActivity(intent)

                            }

                        });

                    }

                    override fun BtMesHayirClick() {

                        mainQuery.FieldByName("BELGE_DURUM").setAsString("Y")
                        mainQuery.Post()
                        fatura.runOnUiThread(object : Runnable {
                            override fun run() {

                                val intent =
                                    Intent(appContext, Fatura::class.java)//intent nesnesi oluşturuldu
                                fatura.finish()
                                fatura.startActivity(intent)

                            }

                        });

                    }

                }
            )
        } else {
            // Any other document is posted as it is and the form is reopened.
            mainQuery.Post()
            fatura.runOnUiThread(object : Runnable {
                override fun run() {
                    val intent = Intent(appContext, Fatura::class.java)//intent nesnesi oluşturuldu
                    fatura.finish()
                    fatura.startActivity(intent)

                }

            })
        }
    }
}
