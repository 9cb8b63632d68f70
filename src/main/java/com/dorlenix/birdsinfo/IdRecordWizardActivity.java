package com.dorlenix.birdsinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorlenix.birdsinfo.fragments.ColorStep;
import com.dorlenix.birdsinfo.fragments.ColorStepFragment;
import com.dorlenix.birdsinfo.fragments.LegColorStep;
import com.dorlenix.birdsinfo.fragments.SizeStep;
import com.dorlenix.birdsinfo.fragments.WizardFragment;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.model.BirdQuery;

/**
 * ID wizard: size, body colours, bill colour and leg colour, one step at a time. Next saves the
 * step into the stored wizard query, which the steps show when opened again; after the last step
 * the results open.
 */
public class IdRecordWizardActivity extends AppCompatActivity implements WizardFragment.StepListener {
    private WizardFragment[] steps;
    private int stepIndex;
    private BirdQuery query;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_record_wizard);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_section13);
        AppPreferences.init(this);
        query = AppPreferences.getInstance().getWizard();

        steps = new WizardFragment[]{new SizeStep(), new ColorStep(), new ColorStepFragment(), new LegColorStep()};
        nextButton = (Button) findViewById(R.id.wizard_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
        // A step's choice is known once its view has been filled from the query
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                setNextEnabled(((WizardFragment) f).isStepValid(query));
            }
        }, false);
        showStep(0);
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    private void showStep(int index) {
        stepIndex = index;
        setNextEnabled(false);
        nextButton.setText(index == steps.length - 1 ? R.string.wizard_finish : R.string.wizard_next);
        getSupportFragmentManager().beginTransaction().replace(R.id.wizard_content, steps[index]).commit();
    }

    private void nextStep() {
        steps[stepIndex].saveToQuery(query);
        AppPreferences.getInstance().setWizardJson(query.toJson());
        if (stepIndex < steps.length - 1) {
            showStep(stepIndex + 1);
        } else {
            startActivity(new Intent(this, IdRecordWizardResultActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        if (stepIndex > 0) {
            showStep(stepIndex - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
