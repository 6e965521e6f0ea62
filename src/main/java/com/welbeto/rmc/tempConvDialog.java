package com.welbeto.rmc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Dialog converting between Fahrenheit and Celsius as either field is edited; each edit overwrites
 * the other field.
 */
public class tempConvDialog extends Dialog {

	private EditText etC;
	private EditText etF;
	private boolean boss = false;

	public tempConvDialog(Context context) {
		super(context);
	}

	/** Called when the dialog is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp_conv_layout);

		Button buttonOK = (Button) findViewById(R.id.btnOk);
		buttonOK.setOnClickListener(new OKListener());

		etF = (EditText) findViewById(R.id.etF);
		etC = (EditText) findViewById(R.id.etC);

		etF.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Toggle boss after this event to make sure only
				// the first field gets processed on changes.
				if (!boss) {
					// Writing the other field fires its watcher inside this call; with boss set,
					// that nested watcher skips its conversion, so the fields do not keep updating
					// each other.
					boss = true;
					CalcC();
				}
				boss = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// do nothing
			}
		});

		etC.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Toggle boss after this event to make sure only
				// the first field gets processed on changes.
				if (!boss) {
					boss = true;
					CalcF();
				}
				boss = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// do nothing
			}
		});
	}

	private void CalcC() {
		// convert from F to C and display results
		double dblF = 0;
		double dblC;

		// begin with F
		if (etF.getText().toString().length() > 0) {
			try {
				dblF = Double.parseDouble(etF.getText().toString());
			} catch (NumberFormatException e) {
				dblF = 0;
			}
		} else {
			dblF = 0;
		}

		// Empty or unparsable text counts as 0, so clearing F shows about -17.78 C. Example: 212 F
		// gives (212 - 32) * 5 / 9 = 100 C.
		dblC = (dblF - 32) * 5.0 / 9.0;

		etC.setText(recipeMeasureConverter.decFormat.format(dblC));
	}

	private void CalcF() {
		// convert from C to F and display results
		double dblC = 0;
		double dblF;

		// begin with C
		if (etC.getText().toString().length() > 0) {
			try {
				dblC = Double.parseDouble(etC.getText().toString());
			} catch (NumberFormatException e) {
				dblC = 0;
			}
		} else {
			dblC = 0;
		}

		// Example: 100 C gives 100 * 9 / 5 + 32 = 212 F; empty input gives 32.
		dblF = (dblC * 9.0 / 5.0) + 32;

		etF.setText(recipeMeasureConverter.decFormat.format(dblF));
	}

	private class OKListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			tempConvDialog.this.dismiss();
		}
	}
}
