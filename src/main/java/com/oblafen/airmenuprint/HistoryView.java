/*
 * Shows order history lines in a vertical RecyclerView, each with its order number, date, client
 * name and a set of flag labels, and reports row taps and the close button to a subclass through
 * selectHistory and close. The constructor stores the history lines and flag configurations, then
 * hands the lines to a ListAdapter whose diff callback tells lines apart by order number and date.
 * Each bound row looks up its own position in the stored history list. That position sets the
 * extra top padding of the first row and is what selectHistory receives. The row also filters the
 * flag configurations to decide which labels to draw.
 */
package com.oblafen.airmenuprint;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;

public abstract class HistoryView extends ConstraintLayout
{
    /**
     * The same list that is given to the adapter; rows call indexOf on it to find their position.
     */
    private List<HistoryLine> historyLines;
    /**
     * Every configuration is checked for each row, and the row's active flags decide which ones
     * appear as labels.
     */
    private List<FlagConfiguration> flags;

    public HistoryView(Context context, List<HistoryLine> historyLines, List<FlagConfiguration> flags)
    {
        super(context);

        init(historyLines, flags);
    }

    private void init(List<HistoryLine> historyLines, List<FlagConfiguration> flags)
    {
        inflate(getContext(), R.layout.view_history, this);
        this.historyLines = historyLines;
        this.flags = flags;

        RecyclerView recyclerViewList = findViewById(R.id.recyclerViewList);
        ImageButton closeHistoryButton = findViewById(R.id.buttonCloseHistory);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerViewList.setLayoutManager(linearLayoutManager);

        HistoryAdapter historyAdapter = new HistoryAdapter();
        recyclerViewList.setAdapter(historyAdapter);
        historyAdapter.submitList(historyLines);

        closeHistoryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view == closeHistoryButton){
                    close();
                }
            }
        });

    }

    /**
     * Receives the tapped line and its index in historyLines.
     */
    public abstract void selectHistory(HistoryLine history, int position);
    public abstract void close();



    /**
     * Inflates rows from view_history_line and binds them through HistoryLineViewHolder; when
     * getItem gives null, the row keeps whatever it showed before.
     */
    class HistoryAdapter extends ListAdapter<HistoryLine, HistoryLineViewHolder>
    {
        HistoryAdapter()
        {
            super(DIFF_CALLBACK);
        }
        @Override
        public HistoryLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_history_line, parent, false);
            return new HistoryLineViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryLineViewHolder holder, int position) {
            HistoryLine orderItem = getItem(position);

            if (orderItem != null) {
                holder.bindTo(orderItem);
            }
        }
    }

    /**
     * Two lines count as the same order when both the order number and the date match; equals then
     * decides whether the row must be rebound.
     */
    private static DiffUtil.ItemCallback<HistoryLine> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<HistoryLine>() {
                @Override
                public boolean areItemsTheSame(
                        @NonNull HistoryLine oldItem, @NonNull HistoryLine newItem) {
                    return oldItem.getOrderNumber().equals(newItem.getOrderNumber()) && oldItem.getDate().equals(newItem.getDate());
                }

                @Override
                public boolean areContentsTheSame(
                        @NonNull HistoryLine oldItem, @NonNull HistoryLine newItem) {
                    return oldItem.equals(newItem);
                }
            };



    class HistoryLineViewHolder extends RecyclerView.ViewHolder
    {
        private TextView textViewOrderNumber;
        private TextView textViewDate;
        private TextView textViewClientName;
        private TextView textViewClientAddress;

        private View view;
        private LinearLayout linearLayoutFlags;

        HistoryLineViewHolder(View v) {
            super(v);

            view = v;
            textViewOrderNumber = v.findViewById(R.id.textViewOrderNumber);
            textViewDate = v.findViewById(R.id.textViewDate);
            textViewClientName = v.findViewById(R.id.textViewClientName);
            textViewClientAddress = v.findViewById(R.id.textViewClientAddress);
            // The address view starts hidden, and bindTo fills in its text without making it
            // visible.
            textViewClientAddress.setVisibility(GONE);

            linearLayoutFlags = v.findViewById(R.id.linearLayoutFlags);
        }

        void bindTo(final HistoryLine historyLine) {
            // The label is the order_number string, then a space, then the number.
            textViewOrderNumber.setText(getResources().getString(R.string.order_number) + " " + historyLine.getOrderNumber());
            textViewDate.setText(historyLine.getDate());
            textViewClientName.setText(historyLine.getClientName());
            textViewClientAddress.setText(historyLine.getAddress());

            // The index is looked up by the line itself rather than by the holder's position, so
            // only the line at index 0 of historyLines gets the extra padding.
            if (historyLines.indexOf(historyLine) == 0)
            {
                // set a 50 dp top padding on the first line
                view.setPadding(view.getPaddingLeft(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()), view.getPaddingRight(), view.getPaddingBottom());
            }
            else
            {
                // a recycled first line gets back the row's own padding, the same on each side
                view.setPadding(view.getPaddingLeft(), view.getPaddingBottom(), view.getPaddingRight(), view.getPaddingBottom());
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index passed on is the line's place in historyLines, looked up when the
                    // row is tapped.
                    selectHistory(historyLine, historyLines.indexOf(historyLine));
                }
            });

            // a recycled row drops the labels of the line it showed before
            linearLayoutFlags.removeAllViews();
            for (FlagConfiguration flagConfiguration : flags)
            {
                // A label is drawn for a non-system flag when its show keys are empty or share at
                // least one key with the active flags, and its hide keys are empty or share none.
                // removeAll returns true only when it removed something, that is, when the sets
                // overlap. For example, show {a,b} and hide {c} with active {b} shows the label,
                // while active {b,c} hides it.
                if (!flagConfiguration.isSystem() &&
                        (flagConfiguration.getShowOnKeys().isEmpty() || new HashSet<>(flagConfiguration.getShowOnKeys()).removeAll(historyLine.getActiveFlags())) &&
                        (flagConfiguration.getHideOnKeys().isEmpty() || !new HashSet<>(flagConfiguration.getHideOnKeys()).removeAll(historyLine.getActiveFlags())))
                {
                    TextView flagLabel = new TextView(getContext());
                    flagLabel.setText(flagConfiguration.getFlagName());

                    flagLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_small, 0, 0, 0);
                    // A 5 dp right padding spaces out consecutive labels.
                    flagLabel.setPadding(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0);

                    // Without a color string, the theme's dark primary color is used; otherwise
                    // the string is parsed, for example #FF0000.
                    if ((flagConfiguration.getColor() == null) || (flagConfiguration.getColor().isEmpty()))
                    {
                        flagLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        // mutate gives this label its own drawable state, so tinting it leaves the
                        // flag icon unchanged wherever else it is used.
                        flagLabel.getCompoundDrawables()[0].mutate().setTint(getResources().getColor(R.color.colorPrimaryDark));
                    }
                    else
                    {
                        flagLabel.setTextColor(Color.parseColor(flagConfiguration.getColor()));
                        flagLabel.getCompoundDrawables()[0].mutate().setTint(Color.parseColor(flagConfiguration.getColor()));

                    }

                    // A shown label stays at full strength when this flag's own key is active on
                    // the line and fades to 30% otherwise, so a label can appear through its show
                    // keys while its own flag is off.
                    if (historyLine.getActiveFlags().contains(flagConfiguration.getFlagKey()))
                    {
                        flagLabel.setAlpha(1f);
                    }
                    else
                    {
                        flagLabel.setAlpha(.3f);
                    }


                    linearLayoutFlags.addView(flagLabel);
                }
            }
        }
    }
}
