/*
 * Lets the signed-in user view and edit a profile stored at users/<uid>/profile in Firebase
 * Realtime Database. onCreate reads that node once, and setProfile keeps the result in mProfile,
 * or a blank Profile when the node is missing or the read is cancelled. check then chooses between
 * the editable form (loadContent) and a welcome view whose Next button opens the same form. The
 * birthday, weight and size dialogs and the gender, smoker and sport controls write straight into
 * mProfile, and the dialogs re-run check to enable Save. Save writes mProfile and the account
 * e-mail, then returns to MainActivity.
 */
package com.jalrotor.android.blo.screens.profile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.databinding.ActivityProfileBinding;
import com.jalrotor.android.blo.databinding.ContentProfileBinding;
import com.jalrotor.android.blo.databinding.WelcomeProfileBinding;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.util.BaseActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProfileActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    private ActivityProfileBinding mBinding;
    /**
     * Set only once loadContent has run; the dialog and date callbacks dereference it, so they
     * must only be reachable from the form.
     */
    private ContentProfileBinding mContentBinding;
    private WelcomeProfileBinding mWelcomeBinding;

    // Firebase objects to read and write profile data.
    private DatabaseReference mProfileReference;

    // Profile object to save.
    private Profile mProfile;
    private boolean mProfileExists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStartTrace.setLauncherActivityOnCreateTime(ProfileActivity.class.getName());

        super.onCreate(savedInstanceState);

        // Bind the activity layout.
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_profile);

        // Pop-in Actionbar.
        setSupportActionBar(mBinding.toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called. Up
        // stays hidden until setProfile finds a complete profile.
        getSupportActionBar().setTitle(R.string.profile_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Get the profile data.
        mProfileReference = FirebaseDatabase.getInstance().getReference()
            .child("users")
            .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
            .child("profile");
        // keepSynced makes the client keep this node current in its local cache, so the one-shot
        // read below can be answered from that cache.
        mProfileReference.keepSynced(true);
        ValueEventListener profileListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing node and an existing one both end in setProfile; only the existing one
                // is deserialised into a Profile.
                if (dataSnapshot.exists()) {

                    setProfile(dataSnapshot.getValue(Profile.class));
                }

                else {

                    setProfile(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // A failed or denied read is treated the same as having no profile, so the user
                // lands on the blank-profile path.
                setProfile(null);
            }

        };
        // Stored in BaseActivity's mListeners map, keyed by the reference it listens on.
        mListeners.put(mProfileReference, profileListener);
        // A single-value listener fires once, so later remote changes do not re-run setProfile and
        // rebuild the screen under the user's edits.
        mProfileReference.addListenerForSingleValueEvent(profileListener);
    }

    private void setProfile(Profile profile) {

        if (profile == null) {

            // A fresh Profile gives the form's listeners an object to write into even when nothing
            // was loaded; mProfileExists stays false.
            mProfile = new Profile();
        }

        else {

            mProfile = profile;
            mProfileExists = true;
        }

        // A profile with birthday, weight and size already set goes straight to the form with Up
        // enabled. Any other profile gets the welcome step without Up.
        if (check()) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            loadContent();
        }

        else {

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            loadWelcome();
        }
    }

    /**
     * Each call inflates a new content binding with no parent, wires its listeners, binds mProfile
     * and swaps it into the container. It can run after setProfile and again from the welcome's
     * Next button.
     */
    private void loadContent() {

        mContentBinding = DataBindingUtil.inflate(
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
            R.layout.content_profile, null, false);

        // Save stays disabled until check passes; each confirmed dialog re-evaluates it.
        mContentBinding.profileSave.setEnabled(check());

        // Pick birthday.
        mContentBinding.profileBirthday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showBirthdayDialog();

            }

        });

        // Pick weight.
        mContentBinding.profileWeight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showWeightDialog();

            }

        });

        // Pick size.
        mContentBinding.profileSize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showSizeDialog();

            }

        });

        // Pick gender.
        mContentBinding.profileGenderMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The gender and smoker toggles change mProfile immediately, but nothing reaches
                // the database until Save.
                mProfile.setMale(isChecked);

            }

        });

        // Pick smoker.
        mContentBinding.profileSmoker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mProfile.setSmoker(isChecked);

            }

        });

        // Sport frequency spinner.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
            R.array.profile_sport_frequency_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        mContentBinding.profileSportFrequency.setAdapter(adapter);
        // The stored sportFrequency is used as the spinner position, so it must be a valid index
        // into profile_sport_frequency_array.
        mContentBinding.profileSportFrequency.setSelection(mProfile.getSportFrequency());

        mContentBinding.profileSportFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The selected position itself is saved as the frequency, and onNothingSelected
                // falls back to 0, the first entry.
                mProfile.setSportFrequency(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                mProfile.setSportFrequency(0);
            }
        });

        // Save.
        mContentBinding.profileSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the other fields, the nickname is read from its text field only at save
                // time.
                String nickname = mContentBinding.profileNickname.getText().toString();
                mProfile.setNickname(nickname);

                mProfileReference.setValue(mProfile);
                // The account's e-mail, shown in the home drawer's header, is stored with the profile.
                FirebaseUtils.getEmailReference().setValue(FirebaseAuth.getInstance().getCurrentUser().getEmail());

                // CLEAR_TOP removes any activities above an existing MainActivity in the task, and
                // finish removes this screen too.
                Intent starter = new Intent(getBaseContext(), MainActivity.class);
                starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(starter);
                finish();
            }

        });

        // Binding mProfile fills the form's fields with the loaded or blank values.
        mContentBinding.setProfile(mProfile);

        // Clearing first keeps exactly one child, either welcome or content, in the container.
        mBinding.container.removeAllViews();
        mBinding.container.addView(mContentBinding.getRoot());

    }

    private void loadWelcome() {

        mWelcomeBinding = DataBindingUtil.inflate(
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
            R.layout.welcome_profile, null, false);

        mWelcomeBinding.welcomeProfileNext.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {

                loadContent();
            }
        });

        // The greeting uses the auth account's display name, not the profile nickname, which may
        // not exist yet.
        mWelcomeBinding.setNickname(FirebaseAuth.getInstance()
            .getCurrentUser()
            .getDisplayName());

        mBinding.container.removeAllViews();
        mBinding.container.addView(mWelcomeBinding.getRoot());
    }

    private void showBirthdayDialog() {

        // Calendar.getInstance starts at now, so the picker opens on today when there is no
        // birthday yet.
        Calendar c = Calendar.getInstance();

        // Set the birthday only if it exists.
        if (mProfile.getBirthday() != null) {

            c.setTime(mProfile.getBirthday());
        }

        // This activity is its own OnDateSetListener, so confirming lands in onDateSet.
        // Calendar.MONTH is zero-based, which matches the month the dialog expects.
        DatePickerDialog datePickerDialog =
            new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

        // Remove title.
        datePickerDialog.setTitle("");

        // Cannot set a birthday in the future.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());

        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Starting from now keeps the current time of day; only the date fields are replaced. For
        // example, year 1990, month 4, day 12 gives 12 May 1990 at the current clock time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        mProfile.setBirthday(c.getTime());

        mContentBinding.profileBirthday.setText(mProfile.getBirthdayString());
        // Setting the birthday may complete the three required fields and enable Save.
        mContentBinding.profileSave.setEnabled(check());
    }

    /**
     * Shows a 0–200 kg slider that starts at the saved weight, or at 50 when the weight is still
     * 0. Only the positive button writes the value back.
     */
    public void showWeightDialog() {

        // Inflate the picker view.
        View npView = getLayoutInflater().inflate(R.layout.weight_dialog, null);
        final SeekBar weightPicker = (SeekBar) npView.findViewById(R.id.weight_picker);
        weightPicker.setMax(200);
        weightPicker.setProgress(mProfile.getWeight() == 0 ? 50 : mProfile.getWeight());

        final TextView weightText = (TextView) npView.findViewById(R.id.weight_text);

        weightPicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The label follows the slider by moving to the thumb's left bound. It becomes
                // visible only once dragging starts.
                weightText.setText(String.valueOf(progress) + " kg");
                weightText.setX(weightPicker.getThumb()
                    .getBounds().left);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                weightText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });

        // Create the alert dialog.
        String title = getResources().getString(R.string.profile_weight);

        // When a weight is already saved, the title shows it, as the profile_weight string plus "
        // : " plus getWeightString.
        if (mProfile.getWeight() > 0) {

            title += " : " + mProfile.getWeightString();

        }

        final Dialog weightDialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setView(npView)
            .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    // The slider can reach 0; saving 0 leaves check false, so Save stays disabled.
                    int weight = weightPicker.getProgress();

                    mProfile.setWeight(weight);
                    mContentBinding.profileWeight.setText(mProfile.getWeightString());
                    mContentBinding.profileSave.setEnabled(check());
                }

            })
            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                // Cancel does nothing, leaving mProfile untouched.
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }

            })
            .create();

        weightDialog.show();
    }

    /**
     * Same pattern as the weight dialog: a 0–250 cm slider starting at the saved size, or at 150
     * when none is saved.
     */
    public void showSizeDialog() {

        // Inflate the picker view.
        View npView = getLayoutInflater().inflate(R.layout.size_dialog, null);
        final SeekBar sizePicker = (SeekBar) npView.findViewById(R.id.size_picker);
        sizePicker.setMax(250);
        sizePicker.setProgress(mProfile.getSize() == 0 ? 150 : mProfile.getSize());

        final TextView sizeText = (TextView) npView.findViewById(R.id.size_text);

        sizePicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

                // Split the centimetres into metres and remainder, for example 175 gives 1 and 75,
                // shown as "1m75", and 205 gives 2 and 5, shown as "2m05".
                int meters = progress / 100;
                int centimeters = progress - meters * 100;

                // %02d pads the remainder to two digits, which gives the "05" in "2m05".
                sizeText.setText(String.valueOf(meters) + "m" + String.format(Locale.FRANCE, "%02d", centimeters));
                sizeText.setX(sizePicker.getThumb()
                    .getBounds().left);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

                sizeText.setVisibility(View.VISIBLE);

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }

        });

        // Create the alert dialog.
        String title = getResources().getString(R.string.profile_size);

        // The title carries the saved size only once a size above zero has been set.
        if (mProfile.getSize() > 0) {

            title += " : " + mProfile.getSizeString();
        }

        final Dialog sizeDialog = new AlertDialog.Builder(this)

            .setTitle(title)
            .setView(npView)
            .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Size is stored as raw centimetres from the slider; 0 keeps Save disabled
                    // through check.
                    mProfile.setSize(sizePicker.getProgress());
                    mContentBinding.profileSize.setText(mProfile.getSizeString());
                    mContentBinding.profileSave.setEnabled(check());

                }

            })
            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }

            })
            .create();

        sizeDialog.show();
    }

    /**
     * Only birthday, weight and size are required. Nickname, gender, smoker and sport frequency do
     * not affect whether Save is enabled or which view setProfile shows.
     */
    public boolean check() {

        return mProfile.getBirthday() != null && mProfile.getWeight() > 0 && mProfile.getSize() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up behaves as back. It is only shown after setProfile found a complete profile.
            case android.R.id.home: {

                onBackPressed();
                return true;
            }

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {

        // As in onCreate, the timing mark is taken before super runs.
        AppStartTrace.setLauncherActivityOnResumeTime(ProfileActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime(ProfileActivity.class.getName());
        super.onStart();
    }

}
