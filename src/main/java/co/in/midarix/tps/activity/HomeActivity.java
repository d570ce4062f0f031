/*
 * Hosts the signed-in home screen, a drawer-driven activity that swaps feature screens into one
 * fragment container. onCreate first checks the stored session and sends the user to login or
 * session selection when a token is missing. If the activity was launched from a notification, it
 * may switch the current student before building the layout, so the screen it opens reads that
 * student. Notification payloads are routed by their level and type into a fragment or a dialog,
 * both on first launch and when a new intent reaches the running activity. Drawer taps go through
 * onMenuClick, and logout waits for a network request before clearing stored data.
 */
package co.in.midarix.tps.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.AlertListFragment;
import co.in.midarix.tps.fragment.AttendanceCalendarFragment;
import co.in.midarix.tps.fragment.AttendanceDashboardListFragment;
import co.in.midarix.tps.fragment.AttendanceListFragment;
import co.in.midarix.tps.fragment.BaseFragment;
import co.in.midarix.tps.fragment.BaseMenuFragment;
import co.in.midarix.tps.fragment.BirthdayWishFragment;
import co.in.midarix.tps.fragment.ChallengeAnswerFragment;
import co.in.midarix.tps.fragment.ChallengeQuestionListFragment;
import co.in.midarix.tps.fragment.DailyDiaryListFragment;
import co.in.midarix.tps.fragment.DailyQuizFragment;
import co.in.midarix.tps.fragment.DailyQuizListFragment;
import co.in.midarix.tps.fragment.DownloadFragment;
import co.in.midarix.tps.fragment.EnquiryForAdminFragment;
import co.in.midarix.tps.fragment.EnquiryListFragment;
import co.in.midarix.tps.fragment.EventDetailEditFragment;
import co.in.midarix.tps.fragment.EventListFragment;
import co.in.midarix.tps.fragment.FeedbackFragment;
import co.in.midarix.tps.fragment.HomeFragment;
import co.in.midarix.tps.fragment.LeaveManagementFragment;
import co.in.midarix.tps.fragment.MonitorListFragment;
import co.in.midarix.tps.fragment.MyClassListFragment;
import co.in.midarix.tps.fragment.NotificationListFragment;
import co.in.midarix.tps.fragment.NotificationSettingFragment;
import co.in.midarix.tps.fragment.OnlineExamListFragment;
import co.in.midarix.tps.fragment.ParentConsentListFragment;
import co.in.midarix.tps.fragment.SchoolCalendarListFragment;
import co.in.midarix.tps.fragment.SelfStudySubjectListFragment;
import co.in.midarix.tps.fragment.StudentDetailFragment;
import co.in.midarix.tps.fragment.SuggestionFragment;
import co.in.midarix.tps.fragment.TimeTableFragment;
import co.in.midarix.tps.fragment.TrackerDriverListFragment;
import co.in.midarix.tps.fragment.TrackerFragment;
import co.in.midarix.tps.fragment.WishListFragment;
import co.in.midarix.tps.model.Driver;
import co.in.midarix.tps.model.Event;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.model.UserRole;
import co.in.midarix.tps.notification.MyFirebaseMessagingService;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the drawer menu's listener, so every menu tap arrives in onMenuClick.
 */
public class HomeActivity extends BaseActivity implements BaseMenuFragment.OnFragmentInteractionListener {
	private Context mContext;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Passed as the third argument of AlertListFragment.newInstance when a teacher confirms an
	 * alert popup; the menu and notification paths pass null there instead.
	 */
	private String ARG_MY_TEACHERS_ALERTS = "ARG_MY_TEACHERS_ALERTS";
	/**
	 * Written by both onMenuClick and the alert dialog's button. Each writer begins and commits
	 * its own transaction, so the field carries nothing between calls.
	 */
	FragmentTransaction ft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		Intent intent = getIntent();

		// These three checks run before setContentView, so an unusable session never inflates the
		// layout. A missing session or auth token goes to login, while a present auth token with
		// no user token goes to session selection.
		Session session = PreferenceManager.sharedInstance().getSession();
		if (session == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}

