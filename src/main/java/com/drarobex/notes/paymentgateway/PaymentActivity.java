package com.drarobex.notes.paymentgateway;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.FeePaymentFragment;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryAdapter;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryModel;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryPresenterImpl;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryResponse;
import com.drarobex.notes.paymentgateway.paytmPaymentModule.PaymentHistoryView;

import java.util.List;

/**
 * The fee payment screen, reached with extra "user_id" (the logged-in parent, or a child chosen in
 * SelectStudentActivity). One tab hosts the school portal's fee page (FeePaymentFragment); the
 * other lists the receipts already paid (PaymentHistoryPresenterImpl). Whether a fee was paid is
 * only what the portal reports: this screen never marks anything paid itself.
 */
public class PaymentActivity extends BaseActivity implements PaymentHistoryView {

    private static final String TAG = "PaymentActivity";
    private static final String FEE_FRAGMENT_TAG = "fee_payment_fragment";

    private View feeContainer;
    private View historyLayout;
    private ProgressBar historyProgress;
    private TextView historyEmptyView;
    private RecyclerView historyRecycler;
    private Button payTab;
    private Button historyTab;
    private PaymentHistoryPresenterImpl historyPresenter;
    private boolean historyLoaded = false;
    private User user;
    private String loggedInUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        SharedPreferences prefs = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        loggedInUserId = prefs.getString("logged_in_user", null);
        String userId = getIntent().getStringExtra("user_id");
        if (TextUtils.isEmpty(userId)) {
            userId = loggedInUserId;
        }
        if (!TextUtils.isEmpty(userId)) {
            user = new UserRepository(this).getUserById(userId);
        }
        if (user == null) {
            UoloLogger.error(TAG, "no user for payment: " + userId);
            Toast.makeText(this, "Please login to pay fees", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.payment_toolbar);
        toolbar.setTitle("Fee Payment");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        feeContainer = findViewById(R.id.payment_fragment_container);
        historyLayout = findViewById(R.id.payment_history_layout);
        historyProgress = (ProgressBar) findViewById(R.id.payment_history_progress);
        historyEmptyView = (TextView) findViewById(R.id.payment_history_empty_textview);
        historyRecycler = (RecyclerView) findViewById(R.id.payment_history_recyclerview);
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));
        payTab = (Button) findViewById(R.id.payment_pay_tab);
        historyTab = (Button) findViewById(R.id.payment_history_tab);

        payTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeePage();
            }
        });
        historyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoryPage();
            }
        });

        historyPresenter = new PaymentHistoryPresenterImpl(this, this);
        historyPresenter.initApi();
        showFeePage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The portal's fee page. For the parent's own login the page is addressed by the stored login
     * id (FeePaymentFragment falls back to it on ""); for a child it is addressed by the child's
     * uid.
     */
    private void showFeePage() {
        payTab.setEnabled(false);
        historyTab.setEnabled(true);
        historyLayout.setVisibility(View.GONE);
        feeContainer.setVisibility(View.VISIBLE);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FEE_FRAGMENT_TAG);
        if (fragment == null) {
            String payFor = "";
            if (!user.id.equals(loggedInUserId) && !TextUtils.isEmpty(user.uid)) {
                payFor = user.uid;
            }
            fragment = FeePaymentFragment.newInstance(payFor, user.id);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.payment_fragment_container, fragment, FEE_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    private void showHistoryPage() {
        payTab.setEnabled(true);
        historyTab.setEnabled(false);
        feeContainer.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        if (historyLoaded) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            historyProgress.setVisibility(View.GONE);
            historyEmptyView.setVisibility(View.VISIBLE);
            historyEmptyView.setText("Unable to connect. Please check your network connection.");
            return;
        }
        historyProgress.setVisibility(View.VISIBLE);
        historyEmptyView.setVisibility(View.GONE);
        historyPresenter.fetchPaymentHistory(NoteUtils.getLoginId(this));
    }

    @Override
    public void showHistory(PaymentHistoryResponse response) {
        if (isFinishing()) {
            return;
        }
        List<PaymentHistoryModel> records = response == null ? null : response.getRecords();
        if (records == null || records.isEmpty()) {
            showEmptyState();
            return;
        }
        historyLoaded = true;
        historyProgress.setVisibility(View.GONE);
        historyEmptyView.setVisibility(View.GONE);
        PaymentHistoryAdapter adapter = new PaymentHistoryAdapter(records);
        adapter.setItemClickListener(new PaymentHistoryAdapter.ReceiptItemClickListener() {
            @Override
            public void onItemClick(String url) {
                openReceipt(url);
            }
        });
        historyRecycler.setAdapter(adapter);
    }

    @Override
    public void showError() {
        if (isFinishing()) {
            return;
        }
        historyProgress.setVisibility(View.GONE);
        historyEmptyView.setVisibility(View.VISIBLE);
        historyEmptyView.setText("Unable to load the payment history. Please try again.");
    }

    @Override
    public void showEmptyState() {
        if (isFinishing()) {
            return;
        }
        historyLoaded = true;
        historyProgress.setVisibility(View.GONE);
        historyEmptyView.setVisibility(View.VISIBLE);
        historyEmptyView.setText("No payments yet");
    }

    private void openReceipt(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            UoloLogger.errorWithException(TAG, "no app opens the receipt", e);
            Toast.makeText(this, "Unable to open the receipt", Toast.LENGTH_SHORT).show();
        }
    }
}
