/*
 * Wizard step where the user picks one leg color from a grid, with "NOT_SURE" standing for no
 * choice. The chosen BirdColor name is kept as a string, shown through the single-select adapter
 * and written to the query. isStepValid always returns true, so this step never blocks the wizard.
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

public class LegColorStep extends WizardFragment {

  private GridView gridView;
  private SingleSelectGridAdapter adapter;
  private String selectedLegColor;

  private void selectLegColor(BirdColor color) {
    selectedLegColor = color.name();
    stepListener.setNextEnabled(true);
    adapter.setSelectedName(selectedLegColor);
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_wizard_step_leg_color;
  }

  @Override
  public boolean isStepValid(BirdQuery query) {
    return true;
  }

  @Override
  public void loadFromQuery(BirdQuery query) {
    String legColor = query.getLegColor();
    // An empty or null leg color in the query falls back to "NOT_SURE"; the adapter must already
    // exist, so initViews runs first.
    if (TextUtils.isEmpty(legColor)) {
      legColor = "NOT_SURE";
    }
    selectedLegColor = legColor;
    adapter.setSelectedName(selectedLegColor);
  }

  @Override
  public void initViews(LayoutInflater inflater, View view, BirdQuery query) {
    // Each new view starts at "NOT_SURE" until loadFromQuery or a click changes it.
    selectedLegColor = "NOT_SURE";
    gridView = (GridView) view.findViewById(R.id.gridView_color);
    adapter = new SingleSelectGridAdapter(getActivity(), BirdColor.colorsWithLeg(), selectedLegColor);
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BirdColor color = (BirdColor) parent.getAdapter().getItem(position);
        selectLegColor(color);
      }
    });
  }

  @Override
  public void saveToQuery(BirdQuery query) {
    // Covers a call before initViews, when the field is still null.
    if (TextUtils.isEmpty(selectedLegColor)) {
      selectedLegColor = "NOT_SURE";
    }
    query.setLegColor(selectedLegColor);
  }
}
