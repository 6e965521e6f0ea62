/*
 * Runs a single Android screen that rescales and converts recipe measures. The user picks weight
 * or volume and enters an amount through a value dialog. CalcToUnits then rebuilds the target
 * spinner with that amount in every unit of the same kind and, through a grams-per-cup factor, in
 * every unit of the other kind. An optional yield section turns the original and new yield counts
 * into a multiplier, which updateMeasureBar folds into each result. Display mode, yield section
 * state and grams per cup are kept in default shared preferences and reloaded in onStart. Views
 * are held in static fields set in onCreate, which must run before any calculation.
 */
package com.welbeto.rmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Most view references and unit tables are static, so every instance of the activity in the
 * process shares them; onCreate reassigns the views each time the screen is built.
 */
public class recipeMeasureConverter extends Activity 
{
	public final static String debugTag = "rmc";

	/**
	 * True once the about dialog has been handled for the current version; getVersionStr sets it
	 * again from the stored run version each time onCreate runs.
	 */
	public static boolean Notified = false;
	
	public static NumberFormat format = NumberFormat.getInstance();
	/**
	 * Keeps one to three decimals: 32 prints as "32.0", 0.46 as "0.46" and 1/3 as "0.333".
	 */
	public static DecimalFormat decFormat = new DecimalFormat("0.0##");
	/**
	 * When true, amounts show as a whole number plus the nearest FractionDisplay entry; it is
	 * loaded from preferences with a default of true.
	 */
	public static boolean displayFraction;
	public static EditText etxtYieldFrom;
	public static EditText etxtYieldTo;
	public static RadioButton rbWeight;
	public static RadioButton rbVolume;
	public static Button btnYieldClear;
	public static Button btnFactor;
	public static String strHelp;	
	/**
	 * Unit names are index-aligned with their factor arrays, and the spinners list them in this
	 * order, so a spinner position indexes the factor directly.
	 */
	public static final String[] UnitsVolumeNames = {"cup (US)","fluid oz (US)","fluid oz (Imp)","gal (US)","gal (UK)",
		"ml","l","pt (US)","pt (UK)","qt (US)","tbsp (US)","tbsp (UK)","tsp (US)","tsp (UK)"};
	/**
	 * Volume factors are in US teaspoons (tsp (US) is 1, tbsp (US) is 3, cup (US) is 48); a value
	 * converts by multiplying by the source factor and dividing by the target factor.
	 */
	public static final double[] UnitsVolumeFactors = {48.0, 6.0, 5.766, 768.0, 922.602, 0.20288413, 202.8841, 96.0,
		115.325, 192.0, 3, 3.751, 1, 0.938};
	public static final String[] UnitsWeightNames = {"mg","g","dry oz","kg","lb"};
	/**
	 * Weight factors are in grams, with g at index 1 equal to 1.0.
	 */
	public static final double[] UnitsWeightFactors = {0.001, 1.0, 28.349523125, 1000, 453.59237};
	public static TextView tvYieldHead;
	public static TextView tvUnitHead;
	public static TextView tvUnitFactor;
	public static TextView tvYieldRatio;
	public static Spinner spnUnitFrom;
	public static Spinner spnUnitTo;
	public static Button btnUnitFrom;
	/**
	 * Amount entered through the value dialog, in the unit currently selected in spnUnitFrom.
	 */
	public static Double dblUnitFromValue = 0.0;
	public static TableRow trUnitHead;
	public static LinearLayout trYieldHead;
	static public final String[] FractionDisplay = {"0","1/16","1/8","3/16","1/4","5/16","1/3","3/8","7/16","1/2",
		"9/16","5/8","2/3","11/16","3/4","13/16","7/8","15/16","*"};
	/**
	 * Index-aligned with FractionDisplay; the last entry, 1.0 shown as "*", marks a fractional
	 * part that rounds up to the next whole number.
	 */
	static public final double[] FractionValues = {0.0, 0.0625, 0.125, 0.1875, 0.25, 0.3125, 0.333, 0.375, 0.4375, 0.500,
		0.5625, 0.625, 0.667, 0.6875, 0.75, 0.8125, 0.875, 0.9375, 1.0};
	/**
	 * Grams of the ingredient per US cup, the only link between weight and volume results; read
	 * from the "volumeGrams" preference with a default of 230.
	 */
	public static int GramsPerCup;
	public static ImageButton chkFractions;
	public static String strAbout;
	
	public Context context;
	/**
	 * dblYieldFactor is the new yield divided by the original yield; dblFinalFactor is the
	 * multiplier actually applied, and it is 1 while the yield section is collapsed.
	 */
	public double dblYieldFactor=0, dblFinalFactor=0;
	private ArrayAdapter<CharSequence> aspnUnitFrom;
	private ArrayAdapter<String> aspnUnitTo;
	/**
	 * When true the yield section is hidden and its factor ignored; persisted as
	 * "prefYieldCollapsed".
	 */
	public boolean bYieldCollapsed = true;
	public String appName="";
	public String versionStr="";
	public String appPkg="";
	/**
	 * Private "runStatePrefs" file that keeps the last run version under "runVer", separate from
	 * the default preferences used for display settings.
	 */
	public SharedPreferences vPrefs;
	
