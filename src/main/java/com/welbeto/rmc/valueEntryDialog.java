/*
 * Shows a dialog for editing one text value, prefilled from the constructor's string, and passes
 * the edited text to the caller's listener when OK is pressed. onCreate forces the soft keyboard
 * open and wires Clear and OK; the OK handler reports the text, hides the keyboard, then
 * dismisses.
 */
package com.welbeto.rmc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class valueEntryDialog extends Dialog {
	// callback receiving the entered value
	public interface OnValueAvailableListener {
		void onValueAvailable(String value);
	}

	EditText etValue;
	private OnValueAvailableListener onValueAvailableListener;
	/**
	 * Text placed in the field when the dialog is created; later edits do not change it.
	 */
	private String result;

	public valueEntryDialog(Context context, String result,
			OnValueAvailableListener onValueAvailableListener) {
		super(context);
		this.result = result;
		this.onValueAvailableListener = onValueAvailableListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.value_entry_layout);

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnValueAvailableProvider());

		etValue = (EditText) findViewById(R.id.etValue);
		etValue.setText(result);

		InputMethodManager imm = (InputMethodManager) etValue.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open; the OK handler hides it before dismissing.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		Button btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				etValue.setText("");
			}
		});
	}

	private class OnValueAvailableProvider implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The listener must be non-null; an empty field reports an empty string.
			onValueAvailableListener.onValueAvailable(String
					.valueOf(etValue.getText()));

			InputMethodManager imm = (InputMethodManager) etValue.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Done before dismiss, while the field is still attached to the dialog's window.
			imm.hideSoftInputFromWindow(etValue.getWindowToken(), 0);

			valueEntryDialog.this.dismiss();
		}

	}
}
