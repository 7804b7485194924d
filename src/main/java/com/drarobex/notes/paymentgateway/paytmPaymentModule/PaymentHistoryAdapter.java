/*
 * Binds a list of payment history records into rows of one fixed layout and forwards receipt
 * download taps to a listener. The adapter is declared over the base RecyclerView.ViewHolder, so
 * onCreateViewHolder delegates to inflateViewHolder and onBindViewHolder casts back to the inner
 * ViewHolder before bindItem fills it. The list passed to the constructor is kept by reference and
 * is never changed here.
 */
package com.drarobex.notes.paymentgateway.paytmPaymentModule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;

import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter{

    private List<PaymentHistoryModel> items;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from inflateViewHolder, which only creates the
        // inner ViewHolder.
        bindItem((ViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public PaymentHistoryAdapter(List<PaymentHistoryModel> items) {
        this.items = items;
    }

    /**
     * viewType is ignored, so every row uses the same layout.
     */
    @NonNull
    public ViewHolder inflateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.payment_history_item, viewGroup, false));
    }

    public void bindItem(@NonNull ViewHolder viewHolder, int i) {
        final PaymentHistoryModel model = items.get(i);
        // Each value is shown after a colon prefix; a null field becomes the text ": null" through
        // string concatenation.
        viewHolder.receiptIdView.setText(": " + model.getReceiptId());
        viewHolder.dateView.setText(": " + model.getDate());
        viewHolder.paidAmountView.setText(": " + model.getPaidAmount());
        viewHolder.paymentMethodView.setText(": " + model.getPaymentMethod());
        viewHolder.uidView.setText(": " + model.getUid());
        viewHolder.nameView.setText(": " + model.getName());
        viewHolder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after binding still
                // receives taps. A tap does nothing when no listener is set or the record has no
                // receipt URL.
                if (itemClickListener != null && model.getReceiptUrl() != null)
                    itemClickListener.onItemClick(model.getReceiptUrl());
            }
        });
    }
    @Override
    public int getItemCount() {
        // Reads the live list size, so a caller that changes the list must also notify the
        // adapter.
        return items.size();
    }

    public void setItemClickListener(ReceiptItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ReceiptItemClickListener {
        void onItemClick(String url);
    }

    /**
     * Null until setItemClickListener is called.
     */
    ReceiptItemClickListener itemClickListener;

    /**
     * Looks up the row's views once, so binding a recycled row needs no further findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView receiptIdView;
        TextView dateView;
        TextView paidAmountView;
        TextView paymentMethodView;
        TextView uidView;
        TextView nameView;
        TextView downloadView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            receiptIdView = (TextView) itemView.findViewById(R.id.tv_receipt_id_value);
            dateView = (TextView) itemView.findViewById(R.id.tv_date_value);
            paidAmountView = (TextView) itemView.findViewById(R.id.tv_paid_amount_value);
            paymentMethodView = (TextView) itemView.findViewById(R.id.tv_payment_method_value);
            uidView = (TextView) itemView.findViewById(R.id.tv_uid_value);
            nameView = (TextView) itemView.findViewById(R.id.tv_name_value);
            downloadView = (TextView) itemView.findViewById(R.id.tv_download);
        }
    }
}
