/*
 * Runs the main signed-in screen: a navigation drawer, a toolbar toggle and a content area whose
 * fragments call back into the activity for program actions and cached user data. When nobody is
 * signed in it opens the welcome screen at once. Otherwise two one-shot Firebase reads, user
 * details and profile, each set their own flag and call loadFragment, which goes on only once both
 * are done. loadFragment then keeps a lasting listener on the current-program key, which chains
 * reads of that program and its recent sessions into the fields the getters return. Starting,
 * continuing and aborting a program write to the database and update those same cached fields.
 */
package com.jalrotor.android.blo.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.storage.StorageReference;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.help.HelpDialog;
import com.jalrotor.android.blo.help.PerineumDialog;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.ProgramType;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.model.UserDetails;
import com.jalrotor.android.blo.screens.bluetooth.BluetoothFragment;
import com.jalrotor.android.blo.screens.exercise.ExerciseActivity;
import com.jalrotor.android.blo.screens.individual.IndividualActivity;
import com.jalrotor.android.blo.screens.login.WelcomeActivity;
import com.jalrotor.android.blo.screens.profile.ProfileActivity;
import com.jalrotor.android.blo.screens.program.ProgramCallback;
import com.jalrotor.android.blo.screens.program.ProgramDetailsFragment;
import com.jalrotor.android.blo.screens.program.ProgramFragment;
import com.jalrotor.android.blo.screens.program.SessionDetailsFragment;
import com.jalrotor.android.blo.util.BaseActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Plays four listener roles: program callback, Bluetooth fragment callback, drawer menu listener
 * and back-stack listener.
 */
