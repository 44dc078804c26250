package com.jalrotor.android.blo.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding of the activity_exercise layout, listed by DataBinderMapper.
 */
public class ActivityExerciseBinding extends PlainLayoutBinding {

    public ActivityExerciseBinding(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root);
    }

    @NonNull
    public static ActivityExerciseBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        // Accepts only the root view of activity_exercise. Any other tag throws.
        if (!"layout/activity_exercise_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityExerciseBinding(bindingComponent, view);
    }
}
