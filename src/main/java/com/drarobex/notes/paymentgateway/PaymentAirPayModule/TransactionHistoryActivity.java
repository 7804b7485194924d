/*
 * Shows the transaction history screen by inflating a fixed layout; it loads no data and keeps no
 * state itself.
 */
package com.drarobex.notes.paymentgateway.PaymentAirPayModule;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drarobex.dave.baba.vidyalaya.R;

public class TransactionHistoryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);
    }
}
