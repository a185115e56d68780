/*
 * Inflates or wraps the activity_home layout and exposes its root ConstraintLayout and bottom
 * navigation view as typed fields. Both inflate overloads inflate without letting the inflater
 * attach, add the view to the parent themselves when asked, and then pass the root to bind. That
 * way every instance goes through bind's lookup and null check. The container field and the root
 * are the same object.
 */
package com.gallenex.mtap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallenex.mtap.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityHomeBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout container;
    @NonNull
    public final BottomNavigationView navView;

    private ActivityHomeBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout container,
            @NonNull BottomNavigationView navView
    ) {
        this.rootView = rootView;
        this.container = container;
        this.navView = navView;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root's XML layout params are not resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHomeBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View root = inflater.inflate(
                R.layout.activity_home,
                parent,
                false
        );

        if (attachToParent) {
            // Attachment happens here after inflation, so attachToParent true requires a non-null
            // parent.
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static ActivityHomeBinding bind(@NonNull View rootView) {
        // This cast assumes the layout root is a ConstraintLayout; any other root type throws
        // ClassCastException.
        ConstraintLayout rootConstraintLayout =
                (ConstraintLayout) rootView;

        BottomNavigationView navView = ViewBindings.findChildViewById(
                rootView,
                R.id.nav_view
        );

        // A missing nav_view fails fast with the id's resource name instead of producing a binding
        // with a null field.
        if (navView == null) {
            throw new NullPointerException(
                    "Missing required view with ID: "
                            + rootView.getResources().getResourceName(
                            R.id.nav_view
                    )
            );
        }

        // The root layout itself is the container.
        return new ActivityHomeBinding(
                rootConstraintLayout,
                rootConstraintLayout,
                navView
        );
    }
}
