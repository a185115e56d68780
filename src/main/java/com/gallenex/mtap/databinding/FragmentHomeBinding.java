/*
 * Inflates or wraps the fragment_home layout, whose binding holds only the root ConstraintLayout.
 * Inflation always goes through bind, which null-checks and casts the root.
 */
package com.gallenex.mtap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.gallenex.mtap.R;

public final class FragmentHomeBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    private FragmentHomeBinding(@NonNull ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHomeBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View view = inflater.inflate(
                R.layout.fragment_home,
                parent,
                false
        );

        if (attachToParent) {
            // The view is attached after inflation rather than by the inflater; this needs a
            // non-null parent when attachToParent is true.
            parent.addView(view);
        }

        return bind(view);
    }

    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // There are no child lookups that would fail first, so this explicit check is what rejects
        // a null root, naming the argument.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the layout root is not a ConstraintLayout.
        return new FragmentHomeBinding((ConstraintLayout) rootView);
    }
}
