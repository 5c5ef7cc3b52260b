/*
 * Gives typed access to twenty views in the activity_settings layout: nine buttons, two
 * LinearLayout containers, five text inputs, a button toggle group, two switches and a toolbar.
 * The inflate overloads build the tree and pass it to bind, and bind can also be called directly
 * on an existing tree. bind looks up every id in field order and either passes all twenty views to
 * the private constructor or throws, naming the first one missing. Nothing is reassigned after
 * construction, so callers can keep the fields for the life of the view tree.
 */
package com.talsato.smsgateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talsato.smsgateway.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Same object bind received, cast to LinearLayout, and returned unchanged by getRoot.
     */
    @NonNull private final LinearLayout rootView;
    public final MaterialButton btnAddChannel;
    public final MaterialButton btnAutostart;
    public final MaterialButton btnBattery;
    public final MaterialButton btnDetectSims;
    public final MaterialButton btnLangAr;
    public final MaterialButton btnLangEn;
    public final MaterialButton btnPermissions;
    public final MaterialButton btnSave;
    public final MaterialButton btnScanChannel;
    /**
     * bind checks only that the two LinearLayout containers exist; none of their children are
     * bound apart from the ids listed here.
     */
    public final LinearLayout channelsContainer;
    /**
     * The five inputs are typed as TextInputEditText, so a layout that gives one of these ids to a
     * plain EditText fails with a ClassCastException during bind rather than returning null.
     */
    public final TextInputEditText etBaseUrl;
    public final TextInputEditText etSim1Interval;
    public final TextInputEditText etSim1Time;
    public final TextInputEditText etSim2Interval;
    public final TextInputEditText etSim2Time;
    public final MaterialButtonToggleGroup langGroup;
    public final LinearLayout sim2Container;
    public final MaterialSwitch swSim1DupGuard;
    public final MaterialSwitch swSim2DupGuard;
    public final MaterialToolbar toolbar;

    /**
     * Takes the twenty views in field order; many parameters share a type, so swapping two
     * arguments in bind would still compile, and the call in bind must keep this order.
     */
    private ActivitySettingsBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnAddChannel, @NonNull MaterialButton btnAutostart,
            @NonNull MaterialButton btnBattery, @NonNull MaterialButton btnDetectSims,
            @NonNull MaterialButton btnLangAr, @NonNull MaterialButton btnLangEn,
            @NonNull MaterialButton btnPermissions, @NonNull MaterialButton btnSave,
            @NonNull MaterialButton btnScanChannel, @NonNull LinearLayout channelsContainer,
            @NonNull TextInputEditText etBaseUrl, @NonNull TextInputEditText etSim1Interval,
            @NonNull TextInputEditText etSim1Time, @NonNull TextInputEditText etSim2Interval,
            @NonNull TextInputEditText etSim2Time,
            @NonNull MaterialButtonToggleGroup langGroup, @NonNull LinearLayout sim2Container,
            @NonNull MaterialSwitch swSim1DupGuard, @NonNull MaterialSwitch swSim2DupGuard,
            @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.btnAddChannel = btnAddChannel;
        this.btnAutostart = btnAutostart;
        this.btnBattery = btnBattery;
        this.btnDetectSims = btnDetectSims;
        this.btnLangAr = btnLangAr;
        this.btnLangEn = btnLangEn;
        this.btnPermissions = btnPermissions;
        this.btnSave = btnSave;
        this.btnScanChannel = btnScanChannel;
        this.channelsContainer = channelsContainer;
        this.etBaseUrl = etBaseUrl;
        this.etSim1Interval = etSim1Interval;
        this.etSim1Time = etSim1Time;
        this.etSim2Interval = etSim2Interval;
        this.etSim2Time = etSim2Time;
        this.langGroup = langGroup;
        this.sim2Container = sim2Container;
        this.swSim1DupGuard = swSim1DupGuard;
        this.swSim2DupGuard = swSim2DupGuard;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument overload with a null parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and then calling addView means the root reaches bind the same way
        // whether or not it was attached; with a parent, its layout params still come from that
        // parent.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true, which needs a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        int id;
        // Twenty lookups run in field order; id is set before each search, so after a break it
        // identifies the view that was missing, and later ids are not searched at all.
        missingId: {
            id = R.id.btnAddChannel;
            // findChildViewById searches the descendants of rootView, not rootView itself, and
            // returns null on no match; only one view per id is bound.
            MaterialButton btnAddChannel = ViewBindings.findChildViewById(rootView, id);
            if (btnAddChannel == null) {
                break missingId;
            }

            id = R.id.btnAutostart;
            MaterialButton btnAutostart = ViewBindings.findChildViewById(rootView, id);
            if (btnAutostart == null) {
                break missingId;
            }

            id = R.id.btnBattery;
            MaterialButton btnBattery = ViewBindings.findChildViewById(rootView, id);
            if (btnBattery == null) {
                break missingId;
            }

            id = R.id.btnDetectSims;
            MaterialButton btnDetectSims = ViewBindings.findChildViewById(rootView, id);
            if (btnDetectSims == null) {
                break missingId;
            }

            id = R.id.btnLangAr;
            MaterialButton btnLangAr = ViewBindings.findChildViewById(rootView, id);
            if (btnLangAr == null) {
                break missingId;
            }

            id = R.id.btnLangEn;
            MaterialButton btnLangEn = ViewBindings.findChildViewById(rootView, id);
            if (btnLangEn == null) {
                break missingId;
            }

            id = R.id.btnPermissions;
            MaterialButton btnPermissions = ViewBindings.findChildViewById(rootView, id);
            if (btnPermissions == null) {
                break missingId;
            }

            id = R.id.btnSave;
            MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.btnScanChannel;
            MaterialButton btnScanChannel = ViewBindings.findChildViewById(rootView, id);
            if (btnScanChannel == null) {
                break missingId;
            }

            id = R.id.channelsContainer;
            LinearLayout channelsContainer = ViewBindings.findChildViewById(rootView, id);
            if (channelsContainer == null) {
                break missingId;
            }

            id = R.id.etBaseUrl;
            TextInputEditText etBaseUrl = ViewBindings.findChildViewById(rootView, id);
            if (etBaseUrl == null) {
                break missingId;
            }

            id = R.id.etSim1Interval;
            TextInputEditText etSim1Interval = ViewBindings.findChildViewById(rootView, id);
            if (etSim1Interval == null) {
                break missingId;
            }

            id = R.id.etSim1Time;
            TextInputEditText etSim1Time = ViewBindings.findChildViewById(rootView, id);
            if (etSim1Time == null) {
                break missingId;
            }

            id = R.id.etSim2Interval;
            TextInputEditText etSim2Interval = ViewBindings.findChildViewById(rootView, id);
            if (etSim2Interval == null) {
                break missingId;
            }

            id = R.id.etSim2Time;
            TextInputEditText etSim2Time = ViewBindings.findChildViewById(rootView, id);
            if (etSim2Time == null) {
                break missingId;
            }

            id = R.id.langGroup;
            // langGroup is found in the whole subtree like every other view; bind does not check
            // whether btnLangAr or btnLangEn sit inside it.
            MaterialButtonToggleGroup langGroup = ViewBindings.findChildViewById(rootView, id);
            if (langGroup == null) {
                break missingId;
            }

            id = R.id.sim2Container;
            LinearLayout sim2Container = ViewBindings.findChildViewById(rootView, id);
            if (sim2Container == null) {
                break missingId;
            }

            id = R.id.swSim1DupGuard;
            // Both switches are searched from the root, independently of sim2Container, so their
            // place in the tree does not affect binding.
            MaterialSwitch swSim1DupGuard = ViewBindings.findChildViewById(rootView, id);
            if (swSim1DupGuard == null) {
                break missingId;
            }

            id = R.id.swSim2DupGuard;
            MaterialSwitch swSim2DupGuard = ViewBindings.findChildViewById(rootView, id);
            if (swSim2DupGuard == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only when all twenty lookups returned non-null; bind accepts any View, so a
            // root that is not a LinearLayout throws a ClassCastException here instead of the
            // NullPointerException below.
            return new ActivitySettingsBinding((LinearLayout) rootView, btnAddChannel,
                    btnAutostart, btnBattery, btnDetectSims, btnLangAr, btnLangEn, btnPermissions,
                    btnSave, btnScanChannel, channelsContainer, etBaseUrl, etSim1Interval,
                    etSim1Time, etSim2Interval, etSim2Time, langGroup, sim2Container,
                    swSim1DupGuard, swSim2DupGuard, toolbar);
        }
        // If the first fifteen lookups succeed and langGroup is absent, id still holds
        // R.id.langGroup and the message ends in id/langGroup; a toolbar missing at the same time
        // is not reported because its lookup never runs.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
