/*
 * Builds a dialog that shows a title and a purchase summary with a single Close button.
 * newInstance() stores all values as fragment arguments, so onCreateDialog() rebuilds the same
 * text when the system re-creates the fragment.
 */
package de.taldevan.marinenavigator.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.billingclient.api.g;

import de.taldevan.marinenavigator2.R;

import java.text.DateFormat;
import java.util.Date;

public class PurchaseDialog extends DialogFragment {

    private static final String TAG = PurchaseDialog.class.getName();

    public static PurchaseDialog newInstance(String title, g purchase) {
        PurchaseDialog result = new PurchaseDialog();

        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        // With a null purchase, the message falls back to a fixed text and the token argument is
        // null. Otherwise c() is read as milliseconds for Date and shown with a medium date and
        // long time style, and a() fills the order ID.
        arguments.putString("message", purchase != null
                ? String.format("AIS purchased on %s.\nOrder ID: %s",
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(new Date(purchase.c())),
                    purchase.a())
                : "no purchase data available");
        arguments.putString("purchase_token", purchase == null ? null : purchase.d());
        result.setArguments(arguments);

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String purchaseToken = getArguments().getString("purchase_token");

        return new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_ais)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            // Closes the dialog; the button runs no other action.
                            dialogInterface.cancel();
                        }
                    }).create();
    }
}
