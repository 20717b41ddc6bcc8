/*
 * Lets the user pick how received orders are handled and, in prompt mode, edit a list of flag
 * rows, then hands the result to a FlagConfigurationDone callback on save. The constructors
 * inflate the layout and fill the handling spinner in OrderHandlingType.values() order.
 * fillFlagConfiguration must then be called to store the flag map, preselect the mode and attach
 * the listeners that build the rows. Rows live in linearLayoutFlags after a divider, and saving
 * reads them back from there, so only the rows on screen are saved.
 */
package com.oblafen.airmenuprint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FlagConfigurationView extends ConstraintLayout
{
    private Spinner spinnerOnReceive;
    private LinearLayout linearLayoutFlags;
    private Button buttonAddFlag;
    private Button buttonSave;
    private View dividerFlags;

    /**
     * Stays null until setFlagConfigurationDone is called; until then saving does nothing.
     */
    private FlagConfigurationDone flagConfigurationDone = null;

    /**
     * Key-to-name flag map passed to each new row; it is set by fillFlagConfiguration, which must
     * run before any row is added.
     */
    private HashMap<String, String> availableFlags;


    public FlagConfigurationView(Context context)
    {
        super(context);

        init();
    }

    public FlagConfigurationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public FlagConfigurationView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.view_flag_configuration, this);
        spinnerOnReceive = findViewById(R.id.spinnerOnReceive);
        linearLayoutFlags = findViewById(R.id.linearLayoutFlags);
        buttonAddFlag = findViewById(R.id.buttonAddFlag);
        dividerFlags = findViewById(R.id.dividerFlags);
        buttonSave = findViewById(R.id.buttonSave);

        List<String> values = new ArrayList<String>();

        // The spinner positions follow the enum order, and getSelectedOrderHandlingType relies on
        // this to map a position back to a type.
        for (SetupData.OrderHandlingType val : SetupData.OrderHandlingType.values())
        {
            values.add(val.getDisplayName(getContext()));
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.layout_string_spinner, values);
        spinnerOnReceive.setAdapter(spinnerAdapter);


        buttonSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (flagConfigurationDone != null)
                {
                    // A fresh list for each save, filled only when the selected mode is PROMPT.
                    ArrayList<FlagConfiguration> flagConfigurations = new ArrayList<>();
                    SetupData.OrderHandlingType orderHandlingType = getFlagConfiguration(flagConfigurations);
                    flagConfigurationDone.onConfigurationDone(orderHandlingType, flagConfigurations);
                }
            }

        });
    }

    public void fillFlagConfiguration(HashMap<String, String> availableFlags, List<FlagConfiguration> configuration)
    {
        // A non-empty configuration means flags are in use, so the view opens in prompt mode; an
        // empty one opens in automatic printing.
        SetupData.OrderHandlingType currentOnReceiveOption = configuration.isEmpty() ? SetupData.OrderHandlingType.PRINT_AUTOMATICALLY : SetupData.OrderHandlingType.PROMPT;

        this.availableFlags = availableFlags;

        List<SetupData.OrderHandlingType> handlingTypes = new ArrayList<>(Arrays.asList(SetupData.OrderHandlingType.values()));

        spinnerOnReceive.setSelection(handlingTypes.indexOf(currentOnReceiveOption));
        // Rows are built only through this listener. Each selection rebuilds them from the
        // configuration passed here, so rows added or deleted since then are replaced.
        spinnerOnReceive.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setOnReceiveOption(getSelectedOrderHandlingType(), configuration);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the flag list is cleared and hidden.
                setOnReceiveOption(SetupData.OrderHandlingType.PRINT_AUTOMATICALLY, new ArrayList<FlagConfiguration>());
            }
        });

        buttonAddFlag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addFlagConfLine();
            }

        });
    }

    private SetupData.OrderHandlingType getFlagConfiguration(List<FlagConfiguration> flagConfigurations)
    {
        SetupData.OrderHandlingType result = getSelectedOrderHandlingType();

        switch (result)
        {
            case PROMPT:
            {
                // The instanceof test skips children that are not flag rows, such as the divider.
                for (int i = 0; i < linearLayoutFlags.getChildCount(); ++i) {
                    if (linearLayoutFlags.getChildAt(i) instanceof FlagConfigurationLineView)
                    {
                        FlagConfiguration flagConfiguration = ((FlagConfigurationLineView)linearLayoutFlags.getChildAt(i)).getFlagConfiguration();
                        flagConfigurations.add(flagConfiguration);
                    }
                }
                break;
            }
            default:
                break;
        }
        return result;

    }

    private SetupData.OrderHandlingType getSelectedOrderHandlingType()
    {
        List<SetupData.OrderHandlingType> handlingTypes = new ArrayList<>(Arrays.asList(SetupData.OrderHandlingType.values()));
        return handlingTypes.get(spinnerOnReceive.getSelectedItemPosition());
    }

    private void setOnReceiveOption(SetupData.OrderHandlingType onReceive, List<FlagConfiguration> configuration)
    {
        // All rows are cleared first, so switching modes never stacks a second set.
        linearLayoutFlags.removeAllViews();

        switch (onReceive)
        {
            case PRINT_AUTOMATICALLY:
            {
                linearLayoutFlags.setVisibility(GONE);
                break;
            }
            case PROMPT:
            {
                linearLayoutFlags.setVisibility(VISIBLE);
                // The divider goes in first, so it sits above every row added after it.
                linearLayoutFlags.addView(dividerFlags);

                for (FlagConfiguration flagConfig : configuration)
                {
                    addFlagLine(flagConfig);

                }
                break;
            }
        }
    }

    private void addFlagLine(FlagConfiguration flagConfig)
    {

        // Each row gets the view's flag map and removes only itself when its delete button is
        // pressed. Inserting at the current child count appends it at the end.
        linearLayoutFlags.addView(new FlagConfigurationLineView(getContext(), availableFlags, flagConfig)
        {
            @Override
            public void onDeletePressed(View view)
            {
                linearLayoutFlags.removeView(view);
            }

        }, linearLayoutFlags.getChildCount());


    }

    private void addFlagConfLine()
    {
        // A new row starts from a default FlagConfiguration, and the row view decides which flag
        // and action it preselects.
        addFlagLine(new FlagConfiguration());
    }

    public void setFlagConfigurationDone(FlagConfigurationDone flagConfigurationDone)
    {
        this.flagConfigurationDone = flagConfigurationDone;
    }

    /**
     * Receives the chosen mode and, for PROMPT, the rows' configurations in display order; any
     * other mode gets an empty list.
     */
    public interface FlagConfigurationDone
    {
        void onConfigurationDone(SetupData.OrderHandlingType onReceive, List<FlagConfiguration> flagConfigurations);
    }
}
