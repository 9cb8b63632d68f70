/*
 * Base for one step of the ID wizard: onCreateView inflates getLayoutId, reads the stored wizard
 * query from AppPreferences, and passes it first to initViews and then to loadFromQuery. When the
 * host activity implements StepListener, it is kept so a step can turn the Next button on or off.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.model.BirdQuery;

/**
 * One step of the ID wizard. The view is filled from the stored wizard query; the host reads the
 * step back through saveToQuery and isStepValid, and enables Next when stepListener says so.
 */
public abstract class WizardFragment extends Fragment {

    public interface StepListener {
        void setNextEnabled(boolean enabled);
    }

    protected StepListener stepListener;

    public abstract int getLayoutId();

    public abstract void initViews(LayoutInflater inflater, View view, BirdQuery query);

    public abstract void loadFromQuery(BirdQuery query);

    public abstract void saveToQuery(BirdQuery query);

    public abstract boolean isStepValid(BirdQuery query);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement StepListener leave stepListener null, so steps must check it
        // before use.
        if (context instanceof StepListener) {
            stepListener = (StepListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        AppPreferences.init(getActivity().getApplicationContext());
        BirdQuery query = AppPreferences.getInstance().getWizard();
        initViews(inflater, view, query);
        loadFromQuery(query);
        return view;
    }
}
