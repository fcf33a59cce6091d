/*
 * Activity that only inflates the activity_fatura_tahsilat layout when created and holds no state.
 */
package com.obvatia.atikerp10

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class FaturaTahsilat : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fatura_tahsilat)

    }

}
