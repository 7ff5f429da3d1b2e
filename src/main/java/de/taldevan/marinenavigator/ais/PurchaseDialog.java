/*
 * Confirmation dialog that offers the in-app purchase of the "ais" item. newInstance stores the
 * title and message in the fragment arguments, and onCreateDialog reads them back to build an
 * alert with Purchase and Later buttons.
 */
package de.taldevan.marinenavigator.ais;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.billing.BillingManager;

public class PurchaseDialog extends DialogFragment {

	private static final String TAG = PurchaseDialog.class.getName();

	public static PurchaseDialog newInstance(String title, String message) {
		PurchaseDialog dialog = new PurchaseDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
        args.putString("message", message);
		// Kept in the arguments bundle, so the text is available again when the framework
		// re-creates the fragment.
		dialog.setArguments(args);
		
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		
		return new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage(message)
    	.setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cast requires the host activity to be MarineNavigator; with no billing
				// manager the failure is only logged.
				BillingManager billing = ((MarineNavigator)getActivity()).getInAppBilling();
				if (billing != null) {
					billing.launchPurchase("ais");
				} else {
					Log.e(TAG, "IAB not available.");
				}
			}
    	})
    	.setNegativeButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		})
		.create();
	}
	
}
