/*
 * Builds one editable row that pairs a flag, chosen from a map of flag keys to display names, with
 * an action from FlagConfiguration.FlagAction, and turns the row's choices back into a
 * FlagConfiguration. The constructor inflates the row, sorts the flags by display name and fills
 * both spinners, preselecting the values of the given configuration. getFlagConfiguration later
 * maps the spinner positions back to entries through the same sorted list and the enum order.
 * Deleting is left to the subclass through onDeletePressed, which receives this row.
 */
package com.oblafen.airmenuprint;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FlagConfigurationLineView extends LinearLayout
{
    private Spinner spinnerFlag;
    private Spinner spinnerAction;

    /**
     * Flag entries in the order the flag spinner shows them, so a spinner position is also an
     * index into this list.
     */
    private List<Map.Entry<String,String>> flags;


    public FlagConfigurationLineView(Context context, HashMap<String, String> availableFlags, FlagConfiguration flagConfiguration)
    {
        super(context);

        init(availableFlags, flagConfiguration);
    }

    private void init(HashMap<String, String> availableFlags, FlagConfiguration flagConfiguration)
    {
        inflate(getContext(), R.layout.view_flag_configuration_line, this);
        spinnerFlag = findViewById(R.id.spinnerFlag);
        spinnerAction = findViewById(R.id.spinnerAction);
        ImageButton buttonDelete = findViewById(R.id.buttonDelete);


        flags = new ArrayList<>(availableFlags.entrySet());
        // Sorting by display name turns {k1=Vegan, k2=Extra} into Extra, Vegan, so the spinner
        // lists flags alphabetically by name rather than in hash order.
        Collections.sort(flags, new Comparator<Map.Entry<String,String>>() {
            @Override
            public int compare(Map.Entry<String,String> lhs, Map.Entry<String,String> rhs) {

                return lhs.getValue().compareTo(rhs.getValue());
            }
        });

        // keys and values are parallel lists: index i of each comes from the same entry, which
        // lets the configured key be turned into a spinner position.
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        for (Map.Entry<String, String> flag : flags)
        {
            values.add(flag.getValue());
            keys.add(flag.getKey());
        }

        ArrayAdapter<String> flagSpinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.layout_string_spinner, values);
        spinnerFlag.setAdapter(flagSpinnerAdapter);
        // A key not among availableFlags (a new line, or a flag removed since) selects the first
        // flag, which is what the spinner shows.
        spinnerFlag.setSelection(Math.max(0, keys.indexOf(flagConfiguration.getFlagKey())));

        values = new ArrayList<String>();

        for (FlagConfiguration.FlagAction action : FlagConfiguration.FlagAction.values())
        {
            values.add(action.getDisplayName(getContext()));
        }

        ArrayAdapter<String> actionSpinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.layout_string_spinner, values);
        spinnerAction.setAdapter(actionSpinnerAdapter);
        // The action is matched by display name; each action has its own.
        spinnerAction.setSelection(values.indexOf(flagConfiguration.getFlagAction().getDisplayName(getContext())));

        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeletePressed(FlagConfigurationLineView.this);
            }

        });

    }

    public FlagConfiguration getFlagConfiguration()
    {
        FlagConfiguration result = new FlagConfiguration();

        // This works because flags is never reordered after the spinner is filled; in the example,
        // position 1 gives k1, Vegan.
        Map.Entry<String,String> flag = flags.get(spinnerFlag.getSelectedItemPosition());

        // The action spinner was filled in FlagAction.values() order, so the selected position
        // indexes that same order.
        List<FlagConfiguration.FlagAction> actions = new ArrayList<>(Arrays.asList(FlagConfiguration.FlagAction.values()));
        result.setFlagAction(actions.get(spinnerAction.getSelectedItemPosition()));
        result.setFlagKey(flag.getKey());
        result.setFlagName(flag.getValue());

        return result;
    }

    /**
     * Called by the delete button with this row, so the container can remove it.
     */
    public abstract void onDeletePressed(View view);


}
