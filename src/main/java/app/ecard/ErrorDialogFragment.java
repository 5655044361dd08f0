package app.ecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import c.j.a.c_2;
import c.j.a.i_2;
import c.j.a.o;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;

/**
 * Alert dialog showing a message with a single "Okay" button. A dismiss listener can be passed on.
 */
public class ErrorDialogFragment extends c_2 {

	public static ErrorDialogFragment newInstance(String message) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.g1(args);
		// The listener is static and shared by all instances. Clearing it here stops a dialog made
		// without a listener from calling one left by an earlier dialog.
		dismissListener = null;
		return fragment;
	}

	private static DialogInterface.OnDismissListener dismissListener;

	public static ErrorDialogFragment newInstanceWithListener(String message, DialogInterface.OnDismissListener onDismissListener) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.g1(args);
		// Only the most recently created dialog's listener is kept. A dialog created earlier calls
		// the newer listener when it is dismissed.
		dismissListener = onDismissListener;
		return fragment;
	}

	@Override
	public void A0() {
		super.A0();
		FlurryAgent.onStartSession(i());
		FlurryAgent.logEvent("ErrorDialogFragment");
	}
	
	@Override
	public void B0() {
		super.B0();
		FlurryAgent.onEndSession(i());
	}

	@Override
	public void C1(i_2 manager, String tag) {
		o ft = manager.b();
		ft.d(this, tag);
		ft.h();
	}
	
	@Override
	public void a0(Activity activity) {
		super.a0(activity);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	@Override
	public Dialog y1(Bundle savedInstanceState) {
		String message = this.p().getString("message");
		// A missing message falls back to a generic retry text, the same wording used in
		// EclaimVisitFragment.
		if (message == null) {
			message = "Unable to process your request. Please try again later.";
		}
		z1(false);
		return new AlertDialog.Builder(i())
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
