/*
 * Shows a received order so an operator can act on it. onOrderReceivedPrompt draws the receipt
 * preview once, either from the given bitmaps or by drawing the text preview into a monospace
 * bitmap. It then updates the history navigation buttons and rebuilds the flag buttons through
 * fillFlags. A progress overlay serves as a busy lock: setWaiting shows or hides it, isWaiting
 * reads its visibility, and history and flag clicks are ignored while it is visible. Clicking a
 * flag turns waiting on and calls the activate-flag command, and a later fillFlags or
 * onOrderFlagError call turns it off again.
 */
package com.oblafen.airmenuprint;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PromptOrderView extends ConstraintLayout implements View.OnClickListener {

    private LinearLayout linearLayoutPreview, linearLayoutFlags;
    private View divider;
    /**
     * History commands from the latest onOrderReceivedPrompt call. A null command hides its button
     * and makes a click on it do nothing.
     */
    private AMPrintService.HistoryCommand currentPreviousHistoryCommand;
    private AMPrintService.HistoryCommand currentNextHistoryCommand;
    private AMPrintService.HistoryCommand currentCloseHistoryCommand;
    private ImageButton buttonNextHistory;
    private ImageButton buttonPreviousHistory;
    private ImageButton buttonCloseHistory;
    private ConstraintLayout constraintLayoutProgress;
    private ScrollView scrollViewPreview;
    private ScrollView scrollViewButtons;
    /**
     * Set after the first preview is drawn. Later onOrderReceivedPrompt calls keep that preview
     * and only refresh the history buttons and the flags.
     */
    private boolean previewDefined=false;

    public PromptOrderView(Context context) {
        super(context);
        this.init();
    }

    /**
     * Inflates the layout into this view, looks up every child used by the other methods, and
     * routes the three history buttons to this class's onClick.
     */
    private void init() {
        View view = inflate(getContext(), R.layout.view_prompt_order, this);
        linearLayoutPreview = view.findViewById(R.id.linearLayoutPreview);
        linearLayoutFlags = view.findViewById(R.id.linearLayoutFlags);
        constraintLayoutProgress = view.findViewById(R.id.contraintLayoutProgress);
        divider = view.findViewById(R.id.divider);
        scrollViewPreview = view.findViewById(R.id.scrollViewPreview);
        scrollViewButtons = view.findViewById(R.id.scrollView4);
        buttonNextHistory = view.findViewById(R.id.buttonNextHistory);
        buttonPreviousHistory = view.findViewById(R.id.buttonPreviousHistory);
        buttonCloseHistory = view.findViewById(R.id.buttonCloseHistory);
        buttonNextHistory.setOnClickListener(this);
        buttonPreviousHistory.setOnClickListener(this);
        buttonCloseHistory.setOnClickListener(this);
    }

    /**
     * When textPreview is non-null it takes precedence over receiptParts. Flags are rebuilt only
     * when selectedFlags is non-null, and waiting=true is applied after fillFlags has cleared the
     * overlay, so the overlay stays shown when both happen in one call.
     */
    public void onOrderReceivedPrompt(List<Bitmap> receiptParts, String textPreview, List<FlagConfiguration> flags, HashSet<String> selectedFlags, boolean waiting, final String clientAddress, final HashMap<String, String> cookerAddresses, AMPrintService.ActivateFlagCommand activateFlagCommand, AMPrintService.HistoryCommand previousHistoryCommand, AMPrintService.HistoryCommand nextHistoryCommand, AMPrintService.HistoryCommand closeHistoryCommand) {
        if(!previewDefined) {
            List<Bitmap> preview = receiptParts;
            if (textPreview != null) {
                String[] rows;

                // A preview that starts with this data prefix is replaced by a placeholder message
                // instead of being drawn as raw data.
                if (textPreview.startsWith("data:application/esc;")) {
                    textPreview = "No preview available.\n";
                }
                rows = textPreview.split("\n");
                Typeface font = Typeface.create("monospace", Typeface.NORMAL);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setSubpixelText(true);
                paint.setTypeface(font);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                paint.setTextSize(50f);
                paint.setTextAlign(Paint.Align.LEFT);
                // The bitmap width is the widest row, measured with the same paint that draws it,
                // so no row is cut off on the right.
                float biggerWidth = 0;

                for (String row : rows) {
                    float width = paint.measureText(row);
                    if (width > biggerWidth) {
                        biggerWidth = width;
                    }
                }

                // The height is one line height (descent minus ascent) per row. For example, with
                // ascent -46 and descent 12, three rows give 3 × 58 = 174 pixels.
                Bitmap bitmap = Bitmap.createBitmap((int) biggerWidth, (int) (rows.length * (paint.descent() - paint.ascent())), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The first baseline sits at -ascent so the top row starts at y=0. Each later
                // baseline moves down by exactly one line height, matching the height given to the
                // bitmap.
                int top = (int) -paint.ascent();

                for (String row : rows) {
                    canvas.drawText(row, 0, top, paint);
                    top = (int) (paint.descent() - paint.ascent() + top);
                }

                // The tall rendered bitmap is split into a list by AMOrderDetailsHelper, and
                // textPreview is cleared so the image branch below is used.
                preview = AMOrderDetailsHelper.splitBitmaps(bitmap);
                textPreview = null;
            }

            linearLayoutPreview.removeAllViews();

            if (preview != null) {
                for (Bitmap bitmap : preview) {
                    ImageView picture = new ImageView(getContext());
                    picture.setImageBitmap(bitmap);
                    picture.setAdjustViewBounds(true);
                    linearLayoutPreview.addView(picture);
                }
            } else {
                // In this branch textPreview is always null, because a non-null one is used up
                // above, so this view is added with no text.
                TextView error = new TextView(getContext());
                error.setVisibility(VISIBLE);
                error.setText(textPreview);
                linearLayoutPreview.addView(error);
            }
            previewDefined = true;
        }
        // Button visibility and the stored commands are refreshed on every call, even when the
        // preview is kept.
        this.buttonNextHistory.setVisibility(nextHistoryCommand==null?GONE:VISIBLE);
        this.buttonPreviousHistory.setVisibility(previousHistoryCommand==null?GONE:VISIBLE);
        this.buttonCloseHistory.setVisibility(closeHistoryCommand==null?GONE:VISIBLE);
        this.currentPreviousHistoryCommand=previousHistoryCommand;
        this.currentNextHistoryCommand=nextHistoryCommand;
        this.currentCloseHistoryCommand=closeHistoryCommand;
        if (selectedFlags != null) {
            fillFlags(flags, selectedFlags, clientAddress, cookerAddresses, activateFlagCommand);
        }
        if (waiting) {
            setWaiting(true);
        }
    }

    /**
     * Clears the busy overlay so the buttons respond again, then shows an alert that cannot be
     * cancelled. OK only dismisses it, while the skip action runs retryOrderCommand.onSuccess()
     * before dismissing.
     */
    public void onOrderFlagError(final AMPrintService.AlertType alertType, final AMApiInterface.OrderProcessCommand retryOrderCommand) {
        setWaiting(false);
        new AlertDialog.Builder(getContext()).setTitle(R.string.app_name).
                setMessage(alertType.getMessage(getContext())).
                setIcon(R.mipmap.ic_launcher).
                setCancelable(false).
                setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).
                setNegativeButton(getContext().getString(R.string.print_skip_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryOrderCommand.onSuccess();
                        dialog.dismiss();
                    }
                }).
                show();
    }

    /**
     * Rebuilds the flag area from scratch: the divider is added back first, then any navigation
     * buttons, then one button per visible flag. It also clears waiting, so a refresh unlocks
     * clicks.
     */
    private void fillFlags(List<FlagConfiguration> flags, HashSet<String> selectedFlags, final String clientAddress, final HashMap<String, String> cookerAddresses, final AMPrintService.ActivateFlagCommand activateFlagCommand) {
        setWaiting(false);
        linearLayoutFlags.removeAllViews();
        linearLayoutFlags.addView(divider);
        List<String> cookerNames = new ArrayList<>();
        final List<String> cookerLocations = new ArrayList<>();
        // Navigation buttons appear only when the is_courier string resource equals "true". Names
        // are sorted, and cookerLocations is filled in that same order, so index i refers to the
        // same entry in both lists.
        if (getContext().getString(R.string.is_courier).equals("true")) {
            if (cookerAddresses != null && !cookerAddresses.isEmpty()) {
                for (Map.Entry<String, String> entry : cookerAddresses.entrySet()) {
                    cookerNames.add(entry.getKey());
                }
            }
            Collections.sort(cookerNames);
            for (String cookerName : cookerNames) {
                cookerLocations.add(cookerAddresses.get(cookerName));
            }
            if (clientAddress != null && !clientAddress.isEmpty()) {
                // A client with a non-empty address is put at index 0 of both lists, so its button
                // comes first.
                cookerNames.add(0, getContext().getString(R.string.order_promp_client));
                cookerLocations.add(0, clientAddress);
            }
        }

        for (int i = 0; i < cookerNames.size(); i++) {
            LinearLayout.LayoutParams buttonParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParameter.setMargins(0, 0, 0, 10);
            Button buttonFlag = new Button(getContext());
            buttonFlag.setText(getContext().getString(R.string.order_promp_nav) + " " + cookerNames.get(i));
            buttonFlag.setLayoutParams(buttonParameter);
            buttonFlag.setBackground(getContext().getDrawable(R.drawable.button_shape));
            buttonFlag.setTextColor(getContext().getColor(R.color.colorAccent));

            // Copied to a final local so each click handler looks up its own button's location.
            final int index = i;

            buttonFlag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isWaiting()) {
                        // Opens a navigation intent for the stored location, aimed at one fixed
                        // map app package. Clicks are ignored while waiting.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + cookerLocations.get(index));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        getContext().startActivity(mapIntent);
                    }
                }
            });

            linearLayoutFlags.addView(buttonFlag);
        }

        for (final FlagConfiguration flagConfiguration : flags) {
            // A flag is skipped in three cases. First, it has show-on keys and none of them is
            // selected (removeAll returns false when it removes nothing). Second, it has hide-on
            // keys and at least one of them is selected. Third, its action is AUTO_SKIP. Example:
            // showOnKeys [a,b] with selectedFlags {c} removes nothing, so the flag is skipped.
            if ((!flagConfiguration.getShowOnKeys().isEmpty() && !(new HashSet<>(flagConfiguration.getShowOnKeys()).removeAll(selectedFlags)))
                    || (!flagConfiguration.getHideOnKeys().isEmpty() && (new HashSet<>(flagConfiguration.getHideOnKeys()).removeAll(selectedFlags)))
                    || (flagConfiguration.getFlagAction() != null && flagConfiguration.getFlagAction().equals(FlagConfiguration.FlagAction.AUTO_SKIP))
            ) {
                continue;
            }
            LinearLayout.LayoutParams buttonParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParameter.setMargins(0, 0, 0, 10);
            Button buttonFlag = new Button(getContext());
            buttonFlag.setText(flagConfiguration.getFlagName());
            buttonFlag.setLayoutParams(buttonParameter);
            // mutate, so this button's tint is not shared with the other buttons
            Drawable shape = getContext().getDrawable(R.drawable.button_shape).mutate();
            // An empty color falls back to black. A non-empty string that Color.parseColor cannot
            // read throws IllegalArgumentException.
            if (!flagConfiguration.getColor().isEmpty()) {
                shape.setTint(Color.parseColor(flagConfiguration.getColor()));
            } else {
                shape.setTint(Color.parseColor("#000000"));
            }
            buttonFlag.setBackground(shape);
            buttonFlag.setTextColor(getContext().getColor(R.color.colorAccent));
            boolean allowRollback = true;
            boolean activate = true;
            // An already selected, non-system flag is dimmed and clicking it deactivates it, if rollback is allowed
            if (selectedFlags.contains(flagConfiguration.getFlagKey()) && !flagConfiguration.isSystem()) {
                buttonFlag.setAlpha(0.3f);
                allowRollback = flagConfiguration.isAllowRollback();
                activate = false;
            }

            // When a selected flag does not allow rollback, no listener is set, so its dimmed
            // button does nothing.
            if (allowRollback) {
                // Captured for the listener: true activates an unselected flag, false deactivates
                // a selected one. Setting waiting before the call blocks repeated clicks until the
                // view is refreshed.
                final boolean activated = activate;
                buttonFlag.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isWaiting()) {
                            setWaiting(true);
                            // getContext() is cast to Activity, so this view must be created with
                            // an Activity context.
                            activateFlagCommand.activateFlag((Activity) getContext(), flagConfiguration.getFlagKey(), activated);
                        }
                    }
                });
            }

            linearLayoutFlags.addView(buttonFlag);
        }

        Drawable shape = getContext().getDrawable(R.drawable.button_shape);
        shape.setTint(Color.parseColor("#000000"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * History clicks are ignored while the progress overlay is visible. The commands run are the
     * ones stored by the last onOrderReceivedPrompt call.
     */
    @Override
    public void onClick(View v) {
        if(constraintLayoutProgress.getVisibility()!=VISIBLE) {
            if (v == buttonNextHistory) {
                if (currentNextHistoryCommand != null) {
                    currentNextHistoryCommand.execute();
                }
            } else if (v == buttonPreviousHistory) {
                if (currentPreviousHistoryCommand != null) {
                    currentPreviousHistoryCommand.execute();
                }
            } else if (v == buttonCloseHistory) {
                close();
            }
        }
    }

    /**
     * Returns true only when a close command was stored and executed; false means nothing ran.
     */
    public boolean close() {
        if(currentCloseHistoryCommand!=null){
            currentCloseHistoryCommand.execute();
            return true;
        }
        return false;
    }

    /**
     * The overlay's visibility is the only busy state, and isWaiting reads it back, so there is no
     * separate flag to keep in sync.
     */
    public void setWaiting(boolean waiting){
        constraintLayoutProgress.setVisibility(waiting?VISIBLE:GONE);
    }

    public boolean isWaiting(){
        return constraintLayoutProgress.getVisibility()==VISIBLE;
    }
}
