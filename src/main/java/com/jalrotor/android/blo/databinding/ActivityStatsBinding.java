package com.jalrotor.android.blo.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalrotor.android.blo.R;

/**
 * Binding of the activity_stats layout. The layout has no variables or expressions: it only exposes
 * the toolbar and the container, both found by id.
 */
public class ActivityStatsBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final ViewGroup mboundView0;
    @NonNull
    public final FrameLayout container;
    @NonNull
    public final Toolbar toolbar;
    /**
     * Bit 0x1 means invalidate all. There is nothing to write, so a pass only clears it.
     */
    private long mDirtyFlags;

    public ActivityStatsBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1L;
        // There are 3 slots: the root (0) by its layout tag, the toolbar (1) and the container (2)
        // from sViewsWithIds.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 3, ActivityStatsBinding.sIncludes, ActivityStatsBinding.sViewsWithIds);
        this.mboundView0 = (ViewGroup) bindings[0];
        (this.mboundView0).setTag((Object) null);
        this.container = (FrameLayout) bindings[2];
        this.toolbar = (Toolbar) bindings[1];
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    /**
     * The layout declares no variable, so every id returns false.
     */
    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @NonNull
    public static ActivityStatsBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityStatsBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        // Accepts only the root view of activity_stats. Any other tag throws.
        if (!"layout/activity_stats_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityStatsBinding(bindingComponent, view);
    }

    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.toolbar, 1);
        ActivityStatsBinding.sViewsWithIds.put(R.id.container, 2);
    }
}
