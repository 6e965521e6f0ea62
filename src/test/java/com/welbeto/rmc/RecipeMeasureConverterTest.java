package com.welbeto.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs and the rules they rest on, through the activity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class RecipeMeasureConverterTest {
	private ActivityController<recipeMeasureConverter> controller;
	private recipeMeasureConverter activity;

	@Before
	public void start() {
		recipeMeasureConverter.dblUnitFromValue = 0.0;
		startAgain();
	}

	private void startAgain() {
		controller = Robolectric.buildActivity(recipeMeasureConverter.class).setup();
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<>();
		Adapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
		return items;
	}

	private List<String> toList() {
		return items((Spinner) activity.findViewById(R.id.spnNewUnit));
	}

	private Spinner from() {
		return (Spinner) activity.findViewById(R.id.spnOrgUnit);
	}

	private void enter(String quantity) {
		click(R.id.btnOrgUnit);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etValue)).setText(quantity);
		dialog.findViewById(R.id.btnOk).performClick();
		assertFalse(dialog.isShowing());
	}

	private void yields(String recipe, String wanted) {
		((EditText) activity.findViewById(R.id.etOrgYield)).setText(recipe);
		((EditText) activity.findViewById(R.id.etNewYield)).setText(wanted);
	}

	private int fractionImage() {
		return shadowOf(((ImageButton) activity.findViewById(R.id.chkFractions)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsVolumeCupsAndFactor() {
		assertTrue(((RadioButton) activity.findViewById(R.id.rbVolume)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.rbWeight)).isChecked());
		assertEquals("cup (US)", from().getSelectedItem());
		assertEquals(14 + 5, toList().size());
		assertEquals("0 cup (US)", toList().get(0));
		assertEquals("Factor: 230g/cup", text(R.id.btnFactor));
		assertEquals("x1.0", text(R.id.tvUnitFactor));
		assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutYield).getVisibility());
	}

	@Test
	public void aboutShowsOncePerVersion() {
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Recipe Measure Converter\n v1.0", ((TextView) about.findViewById(R.id.tvAppInfo)).getText().toString());
		assertEquals(activity.getString(R.string.app_about), ((TextView) about.findViewById(R.id.tvAbout)).getText().toString());
		about.findViewById(R.id.btnClose).performClick();
		assertFalse(about.isShowing());

		startAgain();
		assertSame(about, ShadowDialog.getLatestDialog());
	}

	@Test
	public void enteredQuantityConvertsAndBadInputSetsZero() {
		enter("1-1/2");
		assertEquals("1-1/2", text(R.id.btnOrgUnit));
		assertTrue(toList().containsAll(List.of("72 tsp (US)", "24 tbsp (US)", "(345 g)*")));

		enter("abc");
		assertEquals("Error on input: Unable to parse usable value", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(R.id.btnOrgUnit));
		assertEquals("0 tsp (US)", toList().get(12));

		click(R.id.btnOrgUnit);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText value = (EditText) dialog.findViewById(R.id.etValue);
		value.setText("2");
		dialog.findViewById(R.id.btnClear).performClick();
		assertEquals("", value.getText().toString());
	}

	@Test
	public void weightAndVolumeSwitchTheLists() {
		enter("1");
		click(R.id.rbWeight);
		assertEquals(List.of("mg", "g", "dry oz", "kg", "lb"), items(from()));
		assertFalse(((RadioButton) activity.findViewById(R.id.rbVolume)).isChecked());
		from().setSelection(4);
		ShadowLooper.idleMainLooper();
		assertTrue(toList().containsAll(List.of("16 dry oz", "1 lb", "(2 cup (US))*")));

		click(R.id.rbVolume);
		assertEquals(14, items(from()).size());
		assertEquals("1 cup (US)", toList().get(0));
	}

	@Test
	public void fractionToggleSwitchesFormsAndIsKept() {
		enter("1.5");
		assertEquals(R.drawable.fraction, fractionImage());
		click(R.id.chkFractions);
		assertEquals("1.5", text(R.id.btnOrgUnit));
		assertEquals("72.0 tsp (US)", toList().get(12));
		assertEquals(R.drawable.decimal, fractionImage());

		startAgain();
		assertEquals("1.5", text(R.id.btnOrgUnit));
		assertEquals(R.drawable.decimal, fractionImage());
		click(R.id.chkFractions);
		assertEquals("1-1/2", text(R.id.btnOrgUnit));
	}

	@Test
	public void yieldPanelScalesAndIsKept() {
		enter("1");
		click(R.id.rowYieldHeader);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutYield).getVisibility());
		yields("4", "6");
		assertEquals("x1.5", text(R.id.tvUnitFactor));
		assertEquals("6:4", text(R.id.tvYieldRatio));
		assertEquals("72 tsp (US)", toList().get(12));

		click(R.id.rowYieldHeader);
		assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutYield).getVisibility());
		assertEquals("x1.0", text(R.id.tvUnitFactor));
		assertEquals("1:1", text(R.id.tvYieldRatio));
		assertEquals("48 tsp (US)", toList().get(12));

		click(R.id.rowYieldHeader);
		startAgain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutYield).getVisibility());
	}

	@Test
	public void recreationKeepsWeightUnitsAndOpenYield() {
		click(R.id.rbWeight);
		from().setSelection(4);
		enter("1");
		click(R.id.rowYieldHeader);
		yields("4", "6");

		controller.recreate();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		assertTrue(((RadioButton) activity.findViewById(R.id.rbWeight)).isChecked());
		assertEquals("lb", from().getSelectedItem());
		assertEquals("1", text(R.id.btnOrgUnit));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutYield).getVisibility());
		assertEquals("x1.5", text(R.id.tvUnitFactor));
		assertEquals("1-1/2 lb", toList().get(4));
	}

	@Test
	public void fractionsRoundToTheNearestTableEntry() {
		assertEquals("0", activity.getFractionString(0.03125));
		assertEquals("1/3", activity.getFractionString(0.34));
		assertEquals("2-5/16", activity.getFractionString(2.3));
		assertEquals("3", activity.getFractionString(2.97));
		assertEquals(6, activity.getFractionIndex(0.333));
		assertEquals(0, activity.getFractionIndex(4.0));
	}

	@Test
	public void quantityParserReadsEachFormAndFaultsOnMissingParts() {
		enter("3/4");
		assertEquals(0.75, recipeMeasureConverter.dblUnitFromValue, 0);
		enter("1 1/2");
		assertEquals(1.5, recipeMeasureConverter.dblUnitFromValue, 0);
		enter("2.5");
		assertEquals("2-1/2", text(R.id.btnOrgUnit));

		for (String bad : new String[] {"1/", "1-/2", ""}) {
			enter("1");
			ShadowToast.reset();
			enter(bad);
			assertEquals(bad, "Error on input: Unable to parse usable value", ShadowToast.getTextOfLatestToast());
			assertEquals(bad, 0.0, recipeMeasureConverter.dblUnitFromValue, 0);
		}
	}

	@Test
	public void yieldNeedsTwoNonZeroYieldsAndShowsWholeRatio() {
		click(R.id.rowYieldHeader);
		yields("0", "6");
		assertEquals("x1.0", text(R.id.tvUnitFactor));
		yields("2.5", "4");
		assertEquals("x1.6", text(R.id.tvUnitFactor));
		assertEquals("4:2", text(R.id.tvYieldRatio));
	}
}
