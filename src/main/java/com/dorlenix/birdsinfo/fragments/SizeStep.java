/*
 * Wizard step where the user picks one of seven bird sizes by tapping option views. Each option
 * and its check glyph carry the same BirdSize name as a tag. One click listener reads that tag,
 * turns on the matching check glyph and off the rest, and shows the size label in
 * selectedSizeText. The chosen name is then held in selectedSizeText's tag, which saveToQuery
 * reads; isStepValid checks the query, so saveToQuery has to run before it reflects a new click.
 */
package com.dorlenix.birdsinfo.fragments;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.filter.BirdSize;
import com.dorlenix.birdsinfo.model.BirdQuery;

import java.util.ArrayList;
import java.util.List;

public class SizeStep extends WizardFragment {

  private TextView selectedSizeText;
  /**
   * Filled by initViews in size order, from sparrow-sized or smaller to stork-sized or larger, and
   * compared by tag against the chosen size.
   */
  private List<TextView> sizeCheckViews = new ArrayList<TextView>();

  private View.OnClickListener optionClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      BirdSize size = BirdSize.fromNameOrDefault(view.getTag().toString(), null);
      // When the lookup returns null, the click changes nothing, not even the Next button.
      if (size == null) {
        return;
      }
      for (TextView text : sizeCheckViews) {
        // Only the check whose tag equals the chosen name shows the on glyph, so picking a new
        // size clears the old one.
        int icon =
            size.name().equals(text.getTag().toString()) ? R.string.material_icon_check_on
                : R.string.material_icon_check_off;
        text.setText(icon);
      }
      selectedSizeText.setVisibility(View.VISIBLE);
      selectedSizeText.setText(getString(size.getLabelRes()));
      // This tag, not the visible label, is what saveToQuery writes to the query.
      selectedSizeText.setTag(view.getTag().toString());
      stepListener.setNextEnabled(true);
    }
  };

  @Override
  public int getLayoutId() {
    return R.layout.fragment_wizard_step_size;
  }

  @Override
  public boolean isStepValid(BirdQuery query) {
    return !TextUtils.isEmpty(query.getSize());
  }

  @Override
  public void loadFromQuery(BirdQuery query) {
    BirdSize size = BirdSize.fromNameOrDefault(query.getSize(), null);
    // An empty or unreadable size hides the label but leaves its tag and the check glyphs as they
    // were, so a size clicked earlier is still saved.
    if (TextUtils.isEmpty(query.getSize()) || size == null) {
      selectedSizeText.setVisibility(View.INVISIBLE);
    } else {
      for (TextView text : sizeCheckViews) {
        int icon =
            size.name().equals(text.getTag().toString()) ? R.string.material_icon_check_on
                : R.string.material_icon_check_off;
        text.setText(icon);
      }
      selectedSizeText.setVisibility(View.VISIBLE);
      selectedSizeText.setText(getString(size.getLabelRes()));
      // Keeps the tag in step with the loaded size so saving returns the same name.
      selectedSizeText.setTag(size.name());
    }
  }

  @Override
  public void initViews(LayoutInflater inflater, View view, BirdQuery query) {
    this.selectedSizeText = (TextView) view.findViewById(R.id.text1);
    // Hidden until a size is chosen; INVISIBLE keeps its space in the layout.
    selectedSizeText.setVisibility(View.INVISIBLE);

    TextView check = (TextView) view.findViewById(R.id.check1);
    // The check view and its option share one tag so the listener's tag lookup and the glyph
    // comparison agree.
    check.setTag(BirdSize.SPARROW_SIZED_OR_SMALLER.name());
    sizeCheckViews.add(check);
    view.findViewById(R.id.option1).setTag(BirdSize.SPARROW_SIZED_OR_SMALLER.name());
    view.findViewById(R.id.option1).setOnClickListener(optionClickListener);

    check = (TextView) view.findViewById(R.id.check2);
    check.setTag(BirdSize.BETWEEN_SPARROW_MYNA.name());
    sizeCheckViews.add(check);
    view.findViewById(R.id.option2).setTag(BirdSize.BETWEEN_SPARROW_MYNA.name());
    view.findViewById(R.id.option2).setOnClickListener(optionClickListener);

    check = (TextView) view.findViewById(R.id.check3);
    check.setTag(BirdSize.MYNA_SIZED.name());
    sizeCheckViews.add(check);
    view.findViewById(R.id.option3).setTag(BirdSize.MYNA_SIZED.name());
    view.findViewById(R.id.option3).setOnClickListener(optionClickListener);

    check = (TextView) view.findViewById(R.id.check4);
    check.setTag(BirdSize.BETWEEN_MYNA_CROW.name());
    sizeCheckViews.add(check);
    view.findViewById(R.id.option4).setTag(BirdSize.BETWEEN_MYNA_CROW.name());
    view.findViewById(R.id.option4).setOnClickListener(optionClickListener);

    check = (TextView) view.findViewById(R.id.check5);
    check.setTag(BirdSize.CROW_SIZED.name());
    sizeCheckViews.add(check);
    view.findViewById(R.id.option5).setTag(BirdSize.CROW_SIZED.name());
    view.findViewById(R.id.option5).setOnClickListener(optionClickListener);

    check = (TextView) view.findViewById(R.id.check6);
    check.setTag(BirdSize.BETWEEN_CROW_STORK.name());
    sizeCheckViews.add(check);
    view.findViewById(R.id.option6).setTag(BirdSize.BETWEEN_CROW_STORK.name());
    view.findViewById(R.id.option6).setOnClickListener(optionClickListener);

    check = (TextView) view.findViewById(R.id.check7);
    check.setTag(BirdSize.STORK_SIZED_OR_LARGER.name());
    sizeCheckViews.add(check);
    view.findViewById(R.id.option7).setTag(BirdSize.STORK_SIZED_OR_LARGER.name());
    view.findViewById(R.id.option7).setOnClickListener(optionClickListener);
  }

  @Override
  public void saveToQuery(BirdQuery query) {
    // Before initViews has run, or while no size is chosen, an empty size is saved.
    query.setSize(selectedSizeText == null || selectedSizeText.getTag() == null ? "" : String.valueOf(selectedSizeText.getTag()));
  }
}
