/*
 * Adapts a list of strings for a Spinner, drawing the closed field and the dropdown rows from
 * separate layouts in the regular font. The closed field is white when isToolbar is set. Otherwise
 * it uses the disabled colour when isDisable is set, and the primary colour in all other cases;
 * changeFlag switches the disabled state for later draws. Dropdown rows highlight the position
 * most recently passed to getItem, and the last row shows a bottom spacer instead of a top one.
 * setDropDownViewResource ignores its argument and always sets spinner_dropdown_item, the same
 * layout getDropDownView inflates.
 */
package com.evlazo.screens.subject.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.utils.Constants;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter implements SpinnerAdapter {
    private List<String> items;
    private boolean isToolbar;
    private Context context;
    private int selectedPosition;
    boolean isDisable;

    public CustomSpinnerAdapter(Context context, int resource, List<String> items, boolean isToolbar, boolean isDisable) {
        super(context, resource, items);
        this.items = items;
        this.isToolbar = isToolbar;
        this.context = context;
        this.isDisable = isDisable;
    }

    /**
     * Behaves the same as the five-argument constructor with isDisable set to false.
     */
    public CustomSpinnerAdapter(Context context, int resource, List<String> items, boolean isToolbar) {
        super(context, resource, items);
        this.items = items;
        this.isToolbar = isToolbar;
        this.context = context;
        this.isDisable = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Because the parent is null, the layout params on the root of spinner_item are not
            // applied.
            view = inflater.inflate(R.layout.spinner_item, null);
        }
        String item = items.get(position);
        // If the string at this position is null, the view keeps whatever text and colour it last
        // had, which for a recycled view is the previous item's.
        if (item != null) {
            TextView textView = (TextView) view.findViewById(R.id.spinner_item);
            textView.setText(item);
            textView.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
            // isToolbar is checked first. For example, with isToolbar true and isDisable true the
            // text is still white.
            if (isToolbar) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else if (isDisable) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorDisabled));
            } else {
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }
        return view;
    }

    @Override
    public void setDropDownViewResource(int dropDownResource) {
        super.setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Margins start here for newly inflated views: top visible, bottom gone. Each binding
        // below sets them again for its own row.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.spinner_dropdown_item, null);
            View bottomMargin = view.findViewById(R.id.bottom_margin);
            View topMargin = view.findViewById(R.id.top_margin);
            topMargin.setVisibility(View.VISIBLE);
            bottomMargin.setVisibility(View.GONE);
        }
        View bottomMargin = view.findViewById(R.id.bottom_margin);
        View topMargin = view.findViewById(R.id.top_margin);

        String item = items.get(position);
        if (item != null) {
            TextView tv = (TextView) view.findViewById(R.id.dropdown);
            tv.setText(item);
            tv.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
            tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            // selectedPosition changes only as a side effect of getItem. It starts at 0, so row 0
            // is highlighted until getItem is first called.
            if (selectedPosition == position) {
                tv.setBackgroundColor(ContextCompat.getColor(context, R.color.default_light_bg));
            } else {
                tv.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            }

            // Example: with 3 items, rows 0 and 1 show only the top spacer and row 2 shows only
            // the bottom spacer. Both spacers are set on every bind because recycled views keep
            // the previous row's state.
            if (position == items.size() - 1) {
                bottomMargin.setVisibility(View.VISIBLE);
                topMargin.setVisibility(View.GONE);
            } else {
                topMargin.setVisibility(View.VISIBLE);
                bottomMargin.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * The new state takes effect on the next getView call; this method does not ask the spinner to
     * redraw.
     */
    public void changeFlag(boolean isDisable) {
        this.isDisable = isDisable;
    }

    @Override
    public Object getItem(int position) {
        // Recording the position here is what drives the highlight in getDropDownView.
        selectedPosition = position;
        return items.get(position);
    }
}
