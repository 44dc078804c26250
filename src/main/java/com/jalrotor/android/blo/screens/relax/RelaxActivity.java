/*
 * Hosts the relaxation screens. On create it reads every relax type once from the database into a
 * map keyed by database key, and only after that data arrives does it add the list fragment to the
 * container. The list reports a chosen key through onRelaxSelected, which swaps in the session
 * fragment on the back stack. getRelaxTypes hands the same map to fragments. If the data is
 * missing or the read is cancelled, an error goes through Utilities.showClosingError and no
 * fragment is added.
 */
package com.jalrotor.android.blo.screens.relax;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.RelaxType;
import com.jalrotor.android.blo.screens.bluetooth.BluetoothFragment;
import com.jalrotor.android.blo.util.BaseActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class RelaxActivity extends BaseActivity implements BluetoothFragment.Callback, RelaxCallback {

    private FrameLayout mContainerView;

    private DatabaseReference mRelaxTypesReference;
    /**
     * Filled in onDataChange and empty until the single read returns, so a call to getRelaxTypes
     * before then sees no entries.
     */
    private Map<String, RelaxType> mRelaxTypes = new HashMap<>();
    private TextView mTitleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalrotor.android.blo.screens.relax.RelaxActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relax);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContainerView = (FrameLayout) findViewById(R.id.container);

        mRelaxTypesReference = FirebaseUtils.getRelaxTypesReference();
        // The Firebase client keeps this location mirrored locally, so later reads of it,
        // including the list fragment's, can be served from that copy.
        mRelaxTypesReference.keepSynced(true);

        ValueEventListener relaxListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot relaxTypeDS : dataSnapshot.getChildren()) {
                        // Each child becomes one entry, with getValue mapping the child's fields
                        // onto RelaxType; a repeated key would overwrite the earlier entry.
                        mRelaxTypes.put(relaxTypeDS.getKey(), relaxTypeDS.getValue(RelaxType.class));
                    }
                    loadMainFragment();
                } else {
                    Utilities.showClosingError(RelaxActivity.this, R.string.error_loading_relax);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't access relax types");
                Utilities.showClosingError(RelaxActivity.this, R.string.error_loading_relax);
            }
        };
        // Stored in mListeners, inherited from BaseActivity, keyed by the reference it listens on.
        mListeners.put(mRelaxTypesReference, relaxListener);
        // A single-value read fires the listener once with the current data and not for later
        // changes, so mRelaxTypes reflects the state at creation.
        mRelaxTypesReference.addListenerForSingleValueEvent(relaxListener);
    }


    private void loadMainFragment() {
        // After recreation the framework has already restored the list or the session here.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }
        mContainerView.removeAllViews();
        // Added without a back-stack entry, so Back from the list leaves the activity. State loss
        // is allowed because this runs from a database callback, possibly after the screen stopped.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, RelaxFragment.newInstance(), "relax")
                .commitAllowingStateLoss();
    }


    @Override
    public Map<String, RelaxType> getRelaxTypes() {
        // Returns the live map, not a copy, so entries added later are seen through it.
        return mRelaxTypes;
    }


    @Override
    public void onRelaxSelected(String relaxKey) {
        // Replace takes the list out of the container and destroys its view, and the back-stack
        // entry lets Back or Up bring the list back. A plain commit is used because this runs from
        // a click in the list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, RelaxStartedFragment.newInstance(relaxKey), "relaxStarted")
                .addToBackStack("relaxStarted")
                .commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up takes the same path as Back: from a session it pops back to the list, and
                // from the list it leaves the activity.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalrotor.android.blo.screens.relax.RelaxActivity");
        super.onResume();
    }


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalrotor.android.blo.screens.relax.RelaxActivity");
        super.onStart();
    }

}
