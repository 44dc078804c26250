/*
 * Connects the content_profile layout's views to a Profile object. One of the bind or inflate
 * factories checks the root view's layout tag and builds the instance, which maps the layout's
 * views into an 11-slot array and schedules a first rebind. Setting the profile, directly or
 * through setVariable, sets bit 0x1 in mDirtyFlags and requests a rebind, while invalidateAll sets
 * bit 0x2. executeBindings then takes and clears those flags under the object lock, reads the
 * profile and writes the nickname, birthday, size, weight and the gender and smoker radio states
 * into the views. Size, weight and birthday fall back to string resources when the value is zero
 * or null.
 */
package com.jalrotor.android.blo.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrotor.android.blo.BR;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Profile;

import java.util.Date;

public class ContentProfileBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final TextView profileBirthday;
    @NonNull
    public final RadioButton profileGenderFemale;
    @NonNull
    public final RadioButton profileGenderMale;
    @NonNull
    public final EditText profileNickname;
    @NonNull
    public final RadioButton profileNonSmoker;
    @NonNull
    public final Button profileSave;
    @NonNull
    public final TextView profileSize;
    @NonNull
    public final RadioButton profileSmoker;
    @NonNull
    public final Spinner profileSportFrequency;
    @NonNull
    public final TextView profileWeight;
    @NonNull
    private final LinearLayout mboundView0;
    /**
     * Written outside the lock, and executeBindings reads whatever value is current when it runs,
     * so two calls to setProfile before a rebind bind only the second profile.
     */
    @Nullable
    private Profile mProfile;
    /**
     * Bit 0x1 means the profile changed and 0x2 means a full invalidation. Inside
     * executeBindings's local copy only, 0x4/0x8 record a non-null/null birthday, 0x10/0x20 a
     * non-zero/zero weight and 0x40/0x80 a non-zero/zero size.
     */
    private long mDirtyFlags;

    public ContentProfileBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        // All bits set, so the binding reports pending work from the start; invalidateAll at the
        // end of the constructor narrows this to 0x2.
        this.mDirtyFlags = -1L;
        // Slot 0 holds the root and slots 1 to 8 the tagged views, while slots 9 and 10 hold the
        // spinner and save button found through sViewsWithIds. The count 11 covers indexes 0 to
        // 10.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 11, ContentProfileBinding.sIncludes, ContentProfileBinding.sViewsWithIds);
        this.mboundView0 = (LinearLayout) bindings[0];
        // Each tagged view has its tag cleared once mapped; the spinner and save button are found
        // by id instead and are not touched.
        this.mboundView0.setTag(null);
        this.profileBirthday = (TextView) bindings[4];
        this.profileBirthday.setTag(null);
        this.profileGenderFemale = (RadioButton) bindings[2];
        this.profileGenderFemale.setTag(null);
        this.profileGenderMale = (RadioButton) bindings[3];
        this.profileGenderMale.setTag(null);
        this.profileNickname = (EditText) bindings[1];
        this.profileNickname.setTag(null);
        this.profileNonSmoker = (RadioButton) bindings[5];
        this.profileNonSmoker.setTag(null);
        this.profileSave = (Button) bindings[10];
        this.profileSize = (TextView) bindings[8];
        this.profileSize.setTag(null);
        this.profileSmoker = (RadioButton) bindings[6];
        this.profileSmoker.setTag(null);
        this.profileSportFrequency = (Spinner) bindings[9];
        this.profileWeight = (TextView) bindings[7];
        this.profileWeight.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs the flags: 0x2 alone is enough, because every check in
            // executeBindings tests 0x3.
            this.mDirtyFlags = 2L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true from construction until executeBindings takes and clears the flags.
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        // Any id other than profile returns false, so the caller knows this layout has no such
        // variable.
        if (BR.profile == variableId) {
            this.setProfile((Profile) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setProfile(@Nullable final Profile profile) {
        this.mProfile = profile;
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
        }
        // Listeners hear about the profile property before the rebind is requested.
        this.notifyPropertyChanged(BR.profile);
        super.requestRebind();
    }

    @Nullable
    public Profile getProfile() {
        return this.mProfile;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // No observable fields are tracked, so changes made inside a Profile object never trigger
        // a rebind. Only setProfile and invalidateAll do.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0L;
        Date birthday = null;
        int size = 0;
        String weightString = null;
        String birthdayString = null;
        String nickname = null;
        String weightText = null;
        boolean male = false;
        boolean female = false;
        boolean birthdayZero = false;
        String sizeString = null;
        int weight = 0;
        boolean smoker = false;
        boolean nonSmoker = false;
        boolean weightZero = false;
        String sizeText = null;
        String birthdayText = null;
        boolean sizeZero = false;
        // Taking and clearing the flags in one locked step means a setProfile arriving during the
        // view updates sets 0x1 again and gets its own rebind instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        Profile profile = this.mProfile;
        // With a null profile the defaults stay: size and weight 0, birthday null, male and smoker
        // false. Every text then falls back to its resource, and the female and non-smoker buttons
        // end up checked.
        if ((dirtyFlags & 0x3L) != 0x0L) {
            if (profile != null) {
                nickname = profile.getNickname();
                size = profile.getSize();
                male = profile.isMale();
                smoker = profile.isSmoker();
                birthday = profile.getBirthday();
                weight = profile.getWeight();
            }
            sizeZero = (size == 0);
            female = !male;
            nonSmoker = !smoker;
            birthdayZero = (birthday == null);
            weightZero = (weight == 0);
            // Each null-or-zero test is stored as a bit in the local dirtyFlags, so the string
            // getters below run only for values that will be shown.
            if ((dirtyFlags & 0x3L) != 0x0L) {
                if (sizeZero) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0x0L) {
                if (birthdayZero) {
                    dirtyFlags |= 0x8L;
                } else {
                    dirtyFlags |= 0x4L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0x0L) {
                if (weightZero) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
        }
        // Weight 72 sets 0x10, so getWeightString is called; weight 0 sets 0x20, and the getter is
        // skipped.
        if ((dirtyFlags & 0x10L) != 0x0L && profile != null) {
            weightString = profile.getWeightString();
        }
        if ((dirtyFlags & 0x4L) != 0x0L && profile != null) {
            birthdayString = profile.getBirthdayString();
        }
        if ((dirtyFlags & 0x40L) != 0x0L && profile != null) {
            sizeString = profile.getSizeString();
        }
        // A zero size or weight or a null birthday shows a string resource in place of the
        // profile's formatted text.
        if ((dirtyFlags & 0x3L) != 0x0L) {
            if (birthdayZero) {
                birthdayText = this.profileBirthday.getResources().getString(R.string.undefined);
            } else {
                birthdayText = birthdayString;
            }
            if (weightZero) {
                weightText = this.profileWeight.getResources().getString(R.string.profile_weight);
            } else {
                weightText = weightString;
            }
            if (sizeZero) {
                sizeText = this.profileSize.getResources().getString(R.string.profile_size);
            } else {
                sizeText = sizeString;
            }
        }
        // Views are written only after a profile change or a full invalidation. The sport
        // frequency spinner and save button are never bound here.
        if ((dirtyFlags & 0x3L) != 0x0L) {
            TextViewBindingAdapter.setText(this.profileBirthday, birthdayText);
            CompoundButtonBindingAdapter.setChecked(this.profileGenderFemale, female);
            CompoundButtonBindingAdapter.setChecked(this.profileGenderMale, male);
            TextViewBindingAdapter.setText(this.profileNickname, nickname);
            CompoundButtonBindingAdapter.setChecked(this.profileNonSmoker, nonSmoker);
            TextViewBindingAdapter.setText(this.profileSize, sizeText);
            CompoundButtonBindingAdapter.setChecked(this.profileSmoker, smoker);
            TextViewBindingAdapter.setText(this.profileWeight, weightText);
        }
    }

    @NonNull
    public static ContentProfileBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
        // Uses the default DataBindingComponent held by DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ContentProfileBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout, optionally attaching it to root, and returns the
        // binding for it.
        return DataBindingUtil.inflate(inflater, R.layout.content_profile, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ContentProfileBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ContentProfileBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final DataBindingComponent bindingComponent) {
        // Inflates without a parent, then goes through bind so the root's tag is checked.
        return bind(inflater.inflate(R.layout.content_profile, null, false), bindingComponent);
    }

    @NonNull
    public static ContentProfileBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ContentProfileBinding bind(@NonNull final View view, @Nullable final DataBindingComponent bindingComponent) {
        // Only a root tagged with the content_profile layout is accepted; any other tag, or a null
        // tag, throws.
        if (!"layout/content_profile_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ContentProfileBinding(bindingComponent, view);
    }

    static {
        sIncludes = null;
        // Views with ids but no bound values, each at a fixed slot in the bindings array.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.profile_sport_frequency, 9);
        ContentProfileBinding.sViewsWithIds.put(R.id.profile_save, 10);
    }
}