public class MainActivity extends BaseActivity
		implements ProgramCallback, BluetoothFragment.Callback, NavigationView.OnNavigationItemSelectedListener,
		           FragmentManager.OnBackStackChangedListener {

	/**
	 * FIRST_PERINEUM and FIRST_LAUNCH are tested with contains(), so only their presence counts
	 * and the false written under them does not.
	 */
	public static final String FIRST_PERINEUM = "firstPerineum";
	/**
	 * Read as a boolean defaulting to false; it switches the send-log button and the debug menu
	 * title.
	 */
	public static final String DEBUG_MODE     = "debugMode";
	public static final String FIRST_LAUNCH   = "firstLaunch";

	/**
	 * Switched between drawer icon and up arrow by onBackStackChanged.
	 */
	private ActionBarDrawerToggle mToggle;

	private TextView        mNicknameView;
	private TextView        mEmailView;
	private ImageButton     mSendLog;
	private DrawerLayout    mDrawer;
	/**
	 * Stays null when the profile record is missing or its read fails, and loadFragment then signs
	 * the user out.
	 */
	private Profile         mUserProfile;
	private UserDetails     mUserDetails;
	private Program         mCurrentProgram;
	private Session         mCurrentSession;
	private StorageReference mAvatarStorage;
	private ImageView        mAvatarView;
	private ImageView        mPhotoView;
	private String           mCurrentProgramKey;
	private DatabaseReference mUserProfileReference;
	private DatabaseReference mUserDetailsReference;
	private DatabaseReference mCurrentProgramKeyReference;
	private DatabaseReference mCurrentProgramReference;
	private DatabaseReference mLastSessionsReference;
	/**
	 * Always the same list instance: it is cleared and refilled in place, so getLastSessions hands
	 * out a reference that follows later reloads.
	 */
	private List<Session>     mLastSessions       = new ArrayList<>();
	/**
	 * Both flags must be true before loadFragment does any work, so it waits for whichever read
	 * finishes second.
	 */
	private boolean           detailsLoaded       = false;
	private boolean           profileLoaded       = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Reports the launcher create time to Firebase Performance before any other setup.
		AppStartTrace.setLauncherActivityOnCreateTime("com.jalrotor.android.blo.screens.MainActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mSendLog = (ImageButton)findViewById(R.id.send_log);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Lets onBackStackChanged swap the drawer icon for an up arrow whenever fragments are
		// stacked.
		getSupportFragmentManager().addOnBackStackChangedListener(MainActivity.this);

		mDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		mToggle = new ActionBarDrawerToggle(
				this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawer.setDrawerListener(mToggle);
		mToggle.syncState();

		// ActionBarDrawerToggle only calls this listener while the drawer indicator is disabled,
		// so the up arrow shown on sub-levels acts as back.
		mToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		final NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		mNicknameView = (TextView)navigationView.getHeaderView(0).findViewById(R.id.user_nickname);
		mEmailView = (TextView)navigationView.getHeaderView(0).findViewById(R.id.user_email);
		mAvatarView = (ImageView)navigationView.getHeaderView(0).findViewById(R.id.user_avatar);
		mPhotoView = (ImageView)navigationView.getHeaderView(0).findViewById(R.id.user_photo);

		// Kept final so the database listeners below can use it in their log messages.
		final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		// Nobody is signed in, for example after a sign-out: back to the welcome screen.
		if (user == null) {
			startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
			finish();
			return;
		}

		if (user.getPhotoUrl() != null) {
			Glide.with(MainActivity.this)
			     .load(user.getPhotoUrl())
			     .into(mPhotoView);
		}

		// READ USER_DETAILS
		mUserDetailsReference = FirebaseUtils.getUserDetailsReference();
		// keepSynced keeps a local copy of this node synchronized, so later reads can be served
		// from the cache.
		mUserDetailsReference.keepSynced(true);
		ValueEventListener listener = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					Timber.d("user details found for user " + user.getUid() + " " + user.getEmail());
					mUserDetails = dataSnapshot.getValue(UserDetails.class);

					// The avatar value is used as a child path under the storage root; when it is
					// empty the avatar view is left as it is.
					String avatar = mUserDetails.getAvatar();
					if (!TextUtils.isEmpty(avatar)) {
						mAvatarStorage = FirebaseUtils.getStorageReference().child(avatar);
						Glide.with(MainActivity.this).using(new FirebaseImageLoader())
								.load(mAvatarStorage)
						     .into(mAvatarView);
					} else {
						mAvatarStorage = null;
					}
				} else {
					Timber.d("no user details found for user " + user.getUid() + " " + user.getEmail());
					// A user with no details record gets level 1, progress 0 and score 0, and this
					// default is written back at once.
					mUserDetails = new UserDetails();
					mUserDetails.setLevel(1);
					mUserDetails.setLevel_progress(0);
					mUserDetails.setScore(0);
					mUserDetailsReference.setValue(mUserDetails);
				}
				// Set on both success and failure so that a failed read still lets loadFragment
				// proceed.
				detailsLoaded = true;
				loadFragment(savedInstanceState);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Timber.e(databaseError.toException(), "can't load user details");
				detailsLoaded = true;
				loadFragment(savedInstanceState);
			}
		};
		mListeners.put(mUserDetailsReference, listener);
		// A single-value listener fires once, either onDataChange or onCancelled.
		mUserDetailsReference.addListenerForSingleValueEvent(listener);

		// READ USER_PROFILE
		mUserProfileReference = FirebaseUtils.getUserProfileReference();
		mUserProfileReference.keepSynced(true);
		ValueEventListener profileListener = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					Timber.d("user profile found for user " + user.getUid() + " " + user.getEmail());
					mUserProfile = dataSnapshot.getValue(Profile.class);
					// Fills the drawer header with the profile email and nickname.
					mEmailView.setText(mUserProfile.getEmail());
					mNicknameView.setText(mUserProfile.getNickname());
				} else {
					Timber.d("no user profile found for user " + user.getUid() + " " + user.getEmail());
				}
				profileLoaded = true;
				loadFragment(savedInstanceState);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Timber.e(databaseError.toException(), "can't load user profile");
				profileLoaded = true;
				loadFragment(savedInstanceState);
			}
		};
		mListeners.put(mUserProfileReference, profileListener);
		mUserProfileReference.addListenerForSingleValueEvent(profileListener);

		// SHOW HELP ON FIRST LAUNCH
		SharedPreferences preferences = getSharedPreferences("com.jalrotor.android.blo", Context.MODE_PRIVATE);
		// Help shows when the launching intent carries HELP=true or the FIRST_LAUNCH key has never
		// been written; writing it right after means every later launch finds it present.
		boolean first = getIntent().getBooleanExtra("HELP", false) || !preferences.contains(FIRST_LAUNCH);
		preferences.edit().putBoolean(FIRST_LAUNCH, false).commit();

		// In debug mode the menu item is relabelled with the turn-off text and the send-log button
		// is shown.
		boolean debug = preferences.getBoolean(DEBUG_MODE, false);
		if (debug) {
			navigationView.getMenu().findItem(R.id.nav_debug).setTitle(R.string.nav_debug_off);
			mSendLog.setVisibility(View.VISIBLE);
		}
		// Show help dialog on first launch or when requested
		if (first) {
			showHelp();
		}
	}

	/**
	 * Full-screen help dialog without a title that closes through its own click listener.
	 */
	private void showHelp() {
		FragmentManager fm = getSupportFragmentManager();
		final HelpDialog helpDialog = new HelpDialog();
		helpDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoActionBar);
		helpDialog.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpDialog.dismiss();
			}
		});
		helpDialog.show(fm, "fragment_help");
	}

	/**
	 * After the user dismisses this dialog, the program starts at the first level its type lists.
	 */
	private void showPerineum(final ProgramType programType) {
		FragmentManager fm = getSupportFragmentManager();
		final PerineumDialog perineumDialog = new PerineumDialog();
		perineumDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoActionBar);
		perineumDialog.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				perineumDialog.dismiss();
				startNewProgram(programType, programType.getLevels().get(0));
			}
		});
		perineumDialog.show(fm, "fragment_help");
	}

	/**
	 * Called by both startup reads; the first call returns early and the body runs after the
	 * second read completes.
	 */
	private void loadFragment(Bundle savedInstanceState) {
		if (! profileLoaded)
			return;
		if (! detailsLoaded)
			return;

		// Reached when the profile record was missing or its read failed: the session is signed
		// out and the welcome screen takes over.
		if (mUserProfile == null) {
			// UserProfile should not be null at this stage
			FirebaseAuth.getInstance().signOut();
			startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
			finish();
		} else {
			// READ CURRENT_PROGRAM_KEY
			mCurrentProgramKeyReference = FirebaseUtils.getCurrentProgramReference();
			mCurrentProgramKeyReference.keepSynced(true);
			// Unlike the startup reads this listener is lasting, so it fires again whenever the
			// key changes, including writes made by startNewProgram, continueProgram and
			// abortProgram.
			ValueEventListener listener = new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Cached program state is cleared first, so nothing from a previous key
					// survives a change or a missing key.
					mCurrentProgramKey = null;
					mCurrentProgram = null;
					mLastSessions.clear();
					mCurrentSession = null;
					if (dataSnapshot.exists()) {
						mCurrentProgramKey = dataSnapshot.getValue(String.class);
						mCurrentProgramReference = FirebaseUtils.getUserProgramReference(mCurrentProgramKey);
						mCurrentProgramReference.keepSynced(true);

						// READ CURRENT_PROGRAM
						ValueEventListener programListener = new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								if (dataSnapshot.exists()) {
									Timber.e("current program " + mCurrentProgramKey + " found");
									mCurrentProgram = dataSnapshot.getValue(Program.class);
									// The program key is taken from the snapshot key rather than
									// from the stored object.
									mCurrentProgram.setKey(dataSnapshot.getKey());

									// READ LAST SESSIONS
									mLastSessionsReference = FirebaseUtils.getUserProgramSessionsReference(mCurrentProgramKey);
									mLastSessionsReference.keepSynced(true);

									ValueEventListener sessionsListener = new ValueEventListener() {
										@Override
										public void onDataChange(DataSnapshot dataSnapshot) {
											if (dataSnapshot.exists()) {
												Timber.d("last sessions " + mCurrentProgram.getCurrentSession()
														+ "(" + dataSnapshot.getChildrenCount() + ")"
														+ " for program " + mCurrentProgramKey + " found");
												// Every returned session is cached; the one whose
												// key, parsed as a decimal integer, equals the
												// program's current session number also becomes
												// mCurrentSession.
												for (DataSnapshot session : dataSnapshot.getChildren()) {
													mLastSessions.add(session.getValue(Session.class));
													if (Integer.parseInt(session.getKey()) == mCurrentProgram.getCurrentSession()) {
														mCurrentSession = session.getValue(Session.class);
													}
												}
											} else {
												Timber.d("current session " + mCurrentProgram.getCurrentSession()
														+ " for program " + mCurrentProgramKey + " doesn't exists");
											}
											// Broadcast whether or not sessions were found, so
											// listeners can refresh from the getters.
											sendBroadcast(new Intent(CURRENT_PROGRAM_UPDATE));
										}

										@Override
										public void onCancelled(DatabaseError databaseError) {
											Timber.e(databaseError.toException(),
													"can't access current session " + mCurrentProgram.getCurrentSession()
															+ " for program " + mCurrentProgramKey);
										}
									};

									mListeners.put(mLastSessionsReference, sessionsListener);
									// Firebase sorts keys that parse as 32-bit integers
									// numerically, so this fetches up to seven sessions ending at
									// the current one: with current session 12 and keys 0 to 20 it
									// returns keys 6 through 12.
									mLastSessionsReference.orderByKey()
											.endAt("" + mCurrentProgram.getCurrentSession())
											.limitToLast(7)
											.addListenerForSingleValueEvent(sessionsListener);
								} else {
									// No broadcast is sent on this path.
									Timber.e("current program " + mCurrentProgramKey + " doesn't exists");
								}
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
								Timber.e(databaseError.toException(), "can't access current program " + mCurrentProgramKey);
							}
						};
						mListeners.put(mCurrentProgramReference, programListener);
						mCurrentProgramReference.addListenerForSingleValueEvent(programListener);
					} else {
						Timber.e("current program key doesn't exists");
						// With no current program the cached fields stay cleared and the broadcast
						// still goes out.
						sendBroadcast(new Intent(CURRENT_PROGRAM_UPDATE));
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					Timber.e(databaseError.toException(), "can't access current program key");
					sendBroadcast(new Intent(CURRENT_PROGRAM_UPDATE));
				}
			};
			mListeners.put(mCurrentProgramKeyReference, listener);
			// Registered with addValueEventListener, not the single-value form, so later key
			// changes reload the program.
			mCurrentProgramKeyReference.addValueEventListener(listener);

			// A first creation adds the home fragment, and a recreation replaces whatever fragment
			// was restored into the container. This runs inside a database callback that may come
			// after the state is saved, so the commit allows state loss rather than throwing.
			if (savedInstanceState == null) {
				// Create a new Fragment to be placed in the activity layout
				getSupportFragmentManager().beginTransaction()
						.add(R.id.main_content_layout, MainFragment.newInstance(), "home")
						.commitAllowingStateLoss();
			} else {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_content_layout, MainFragment.newInstance(), "home")
						.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Each item closes the drawer afterwards and is reported as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		Timber.d("onNavigationItemSelected : " + item);
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.nav_help) {
			showHelp();
		} else if (id == R.id.nav_logout) {
			FirebaseAuth.getInstance().signOut();
			startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
			finish();
		} else if (id == R.id.nav_exit) {
			finish();
		} else if (id == R.id.nav_debug) {
			SharedPreferences preferences = getSharedPreferences("com.jalrotor.android.blo", Context.MODE_PRIVATE);
			boolean debug = preferences.getBoolean(DEBUG_MODE, false);
			// debug holds the old value: switching from false to true stores true, sets the title
			// to the turn-off text and shows the send-log button.
			preferences.edit().putBoolean(DEBUG_MODE, !debug).commit();
			item.setTitle(debug ? R.string.nav_debug_on : R.string.nav_debug_off);
			mSendLog.setVisibility(debug ? View.GONE : View.VISIBLE);
		} else if (id == R.id.nav_profile) {
			startActivity(new Intent(this, ProfileActivity.class));
		}

		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onBackPressed() {
		// A back press closes an open drawer first and only otherwise goes back.
		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onBackStackChanged() {
		// Any stacked fragment counts as a sub-level, which shows the up arrow in place of the
		// drawer icon.
		boolean subLevel = getSupportFragmentManager().getBackStackEntryCount() > 0;

		Timber.d("onBackStackChanged :" + subLevel);
		if (subLevel) {
			mToggle.setDrawerIndicatorEnabled(false);
			mToggle.syncState();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			mToggle.setDrawerIndicatorEnabled(true);
			mToggle.syncState();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mToggle.syncState();
	}

	/**
	 * The entry is pushed under the name "userPrograms", which abortProgram pops back to.
	 */
	@Override
	public void onProgramsSelected() {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_content_layout, ProgramFragment.newInstance(), "userPrograms")
				.addToBackStack("userPrograms")
				.commit();
	}

	@Override
	public void onProgramSelected(String program_key) {
		Timber.d("Program selected : " + program_key);
		ProgramDetailsFragment detailsFragment = ProgramDetailsFragment.newInstance(program_key);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_content_layout, detailsFragment, "programDetails")
				.addToBackStack("programDetails")
				.commit();
	}

	/**
	 * Passes mCurrentProgramKey as it stands, which is null until the key listener has found a
	 * key.
	 */
	@Override
	public void onCurrentProgramSelected() {
		Timber.d("Current Program selected : " + mCurrentProgramKey);
		ProgramDetailsFragment detailsFragment = ProgramDetailsFragment.newInstance(mCurrentProgramKey);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_content_layout, detailsFragment, "programDetails")
				.addToBackStack("programDetails")
				.commit();
	}

	@Override
	public void onStartFreeProgram() {
		startActivity(new Intent(this, IndividualActivity.class));
	}

	@Override
	public void onStartNewProgram(final ProgramType programType) {
		if (programType.getLevels().size() > 1) {
			// The advised level is 2 when sport frequency is below 2, otherwise 1. When the program
			// type does not offer that level, its first level is pre-checked instead.
			int advisedLevel = 1;
			// mUserProfile is non-null here because loadFragment exits when it is null. Example:
			// sport frequency 1 and levels [1, 3] give advised level 2, which is not offered, so
			// level 1 is checked.
			if (mUserProfile.getSportFrequency() < 2) {
				advisedLevel = 2;
			}
			if (!programType.getLevels().contains(advisedLevel)) {
				advisedLevel = programType.getLevels().get(0);
			}

			LayoutInflater layoutInflater = getLayoutInflater();
			View npView = layoutInflater.inflate(R.layout.new_program_level_dialog, null);

			TextView messageView = (TextView)npView.findViewById(R.id.message);
			messageView.setText(getResources().getString(R.string.program_advised_level));

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			final RadioGroup levelRadio = (RadioGroup)npView.findViewById(R.id.level);
			final String[] levels = getResources().getStringArray(R.array.program_level_array);
			for (int level : programType.getLevels()) {
				RadioButton radioButton = new RadioButton(this);
				// The radio id is the level number itself, so the checked id is the level passed
				// on. Labels are taken at index level - 1, so level 1 uses the first array entry.
				radioButton.setId(level);
				radioButton.setText(levels[level - 1]);

				LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);
				if (advisedLevel == level) {
					radioButton.setChecked(true);
				}
				levelRadio.addView(radioButton, layoutParams);
			}

			alertDialogBuilder.setTitle(getResources().getString(R.string.program_new_level_title))
					.setView(npView)
					.setPositiveButton(getResources().getString(R.string.action_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// One button starts checked because advisedLevel always falls
									// back to an offered level.
									startNewProgram(programType, levelRadio.getCheckedRadioButtonId());
								}
							})
					.setNegativeButton(getResources().getString(R.string.action_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// ignored
								}
							})
					.show();
		} else if ("PType 3".equals(programType.getKey())) {
			SharedPreferences preferences = getSharedPreferences("com.jalrotor.android.blo", Context.MODE_PRIVATE);
			// The dialog appears only while FIRST_PERINEUM has never been stored, so it shows once
			// per stored preferences.
			boolean help = !preferences.contains(FIRST_PERINEUM);
			preferences.edit().putBoolean(FIRST_PERINEUM, false).commit();
			if (help) {
				showPerineum(programType);
			} else {
				startNewProgram(programType, programType.getLevels().get(0));
			}
		} else {
			startNewProgram(programType, programType.getLevels().get(0));
		}
	}

	/**
	 * Reads the template for this type and level, then the template's sessions, then writes a new
	 * user program, makes it current, copies the sessions under it and opens the exercise screen.
	 * Each failure logs and shows an error instead.
	 */
	private void startNewProgram(final ProgramType programType, final int level) {
		DatabaseReference templateReference = FirebaseUtils.getTemplatesReference(programType.getKey()).child(level + "");
		templateReference.keepSynced(true);
		ValueEventListener listener = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					final Program template = dataSnapshot.getValue(Program.class);
					Timber.d("template " + template.getTemplate_key() + " found");
					DatabaseReference sessionsReference = FirebaseUtils.getProgramSessionsReference(template.getTemplate_key());
					sessionsReference.keepSynced(true);
					sessionsReference.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							if (dataSnapshot.exists()) {
								Timber.d("sessions found for template " + template.getTemplate_key());

								DatabaseReference programsReference = FirebaseUtils.getUserProgramsReference();
								programsReference.keepSynced(true);
								// push() makes a unique child key on the device, so the key is
								// known before the value is written.
								mCurrentProgramReference = programsReference.push();
								// The template object itself becomes the new program, stamped with
								// the current date and the pushed key.
								mCurrentProgram = template;
								mCurrentProgram.setStarted_date(new Date());
								mCurrentProgram.setKey(mCurrentProgramReference.getKey());
								mCurrentProgramReference.setValue(mCurrentProgram);

								// Writing the key also triggers the lasting key listener from
								// loadFragment, which reloads this program and its sessions.
								mCurrentProgramKeyReference.setValue(mCurrentProgram.getKey());
								mCurrentProgramKey = mCurrentProgram.getKey();

								DatabaseReference newSessionsReference = FirebaseUtils.getUserProgramSessionsReference(mCurrentProgram.getKey());
								newSessionsReference.keepSynced(true);
								Timber.d("copying " + dataSnapshot.getChildrenCount() + " sessions to program " + mCurrentProgram.getKey());
								// The raw snapshot value is written, so session keys and contents
								// are copied as they are.
								newSessionsReference.setValue(dataSnapshot.getValue());

								// The exercise screen opens without waiting for the writes to be
								// confirmed.
								startActivity(new Intent(MainActivity.this, ExerciseActivity.class));
							} else {
								Timber.e("No session found for template " + template.getTemplate_key());
								Utilities.showError(MainActivity.this, R.string.error_loading_program_not_exists);
							}
						}

						@Override
						public void onCancelled(DatabaseError databaseError) {
							Timber.e(databaseError.toException(), "can't load template sessions " + template.getTemplate_key());
							Utilities.showError(MainActivity.this, R.string.error_loading_program);
						}
					});
				} else {
					Timber.e("template not found " + programType.getKey() + "/" + level);
					Utilities.showError(MainActivity.this, R.string.error_loading_program_not_exists);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Timber.e(databaseError.toException(), "can't load template " + programType.getTitle() + " level " + level);
				Utilities.showError(MainActivity.this, R.string.error_loading_program);
			}
		};
		mListeners.put(templateReference, listener);
		templateReference.addListenerForSingleValueEvent(listener);
	}

	@Override
	public void onSessionSelected(String program_key, String session_key) {
		Timber.d("session selected : " + program_key + " -> " + session_key);
		SessionDetailsFragment detailsFragment = SessionDetailsFragment.newInstance(program_key, session_key);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_content_layout, detailsFragment, "sessionDetails")
				.addToBackStack("sessionDetails")
				.commit();
	}

	@Override
	public void continueProgram(final Program program) {
		if (program != null) {
			if (! program.getKey().equals(mCurrentProgramKey)) {
				mCurrentProgramKeyReference.setValue(program.getKey());
				mCurrentProgramKey = program.getKey();
				mCurrentProgram = program;
			}
			startActivity(new Intent(this, ExerciseActivity.class));
		}
	}

	@Override
	public void abortProgram(final Program program) {
		if (program != null) {
			if (program.getKey().equals(mCurrentProgramKey)) {
				mCurrentProgramKeyReference.removeValue();
				mCurrentProgramKey = null;
			}
			DatabaseReference programReference = FirebaseUtils.getUserProgramReference(program.getKey());
			programReference.keepSynced(true);
			programReference.removeValue();
			DatabaseReference sessionsReference = FirebaseUtils.getUserProgramSessionsReference(program.getKey());
			sessionsReference.keepSynced(true);
			sessionsReference.removeValue();
			// Flag 0 pops the entries above "userPrograms" but keeps that entry, so the program
			// list is shown again.
			getSupportFragmentManager().popBackStackImmediate("userPrograms", 0);
		}
	}

	/**
	 * These getters return the cached fields as they stand, which are null or empty until the
	 * matching reads have finished.
	 */
	@Override
	public Program getCurrentProgram() {
		return mCurrentProgram;
	}

	@Override
	public Session getCurrentSession() {
		return mCurrentSession;
	}

	@Override
	public List<Session> getLastSessions() {
		return mLastSessions;
	}

	@Override
	public UserDetails getUserDetails() {
		return mUserDetails;
	}

	@Override
	public Profile getUserProfile() {
		return mUserProfile;
	}

	@Override
	protected void onResume() {
		// Reports the launcher resume time before the usual resume work.
		AppStartTrace.setLauncherActivityOnResumeTime("com.jalrotor.android.blo.screens.MainActivity");
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Reports the launcher start time before the usual start work.
		AppStartTrace.setLauncherActivityOnStartTime("com.jalrotor.android.blo.screens.MainActivity");
		super.onStart();
	}
}
