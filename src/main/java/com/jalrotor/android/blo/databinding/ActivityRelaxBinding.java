package com.jalrotor.android.blo.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding of the activity_relax layout, listed by DataBinderMapper.
 */
public class ActivityRelaxBinding extends PlainLayoutBinding {

    public ActivityRelaxBinding(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root);
    }

    @NonNull
    public static ActivityRelaxBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        // Accepts only the root view of activity_relax. Any other tag throws.
        if (!"layout/activity_relax_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityRelaxBinding(bindingComponent, view);
    }
}
