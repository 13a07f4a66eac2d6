/*
 * A landscape settings screen for choosing a camera resolution, a time delay and an auto or manual
 * mode, with every choice kept in a private SharedPreferences store. onCreate opens the store,
 * builds the views and spinner adapters, and then attaches the listeners. onResume restores the
 * saved choices into those views. Each listener commits its change to the store as soon as it
 * happens, so the OK button only closes the screen. Resolution and delay are stored as spinner
 * positions, not as the values themselves.
 */
package com.privevo.dccam;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

public class SettingActivity extends Activity
{
    private Button OKButton;
    private Spinner resolutionSpinner, timeDelaySpinner;
    private RadioGroup radioGroup;
    private RadioButton radioAuto, radioManual;
    private SharedPreferences sharedPreferences;
    /**
     * Last positions reported by the two spinner listeners; each is compared with the stored index
     * before any write.
     */
    private int resolutionIndex, timeDelayIndex;
    /**
     * Labels for the delay spinner. The stored TIME_DELAY_INDEX is a position in this array, so
     * reordering it changes what a saved index refers to.
     */
    private static final String[] timeDelayDisplay = {"0.50 sec", "0.75 sec", "1 sec", "1.5 secs", "2 secs"};
    private void setListeners()
    {
        OKButton.setOnClickListener(OKButtonOnClickListener);
        resolutionSpinner.setOnItemSelectedListener(resolutionSpinnerOnItemSelectedListener);
        timeDelaySpinner.setOnItemSelectedListener(timeDelaySpinnerOnItemSelectedListener);
        radioGroup.setOnCheckedChangeListener(radioGroupOnCheckChangeListener);
    }
    private void setViews()
    {
        setTheme(R.style.SettingTheme);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_setting);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resolutionSpinner=(Spinner)findViewById(R.id.spinner1);
        timeDelaySpinner=(Spinner)findViewById(R.id.spinner2);
        OKButton=(Button)findViewById(R.id.button1);
        radioGroup=(RadioGroup)findViewById(R.id.radioGroup1);
        radioAuto=(RadioButton)findViewById(R.id.radio0);
        radioManual=(RadioButton)findViewById(R.id.radio1);
        // The launching intent must carry both arrays. heights needs at least as many entries as
        // widths, because the loop below indexes it by widths.length.
        final Bundle b=getIntent().getExtras();
        final int[]widths=b.getIntArray("FRONT_CAMERA_RESOLUTION_WIDTHS");
        final int[]heights=b.getIntArray("FRONT_CAMERA_RESOLUTION_HEIGHTS");
        final String[]resolutionDisplay=new String[widths.length];
        for(int i=0;i<widths.length;i++)
        {
            // For example, a width of 640 and a height of 480 become the label "640 x 480", at the
            // same position as in the arrays.
            resolutionDisplay[i]=Integer.toString(widths[i])+" x "+Integer .toString(heights[i]);
        }
        ArrayAdapter<String>resolutionAdapter=new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, resolutionDisplay);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(resolutionAdapter);
        ArrayAdapter<String>timeDelayAdapter=new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, timeDelayDisplay);
        timeDelayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeDelaySpinner.setAdapter(timeDelayAdapter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must be set before setListeners and onResume, since both the listeners and the
        // restore code read and write this store.
        sharedPreferences=getSharedPreferences("SHAREDPREFERENCES", Context.MODE_PRIVATE);
        setViews();
        // This runs after setViews because it uses the view fields that setViews assigns.
        setListeners();
    }
    @Override
    protected void onResume()
    {
        // Both indexes default to the first entry when nothing has been saved yet.
        resolutionSpinner.setSelection(sharedPreferences.getInt("RESOLUTION_INDEX", 0));
        timeDelaySpinner.setSelection(sharedPreferences.getInt("TIME_DELAY_INDEX", 0));
        // A stored true means auto mode and the default false means manual. The delay spinner is
        // enabled only in auto mode.
        if(sharedPreferences.getBoolean("AUTO_MANUAL", false))
        {
            // The group listener is already attached, so checking a button here also runs
            // onCheckedChanged, which writes the same mode back to the store.
            radioAuto.setChecked(true);
            timeDelaySpinner.setEnabled(true);
        }
        else
        {
            radioManual.setChecked(true);
            timeDelaySpinner.setEnabled(false);
        }
        super.onResume();
    }
    private RadioGroup.OnCheckedChangeListener radioGroupOnCheckChangeListener=new
            RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    // The checked button is identified by comparing view ids. Any id that matches
                    // neither button changes nothing.
                    if(checkedId==radioAuto.getId())
                    {
                        sharedPreferences.edit().putBoolean("AUTO_MANUAL", true).commit();
                        timeDelaySpinner.setEnabled(true);
                    }
                    else if(checkedId==radioManual.getId())
                    {
                        sharedPreferences.edit().putBoolean("AUTO_MANUAL", false).commit();
                        timeDelaySpinner.setEnabled(false);
                    }
                }
            };
    private AdapterView.OnItemSelectedListener timeDelaySpinnerOnItemSelectedListener=new
            AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    timeDelayIndex=parent.getSelectedItemPosition();
                    // The store is written only when the position differs from the saved one. The
                    // position reported after the restore in onResume is therefore not rewritten.
                    if(timeDelayIndex!=sharedPreferences.getInt("TIME_DELAY_INDEX", 0))
                    {
                        sharedPreferences.edit().putInt("TIME_DELAY_INDEX", timeDelayIndex).commit();
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            };
    private AdapterView.OnItemSelectedListener resolutionSpinnerOnItemSelectedListener=new
            AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    resolutionIndex=parent.getSelectedItemPosition();
                    if(resolutionIndex!=sharedPreferences.getInt("RESOLUTION_INDEX", 0))
                    {
                        // RESOLUTION_SET is raised to true together with every changed index and
                        // is never cleared on this screen.
                        sharedPreferences.edit().putInt("RESOLUTION_INDEX", resolutionIndex)
                                .putBoolean("RESOLUTION_SET", true).commit();
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            };
    private View.OnClickListener OKButtonOnClickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Nothing needs saving here because every listener has already committed its value.
            finish();
        }
    };
}
