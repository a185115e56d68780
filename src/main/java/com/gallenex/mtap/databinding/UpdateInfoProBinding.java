/*
 * Inflates or wraps the update_info_pro layout, whose root is a LinearLayout, and exposes a
 * TextView and a Lottie animation view as typed fields. inflate always goes through bind, which
 * looks up textView1 and then update_wait. It throws on the first one missing and only then casts
 * the root. Unlike the other bindings here, getRoot returns a LinearLayout, so callers must not
 * treat this root as a ConstraintLayout.
 */
package com.gallenex.mtap.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.gallenex.mtap.R;

public final class UpdateInfoProBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textView1;

    @NonNull
    public final LottieAnimationView updateWait;

    private UpdateInfoProBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView textView1,
            @NonNull LottieAnimationView updateWait
    ) {
        this.rootView = rootView;
        this.textView1 = textView1;
        this.updateWait = updateWait;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static UpdateInfoProBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root's XML layout params are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static UpdateInfoProBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View view = inflater.inflate(
                R.layout.update_info_pro,
                parent,
                false
        );

        if (attachToParent) {
            // Attachment happens here after inflation; attachToParent true with a null parent
            // throws.
            parent.addView(view);
        }

        return bind(view);
    }

    @NonNull
    public static UpdateInfoProBinding bind(@NonNull View rootView) {
        // textView1 is checked first, so when both children are missing the error names textView1.
        TextView textView1 = ViewBindings.findChildViewById(rootView, R.id.textView1);

        if (textView1 == null) {
            throw new NullPointerException(
                    "Missing required view with ID: "
                            + rootView.getResources().getResourceName(
                            R.id.textView1
                    )
            );
        }

        // The result is assigned as a LottieAnimationView, so a different view type under
        // update_wait fails with ClassCastException.
        LottieAnimationView updateWait =
                ViewBindings.findChildViewById(rootView, R.id.update_wait);

        if (updateWait == null) {
            throw new NullPointerException(
                    "Missing required view with ID: "
                            + rootView.getResources().getResourceName(
                            R.id.update_wait
                    )
            );
        }

        // The cast to LinearLayout matches getRoot's return type; any other root type throws
        // ClassCastException.
        return new UpdateInfoProBinding(
                (LinearLayout) rootView,
                textView1,
                updateWait
        );
    }
}
