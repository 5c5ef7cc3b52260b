/*
 * Wraps the view tree of the activity_main layout and hands out typed references to ten of its
 * views, each looked up once by id. Either inflate overload builds the tree and passes it to bind,
 * or bind can be called on a tree that already exists. bind checks each required id in a fixed
 * order and either builds the binding or throws, naming the first id it could not find. The fields
 * are final and set only in the private constructor, so a binding never changes after bind
 * returns.
 */
package com.talsato.smsgateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talsato.smsgateway.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the tree given to bind; it is cast to LinearLayout there, so a root of any other
     * type fails with a ClassCastException.
     */
    @NonNull private final LinearLayout rootView;
    public final MaterialButton btnCheckUpdate;
    public final MaterialButton btnClearLog;
    public final MaterialButton btnRunNow;
    public final MaterialButton btnSync;
    public final LinearLayout llLog;
    public final MaterialToolbar toolbar;
    public final TextView tvLogEmpty;
    public final TextView tvPerm;
    public final TextView tvSched;
    public final TextView tvVersion;

    /**
     * Private so that instances come only from bind, which has already confirmed that every
     * argument is non-null.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnCheckUpdate, @NonNull MaterialButton btnClearLog,
            @NonNull MaterialButton btnRunNow, @NonNull MaterialButton btnSync,
            @NonNull LinearLayout llLog, @NonNull MaterialToolbar toolbar,
            @NonNull TextView tvLogEmpty, @NonNull TextView tvPerm, @NonNull TextView tvSched,
            @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.btnCheckUpdate = btnCheckUpdate;
        this.btnClearLog = btnClearLog;
        this.btnRunNow = btnRunNow;
        this.btnSync = btnSync;
        this.llLog = llLog;
        this.toolbar = toolbar;
        this.tvLogEmpty = tvLogEmpty;
        this.tvPerm = tvPerm;
        this.tvSched = tvSched;
        this.tvVersion = tvVersion;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is
        // attached to nothing.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates unattached even when the caller asks to attach, so the parent only supplies
        // layout params and the root is added by hand below; passing true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores the id before searching, so after a break id still names the view that
        // was missing; lookups stop at the first absent view and later ids are never searched.
        missingId: {
            id = R.id.btnCheckUpdate;
            // findChildViewById searches only below rootView, not rootView itself, and returns
            // null when nothing matches.
            MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnCheckUpdate == null) {
                break missingId;
            }

            id = R.id.btnClearLog;
            MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
            if (btnClearLog == null) {
                break missingId;
            }

            id = R.id.btnRunNow;
            MaterialButton btnRunNow = ViewBindings.findChildViewById(rootView, id);
            if (btnRunNow == null) {
                break missingId;
            }

            id = R.id.btnSync;
            MaterialButton btnSync = ViewBindings.findChildViewById(rootView, id);
            if (btnSync == null) {
                break missingId;
            }

            id = R.id.llLog;
            LinearLayout llLog = ViewBindings.findChildViewById(rootView, id);
            if (llLog == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvLogEmpty;
            TextView tvLogEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvLogEmpty == null) {
                break missingId;
            }

            id = R.id.tvPerm;
            TextView tvPerm = ViewBindings.findChildViewById(rootView, id);
            if (tvPerm == null) {
                break missingId;
            }

            id = R.id.tvSched;
            TextView tvSched = ViewBindings.findChildViewById(rootView, id);
            if (tvSched == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            return new ActivityMainBinding((LinearLayout) rootView, btnCheckUpdate, btnClearLog,
                    btnRunNow, btnSync, llLog, toolbar, tvLogEmpty, tvPerm, tvSched, tvVersion);
        }
        // getResourceName turns the numeric id back into its resource name; for example, if the
        // first seven lookups succeed and tvPerm is absent, id still holds R.id.tvPerm and the
        // message ends in id/tvPerm.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
