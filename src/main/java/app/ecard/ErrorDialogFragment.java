/*
 * Shows a non-cancelable alert whose message comes from the fragment arguments, falling back to a
 * generic text when none is set, with an Okay button that dismisses it. newInstanceWithListener
 * also stores a listener that onDismiss forwards to after the default handling.
 */
package app.ecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;

public class ErrorDialogFragment extends DialogFragment {

	public static ErrorDialogFragment newInstance(String message) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Held only as a field and not in the arguments, so a fragment recreated by the system has no
	 * listener.
	 */
	private DialogInterface.OnDismissListener dismissListener;

	public static ErrorDialogFragment newInstanceWithListener(String message, DialogInterface.OnDismissListener onDismissListener) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		// Each dialog keeps its own listener and calls only that one when it is dismissed.
		fragment.dismissListener = onDismissListener;
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity());
		FlurryAgent.logEvent("ErrorDialogFragment");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = this.getArguments().getString("message");
		if (message == null) {
			message = "Unable to process your request. Please try again later.";
		}
		// Back presses and outside taps do not close the dialog; only the Okay button does.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_alert_red)
				.setMessage(message)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FlurryAgent.logEvent("ErrorDialogFragment_OkayAction");
						dialog.dismiss();
					}
				})
				.create();
	}
}
