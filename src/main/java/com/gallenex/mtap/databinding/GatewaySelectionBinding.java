/*
 * Inflates or wraps the gateway_selection layout and exposes a radio group, three radio buttons
 * and the root ConstraintLayout. bind looks up each required child in a fixed order and stops at
 * the first one missing, throwing the exception built by missingId. Only when all four are found
 * does it cast the root and build the binding. Both inflate overloads end in bind, so the same
 * checks guard every instance.
 */
package com.gallenex.mtap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallenex.mtap.R;

public final class GatewaySelectionBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RadioButton fortePinpad;

    @NonNull
    public final RadioButton nfc;

    @NonNull
    public final RadioGroup radioGroup;

    @NonNull
    public final RadioButton wisepad3s;

    private GatewaySelectionBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull RadioButton fortePinpad,
            @NonNull RadioButton nfc,
            @NonNull RadioGroup radioGroup,
            @NonNull RadioButton wisepad3s
    ) {
        this.rootView = rootView;
        this.fortePinpad = fortePinpad;
        this.nfc = nfc;
        this.radioGroup = radioGroup;
        this.wisepad3s = wisepad3s;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GatewaySelectionBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience overload with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GatewaySelectionBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated detached; the parent is passed only so the root gets layout params suited to
        // it.
        View root = inflater.inflate(
                R.layout.gateway_selection,
                parent,
                false
        );

        if (attachToParent) {
            // Attaching after inflation requires a non-null parent.
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static GatewaySelectionBinding bind(@NonNull View rootView) {
        RadioButton fortePinpad = ViewBindings.findChildViewById(rootView, R.id.forte_pinpad);

        if (fortePinpad == null) {
            // The lookup order is forte_pinpad, nfc, radio_group, wisepad3s, so when several are
            // missing the error names the first of these.
            throw missingId(rootView, R.id.forte_pinpad);
        }

        RadioButton nfc = ViewBindings.findChildViewById(rootView, R.id.nfc);

        if (nfc == null) {
            throw missingId(rootView, R.id.nfc);
        }

        RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, R.id.radio_group);

        if (radioGroup == null) {
            throw missingId(rootView, R.id.radio_group);
        }

        RadioButton wisepad3s = ViewBindings.findChildViewById(rootView, R.id.wisepad3s);

        if (wisepad3s == null) {
            throw missingId(rootView, R.id.wisepad3s);
        }

        // All four children are non-null here, but the root cast still throws ClassCastException
        // if the root is not a ConstraintLayout.
        return new GatewaySelectionBinding(
                (ConstraintLayout) rootView,
                fortePinpad,
                nfc,
                radioGroup,
                wisepad3s
        );
    }

    /**
     * Builds the exception for a missing view without throwing it; callers throw the result, so
     * the compiler sees that bind does not fall through after a failed lookup.
     */
    @NonNull
    private static NullPointerException missingId(
            @NonNull View rootView,
            int viewId
    ) {
        // getResourceName turns the numeric id into its resource name for the message.
        return new NullPointerException(
                "Missing required view with ID: "
                        + rootView.getResources().getResourceName(viewId)
        );
    }
}
