/*
 * Connects the welcome_profile layout to a single nickname string. A bind or inflate factory
 * checks the root's layout tag and builds the instance, which maps seven views and schedules a
 * first rebind. setNickname, called directly or through setVariable, sets bit 0x1 in mDirtyFlags
 * and requests a rebind, and invalidateAll sets 0x2. executeBindings takes and clears the flags
 * under the lock and writes the nickname into its TextView. The image, the three text lines and
 * the next button are only exposed to callers, and nothing here sets their content.
 */
package com.jalrotor.android.blo.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrotor.android.blo.BR;
import com.jalrotor.android.blo.R;

public class WelcomeProfileBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final LinearLayout mboundView0;
    @Nullable
    private String mNickname;
    /**
     * Bit 0x1 means the nickname changed and 0x2 means a full invalidation; executeBindings
     * updates the view if either is set.
     */
    private long mDirtyFlags;
    @NonNull
    public final ImageView welcomeProfileImage;
    @NonNull
    public final TextView welcomeProfileLine1;
    @NonNull
    public final TextView welcomeProfileLine2;
    @NonNull
    public final TextView welcomeProfileLine3;
    @NonNull
    public final Button welcomeProfileNext;
    @NonNull
    public final TextView welcomeProfileNickname;

    public WelcomeProfileBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1L;
        // The root and slot 1, the nickname view, come from binding tags, and slots 2 to 6 come
        // from sViewsWithIds, so the count 7 covers indexes 0 to 6.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 7, WelcomeProfileBinding.sIncludes, WelcomeProfileBinding.sViewsWithIds);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.welcomeProfileImage = (ImageView) bindings[5];
        this.welcomeProfileLine1 = (TextView) bindings[2];
        this.welcomeProfileLine2 = (TextView) bindings[3];
        this.welcomeProfileLine3 = (TextView) bindings[4];
        this.welcomeProfileNext = (Button) bindings[6];
        this.welcomeProfileNickname = (TextView) bindings[1];
        // Only the root and the nickname view had binding tags, so only their tags are cleared.
        this.welcomeProfileNickname.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs the flags, since 0x2 alone passes the 0x3 check in
            // executeBindings.
            this.mDirtyFlags = 2L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        // Any id other than nickname returns false.
        if (BR.nickname == variableId) {
            this.setNickname((String) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setNickname(@Nullable final String nickname) {
        // Written outside the lock; a rebind binds whichever value is current when it runs.
        this.mNickname = nickname;
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
        }
        this.notifyPropertyChanged(BR.nickname);
        super.requestRebind();
    }

    @Nullable
    public String getNickname() {
        return this.mNickname;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // No observable fields are tracked, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0L;
        String nickname = null;
        // Taking and clearing the flags together means a setNickname arriving during binding sets
        // 0x1 again and queues its own rebind.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        nickname = this.mNickname;
        // With dirtyFlags 0x1, 0x1 & 0x3 is non-zero, so the current nickname is written, even
        // when it is null.
        if ((dirtyFlags & 0x3L) != 0x0L) {
            TextViewBindingAdapter.setText(this.welcomeProfileNickname, nickname);
        }
    }

    @NonNull
    public static WelcomeProfileBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static WelcomeProfileBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.welcome_profile, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static WelcomeProfileBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static WelcomeProfileBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.welcome_profile, null, false), bindingComponent);
    }

    @NonNull
    public static WelcomeProfileBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static WelcomeProfileBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        // Only a root tagged with the welcome_profile layout is accepted; any other tag, or a null
        // tag, throws.
        if (!"layout/welcome_profile_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new WelcomeProfileBinding(bindingComponent, view);
    }

    static {
        sIncludes = null;
        // The three text lines, the image and the next button have ids but no bound values, and
        // each sits at a fixed slot from 2 to 6.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.welcome_profile_line1, 2);
        WelcomeProfileBinding.sViewsWithIds.put(R.id.welcome_profile_line2, 3);
        WelcomeProfileBinding.sViewsWithIds.put(R.id.welcome_profile_line3, 4);
        WelcomeProfileBinding.sViewsWithIds.put(R.id.welcome_profile_image, 5);
        WelcomeProfileBinding.sViewsWithIds.put(R.id.welcome_profile_next, 6);
    }
}
