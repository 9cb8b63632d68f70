/*
 * A wizard step that lets the user pick one bill color from a single-select grid and moves that
 * choice between the screen and a BirdQuery. initViews builds the grid with "NOT_SURE"
 * highlighted, loadFromQuery replaces that with the query's bill color, taps go through
 * selectColor, and saveToQuery writes the held name back. selectedColor is the state they share,
 * and initViews must run before loadFromQuery or a tap, because both use colorAdapter.
 */
package com.dorlenix.birdsinfo.fragments;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.adapter.SingleSelectGridAdapter;
import com.dorlenix.birdsinfo.filter.BirdColor;
import com.dorlenix.birdsinfo.model.BirdQuery;

public class ColorStepFragment extends WizardFragment {
    private GridView colorGrid;
    private SingleSelectGridAdapter colorAdapter;
    private String selectedColor;

    /**
     * Stores the enum constant's name, so the value saved to the query has the same form
     * loadFromQuery reads back; it also enables the next button and moves the grid highlight.
     */
    private void selectColor(BirdColor color) {
        selectedColor = color.name();
        stepListener.setNextEnabled(true);
        colorAdapter.setSelectedName(selectedColor);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_wizard_step_bill_color;
    }

    /**
     * The step never blocks the wizard, since an unanswered color is saved as "NOT_SURE".
     */
    @Override
    public boolean isStepValid(BirdQuery query) {
        return true;
    }

    @Override
    public void loadFromQuery(BirdQuery query) {
        String color = query.getBillColor();
        if (TextUtils.isEmpty(color)) {
            color = "NOT_SURE";
        }

        selectedColor = color;
        colorAdapter.setSelectedName(color);
    }

    @Override
    public void initViews(LayoutInflater inflater, View view, BirdQuery query) {
        // The grid starts on "NOT_SURE" until loadFromQuery or a tap changes it.
        selectedColor = "NOT_SURE";
        // Set the adapter
        colorGrid = (GridView) view.findViewById(R.id.gridView_color);
        colorAdapter = new SingleSelectGridAdapter(getActivity(),
                BirdColor.colorsWithBill(), selectedColor);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter having been built from
                // BirdColor.colorsWithBill().
                BirdColor color = (BirdColor) parent.getAdapter().getItem(position);
                selectColor(color);
            }
        });
    }

    @Override
    public void saveToQuery(BirdQuery query) {
        // An empty selection is stored as "NOT_SURE", so the query never receives an empty bill
        // color from this step.
        if (TextUtils.isEmpty(this.selectedColor)) {
            this.selectedColor = "NOT_SURE";
        }
        query.setBillColor(this.selectedColor);
    }
}
