/*
 * Wizard step where the user picks up to three body colors from a grid. The chosen BirdColor names
 * live in a lazily created list that the grid adapter is built with, that toggling edits, and that
 * saveToQuery hands to the query. Next is enabled only while the list is non-empty. initViews must
 * run before loadFromQuery, which uses the adapter.
 */
package com.dorlenix.birdsinfo.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.adapter.MultiSelectGridAdapter;
import com.dorlenix.birdsinfo.filter.BirdColor;
import com.dorlenix.birdsinfo.model.BirdQuery;

import java.util.ArrayList;
import java.util.List;

public class ColorStep extends WizardFragment {

  private GridView gridView;
  private MultiSelectGridAdapter adapter;
  private List<String> selectedColors;

  /**
   * List remove with a String argument drops that element by value, not by index.
   */
  private void toggleColor(BirdColor color) {
    if (getSelectedColors().contains(color.name())) {
      selectedColors.remove(color.name());
    } else {
      selectedColors.add(color.name());
    }
    stepListener.setNextEnabled(!selectedColors.isEmpty());
    adapter.notifyDataSetChanged();
  }

  /**
   * Creates the list on first use, so calls before initViews still see an empty list.
   */
  private List<String> getSelectedColors() {
    if (selectedColors == null) {
      selectedColors = new ArrayList<String>();
    }
    return selectedColors;
  }

  @Override
  public boolean isStepValid(BirdQuery query) {
    // Judged from the step's own list, not the query passed in.
    return !getSelectedColors().isEmpty();
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_wizard_step_color;
  }

  @Override
  public void loadFromQuery(BirdQuery query) {
    List<String> colors = query.getColors();
    // A query without colors leaves the current selection as it is.
    if (colors != null) {
      getSelectedColors().clear();
      selectedColors.addAll(colors);
      adapter.updateSelection(colors);
    }
  }

  @Override
  public void initViews(LayoutInflater inflater, View view, BirdQuery query) {
    gridView = (GridView) view.findViewById(R.id.gridView_color);
    adapter = new MultiSelectGridAdapter(getActivity(), BirdColor.colorsWithBody(), getSelectedColors());
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BirdColor color = (BirdColor) parent.getAdapter().getItem(position);
        // At most three colors can be selected; a selected one can always be removed
        if (getSelectedColors().size() != 3 || getSelectedColors().contains(color.name())) {
          toggleColor(color);
        }
      }
    });
  }

  @Override
  public void saveToQuery(BirdQuery query) {
    query.setColors(getSelectedColors());
  }
}