	//***************************************************************
	
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the yield texts, the kind radio buttons, the entered amount and both spinner
		// positions so that onRestoreInstanceState can rebuild the same conversion.
		outState.putString("etxtYieldFrom", etxtYieldFrom.getText().toString());Log.i(debugTag,"put etxtYieldFrom: "+etxtYieldFrom.getText().toString());
		outState.putString("etxtYieldTo", etxtYieldTo.getText().toString());Log.i(debugTag,"put etxtYieldTo: "+etxtYieldTo.getText().toString());
		outState.putBoolean("rbWeightisChecked", rbWeight.isChecked());
		outState.putBoolean("rbVolumeisChecked", rbVolume.isChecked());
		outState.putDouble("dblUnitFromValue", dblUnitFromValue);Log.i(debugTag,"put dblUnitFromValue: "+dblUnitFromValue);
		outState.putInt("spnUnitFromIndex", spnUnitFrom.getSelectedItemPosition());
		outState.putInt("spnUnitToIndex", spnUnitTo.getSelectedItemPosition());		
		super.onSaveInstanceState(outState);
	}
	
	//***************************************************************
	
    @Override
    public void onRestoreInstanceState(Bundle inState)
    {
    	super.onRestoreInstanceState(inState);
    		    	
    	etxtYieldFrom.setText(inState.getString("etxtYieldFrom"));Log.i(debugTag,"get etxtYieldFrom: "+inState.getString("etxtYieldFrom"));
    	etxtYieldTo.setText(inState.getString("etxtYieldTo"));Log.i(debugTag,"get etxtYieldTo: "+inState.getString("etxtYieldTo"));
    	rbWeight.setChecked(inState.getBoolean("rbWeightisChecked"));
    	rbVolume.setChecked(inState.getBoolean("rbVolumeisChecked"));
    	// ClearUnits refills both spinners for the restored kind and resets them to position 0, so
    	// it has to run before the saved positions are applied, or the reset would overwrite them.
    	// Setting the yield texts above already fires the text watchers, which recalculate.
    	ClearUnits();
    	dblUnitFromValue = inState.getDouble("dblUnitFromValue");Log.i(debugTag,"get dblUnitFromValue: "+inState.getDouble("dblUnitFromValue"));
    	spnUnitFrom.setSelection(inState.getInt("spnUnitFromIndex"));
    	spnUnitTo.setSelection(inState.getInt("spnUnitToIndex"));
    }

	//***************************************************************
    @Override 
    public void onStart()
    {
    	super.onStart();
    	
    	this.setTheme(android.R.style.Theme_Black_NoTitleBar);
    	
    	// Preferences are reloaded on every start. The yield header is then redrawn from them, and
    	// updateDisplay recalculates everything with the loaded fraction mode and grams-per-cup
    	// factor.
    	readPrefs();
    	setYieldHeaderState();
    	updateDisplay();
    }
    
    //***************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_linear);
        context=this;
        	
	  	//Add the ad
		// Create an Ad.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		// Set the layout.
		LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);   
		// Add the ad to the layout.
		layout.addView(adView);
		// Initiate a generic request to load an Ad.
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		vPrefs = getApplicationContext().getSharedPreferences("runStatePrefs", MODE_PRIVATE);
        
		btnFactor = (Button) findViewById(R.id.btnFactor);
        etxtYieldFrom = (EditText)findViewById(R.id.etOrgYield);
        etxtYieldTo = (EditText)findViewById(R.id.etNewYield);
    	trYieldHead = (LinearLayout)findViewById(R.id.rowYieldHeader);
    	tvYieldHead = (TextView)findViewById(R.id.tvYieldHeader);
    	tvYieldRatio = (TextView)findViewById(R.id.tvYieldRatio);
    	tvUnitHead = (TextView)findViewById(R.id.tvUnitHeader);
    	tvUnitFactor = (TextView)findViewById(R.id.tvUnitFactor);
        
    	strHelp = getString(R.string.app_help);
    	
        // Clearing runs before the text watchers are attached, so these setText calls do not
        // trigger CalcToUnits, which reads the radio buttons and spinners that are looked up
        // further down.
        ClearYield();
        
        trYieldHead.setOnClickListener(new OnClickListener(){
    		public void onClick(View v)
    		{
    			// Toggling the header saves the new state through setYieldHeaderState, and
    			// updateDisplay then applies or drops the yield multiplier in every result.
    			bYieldCollapsed = !bYieldCollapsed;
    			setYieldHeaderState();
    			updateDisplay();
    		}
        	});
        
        etxtYieldFrom.addTextChangedListener(new TextWatcher() { 

			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// CalcYield must run first: it sets dblFinalFactor through updateMeasureBar, and
				// CalcToUnits multiplies that factor into each entry.
				CalcYield();
				CalcToUnits();
			}}); 
        etxtYieldTo.addTextChangedListener(new TextWatcher() { 

			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				CalcYield();
				CalcToUnits();
			}}); 
        
        rbWeight = (RadioButton) findViewById(R.id.rbWeight);
        rbVolume = (RadioButton) findViewById(R.id.rbVolume);
     
        btnUnitFrom = (Button) findViewById(R.id.btnOrgUnit);
        spnUnitFrom = (Spinner) findViewById(R.id.spnOrgUnit);
        aspnUnitFrom = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
        aspnUnitFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnUnitFrom.setAdapter(aspnUnitFrom);
        
        spnUnitTo = (Spinner) findViewById(R.id.spnNewUnit);
        aspnUnitTo = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        aspnUnitTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnUnitTo.setAdapter(aspnUnitTo);
        
        // Volume is the starting kind. SetToVolume needs both adapters created above, because it
        // fills them and then calls CalcToUnits.
        rbVolume.setChecked(true);
        SetToVolume();
        
        rbWeight.setOnClickListener(new OnClickListener(){
    		public void onClick(View v)
    		{
        		SetToWeight();
    		}});
        rbVolume.setOnClickListener(new OnClickListener(){
    		public void onClick(View v)
    		{
				SetToVolume();
    		}});

        spnUnitFrom.setOnItemSelectedListener( new OnItemSelectedListener()
        {
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    		{
    			// Changing the source unit recomputes every target entry from the new source
    			// factor.
    			CalcToUnits();
    		}

    		public void onNothingSelected(AdapterView<?> parent) { }
        });
        
        spnUnitTo.setOnItemSelectedListener(
        		new OnItemSelectedListener()
        		{
        			public void onItemSelected(AdapterView<?> arg0, View v, int pos, long id)
        			{
        				CalcToUnits();
        			}
        			public void onNothingSelected(AdapterView<?> arg0) { }
        		}
        );
        
        
        btnUnitFrom.setOnClickListener(new OnClickListener(){
    		public void onClick(View v)
    		{
    			String displayValue = null;
        		// A null display value is passed. The confirmed text reaches
        		// OnValueAvailableListener, which parses it into dblUnitFromValue.
        		valueEntryDialog valueDialog = 
    				new valueEntryDialog(context, displayValue, new OnValueAvailableListener());
        		valueDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        		valueDialog.setCancelable(true);
        		valueDialog.setCanceledOnTouchOutside(true);
        		valueDialog.show();
    		}});       
        
        getVersionStr();
        // getVersionStr sets Notified by comparing this version with the stored one. The about
        // dialog therefore appears when they differ, including on a first run, and setRunVersion
        // records the version so it is not shown again.
        if (Notified == false)
        {
	        DisplayAboutDialog();
	        Notified = true;
	        setRunVersion();
        }
        
        chkFractions = (ImageButton) findViewById(R.id.chkFractions); 
        chkFractions.setOnClickListener(new OnClickListener(){
    		public void onClick(View v)
    		{
    			// The flag flips before updateFractionPref, so the new mode is both saved and used
    			// by that method's updateDisplay call.
    			displayFraction = !displayFraction;
    			updateFractionPref();
    		}});
        
        btnFactor.setOnClickListener(new OnClickListener(){
    		public void onClick(View v)
    		{				
				DisplayFactorDialog();    			
    		}});
        
    }
    
    //***************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Item ids 0 to 4 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE,0,Menu.NONE,"About")
		.setIcon(R.drawable.ic_menu_info);
		
		menu.add(Menu.NONE,1,Menu.NONE,"Help")
		.setIcon(R.drawable.ic_menu_help);
		
		menu.add(Menu.NONE,2,Menu.NONE,"Temps")
		.setIcon(R.drawable.ic_menu_thermometer);
		
		menu.add(Menu.NONE,3,Menu.NONE,"Fractions")
		.setIcon(R.drawable.ic_menu_list);
	
		menu.add(Menu.NONE,4,Menu.NONE,"Gas Marks")
		.setIcon(R.drawable.ic_menu_gasmarks);

		return true;
	}
	
    //***************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        boolean result = true;
                
        // Any other id returns false so the framework can handle the item.
        switch (item.getItemId()) 
        {
	        case 0: DisplayAboutDialog();    break;
            case 1: DisplayDialog(strHelp,this);    break;
            case 2: DisplayTempChart();    break;
            case 3: DisplayFractionChart(); break;
            case 4: DisplayGasMarkChart(); break;
            default: result = false; break;
        }
        
        return result;
	}

	//***************************************************************
	public String cleanNumericString(String inString)
	{
		//replaces non-numeric character with blank, but leaves decimal points
		return inString.replaceAll("[[\\s\\D]&&[^.]]", "");    

	}
    
    //***************************************************************
    private void SetToWeight()
    {
    	int i;
    	int len;
    	
    	// Both adapters get the weight names, but CalcToUnits at the end clears the target adapter
    	// and refills it with computed amounts, so only the source spinner keeps plain names.
    	aspnUnitFrom.clear();
    	aspnUnitTo.clear();
    	len = UnitsWeightNames.length;
    	for (i=0; i<len; i++)
    	{
			aspnUnitFrom.add(UnitsWeightNames[i]);
			aspnUnitTo.add(UnitsWeightNames[i]);
    	}
    	spnUnitFrom.setSelection(0);
    	spnUnitTo.setSelection(0);
    	CalcToUnits();
    }
    //***************************************************************
    public void SetToVolume()
    {
    	int i;
    	int len;
    	
    	// Works like SetToWeight with the volume table; the target list ends up with 14 volume
    	// entries followed by 5 weight entries.
    	aspnUnitFrom.clear();
    	aspnUnitTo.clear();
    	len = UnitsVolumeNames.length;
    	for (i=0; i<len; i++)
    	{
    		aspnUnitFrom.add(UnitsVolumeNames[i]);
    		aspnUnitTo.add(UnitsVolumeNames[i]);
    	}
    	spnUnitFrom.setSelection(0);
    	spnUnitTo.setSelection(0);
    	CalcToUnits();
    }
    
    //***************************************************************
	public void ClearUnits()
	{
		// If neither radio button is checked, the spinners are left as they are.
		if (rbWeight.isChecked())
			SetToWeight();
		else if (rbVolume.isChecked())
			SetToVolume();
	}

    //***************************************************************
    public void ClearYield()
    {
		// With both fields empty, dblYieldFactor goes back to 1.0 and updateMeasureBar refreshes
		// the shown multiplier.
		etxtYieldFrom.setText("");
		etxtYieldTo.setText("");
		dblYieldFactor = 1.0;
		updateMeasureBar();
    }
    
	//***************************************************************
	public void CalcYield()
	{	    	
		double dblFrom=0,dblTo=0;
		double result;

		// Empty or unparsable fields count as 0. A 0 on either side leaves the factor at 1.0, so a
		// half-filled yield section never changes the results.
		if (etxtYieldFrom.getText().toString().length()>0)
			try 
			{ 
				dblFrom = Double.parseDouble(etxtYieldFrom.getText().toString()); 
			}
			catch (NumberFormatException e){ dblFrom=0;}
		if (etxtYieldTo.getText().toString().length()>0)
			try 
			{ 
				dblTo = Double.parseDouble(etxtYieldTo.getText().toString());
			}
			catch (NumberFormatException e){ dblTo=0;}
		
		if ( (dblFrom!=0) && (dblTo!=0) )
		{
			if (bYieldCollapsed == false)
			{
				// The ratio shows new:original as truncated whole numbers; for example, from 4 and
				// to 6 give "6:4" and a factor of 1.5. It is only written while the section is
				// expanded.
				tvYieldRatio.setText(Integer.toString((int)dblTo)+":"+
						Integer.toString((int)dblFrom));
			}
			
			result = dblTo / dblFrom; 
		}
		else
	    {
	    	result = 1.0;
	    }		
		
		dblYieldFactor = result;
		updateMeasureBar();
	}

	//***************************************************************
	public void ClearUnit()
	{
		// Drops the entered amount to 0 and repopulates the spinners for the current kind, which
		// also resets both positions to 0.
		btnUnitFrom.setText("");
    	dblUnitFromValue = 0.0;
		ClearUnits();
	}
	
	//***************************************************************
	public String getFractionString(double d)
	{
		// Builds the display from the whole part and getFractionIndex. For example, 2.3 gives
		// index 5 and "2-5/16", 0.5 gives "1/2", and 2.97 reaches the last index and shows "3".
		int myInt = (int) d;
		int myFractionIndex = getFractionIndex(d);
		String strDisplay;
		
		if (myFractionIndex == 0)
			strDisplay = ""+myInt;
		else if (myFractionIndex == FractionValues.length-1)
		{
			myInt++;			
			strDisplay = ""+myInt;
		}
		else
		{
			if (myInt>0)
				strDisplay = myInt+"-"+FractionDisplay[myFractionIndex];
			else
				strDisplay = FractionDisplay[myFractionIndex];
		}
				
		return strDisplay;
	}


	//*******************************************************************
	public int getFractionIndex(double d)
	{
		int i=0;
		double decFraction;
		
		// Picks the FractionValues entry nearest the fractional part. Scanning upward, the first
		// entry above the fraction is compared with the one before it, and a tie goes to the lower
		// entry, so 0.03125 maps to index 0. A zero or negative fractional part returns 0.
		decFraction = d - (int)d;
		if (decFraction > 0)
		{
			for (i=1; i<FractionValues.length-1; i++)
			{
				double diffDown = decFraction - FractionValues[i-1];
				double diffUp = FractionValues[i] - decFraction;
				
				if (FractionValues[i]==decFraction) return i;
				if ((FractionValues[i]>decFraction) && (diffDown<=diffUp)) return i-1;
				if ((FractionValues[i]>decFraction) && (diffUp<diffDown)) return i;
			}
		}
		// The loop stops before the last entry, so a fraction above 0.9375 finishes with i equal
		// to the last index, which getFractionString rounds up.
		return i;
	}
	
    //***************************************************************
    public void CalcToUnits()
    {
    	int len;
    	int i;
    	String strUnitTo;
    	double dblFromConv;
    	double dblToConv;
    	double dblFinalConv;
    	double dblFromValue;
    	double dblFromBasis;
    	int intFromIndex;
    	
    	// The target adapter is rebuilt from scratch: first one entry per unit of the checked
    	// kind, then one bracketed entry marked with "*" per unit of the other kind.
    	aspnUnitTo.clear();
    	
    	dblFromValue = dblUnitFromValue;
    	// The source spinner lists units in factor-array order, so its position indexes the factor
    	// table of the checked kind.
    	intFromIndex = spnUnitFrom.getSelectedItemPosition();
    	if (rbWeight.isChecked())
    	{
    		len = UnitsWeightNames.length;
			dblFromConv = UnitsWeightFactors[intFromIndex];
    	}
    	else
    	{
    		len = UnitsVolumeNames.length;
			dblFromConv = UnitsVolumeFactors[intFromIndex];
    	}
    	
    	
    	//convert to similar units (mass or volume)
    	for (i=0; i<len; i++)
    	{
    		if (rbWeight.isChecked())
    		{
    			dblToConv = UnitsWeightFactors[i];
    			strUnitTo = UnitsWeightNames[i];
    		}
    		else
    		{
    			dblToConv = UnitsVolumeFactors[i];
    			strUnitTo = UnitsVolumeNames[i];
    		}

    		// Scales into the common base (teaspoons or grams) and out to unit i, then applies the
    		// yield multiplier. For 2 cup (US) to tbsp (US): 2 * 48 / 3 = 32, shown as "32.0 tbsp
    		// (US)", or as "32 tbsp (US)" in fraction mode.
    		dblFinalConv = 
    			(dblFromValue * dblFromConv / dblToConv) * dblFinalFactor;
    		
    		if (displayFraction)
    			aspnUnitTo.add(getFractionString(dblFinalConv)+" "+ strUnitTo);
    		else
    			aspnUnitTo.add(decFormat.format(dblFinalConv)+" "+ strUnitTo);
    	}

    	if (rbWeight.isChecked())
    	{
    		len = UnitsVolumeNames.length;
           	// Weight to volume: the amount is turned into grams (g has factor 1.0), divided by
           	// GramsPerCup to get cups, then multiplied by 48 to get teaspoons. With 230 g per cup,
           	// 460 g becomes 2 cups, or 96 tsp.
           	dblFromBasis = ((dblFromValue * dblFromConv / UnitsWeightFactors[1]) / 
           		GramsPerCup) * 48.0;
    	}
    	else
    	{
    		len = UnitsWeightNames.length;
           	// Volume to weight: dividing by the cup factor gives cups, and multiplying by
           	// GramsPerCup gives grams. With 230 g per cup, 2 cups gives 460 g, listed as 460 g or
           	// 0.46 kg.
           	dblFromBasis = (dblFromValue * dblFromConv / UnitsVolumeFactors[0]) * GramsPerCup;
    	}
    	
    	
    	for (i=0; i<len; i++)
    	{
    		if (rbWeight.isChecked())
    		{
    			dblToConv = UnitsVolumeFactors[i];
    			strUnitTo = UnitsVolumeNames[i];
    		}
    		else
    		{
    			dblToConv = UnitsWeightFactors[i];
    			strUnitTo = UnitsWeightNames[i];
    		}
    		// dblFromBasis is in teaspoons or grams, so dividing by the target factor finishes the
    		// cross-kind conversion; the yield multiplier is applied here as well.
    		dblFinalConv = dblFromBasis / dblToConv *
    			dblFinalFactor;

    		if (displayFraction)
    			aspnUnitTo.add("("+getFractionString(dblFinalConv)+" "+ strUnitTo+")*");
    		else
    			aspnUnitTo.add("("+decFormat.format(dblFinalConv)+" "+ strUnitTo+")*");
    	}
	}
    
	//***************************************************************
	public static void DisplayDialog(String strText, Context c)
	{
		// An AlertDialog button dismisses its dialog on click, so the empty OK handler is enough
		// to close it.
		AlertDialog.Builder adbuilder = new AlertDialog.Builder(c);
		adbuilder.setMessage(strText)
		.setCancelable(true)
		.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { }
		});
		
		AlertDialog alert = adbuilder.create();
		
		alert.show();
	}
	
	//***************************************************************
	public static void DisplayDialog(String strTitle, String strText, Context c)
	{
		AlertDialog.Builder adbuilder = new AlertDialog.Builder(c);
		adbuilder.setMessage(strText)
		.setTitle(strTitle)
		.setCancelable(true)
		.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { }
		});
		
		AlertDialog alert = adbuilder.create();
		
		alert.show();
	}
	
		//***************************************************************
	public void DisplayAboutDialog()
	{
		// Shows the app name together with versionStr, so getVersionStr must have run first for
		// the version text to be filled in.
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about_dialog_linear_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		TextView txtName = (TextView) dialog.findViewById(R.id.tvAppInfo);
		txtName.setText(appName+"\n"+versionStr);

		TextView txtAbout = (TextView) dialog.findViewById(R.id.tvAbout);
		String strAbout = getString(R.string.app_about);
		txtAbout.setText(strAbout);

		TextView txtNew = (TextView) dialog.findViewById(R.id.tvUpdate);
		String strNew = getString(R.string.app_updated);
		txtNew.setText(strNew);

		((ImageView) dialog.findViewById(R.id.ivIcon)).setImageResource(R.drawable.icon);

		((TextView) dialog.findViewById(R.id.tvURI)).setText(R.string.shortURI);
		
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		
		// Listener captures Close button clicks and dismisses dialog
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}});
		
		dialog.show();
	}

	//***************************************************************
	public void DisplayFactorDialog()
	{
		int i,entryValue,selected=-1;
		String entry;
		String[] entryFields;
		
		
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.factor_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		// Each gpcx entry ends with a whitespace-separated whole number of grams per cup; that
		// last token is compared with GramsPerCup here and saved on OK.
		String[] factors = getResources().getStringArray(R.array.gpcx);
		ArrayAdapter<String> aaFactor = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item);
		for (i=0; i<factors.length; i++)
		{
			aaFactor.add(factors[i]);

			entry=factors[i];
			entryFields = entry.split("\\s");
			entryValue = Integer.parseInt(entryFields[entryFields.length-1]);
			if ((entryValue==GramsPerCup)&&(selected==-1)) selected=i;			
		}
		// If no entry matches the current factor, the first entry is preselected.
		if (selected==-1) selected = 0;

		((ImageView) dialog.findViewById(R.id.ivIcon)).setImageResource(R.drawable.icon);
		
		final EditText etFilter = (EditText) dialog.findViewById(R.id.EditTextFilter);

		final String strWeightToVolume = getString(R.string.weight_to_volume);
		
		final ListView lvFactors = (ListView) dialog.findViewById(R.id.ListFactors);
		
		lvFactors.setAdapter(aaFactor);
		lvFactors.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvFactors.setSelection(selected);
		lvFactors.setItemChecked(selected, true);
		
		lvFactors.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> av, View v, int pos, long id)
			{
				((CheckedTextView)v).setChecked(true);
			}
		});
		
		Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() 
		{
    		public void onClick(View v)
    		{
				try
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					// Filtering clears the checked row. With nothing checked the position is -1
					// and the lookup throws. The catch below logs this, and the dialog still closes.
					String s = (String) lvFactors.getItemAtPosition(lvFactors.getCheckedItemPosition());
					String[] fields = s.split("\\s");
					Integer g = Integer.parseInt(fields[fields.length-1]);
					// The chosen grams are committed to "volumeGrams" and read back into
					// GramsPerCup. updateDisplay then relabels the factor button and recomputes
					// every entry.
					prefs.edit().putInt("volumeGrams", g).commit();
					GramsPerCup = prefs.getInt("volumeGrams", 230);
								
					// The keyboard opened by the filter field is hidden on both the success and
					// the failure path before the dialog closes.
					InputMethodManager imm = (InputMethodManager) etFilter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etFilter.getWindowToken(), 0);
					
					updateDisplay();
				}
				catch (Exception e)
	    		{
					Log.i(debugTag,"btnOk - Exception:"+e.getMessage());
					
					InputMethodManager imm = (InputMethodManager) etFilter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etFilter.getWindowToken(), 0);
	    		}	

				dialog.dismiss();
    		}
		});
		
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() 
		{
    		public void onClick(View v) 
    		{ 
    			dialog.dismiss(); 
    		}});
		
		Button btnHelp = (Button) dialog.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new OnClickListener() 
		{
    		public void onClick(View v) 
    		{ 
    			DisplayDialog("Weight-to-Volume",strWeightToVolume,recipeMeasureConverter.this); 
    		}});

		etFilter.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{ 
					// Choices are cleared because filtering changes which item sits at each
					// position, so a checked position would point at a different entry.
					lvFactors.clearChoices();
					aaFactor.getFilter().filter(s);
			}
		});

		dialog.show();
	}
		
	//***************************************************************
	public void DisplayGasMarkChart()
	{
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.chart_gasmarks_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		
		// Listener captures Close button clicks and dismisses dialog
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}});
		
		dialog.show();
	}
	
	//***************************************************************
	public void DisplayTempChart()
	{
		tempConvDialog tempDialog = new tempConvDialog(this);
		tempDialog.setTitle("Temperature Conversion");
		tempDialog.setCancelable(true);
		tempDialog.setCanceledOnTouchOutside(true);
		tempDialog.show();
	}

	//***************************************************************
	public void DisplayFractionChart()
	{
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE );
		dialog.setContentView(R.layout.chart_fractions_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		
		//Listener captures Close button clicks and dismisses dialog
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}});
		
		dialog.show();
	}
	
	//***************************************************************
	public void readPrefs()
	{
		Log.v(debugTag,"readPrefs1 > bYieldCollapsed:"+bYieldCollapsed);
		// Loads fraction mode, yield collapse state and grams per cup from default preferences. If
		// reading "volumeGrams" throws, the exception is logged and GramsPerCup keeps its earlier
		// value.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		displayFraction = prefs.getBoolean("prefDisplayFraction", true);
		bYieldCollapsed = prefs.getBoolean("prefYieldCollapsed", true);
		Log.v(debugTag,"readPrefs2 > bYieldCollapsed:"+bYieldCollapsed);
		
		
		try
		{
			GramsPerCup = prefs.getInt("volumeGrams", 230);
		}
		catch (Exception e)
		{
			Log.i(debugTag, "updatePrefs() - Exception:"+e.toString());
		}
	}
	
	//***************************************************************
	public void writeYieldPref()
	{
		Log.v(debugTag,"writeYieldPref > bYieldCollapsed:"+bYieldCollapsed);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The value is committed and then read back, leaving bYieldCollapsed equal to what is
		// stored.
		prefs.edit().putBoolean("prefYieldCollapsed", bYieldCollapsed).commit();
		bYieldCollapsed = prefs.getBoolean("prefYieldCollapsed", true);
	}
	
	//***************************************************************
	public void updatePrefs()
	{
		// Reloads only the fraction mode and the grams-per-cup factor, leaving the yield state
		// untouched.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		displayFraction = prefs.getBoolean("prefDisplayFraction", true);

		try
		{
			GramsPerCup = prefs.getInt("volumeGrams", 230);
		}
		catch (Exception e)
		{
			Log.i(debugTag, "updatePrefs() - Exception:"+e.toString());
		}
	}
	
	//***************************************************************
	public void updateFractionPref()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.edit().putBoolean("prefDisplayFraction", displayFraction).commit();
		updateDisplay();
	}

	//***************************************************************
	public void updateDisplay()
	{
		// Refreshes the fraction/decimal toggle icon and the amount button in the current mode,
		// then recalculates. CalcYield comes before CalcToUnits so the results use the current
		// multiplier.
		if (displayFraction==true) 
		{
			chkFractions.setImageDrawable(getResources().getDrawable(R.drawable.fraction));
			btnUnitFrom.setText(getFractionString(dblUnitFromValue));
		}
		else 
		{
			chkFractions.setImageDrawable(getResources().getDrawable(R.drawable.decimal));
			btnUnitFrom.setText(decFormat.format(dblUnitFromValue));
		}
		
		btnFactor.setText("Factor: "+GramsPerCup+"g/cup");
		
		CalcYield();
		CalcToUnits();
		updateMeasureBar();
	}
	
	//***************************************************************
	public void updateMeasureBar()
	{
		// Collapsed means the yield factor is ignored, and expanded applies it; for example, a
		// factor of 1.5 shows "x1.5".
		if (bYieldCollapsed == true)
			dblFinalFactor = 1;
		else
			dblFinalFactor = dblYieldFactor;
		
		tvUnitFactor.setText("x"+decFormat.format(dblFinalFactor));
	}

	//***************************************************************
	public void setYieldHeaderState()
	{
		LinearLayout layoutYield = (LinearLayout)findViewById(R.id.LinearLayoutYield);
		
		Log.v(debugTag,"setYieldHeaderState > bYieldCollapsed:"+bYieldCollapsed);
	
		// Expanded shows the section with opaque black text. Collapsed dims the header, resets the
		// ratio to "1:1" and hides the section.
		if (bYieldCollapsed == false)
		{
			tvYieldHead.setTextColor(Color.parseColor("#FF000000"));
			tvYieldRatio.setTextColor(Color.parseColor("#FF000000"));
			layoutYield.setVisibility(View.VISIBLE);
		}
		else
		{
			tvYieldHead.setTextColor(Color.parseColor("#66222222"));
			tvYieldRatio.setTextColor(Color.parseColor("#66222222"));
			tvYieldRatio.setText("1:1");
			layoutYield.setVisibility(View.GONE);
		}
		// Every header update also saves the state, including the call from onStart right after
		// readPrefs.
		writeYieldPref();
	}
	
	//***************************************************************
	public void setRunVersion()
	{
		SharedPreferences.Editor edit = vPrefs.edit();
		
		edit.putString("runVer", versionStr);
		edit.commit();
	}
	
	//***************************************************************
	public String getRunVersion()
	{
		// The "?.?" default can never equal versionStr, which always starts with " v", so a
		// missing entry counts as a new version.
		String lastVersion = vPrefs.getString("runVer", "?.?");
		return lastVersion;
	}

	//***************************************************************
	public void getVersionStr()
	{
	    appName = getString(R.string.app_name);

	    //get this app. version and package objects
	    PackageInfo pInfo = null;
	    try {
			pInfo = getPackageManager().getPackageInfo (getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {}
	    if (pInfo!=null)
	    {
			versionStr = " v" + pInfo.versionName;
			appPkg = pInfo.packageName;
	    }
	    else
	    {
			versionStr = " v ?.?";
			appPkg = "";	        
	    }

	    String lastRanVersion = getRunVersion();
		// Notified false makes onCreate show the about dialog and record this version.
		// bYieldCollapsed is also set to true, though onStart later reloads it from preferences.
		if (versionStr.equals(lastRanVersion))
			Notified = true;
		else
			{
				Notified = false;
				bYieldCollapsed = true;
			}
	}
	
	//***************************************************************
	private class OnValueAvailableListener implements valueEntryDialog.OnValueAvailableListener {
		public void onValueAvailable(String result)  
		{
			String[] fields;
			String[] fracfields;
			double fullNum=0;
			double fracNum=0;
			boolean fault=false;
			
			Log.v(debugTag,"OnValueAvailable > "+result);
		
			// Accepts three forms: a plain number such as "2.5", a bare fraction such as "3/4", or
			// a whole number and a fraction joined by a hyphen or space, such as "1-1/2" or "1
			// 1/2". cleanNumericString strips every character except digits and '.', so stray
			// letters are dropped before parsing.
			result = result.trim();
			if (result.contains("/"))
			{
				if (result.contains("-") || result.contains(" "))
				{
					// The whole part is fields[0] and the fraction is fields[1]; "1 1/2" gives 1
					// and "1/2".
					fields = result.split("-| ");	
					fracfields = fields[1].split("/");
					
					fields[0] = cleanNumericString(fields[0]);
					if (TextUtils.isEmpty(fields[0]) == false)
					{
						try
						{
							fullNum = Double.parseDouble(fields[0]);
						}
						catch (Exception e) { fault=true; }
					}
					else
						fullNum = 0;
					
					// If fields[1] holds no slash, as in "1/2 3", fracfields has a single element,
					// the lookup of fracfields[1] throws, and the catch records a fault.
					try { fracfields[0] = cleanNumericString(fracfields[0]); }
					catch (Exception e) { fault=true; }
					try { fracfields[1] = cleanNumericString(fracfields[1]); }
					catch (Exception e) { fault=true; }
						
					if (!fault)
					{
						if ((TextUtils.isEmpty(fracfields[0])==false)&&(TextUtils.isEmpty(fracfields[1])==false))
						{
							try
							{
								fracNum = (Double.parseDouble(fracfields[0])/
									Double.parseDouble(fracfields[1]));	
							}
							catch (Exception e) { fault=true; }
						}
						else 
						{
							fault=true;
						}
					}					
					// For "1 1/2" this gives 1 + 0.5 = 1.5. A fault is handled after the branches,
					// and it replaces the sum with 0.
					fullNum+=fracNum;
				}
				else
				{
					// A bare fraction such as "3/4" becomes 3 / 4 = 0.75.
					fracfields = result.split("/");	
					
					try { fracfields[0] = cleanNumericString(fracfields[0]); }
					catch (Exception e) { fault=true; }
					try { fracfields[1] = cleanNumericString(fracfields[1]); }
					catch (Exception e) { fault=true; }

					if (!fault)
					{
						if ((TextUtils.isEmpty(fracfields[0])==false)&&(TextUtils.isEmpty(fracfields[1])==false))
						{
							try
							{
								fullNum = (Double.parseDouble(fracfields[0])/
									Double.parseDouble(fracfields[1]));	
							}
							catch (Exception e) { fault=true; }
						}
						else
							fault=true;
					}					
				}
			}
			else {
				// A plain number such as "2.5" parses directly; input with no digits left after
				// cleaning is a fault.
				String s = cleanNumericString(result);
				if (TextUtils.isEmpty(s) == false)
				{
					try
					{
						fullNum = Double.parseDouble(s);
					}
					catch (Exception e) { fault=true; }
				}
				else
					fault=true;
			}
			
			// Any fault shows a toast and sets the amount to 0 instead of keeping the previous
			// value.
			if (fault)
			{
				Toast.makeText(recipeMeasureConverter.this, "Error on input: Unable to parse usable value", Toast.LENGTH_LONG).show();
				fullNum = 0;
			}
			
			Log.v(debugTag,"OnValueAvailable fullNum = "+fullNum);
			
	    	// The parsed amount replaces dblUnitFromValue, the button is relabelled in the current
	    	// display mode, and CalcToUnits recomputes every target entry.
	    	dblUnitFromValue = fullNum;
			
			if(displayFraction==true) 
				btnUnitFrom.setText(getFractionString(dblUnitFromValue));
			else 
				btnUnitFrom.setText(decFormat.format(dblUnitFromValue));
			
			CalcToUnits();
		}
	}
}
