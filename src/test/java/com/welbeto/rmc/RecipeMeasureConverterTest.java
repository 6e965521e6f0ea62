/*
 * Drives the recipe measure converter activity under Robolectric and checks its conversions,
 * dialogs, menu, and what it keeps between starts. Each test begins with a fresh activity built by
 * start, with the static quantity reset first. Helpers click views, idle the main looper so posted
 * work runs, and reach the newest dialog through ShadowDialog. Quantities go in through the dialog
 * behind btnOrgUnit, and results are read from the To spinner's items, where index 12 holds the
 * tsp (US) entry. Calling startAgain or controller.recreate shows what survives in stored
 * preferences or in saved state.
 */
package com.welbeto.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** The app's jobs and the rules they rest on, through the activity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class RecipeMeasureConverterTest {
	private ActivityController<recipeMeasureConverter> controller;
	private recipeMeasureConverter activity;

	@Before
	public void start() {
		// The field is static, so a quantity left by an earlier test would otherwise reach this
		// test's new activity.
		recipeMeasureConverter.dblUnitFromValue = 0.0;
		startAgain();
	}

	private void startAgain() {
		// setup takes a new activity through create, start and resume. A second call within one
		// test shows what the app stored from the first activity.
		controller = Robolectric.buildActivity(recipeMeasureConverter.class).setup();
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs work the click posted, such as showing a dialog or handling a spinner change,
		// before the test reads the screen.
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
		// The quantity dialog is taken as the newest dialog, so the click must have opened it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etValue)).setText(quantity);
		// closeWith fails unless the dialog was open before OK and closed after it.
		closeWith(dialog, R.id.btnOk);
	}

	private void yields(String recipe, String wanted) {
		((EditText) activity.findViewById(R.id.etOrgYield)).setText(recipe);
		((EditText) activity.findViewById(R.id.etNewYield)).setText(wanted);
	}

	private int fractionImage() {
		// Tells which drawable resource the toggle now shows, so tests compare it with
		// R.drawable.fraction or R.drawable.decimal.
		return shadowOf(((ImageButton) activity.findViewById(R.id.chkFractions)).getDrawable()).getCreatedFromResId();
	}

	private Dialog menu(String title) {
		// A fresh RoboMenu is filled on each call, so the item is found by its title text, and an
		// unknown title fails the test.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i)));
				ShadowLooper.idleMainLooper();
				// Help opens an AlertDialog, which its caller reads through ShadowAlertDialog
				// rather than from this return value.
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static void closeWith(Dialog dialog, int buttonId) {
		assertTrue(dialog.isShowing());
		dialog.findViewById(buttonId).performClick();
		assertFalse(dialog.isShowing());
	}

	private ListView factorList(Dialog dialog) {
		// Idles first so that work the dialog posted has run before its list is read.
		ShadowLooper.idleMainLooper();
		return (ListView) dialog.findViewById(R.id.ListFactors);
	}

	private void filter(Dialog dialog, String text) throws InterruptedException {
		ListView list = factorList(dialog);
		int before = list.getCount();
		((EditText) dialog.findViewById(R.id.EditTextFilter)).setText(text);
		// ArrayAdapter filters on its own thread and posts the result to the main looper.
		for (int i = 0; i < 500 && list.getCount() == before; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void startShowsVolumeCupsAndFactor() {
		assertTrue(((RadioButton) activity.findViewById(R.id.rbVolume)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.rbWeight)).isChecked());
		assertEquals("cup (US)", from().getSelectedItem());
		// 14 volume units plus 5 weight units, matching the From lists checked in
		// weightAndVolumeSwitchTheLists. With no quantity entered yet, the first entry reads 0.
		assertEquals(14 + 5, toList().size());
		assertEquals("0 cup (US)", toList().get(0));
		// The default factor is 230 g per cup, which the factor dialog shows checked as Sour cream
		// 230.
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

		// startAgain builds a new activity. The newest dialog still being the one just closed
		// shows that the second start opened no About dialog.
		startAgain();
		assertSame(about, ShadowDialog.getLatestDialog());
	}

	@Test
	public void enteredQuantityConvertsAndBadInputSetsZero() {
		enter("1-1/2");
		assertEquals("1-1/2", text(R.id.btnOrgUnit));
		// One and a half cups: 1.5 × 48 = 72 tsp, 1.5 × 16 = 24 tbsp, and by the 230 g/cup factor
		// 1.5 × 230 = 345 g. Weight entries appear in brackets with an asterisk.
		assertTrue(toList().containsAll(List.of("72 tsp (US)", "24 tbsp (US)", "(345 g)*")));

		enter("abc");
		assertEquals("Error on input: Unable to parse usable value", ShadowToast.getTextOfLatestToast());
		// Unparsable text gives a toast and sets the quantity to 0 rather than keeping the earlier
		// 1-1/2.
		assertEquals("0", text(R.id.btnOrgUnit));
		assertEquals("0 tsp (US)", toList().get(12));

		click(R.id.btnOrgUnit);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText value = (EditText) dialog.findViewById(R.id.etValue);
		value.setText("2");
		// Clear empties the typed text.
		dialog.findViewById(R.id.btnClear).performClick();
		assertEquals("", value.getText().toString());
	}

	@Test
	public void weightAndVolumeSwitchTheLists() {
		enter("1");
		click(R.id.rbWeight);
		assertEquals(List.of("mg", "g", "dry oz", "kg", "lb"), items(from()));
		assertFalse(((RadioButton) activity.findViewById(R.id.rbVolume)).isChecked());
		// Index 4 of the weight list is lb.
		from().setSelection(4);
		ShadowLooper.idleMainLooper();
		// 1 lb is 16 dry oz. The bracketed cup entry comes through the 230 g/cup factor.
		assertTrue(toList().containsAll(List.of("16 dry oz", "1 lb", "(2 cup (US))*")));

		click(R.id.rbVolume);
		assertEquals(14, items(from()).size());
		// Back on volume, the From list is cup (US) again and the quantity 1 is kept.
		assertEquals("1 cup (US)", toList().get(0));
	}

	@Test
	public void fractionToggleSwitchesFormsAndIsKept() {
		enter("1.5");
		assertEquals(R.drawable.fraction, fractionImage());
		click(R.id.chkFractions);
		assertEquals("1.5", text(R.id.btnOrgUnit));
		// Decimal form shows 1.5 × 48 as 72.0.
		assertEquals("72.0 tsp (US)", toList().get(12));
		assertEquals(R.drawable.decimal, fractionImage());

		// The decimal choice survives a new activity, so it is stored outside the activity.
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
		// The scale is wanted yield over recipe yield, 6 / 4 = 1.5. The ratio shows the wanted
		// yield first, and 1 cup × 48 × 1.5 = 72 tsp.
		assertEquals("x1.5", text(R.id.tvUnitFactor));
		assertEquals("6:4", text(R.id.tvYieldRatio));
		assertEquals("72 tsp (US)", toList().get(12));

		click(R.id.rowYieldHeader);
		assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutYield).getVisibility());
		// Closing the panel drops scaling back to x1.0 and 1:1, so 1 cup gives 48 tsp again.
		assertEquals("x1.0", text(R.id.tvUnitFactor));
		assertEquals("1:1", text(R.id.tvYieldRatio));
		assertEquals("48 tsp (US)", toList().get(12));

		// The panel is reopened before the restart, so the open state is what the new activity
		// must show.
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

		// recreate goes through saved instance state, unlike startAgain, which builds an unrelated
		// activity.
		controller.recreate();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		assertTrue(((RadioButton) activity.findViewById(R.id.rbWeight)).isChecked());
		assertEquals("lb", from().getSelectedItem());
		assertEquals("1", text(R.id.btnOrgUnit));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutYield).getVisibility());
		assertEquals("x1.5", text(R.id.tvUnitFactor));
		// 1 lb scaled by 1.5 reads 1-1/2 lb in the To list's lb entry.
		assertEquals("1-1/2 lb", toList().get(4));
	}

	@Test
	public void fractionsRoundToTheNearestTableEntry() {
		// 0.03125 lies exactly halfway between 0 and 1/16 and gives 0. For 2.3, the part 0.3 is
		// nearer 5/16 (0.3125) than 1/3. 2.97 rounds up to the whole 3.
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
		// Each accepted form is checked through the static dblUnitFromValue that the parser sets.
		assertEquals(0.75, recipeMeasureConverter.dblUnitFromValue, 0);
		enter("1 1/2");
		assertEquals(1.5, recipeMeasureConverter.dblUnitFromValue, 0);
		// A trailing space is accepted.
		enter("1/2 ");
		assertEquals(0.5, recipeMeasureConverter.dblUnitFromValue, 0);
		enter("2.5");
		// Decimal input is shown back in fraction form.
		assertEquals("2-1/2", text(R.id.btnOrgUnit));

		for (String bad : new String[] {"1/", "1-/2"}) {
			// Entering 1 and clearing toasts first means the toast and the 0 checked below come
			// from the bad entry alone.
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
		// A zero recipe yield leaves the factor at x1.0.
		assertEquals("x1.0", text(R.id.tvUnitFactor));
		yields("2.5", "4");
		// 4 / 2.5 = 1.6, while the ratio shows 2.5 as the whole number 2.
		assertEquals("x1.6", text(R.id.tvUnitFactor));
		assertEquals("4:2", text(R.id.tvYieldRatio));
	}

	@Test
	public void factorDialogFiltersChoosesAndKeepsFactorOnCancelOrEmptyFilter() throws Exception {
		enter("1");
		click(R.id.btnFactor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = factorList(dialog);
		// The checked entry is the one matching the current 230 g/cup factor.
		assertEquals("Sour cream 230", list.getItemAtPosition(list.getCheckedItemPosition()));

		dialog.findViewById(R.id.btnHelp).performClick();
		ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Weight-to-Volume", help.getTitle().toString());
		assertEquals(activity.getString(R.string.weight_to_volume), help.getMessage().toString());

		filter(dialog, "flour");
		// Four entries contain flour, and the first, clicked next, carries 125 g/cup.
		assertEquals(4, list.getCount());
		shadowOf(list).performItemClick(0);
		closeWith(dialog, R.id.btnOk);
		// OK stores the choice under volumeGrams, and the To list then shows 1 cup as 125 g.
		assertEquals(125, PreferenceManager.getDefaultSharedPreferences(activity).getInt("volumeGrams", 0));
		assertEquals("Factor: 125g/cup", text(R.id.btnFactor));
		assertTrue(toList().contains("(125 g)*"));

		click(R.id.btnFactor);
		dialog = ShadowDialog.getLatestDialog();
		shadowOf(factorList(dialog)).performItemClick(1);
		// Cancel discards the clicked entry.
		closeWith(dialog, R.id.btnCancel);
		assertEquals("Factor: 125g/cup", text(R.id.btnFactor));

		click(R.id.btnFactor);
		dialog = ShadowDialog.getLatestDialog();
		filter(dialog, "zzz");
		// A filter matching nothing empties the list, and OK then keeps the 125 factor.
		assertEquals(0, factorList(dialog).getCount());
		closeWith(dialog, R.id.btnOk);
		assertEquals("Factor: 125g/cup", text(R.id.btnFactor));
	}

	@Test
	public void factorDialogChecksFirstEntryWhenNoneMatches() {
		// 999 matches no entry, so the dialog falls back to checking position 0.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("volumeGrams", 999).commit();
		startAgain();
		click(R.id.btnFactor);
		assertEquals(0, factorList(ShadowDialog.getLatestDialog()).getCheckedItemPosition());
	}

	@Test
	public void menuAboutAndHelpShowTheirTexts() {
		Dialog about = menu("About");
		assertEquals(activity.getString(R.string.shortURI), ((TextView) about.findViewById(R.id.tvURI)).getText().toString());
		closeWith(about, R.id.btnClose);

		menu("Help");
		ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.app_help), help.getMessage().toString());
		// The help alert's button is its negative button, labelled OK.
		assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void menuTempsConvertsEitherWayWithEmptyAsZero() {
		Dialog temps = menu("Temps");
		assertEquals("Temperature Conversion", shadowOf(temps).getTitle().toString());
		EditText f = (EditText) temps.findViewById(R.id.etF);
		EditText c = (EditText) temps.findViewById(R.id.etC);
		f.setText("212");
		// Each field updates the other, but the field being typed in is not rewritten, and the
		// results carry a decimal point.
		assertEquals("100.0", c.getText().toString());
		assertEquals("212", f.getText().toString());
		c.setText("100");
		assertEquals("212.0", f.getText().toString());
		assertEquals("100", c.getText().toString());
		f.setText("");
		// Empty Fahrenheit counts as 0: (0 − 32) × 5/9 = −17.777…, shown to three places.
		assertEquals("-17.778", c.getText().toString());
		c.setText("-");
		// A lone minus sign counts as 0 °C, giving 32.0.
		assertEquals("32.0", f.getText().toString());
		closeWith(temps, R.id.btnOk);
	}

	@Test
	public void menuChartsShowTheirRowsAndClose() {
		Dialog fractions = menu("Fractions");
		String chart = ShadowView.innerText(fractions.getWindow().getDecorView());
		// Rows are padded text, so these checks depend on the chart's exact spacing.
		assertTrue(chart, chart.contains("2/3       0.667") && chart.contains("15/16     0.9375"));
		closeWith(fractions, R.id.btnClose);

		Dialog gasMarks = menu("Gas Marks");
		chart = ShadowView.innerText(gasMarks.getWindow().getDecorView());
		assertTrue(chart, chart.contains("4         350  180"));
		closeWith(gasMarks, R.id.btnClose);
	}
}
