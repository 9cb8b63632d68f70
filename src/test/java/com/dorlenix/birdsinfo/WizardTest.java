/*
 * Robolectric tests drive the bird identification wizard through its size, plumage colour, bill
 * colour and leg colour steps, then follow the results screen and the record detail it opens.
 * Small helpers wrap the wizard's views: next, pressNext and pressBack move between steps, while
 * cell, tap and bordered find, click and read colour cells by the tag on each cell's text view.
 * finish presses the last button and builds the results activity from the intent the wizard
 * started. The wizard's choices are saved in AppPreferences, so a test can seed a query before
 * opening the wizard and read back what it stored. The last tests call
 * database.getRecordsByWizardFilter directly to pin down how size, colours, bill and leg narrow
 * the records.
 */
package com.dorlenix.birdsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.model.BirdQuery;
import com.dorlenix.birdsinfo.model.SearchCriteria;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The ID wizard (size, body, bill and leg colours) and its results. */
public class WizardTest extends AppTestCase {

    /**
     * installDatabase runs before every test, so the record ids and names expected below come from
     * the installed data rather than from anything an earlier test stored.
     */
    @Before
    public void install() {
        installDatabase();
    }

    /** Opens "Identify a Bird" from the contribute menu (screen 13) and starts what it starts. */
    private IdRecordWizardActivity openWizardFromMenu() {
        // setup() runs the activity through create, start and resume, but the content fragment is
        // attached later, so showScreen is only called once waitFor sees it in place.
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(context, NavigationActivity.class)).setup().get();
        waitFor(() -> navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation) != null);
        navigation.showScreen(13, null);
        idle();
        RecyclerView menu = navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation)
                .getView().findViewById(R.id.item_list);
        // Idling after the lookup lets the RecyclerView lay out its rows, so getChildAt(0) returns
        // a real row to click.
        idle();
        // The first menu row starts the wizard; under Robolectric the start is only recorded in
        // the shadow, so the wizard is built from that recorded intent below, with whatever extras
        // the menu put on it.
        menu.getChildAt(0).performClick();
        Intent started = shadowOf(navigation).getNextStartedActivity();
        assertEquals(IdRecordWizardActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IdRecordWizardActivity.class, started).setup().get();
    }

    /** The wizard as SearchMenuFragment starts it: a plain intent without extras. */
    private IdRecordWizardActivity openWizard() {
        return Robolectric.buildActivity(IdRecordWizardActivity.class,
                new Intent(context, IdRecordWizardActivity.class)).setup().get();
    }

    private static Button next(Activity wizard) {
        return wizard.findViewById(R.id.wizard_next);
    }

    /**
     * Asserting that Next is enabled before clicking means every step a test passes through is
     * also checked to accept its current choice.
     */
    private static void pressNext(Activity wizard) {
        assertTrue(next(wizard).isEnabled());
        next(wizard).performClick();
        idle();
    }

    private static void pressBack(Activity wizard) {
        // The back key is sent as a down and then an up event, because an Activity handles back on
        // the key-up that follows a tracked key-down; the up event alone does nothing.
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The current colour step's cell for a BirdColor name. */
    private static View cell(Activity wizard, String color) {
        GridView grid = wizard.findViewById(R.id.gridView_color);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Cells are matched on the BirdColor name held in the text view's tag, not on the
            // shown label. Only children the grid has laid out are searched, and a colour that is
            // not among them fails the test through the AssertionError below.
            if (color.equals(grid.getChildAt(i).findViewById(R.id.textView1).getTag())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(color + " not shown");
    }

    /** Taps a colour cell as the grid does on a touch. */
    private static void tap(Activity wizard, String... colors) {
        GridView grid = wizard.findViewById(R.id.gridView_color);
        for (String color : colors) {
            View cell = cell(wizard, color);
            // grid children are only the visible cells, so the child index is shifted by the first
            // visible position to get the adapter position; with the first visible position at 0,
            // the fourth child is position 3. performItemClick then reaches the grid's item
            // listener just as a touch would.
            int position = grid.getFirstVisiblePosition() + grid.indexOfChild(cell);
            grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
            // Idling after each tap lets the grid redraw borders and dimming before the next cell
            // is looked up, since a later tap in the same call depends on the selection the
            // previous one left.
            idle();
        }
    }

    /** Colours whose cell carries the selection border. */
    private static List<String> bordered(Activity wizard) {
        GridView grid = wizard.findViewById(R.id.gridView_color);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A cell counts as chosen when it has any background. Names come back in grid order,
            // not tap order: after tapping BROWN and then GRAY, this returns GRAY, BROWN.
            if (grid.getChildAt(i).getBackground() != null) {
                names.add((String) grid.getChildAt(i).findViewById(R.id.textView1).getTag());
            }
        }
        return names;
    }

    private static String sizeLabel(Activity wizard) {
        TextView label = wizard.findViewById(R.id.text1);
        // The label stays hidden until a size is chosen, so null means no size is selected yet.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    /** Finish on the leg step: follows the started results screen until its delayed list shows. */
    private static IdRecordWizardResultActivity finish(IdRecordWizardActivity wizard) {
        // On the leg step Next carries the finish text; checking it first makes sure this really
        // is the last step.
        assertEquals(wizard.getString(R.string.wizard_finish), next(wizard).getText().toString());
        pressNext(wizard);
        Intent started = shadowOf(wizard).getNextStartedActivity();
        IdRecordWizardResultActivity result = Robolectric.buildActivity(IdRecordWizardResultActivity.class, started)
                .setup().get();
        // The results screen opens showing its progress view with the result container hidden, and
        // the container only turns visible once loading ends, which waitFor polls for.
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_progress_view).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.resultContainer).getVisibility());
        waitFor(() -> result.findViewById(R.id.resultContainer).getVisibility() == View.VISIBLE);
        idle();
        return result;
    }

    private static List<String> rowNames(IdRecordWizardResultActivity result) {
        RecyclerView list = result.findViewById(R.id.item_list);
        List<String> names = new ArrayList<>();
        // The loop stops at once when the list is hidden, so an empty result gives an empty name
        // list rather than the names of stale rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    @Test
    public void walkFromTheContributeMenuListsTheMatchingRecordsAndOpensOne() {
        IdRecordWizardActivity wizard = openWizardFromMenu();
        // option1 is the size that the label below reads as sparrow sized or smaller.
        wizard.findViewById(R.id.option1).performClick();
        assertEquals("Sparrow sized or smaller", sizeLabel(wizard));
        pressNext(wizard);
        tap(wizard, "BROWN", "GRAY");
        pressNext(wizard);
        // The bill step accepts its default choice, so a second Next with no tap moves on to the
        // leg step, where finish presses the final button.
        pressNext(wizard);

        IdRecordWizardResultActivity result = finish(wizard);
        BirdQuery saved = AppPreferences.getInstance().getWizard();
        // The size is stored under its constant name, while the wizard label shows its display
        // text.
        assertEquals("SPARROW_SIZED_OR_SMALLER", saved.getSize());
        assertEquals(Arrays.asList("BROWN", "GRAY"), saved.getColors());
        assertEquals(Arrays.asList("House Sparrow", "Indian House Sparrow"), rowNames(result));
        assertEquals(View.GONE, result.findViewById(android.R.id.empty).getVisibility());

        RecyclerView list = result.findViewById(R.id.item_list);
        // The second row is the second of the two names above, and opening it must carry record id
        // "12" under the "key" extra.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("12", detail.getStringExtra("key"));
        RecordDetailActivity shown = Robolectric.buildActivity(RecordDetailActivity.class, detail).setup().get();
        idle();
        assertEquals("Indian House Sparrow", ((TextView) shown.findViewById(R.id.tvRecordName)).getText().toString());
    }

    @Test
    public void reopenedWizardShowsTheSavedChoicesAndAChoiceMatchingNothingEndsOnTheEmptyView() {
        BirdQuery previous = new BirdQuery();
        previous.setSize("SPARROW_SIZED_OR_SMALLER");
        previous.setColors(Arrays.asList("BROWN", "GRAY"));
        // The query is saved as JSON before the wizard opens, so the wizard starts from these
        // choices instead of empty ones.
        AppPreferences.getInstance().setWizardJson(previous.toJson());

        IdRecordWizardActivity wizard = openWizard();
        assertEquals("Sparrow sized or smaller", sizeLabel(wizard));
        pressNext(wizard);
        // Saved as BROWN, GRAY, but bordered lists grid order, so GRAY comes first.
        assertEquals(Arrays.asList("GRAY", "BROWN"), bordered(wizard));
        // BROWN and GRAY are already chosen, so tapping them turns them off and only GREEN stays;
        // GREEN matches no small record, so the results end on the empty view.
        tap(wizard, "BROWN", "GRAY", "GREEN");
        pressNext(wizard);
        pressNext(wizard);

        IdRecordWizardResultActivity result = finish(wizard);
        assertEquals(Collections.singletonList("GREEN"), AppPreferences.getInstance().getWizard().getColors());
        assertEquals(View.VISIBLE, result.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.item_list).getVisibility());
    }

    @Test
    public void eachStepEnablesNextOnlyForAValidChoiceAndBackShowsWhatWasChosen() {
        IdRecordWizardActivity wizard = openWizard();
        // A fresh wizard has no size, so the label is hidden and Next stays disabled until an
        // option is picked.
        assertNull(sizeLabel(wizard));
        assertFalse(next(wizard).isEnabled());
        wizard.findViewById(R.id.option3).performClick();
        pressNext(wizard);

        assertFalse(next(wizard).isEnabled());
        tap(wizard, "BLACK");
        assertTrue(next(wizard).isEnabled());
        // Tapping a chosen colour again turns it off, which leaves no colour and disables Next
        // once more.
        tap(wizard, "BLACK");
        assertFalse(next(wizard).isEnabled());
        tap(wizard, "BROWN");
        pressNext(wizard);

        // Bill and leg colour need no tap: "Not sure" is chosen until another colour is tapped
        assertTrue(next(wizard).isEnabled());
        assertEquals(Collections.singletonList("NOT_SURE"), bordered(wizard));
        tap(wizard, "YELLOW");
        assertEquals(Collections.singletonList("YELLOW"), bordered(wizard));
        pressNext(wizard);
        assertEquals(Collections.singletonList("NOT_SURE"), bordered(wizard));
        tap(wizard, "YELLOW");
        assertEquals(Collections.singletonList("YELLOW"), bordered(wizard));

        pressBack(wizard);
        // Going back from the leg step returns the button text from finish to next.
        assertEquals(wizard.getString(R.string.wizard_next), next(wizard).getText().toString());
        assertEquals(Collections.singletonList("YELLOW"), bordered(wizard));
        pressBack(wizard);
        // Each step keeps its own choice, so going back shows the plumage colour chosen two steps
        // earlier, with Next already enabled.
        assertEquals(Collections.singletonList("BROWN"), bordered(wizard));
        assertTrue(next(wizard).isEnabled());
        pressBack(wizard);
        assertEquals("Myna sized", sizeLabel(wizard));
        assertTrue(next(wizard).isEnabled());
        pressBack(wizard);
        // Back on the first step finishes the wizard, and that is when the choices checked below
        // are saved.
        assertTrue(wizard.isFinishing());

        // The leg colour was tapped but never confirmed with Next
        BirdQuery saved = AppPreferences.getInstance().getWizard();
        assertEquals("YELLOW", saved.getBillColor());
        assertEquals("NOT_SURE", saved.getLegColor());
        // No step in this walk sets bill shape, yet it is saved as NOT_SURE.
        assertEquals("NOT_SURE", saved.getBillShape());
    }

    @Test
    public void colourStepTakesAtMostThreeColoursAndDimsTheOthers() {
        // The saved size alone is enough for the size step to be valid, so the test can press Next
        // straight away.
        AppPreferences.getInstance().setWizardJson("{\"size\":\"CROW_SIZED\"}");
        IdRecordWizardActivity wizard = openWizard();
        pressNext(wizard);
        // The fourth tap, on BLACK, is refused because three colours are already chosen.
        tap(wizard, "WHITE", "GRAY", "BROWN", "BLACK");
        assertEquals(Arrays.asList("GRAY", "WHITE", "BROWN"), bordered(wizard));
        // Colours that can no longer be added are drawn at alpha 125, while chosen ones stay fully
        // opaque at 255.
        assertEquals(125, ((ImageView) cell(wizard, "BLACK").findViewById(R.id.imageView1)).getImageAlpha());
        assertEquals(255, ((ImageView) cell(wizard, "GRAY").findViewById(R.id.imageView1)).getImageAlpha());

        // Dropping WHITE frees a slot, so BLACK is accepted this time.
        tap(wizard, "WHITE", "BLACK");
        assertEquals(Arrays.asList("BLACK", "GRAY", "BROWN"), bordered(wizard));
        pressNext(wizard);
        // The saved list keeps the order colours were chosen in: GRAY and BROWN from the first
        // taps, then BLACK. That differs from the grid order shown by bordered.
        assertEquals(Arrays.asList("GRAY", "BROWN", "BLACK"), AppPreferences.getInstance().getWizard().getColors());
    }

    /**
     * Builds the wizard query without the UI and sorts the resulting ids, so the assertions do not
     * depend on the order the database returns them in.
     */
    private List<String> ids(String size, List<String> colors, String billColor, String legColor) {
        BirdQuery query = new BirdQuery();
        query.setSize(size);
        query.setColors(colors);
        query.setBillColor(billColor);
        query.setLegColor(legColor);
        List<String> ids = new ArrayList<>();
        for (SearchCriteria record : database.getRecordsByWizardFilter(query)) {
            ids.add(record.getRecordId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void filterKeepsSizesApartMatchesColourVariantsAndNarrowsByBillAndLeg() {
        // "sparrow plus" is the next size up, not sparrow sized
        assertEquals(Collections.emptyList(), ids("SPARROW_SIZED_OR_SMALLER", Arrays.asList("RED"), "NOT_SURE", "NOT_SURE"));
        // The red record sits in the next size up, and appears only when that size is asked for.
        assertEquals(Arrays.asList("15"), ids("BETWEEN_SPARROW_MYNA", Arrays.asList("RED"), "NOT_SURE", "NOT_SURE"));
        // "blackish grayish" counts as black and gray
        assertEquals(Arrays.asList("11", "12", "25"), ids("SPARROW_SIZED_OR_SMALLER", Arrays.asList("BLACK", "GRAY"), "NOT_SURE", "NOT_SURE"));
        // With bill colour BROWN, the black small records narrow to 11 and 12.
        assertEquals(Arrays.asList("11", "12"), ids("SPARROW_SIZED_OR_SMALLER", Arrays.asList("BLACK"), "BROWN", "NOT_SURE"));
        // Record 29 shows up for BLACK alone with leg colour BLACK, yet it is missing from the
        // BLACK and GRAY search above, so adding a colour narrows the match rather than widening
        // it.
        assertEquals(Arrays.asList("25", "29"), ids("SPARROW_SIZED_OR_SMALLER", Arrays.asList("BLACK"), "NOT_SURE", "BLACK"));
    }

    @Test
    public void resultRowsShowTheDescriptionAndTheRiskIconOnlyForThreatenedRecords() {
        BirdQuery query = new BirdQuery();
        query.setSize("SPARROW_SIZED_OR_SMALLER");
        query.setColors(Arrays.asList("BLACK"));
        query.setLegColor("BLACK");
        AppPreferences.getInstance().setWizardJson(query.toJson());
        // The results activity is opened with a plain intent, so the rows come from the query
        // saved in preferences just above.
        IdRecordWizardResultActivity result = Robolectric.buildActivity(IdRecordWizardResultActivity.class,
                new Intent(context, IdRecordWizardResultActivity.class)).setup().get();
        waitFor(() -> result.findViewById(R.id.resultContainer).getVisibility() == View.VISIBLE);
        idle();

        assertEquals(Arrays.asList("Swiftlet", "Purple Sunbird"), rowNames(result));
        RecyclerView list = result.findViewById(R.id.item_list);
        View swiftlet = list.getChildAt(0);
        View sunbird = list.getChildAt(1);
        assertEquals("Small dark swift that nests in caves", ((TextView) swiftlet.findViewById(android.R.id.text2)).getText().toString());
        // The threat icon is visible and has an image for the first row, and is GONE for the
        // record that is not threatened.
        assertEquals(View.VISIBLE, swiftlet.findViewById(R.id.iucn).getVisibility());
        assertNotNull(((ImageView) swiftlet.findViewById(R.id.iucn)).getDrawable());
        assertEquals(View.GONE, sunbird.findViewById(R.id.iucn).getVisibility());
    }
}
