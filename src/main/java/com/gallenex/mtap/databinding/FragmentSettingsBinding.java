/*
 * Inflates or wraps the fragment_settings layout and exposes its root ConstraintLayout plus the
 * text_settings TextView. The inflater is never allowed to attach. The view is added to the parent
 * afterwards when requested, and then bind finds the text view, throws if it is absent, and casts
 * the root.
 */
package com.gallenex.mtap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallenex.mtap.R;

public final class FragmentSettingsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView textSettings;

    private FragmentSettingsBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull TextView textSettings
    ) {
        this.rootView = rootView;
        this.textSettings = textSettings;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent is passed so the root's layout params are resolved against it, while
        // attaching is left to the next step.
        View root = inflater.inflate(
                R.layout.fragment_settings,
                parent,
                false
        );

        if (attachToParent) {
            // Reached only when attachToParent is true, which requires a non-null parent.
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static FragmentSettingsBinding bind(@NonNull View rootView) {
        // A null result here means the inflated layout has no view with the text_settings id.
        TextView textSettings = ViewBindings.findChildViewById(rootView, R.id.text_settings);

        if (textSettings == null) {
            // The message uses the id's resource name so the missing view can be identified.
            throw new NullPointerException(
                    "Missing required view with ID: "
                            + rootView.getResources().getResourceName(
                            R.id.text_settings
                    )
            );
        }

        // The child lookup runs before this cast, so a layout missing text_settings reports that
        // before any ClassCastException for a wrong root type.
        ConstraintLayout root =
                (ConstraintLayout) rootView;

        return new FragmentSettingsBinding(
                root,
                textSettings
        );
    }
}