		if (TextUtils.isEmpty(session.getXAuthToken())) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		if (TextUtils.isEmpty(session.getUserToken())) {
			Intent sessionIntent = new Intent(this, SessionActivity.class);
			startActivity(sessionIntent);
			finish();
			return;
		}

		// The student is switched here, before any fragment is created, so the screen opened
		// further down reads the student the notification is meant for.
		if (intent.hasExtra("notification")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> notification = (HashMap<String, String>) intent.getSerializableExtra("notification");
			if (notification != null) {
				switchUserIfNeeded(notification);
			}
		}

		setContentView(R.layout.activity_home);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Passes 0 for both description resources. On close, the arrow state is resynced from the
		// back stack. Both callbacks invalidate the options menu so it is rebuilt for the new
		// drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(
			this, mDrawerLayout, 0, 0) {

			public void onDrawerClosed(View view) {
				syncActionBarArrowState();
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}

		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		// Only a fresh start chooses the first screen. After recreation the fragment manager
		// restores the container's previous content, and running this again would replace that
		// restored screen.
		if (savedInstanceState == null) {
			if (intent.hasExtra("notification")) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> notification = (HashMap<String, String>) intent.getSerializableExtra("notification");
				if (notification != null) {

					String level = notification.get("level");
					// Level 4 is never routed to a feature screen: home is shown and the message
					// appears as a popup on top. Any other level, including a missing one that
					// falls back to the default 0, goes to onNotificationClick.
					if (Utils.parseInt(level, 0) == MyFirebaseMessagingService.LEVEL_TEACHER) {
						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						HomeFragment fr = new HomeFragment();
						fragmentTransaction.replace(R.id.fragment_container, fr);
						fragmentTransaction.commit();

						showTeacherNotificationPopup(notification);
					} else {
						onNotificationClick(notification);
					}
				}
			} else {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				HomeFragment fr = new HomeFragment();
				fragmentTransaction.replace(R.id.fragment_container, fr);
				fragmentTransaction.commit();
			}
		}
	}

	/**
	 * Posts the dialog 100 ms later on the main thread instead of showing it in the middle of
	 * onCreate, and skips it if the activity is finishing by then. An "alerts" type uses this
	 * activity's showAlertDialog, whose OK button can open the teacher alert list; any other type
	 * uses the plain Utils dialog.
	 */
	private void showTeacherNotificationPopup(final HashMap<String, String> notification) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					String type = notification.get("type");
					if ("alerts".equalsIgnoreCase(type)) {
						showAlertDialog(HomeActivity.this, notification.get("title"), notification.get("body"));
					} else {
						Utils.showAlertDialog(HomeActivity.this, notification.get("title"), notification.get("body"));
					}
				}
			}
		}, 100);
	}

	/**
	 * Decides whether a payload targets the stored user, and only a Student can ever match. Level
	 * 1 compares the user id, level 2 the student's class id, and level 3 the school id, all
	 * ignoring case. Any other level, a non-Student user or no stored user gives false. Example:
	 * level "2" with class_id "7A" is true for a student whose class id is "7a".
	 */
	private boolean isNotificationBelongsToCurrentUser(HashMap<String, String> notification) {
		User user = PreferenceManager.sharedInstance().getUser();
		if (user == null) {
			return false;
		}

		String level = notification.get("level");
		switch (Utils.parseInt(level, 0)) {
			case MyFirebaseMessagingService.LEVEL_STUDENT:
				if (user instanceof Student) {
					String userId = notification.get("user_id");
					if (user.getId().equalsIgnoreCase(userId)) {
						return true;
					}
				} else {
					return false;
				}
				break;

			case MyFirebaseMessagingService.LEVEL_CLASS:
				if (user instanceof Student) {
					String classId = notification.get("class_id");
					if (((Student) user).getClassId().equalsIgnoreCase(classId)) {
						return true;
					}
				} else {
					return false;
				}
				break;

			case MyFirebaseMessagingService.LEVEL_SCHOOL:
				if (user instanceof Student) {
					String schoolId = notification.get("school_id");
					if (user.getSchoolId().equalsIgnoreCase(schoolId)) {
						return true;
					}
				} else {
					return false;
				}
				break;
		}

		return false;
	}

	/**
	 * Runs only when the payload is not for the current user. It walks the role's students and
	 * makes the first one whose id, class or school matches the level's key, and who has a
	 * non-empty token, the current user. A missing session, auth token, role or student list
	 * returns with nothing changed. Levels other than 1 to 3, or no matching student, also leave
	 * the current user as it was.
	 */
	private void switchUserIfNeeded(HashMap<String, String> notification) {
		List<Student> students;

		String level = notification.get("level");
		int levelValue = Utils.parseInt(level, 0);
		switch (levelValue) {
			case MyFirebaseMessagingService.LEVEL_STUDENT:
				String userId = notification.get("user_id");
				if (!isNotificationBelongsToCurrentUser(notification)) {
					Session session = PreferenceManager.sharedInstance().getSession();
					if (session == null) {
						return;
					}
					if (TextUtils.isEmpty(session.getXAuthToken())) {
						return;
					}
					UserRole roleObj = session.getUserRole();
					if (roleObj == null) {
						return;
					}

					students = roleObj.getStudents();
					if (students == null) {
						return;
					}

					for (Student student : students) {
						// A student with an empty token is never chosen, even when the id matches;
						// the break stops at the first student that passes both tests.
						if (student.getId().equalsIgnoreCase(userId) && !TextUtils.isEmpty(student.getToken())) {
							session.setCurrentUser(student);
							break;
						}
					}
				}
				break;

			case MyFirebaseMessagingService.LEVEL_CLASS:
				String classId = notification.get("class_id");
				if (!isNotificationBelongsToCurrentUser(notification)) {
					Session session = PreferenceManager.sharedInstance().getSession();
					if (session == null) {
						return;
					}
					if (TextUtils.isEmpty(session.getXAuthToken())) {
						return;
					}

					UserRole roleObj = session.getUserRole();
					if (roleObj == null) {
						return;
					}

					students = roleObj.getStudents();
					if (students == null) {
						return;
					}

					for (Student student : students) {
						// With several children in the same class, the earliest in the role's list
						// wins.
						if (student.getClassId().equalsIgnoreCase(classId)
							&& !TextUtils.isEmpty(student.getToken())) {
							session.setCurrentUser(student);
							break;
						}
					}
				}
				break;

			case MyFirebaseMessagingService.LEVEL_SCHOOL:
				String schoolId = notification.get("school_id");
				if (!isNotificationBelongsToCurrentUser(notification)) {
					Session session = PreferenceManager.sharedInstance().getSession();
					if (session == null) {
						return;
					}
					if (TextUtils.isEmpty(session.getXAuthToken())) {
						return;
					}
					UserRole roleObj = session.getUserRole();
					if (roleObj == null) {
						return;
					}

					students = roleObj.getStudents();
					if (students == null) {
						return;
					}

					for (Student student : students) {
						if (student.getSchoolId().equalsIgnoreCase(schoolId)
							&& !TextUtils.isEmpty(student.getToken())) {
							session.setCurrentUser(student);
							break;
						}
					}
				}
				break;
		}
	}

	/**
	 * Maps the notification type to one screen and uses tab_name as its title. The screen replaces
	 * the container without a back stack entry. An unknown type, or an admin birthday wish, leaves
	 * fragment null and falls through to the else branch.
	 */
	private void onNotificationClick(HashMap<String, String> notification) {
		// handle notification click
		String type = notification.get("type");
		// A missing or empty type returns at once, after placing home if the container is empty.
		if (TextUtils.isEmpty(type)) {
			if (getLastFragment() == null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, new HomeFragment());
				fragmentTransaction.commit();
			}
			return;
		}
		String title = notification.get("tab_name");

		BaseFragment fragment = null;

		switch (type) {
			case "attendance":
				fragment = AttendanceCalendarFragment.newInstance(title);
				break;

			case "daily-diary":
				fragment = DailyDiaryListFragment.newInstance(title);
				break;

			case "parent-consent":
				fragment = ParentConsentListFragment.newInstance(title, false);
				break;

			case "alerts":
				fragment = AlertListFragment.newInstance(title, false, null);
				break;

			case "online-exam":
				fragment = OnlineExamListFragment.newInstance(title, false);
				break;

			case "daily-quiz":
				fragment = DailyQuizFragment.newInstance(title);
				break;

			case "event":
			case "news":
				String eventId = notification.get("action_id");
				String description = notification.get("body");
				// Only the action id and the body are taken from the payload. The event built from
				// them is opened in the detail screen together with the notification type, "event"
				// or "news".
				Event eventObj = new Event(eventId, description);
				fragment = EventDetailEditFragment.newInstance(eventObj.getTitle(), eventObj, type, false);
				break;

			case "birthday_wish":
				// wishes sent by the admin are shown as a popup below
				String isAdmin = notification.get("is_sent_by_admin");
				// Only wishes not sent by the admin open the wish list. Admin wishes leave
				// fragment null and are shown by the bottom sheet further down.
				if (!"true".equalsIgnoreCase(isAdmin)) {
					fragment = WishListFragment.newInstance(getString(R.string.action_wish_list));
				}
				break;

			case "birthday":
				fragment = MyClassListFragment.newInstance(title);
				break;

			case "challenge-of-the-day":
				fragment = ChallengeAnswerFragment.newInstance(title);
				break;

			case "track-the-van":
				// show tracker screen if the person is assigned to any driver, if not then show driver list

				Driver trackerDriver = PreferenceManager.sharedInstance().getTrackerDriver();
				// A stored driver with a mobile number opens the tracker; no driver, or an empty
				// number, opens the driver list instead.
				if (trackerDriver == null || TextUtils.isEmpty(trackerDriver.getMobile())) {
					fragment = TrackerDriverListFragment.newInstance(title);
				} else {
					fragment = TrackerFragment.newInstance(title);
				}

				break;

		}
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, fragment);
			fragmentTransaction.commit();
		} else {
			// When getLastFragment returns null, home is placed first so that the sheet below, or
			// the bare outcome, has a screen behind it.
			if (getLastFragment() == null) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				HomeFragment fr = new HomeFragment();
				fragmentTransaction.replace(R.id.fragment_container, fr);
				fragmentTransaction.commit();
			}

			// This check runs for every null fragment, not only for birthday wishes. Any payload
			// with is_sent_by_admin equal to "true", ignoring case, and no matching screen shows
			// the BirthdayWishFragment sheet.
			String isAdmin = notification.get("is_sent_by_admin");
			if ("true".equalsIgnoreCase(isAdmin)) {
				BirthdayWishFragment bottomSheetDialogFragment = BirthdayWishFragment.newInstance(notification);
				bottomSheetDialogFragment.show(getSupportFragmentManager(), "BirthdayWishFragment");
			}
		}
	}

	/**
	 * Handles a notification that reaches the activity while it is already running. Level 4 only
	 * shows the popup over the current screen. For other levels, a payload for the current user is
	 * routed in place. A payload for another user restarts this activity with the same extras, so
	 * that onCreate can switch the student before building any screen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("notification")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> notification = (HashMap<String, String>) intent.getSerializableExtra("notification");
			if (notification != null) {
				String level = notification.get("level");
				if (Utils.parseInt(level, 0) == 4) {
					// show dialog message
					showTeacherNotificationPopup(notification);
				} else {
					if (isNotificationBelongsToCurrentUser(notification)) {
						// Popping inclusively empties the whole back stack, so the routed screen
						// replaces the base instead of sitting on top of older entries.
						getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						onNotificationClick(notification);
					} else {
						// finish runs before the new instance starts, and putExtras copies the
						// notification extra into its intent.
						finish();
						Intent homeIntent = new Intent(this, HomeActivity.class);
						homeIntent.putExtras(intent);
						startActivity(homeIntent);
					}
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing again after restore makes the indicator match the drawer's restored open or
		// closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The toggle consumes the home button only while its drawer indicator is enabled.
		// Otherwise, and for any other item, the base class handles it.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// When the up arrow is shown, an open drawer is closed first; otherwise up behaves exactly
		// like back.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			closeDrawers();
		} else {
			onBackPressed();
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	protected void closeDrawers() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawers();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void syncActionBarArrowState() {
		// The drawer icon shows only while the back stack is empty, and any entry switches it to
		// the up arrow. Example: after a menu screen is pushed the count is 1, so the indicator is
		// disabled.
		mDrawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Back closes an open start drawer first. Only when the drawer is closed does it reach the
		// base class. A null drawer is tolerated.
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onMenuClick(co.in.midarix.tps.model.MenuItem menuItem) {
		closeDrawers();

		if (menuItem.isInternalMenu()) {
			String name = menuItem.getName();
			// logoutUser runs only from the confirm dialog's listener, so choosing no leaves the
			// session untouched.
			if (name.equalsIgnoreCase(getString(R.string.logout))) {
				Utils.showConfirmDialog(mContext, getString(R.string.app_name), getString(R.string.message_confirm_logout), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logoutUser();
					}
				});
			} else if (name.equalsIgnoreCase(getString(R.string.recent_upload))) {
				Intent intent = new Intent(this, RecentUploadActivity.class);
				intent.putExtra("title", getString(R.string.recent_upload));
				startActivity(intent);
			} else if (name.equalsIgnoreCase(getString(R.string.home))) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				// Home clears the whole stack and replaces the base without pushing, so no entry
				// remains and the drawer icon can return.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				HomeFragment fr = new HomeFragment();
				fragmentTransaction.replace(R.id.fragment_container, fr);
				fragmentTransaction.commit();
			} else if (name.equalsIgnoreCase(getString(R.string.add_new_child))) {
				startActivity(new Intent(this, SignUpActivity.class));
			} else if (name.equalsIgnoreCase(getString(R.string.admin_download))) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				DownloadFragment fr = DownloadFragment.newInstance(getString(R.string.admin_download));
				fragmentTransaction.replace(R.id.fragment_container, fr);
				// Download and the notification list are pushed after the stack is cleared, so
				// back returns to the base screen beneath them.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			} else if (name.equalsIgnoreCase(getString(R.string.notification_list))) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				NotificationListFragment fr = NotificationListFragment.newInstance(name);
				fragmentTransaction.replace(R.id.fragment_container, fr);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();

			} else {
				// Any other internal name opens session selection with that name as its type and
				// with ARG_BACK_HOME set, and this activity finishes.
				Intent intent = new Intent(this, SessionActivity.class);
				intent.putExtra("type", menuItem.getName());
				intent.putExtra("ARG_BACK_HOME", true);
				startActivity(intent);
				finish();
			}
		} else {

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// The stack is cleared before the new transaction, so every drawer screen sits exactly
			// one entry above the base.
			ft = fragmentManager.beginTransaction();

			Session session = PreferenceManager.sharedInstance().getSession();
			// The user type read here picks between the teacher, admin and other variants of a
			// screen below.
			User user = session.getCurrentUser();

			// A slug missing from this switch stays at -1, and the second switch then places no
			// screen.
			int currentPosition = -1;
			switch (menuItem.getSlug()) {
				case "attendance":
					currentPosition = 0;
					break;

				case "daily-diary":
					currentPosition = 1;
					break;

				case "parent-consent":
					currentPosition = 2;
					break;

				case "online-exam":
					currentPosition = 3;
					break;

				case "enquiry":
					currentPosition = 4;
					break;

				case "daily-quiz":
					currentPosition = 5;
					break;

				case "event":
					currentPosition = 6;
					break;

				case "news":
					currentPosition = 7;
					break;

				case "alerts":
					currentPosition = 8;
					break;

				case "monitor":
					currentPosition = 9;
					break;

				case "my-class":
					currentPosition = 10;
					break;

				case "feedback":
					currentPosition = 11;
					break;

				case "app-feedback":
					currentPosition = 12;
					break;

				case "notification-settings":
					currentPosition = 13;
					break;

				case "calendar":
					currentPosition = 14;
					break;

				case "time_table":
					currentPosition = 15;
					break;

				case "gallery":
					currentPosition = 16;
					break;

				case "leave-management":
					currentPosition = 17;
					break;

				case "self-study":
					currentPosition = 18;
					break;

				case "challenge-of-the-day":
					currentPosition = 19;
					break;

				case "track-the-van":
					currentPosition = 20;
					break;

			}
			switch (currentPosition) {
				case 0:
					// Teachers who are school admins get the dashboard, other teachers get the
					// list, and everyone else gets the calendar.
					if (user instanceof Teacher) {
						if (((Teacher) user).isSchoolAdmin()) {
							ft.replace(R.id.fragment_container, AttendanceDashboardListFragment.newInstance(menuItem.getName()));
						} else {
							ft.replace(R.id.fragment_container, AttendanceListFragment.newInstance(menuItem.getName()));
						}
					} else {
						ft.replace(R.id.fragment_container, AttendanceCalendarFragment.newInstance(menuItem.getName()));
					}
					break;

				case 1:
					ft.replace(R.id.fragment_container, DailyDiaryListFragment.newInstance(menuItem.getName()));
					break;

				case 2:
					ft.replace(R.id.fragment_container, ParentConsentListFragment.newInstance(menuItem.getName(), false));
					break;

				case 3:
					ft.replace(R.id.fragment_container, OnlineExamListFragment.newInstance(menuItem.getName(), false));
					break;

				case 4:
					if (user instanceof Teacher) {
						if (((Teacher) user).isSchoolAdmin()) {
							ft.replace(R.id.fragment_container, EnquiryForAdminFragment.newInstance(menuItem.getName()));
						} else {
							ft.replace(R.id.fragment_container, EnquiryListFragment.newInstance(menuItem.getName()));
						}
					} else {
						ft.replace(R.id.fragment_container, EnquiryListFragment.newInstance(menuItem.getName()));
					}
					break;

				case 5:
					if (user instanceof Teacher) {
						ft.replace(R.id.fragment_container, DailyQuizListFragment.newInstance(menuItem.getName(), false));
					} else {
						ft.replace(R.id.fragment_container, DailyQuizFragment.newInstance(menuItem.getName()));
					}
					break;

				case 6:
					ft.replace(R.id.fragment_container, EventListFragment.newInstance(menuItem.getName(), "event", false));
					break;

				case 7:
					ft.replace(R.id.fragment_container, EventListFragment.newInstance(menuItem.getName(), "news", false));
					break;

				case 8:
					if (user instanceof Teacher) {
						// Teachers see the student alert list under a fixed resource title instead
						// of the menu name.
						ft.replace(R.id.fragment_container, AlertListFragment.newInstance(getString(R.string.alert_title_student), false, null));
					} else {
						ft.replace(R.id.fragment_container, AlertListFragment.newInstance(menuItem.getName(), false, null));
					}
					break;

				case 9:
					ft.replace(R.id.fragment_container, MonitorListFragment.newInstance(menuItem.getName()));
					break;

				case 10:
					ft.replace(R.id.fragment_container, MyClassListFragment.newInstance(menuItem.getName()));
					break;

				case 11:
					ft.replace(R.id.fragment_container, FeedbackFragment.newInstance(menuItem.getName()));
					break;

				case 12:
					ft.replace(R.id.fragment_container, SuggestionFragment.newInstance(menuItem.getName()));
					break;

				case 13:
					ft.replace(R.id.fragment_container, NotificationSettingFragment.newInstance(menuItem.getName()));
					break;

				case 14:
					ft.replace(R.id.fragment_container, SchoolCalendarListFragment.newInstance(menuItem.getName()));
					break;

				case 15:
					ft.replace(R.id.fragment_container, TimeTableFragment.newInstance(menuItem.getName()));
					break;

				case 16:
					// Gallery is a separate activity. The return skips the push and commit below,
					// so the container keeps whatever the cleared stack left in it.
					Intent intent = new Intent(this, GalleryActivity.class);
					intent.putExtra("title", menuItem.getName());
					startActivity(intent);
					return;

				case 17:
					ft.replace(R.id.fragment_container, LeaveManagementFragment.newInstance(menuItem.getName(), 0));
					break;

				case 18:
					ft.replace(R.id.fragment_container, SelfStudySubjectListFragment.newInstance(menuItem.getName()));

					// Self-study also makes the toolbar's points icon and total visible; the
					// toolbar is looked up from the activity's own layout.
					Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
					View imageView = toolbar.findViewById(R.id.img_points);
					imageView.setVisibility(View.VISIBLE);
					toolbar.findViewById(R.id.txt_total_points).setVisibility(View.VISIBLE);

					break;

				case 19:
					if (user instanceof Teacher) {
						ft.replace(R.id.fragment_container, ChallengeQuestionListFragment.newInstance(menuItem.getName(), false));
					} else {
						ft.replace(R.id.fragment_container, ChallengeAnswerFragment.newInstance(menuItem.getName()));
					}
					break;

				case 20:
					// show tracker screen if the person is assigned to any driver, if not then show driver list

					Driver trackerDriver = PreferenceManager.sharedInstance().getTrackerDriver();
					if (trackerDriver == null || TextUtils.isEmpty(trackerDriver.getMobile())) {
						ft.replace(R.id.fragment_container, TrackerDriverListFragment.newInstance(menuItem.getName()));
					} else {
						ft.replace(R.id.fragment_container, TrackerFragment.newInstance(menuItem.getName()));
					}

					break;

			}
			if (currentPosition == -1) {
				return;
			}
			// Each slug screen becomes a single back stack entry, so one back press returns to the
			// base screen.
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Lets other screens open the child detail screen. It pushes onto the current stack without
	 * clearing it, passing null as the second argument.
	 */
	public void showStudentDetail() {
		closeDrawers();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		StudentDetailFragment fr = StudentDetailFragment.newInstance(getString(R.string.title_child_detail), null);
		fragmentTransaction.replace(R.id.fragment_container, fr);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Sends a DELETE request while a non-cancelable progress dialog is shown. Local logout and the
	 * move to login happen only after a success response. An error dismisses the dialog and
	 * reports it, and the stored session stays as it was.
	 */
	private void logoutUser() {
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(getString(R.string.please_wait));
		pDialog.setCancelable(false);
		pDialog.show();

		final JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, "https://api.schoolapp.example/api/user/logout",
			null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					pDialog.dismiss();
					try {
						// Any exception while clearing data or starting login shows the
						// unknown-error message, and the activity stays open.
						PreferenceManager.sharedInstance().logout();
						Intent intent = new Intent(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					} catch (Exception e) {
						Utils.showUnknownError(mContext);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					pDialog.dismiss();
					Utils.showNetworkError(mContext, error, false, null);
				}
			}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Headers are built when the request is sent, using the session's user token and
				// the current Firebase instance token as the device id.
				Session session = PreferenceManager.sharedInstance().getSession();
				Map<String, String> headers = new HashMap<>();
				headers.put("x-auth-token", session.getUserToken());
				headers.put("Content-Type", "application/json");
				headers.put("device-type", "android");

				String token = FirebaseInstanceId.getInstance().getToken();
				headers.put("device-id", token);

				return headers;
			}
		};
		int socketTimeout = 60000; // 60 seconds
		// Allows one retry with backoff multiplier 1.0. Volley adds the timeout times the
		// multiplier before retrying, so the first attempt waits up to 60 s and the retry up to
		// 120 s before the error listener runs.
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
		request.setRetryPolicy(policy);
		VolleyHelper.getInstance().addToRequestQueue(request);
	}

	/**
	 * Builds a non-cancelable dialog that falls back to the app name when the title is null. Its
	 * OK button, for a teacher, clears the back stack and pushes the teacher alert list with
	 * ARG_MY_TEACHERS_ALERTS; for other users it only closes the dialog.
	 */
	public void showAlertDialog(@NonNull final Context context, String title, String message) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		android.app.AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(title == null
			? context.getString(R.string.app_name) : title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(@NonNull final DialogInterface dialog, final int which) {
				Session session = PreferenceManager.sharedInstance().getSession();
				// The user is read when OK is tapped, not when the dialog is built, so a user
				// switched in between decides the outcome.
				User user = session.getCurrentUser();
				if (user instanceof Teacher) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					ft = fragmentManager.beginTransaction();
					ft.replace(R.id.fragment_container, AlertListFragment.newInstance(context.getString(R.string.alert_title_teacher), false, ARG_MY_TEACHERS_ALERTS));
					ft.addToBackStack(null);
					ft.commit();
				}
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

}
