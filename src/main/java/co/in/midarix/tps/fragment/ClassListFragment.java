/*
 * Shows the classes a teacher or school admin may open and hands the chosen class on to
 * HomeActivity. Creating the view loads the class list and the school menu from the server.
 * Teachers pick from a sorted list of classes, while admins pick a class and a section from two
 * spinners and press Go. Choosing a class queues loads of that class's students (and, for
 * non-admins, its subjects), stores the teacher and class on the shared session, then starts
 * HomeActivity and finishes the current activity. A second panel appears only when the menu has a
 * leave-management entry, and it opens LeaveManagementFragment.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.adapter.ClassListAdapter;
import co.in.midarix.tps.adapter.OtherActivityListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ClassListFragment extends BaseFragment {

	public static final String ARG_IS_SWITCHING = "ARG_IS_SWITCHING";

	/**
	 * Bundle key for the Serializable Teacher; onCreate reads it back into mTeacher.
	 */
	private static final String ARG_TEACHER = "ARG_TEACHER";

	private RelativeLayout mLayoutOther;
	private Spinner mSpinnerClass, mSpinnerSection;

	private SwipeRefreshLayout mSwipeRefreshLayoutClass, mSwipeRefreshLayoutOther;

	private Context mContext;
	private ClassListAdapter mAdapterClass;
	private OtherActivityListAdapter mAdapterOther;

	private Teacher mTeacher;

	/**
	 * Null until the first class response arrives. The teacher list passes its click position
	 * straight in as an index here, and the admin spinners and Go button search it by name.
	 */
	private List<SchoolClass> mClassListItems;
	private List<MenuItem> mItemsOther;

	/**
	 * mListAllClasses holds the distinct class names for the admin class spinner;
	 * mListClassSections holds the distinct sections of the selected class and is rebuilt on each
	 * class selection.
	 */
	private List<String> mListAllClasses, mListClassSections;

	/**
	 * Set by the spinner listeners and read by the Go button; both stay null until something is
	 * selected.
	 */
	private String mSelectedClassName;
	private String mSelectedSectionName;

	/**
	 * The teacher must be non-null, because onCreateView and the requests call methods on it
	 * without a null check.
	 */
	public static ClassListFragment newInstance(String title, boolean isSwitching, Teacher teacher) {
		ClassListFragment fragment = new ClassListFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putBoolean(ARG_IS_SWITCHING, isSwitching);
		args.putSerializable(ARG_TEACHER, teacher);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mAdapterClass = new ClassListAdapter(mContext);
		mAdapterOther = new OtherActivityListAdapter(mContext);
		mListAllClasses = new ArrayList<>();
		mListClassSections = new ArrayList<>();
		if(getArguments() != null) {
			mTeacher = (Teacher) getArguments().getSerializable(ARG_TEACHER);
		}
		mItemsOther = new ArrayList<>();
		// Needed so that onOptionsItemSelected is called for the toolbar home item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setToolbarTitle(getTitle());
		View view = inflater.inflate(R.layout.fragment_class_list, container, false);
		RelativeLayout layoutTeacher = (RelativeLayout) view.findViewById(R.id.layout_class_teacher);
		mSwipeRefreshLayoutClass = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutClass);
		mSwipeRefreshLayoutClass.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getClassesFromServer();
			}
		});
		ListView listViewClass = (ListView) view.findViewById(R.id.listViewClass);
		listViewClass.setAdapter(mAdapterClass);
		listViewClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Relies on mClassListItems being in the same order the adapter shows, which
					// chooseScreen sets up by sorting the list in place before handing it over.
					SchoolClass model = mClassListItems.get(position);
					redirectUser(model);
				}
			});
		RelativeLayout layoutSchoolAdmin = (RelativeLayout) view.findViewById(R.id.layout_class_school_admin);
		mSpinnerClass = (Spinner) view.findViewById(R.id.spinner_class);
		mSpinnerSection = (Spinner) view.findViewById(R.id.spinner_section);
		Button buttonGo = (Button) view.findViewById(R.id.btn_go);

		mSpinnerClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSpinnerSection.setEnabled(true);
				// Sections are found by matching the class name case-insensitively, but duplicates
				// are dropped with a case-sensitive contains. For example, rows (5,B), (5,A),
				// (6,A), (5,B) with class "5" selected give [B, A], which the sort turns into [A,
				// B].
				mListClassSections.clear();
				mSelectedClassName = mListAllClasses.get(position);
				for(SchoolClass schoolClass : mClassListItems) {
					if(schoolClass.getClassName().equalsIgnoreCase(mSelectedClassName) && !mListClassSections.
							contains(schoolClass.getSectionName())) {
						mListClassSections.add(schoolClass.getSectionName());
					}
				}
				Collections.sort(mListClassSections, new Comparator<String>() {
					@Override
					public int compare(String s1, String s2) {
						return s1.compareToIgnoreCase(s2);
					}
				});
				// A new adapter is built on each class change so the section spinner shows only
				// that class's sections.
				ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.
					layout.simple_spinner_dropdown_item, mListClassSections);
				mSpinnerSection.setAdapter(adapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mSpinnerSection.setEnabled(false);
			}
		});

		mSpinnerSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSelectedSectionName = mListClassSections.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mSpinnerSection.setEnabled(false);
			}
		});

		buttonGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns early when a click comes before the class list has loaded.
				if(mClassListItems == null) {
					return;
				}
				SchoolClass selectedClass = null;
				// Takes the first row matching both names, ignoring case. equalsIgnoreCase returns
				// false for null, so until both spinners have a selection nothing matches and the
				// click does nothing.
				for(SchoolClass schoolClass : mClassListItems) {
					if(schoolClass.getClassName().equalsIgnoreCase(mSelectedClassName) && schoolClass.
							getSectionName().equalsIgnoreCase(mSelectedSectionName)) {
						selectedClass = schoolClass;
						break;
					}
				}
				if(selectedClass != null) {
					redirectUser(selectedClass);
				}
			}
		});

		mLayoutOther = (RelativeLayout) view.findViewById(R.id.layout_other);
		mSwipeRefreshLayoutOther = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutOther);
		mSwipeRefreshLayoutOther.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getMenuListFromApi();
			}
		});
		ListView listViewOther = (ListView) view.findViewById(R.id.listViewOther);
		listViewOther.setAdapter(mAdapterOther);
		listViewOther.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The teacher is made the session's current user before the leave screen opens, so
				// that screen sees this teacher.
				PreferenceManager.sharedInstance().getSession().setCurrentUser(mTeacher);
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.fragment_container, LeaveManagementFragment
						.newInstance(mItemsOther.get(position).getName(), 0));
				// The fragment is put on the back stack, so Back returns to this class list.
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		// Admins get the spinner layout and teachers the list layout; getClassesFromServer and
		// chooseScreen make the same branch.
		if(mTeacher.isSchoolAdmin()) {
			layoutTeacher.setVisibility(View.GONE);
			layoutSchoolAdmin.setVisibility(View.VISIBLE);
		} else {
			layoutTeacher.setVisibility(View.VISIBLE);
			layoutSchoolAdmin.setVisibility(View.GONE);
		}
		// Both loads start on each view creation, each with its own non-cancelable progress
		// dialog, so two dialogs can be showing at once.
		getClassesFromServer();
		getMenuListFromApi();
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// The toolbar up arrow behaves the same as the system Back button.
				getActivity().onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the classes, stores them on the teacher and in preferences, then fills whichever
	 * screen chooseScreen picks. Pull-to-refresh calls it again.
	 */
	private void getClassesFromServer() {
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(getString(R.string.please_wait_class_loading));
		pDialog.setCancelable(false);
		pDialog.show();

		String url;
		// Admins get every class, and other teachers only the classes listed for them.
		if(mTeacher.isSchoolAdmin()) {
			url = "https://api.school-portal.example/api/classes";
		} else {
			url = "https://api.school-portal.example/api/classes-list-for-teacher";
		}
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The spinner and dialog are closed before parsing so they go away even if parsing
				// fails.
				mSwipeRefreshLayoutClass.setRefreshing(false);
				pDialog.dismiss();
				try {
					// The "result" value is read as text and parsed by Gson into SchoolClass
					// objects. Any exception here or in chooseScreen ends in the catch, which
					// shows the generic error.
					String result = response.getString("result");
					Type listType = new TypeToken<List<SchoolClass>>() {}.getType();
					mClassListItems = new Gson().fromJson(result, listType);

					if(mTeacher != null) {
						mTeacher.setClasses(mClassListItems);
						// Preferences get a new ArrayList, so the in-place sort in chooseScreen
						// does not reorder that list.
						PreferenceManager.sharedInstance().setItemsToClass(new ArrayList<>(mClassListItems));
					}

					chooseScreen();
				} catch (Exception e) {
					Utils.showUnknownError(mContext);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mSwipeRefreshLayoutClass.setRefreshing(false);
				pDialog.dismiss();
				Utils.showNetworkError(mContext, error, true, null);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("x-auth-token", mTeacher.getToken());
				return params;
			}
		};

		// Each attempt gets an initial timeout of 60 seconds, with at most one retry.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1,
			DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		VolleyHelper.getInstance().addToRequestQueue(jsonRequest);
	}

	/**
	 * Saves the raw "result" text for the class's subjects to preferences. redirectUser calls it
	 * only for non-admins.
	 */
	private void getSubjectsForClass(String classId) {
		String url = "https://api.school-portal.example/api/class-subjects-for-teacher/" + classId;

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String result = response.getString("result");
					PreferenceManager.sharedInstance().setSubjects(result);
				} catch (Exception e) {
					Utils.showUnknownError(mContext);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showNetworkError(mContext, error, false, null);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("x-auth-token", mTeacher.getToken());
				return params;
			}
		};

		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyHelper.getInstance().addToRequestQueue(jsonRequest);
	}

	/**
	 * Saves the raw "result" text for the class's students to preferences. It is queued on every
	 * class choice, so the text arrives after the screen has already changed.
	 */
	private void getStudentsForClass(String classId) {
		String url = "https://api.school-portal.example/api/student-for-class/" + classId;

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String result = response.getString("result");
					PreferenceManager.sharedInstance().setClassStudents(result);
				} catch (Exception e) {
					Utils.showUnknownError(mContext);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showNetworkError(mContext, error, false, null);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("x-auth-token", mTeacher.getToken());
				return params;
			}
		};

		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyHelper.getInstance().addToRequestQueue(jsonRequest);
	}

	/**
	 * Loads the school menu for the teacher, or for the session user when there is no teacher, and
	 * shows the leave-management entry if the menu has one.
	 */
	private void getMenuListFromApi() {
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(getString(R.string.please_wait));
		pDialog.setCancelable(false);
		pDialog.show();

		User currentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
		String url = "https://api.school-portal.example/api/school-menus" +
				"?user_id=" + (mTeacher != null ? mTeacher.getId() : currentUser.getId());
		// Only when online, the cached entry for this URL is fully expired so a fresh copy is
		// fetched. When offline, the cache is left as it is.
		if(Utils.isNetworkAvailable(getActivity())) {
			VolleyHelper.getInstance().getRequestQueue().getCache().invalidate(url, true);
		}
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mSwipeRefreshLayoutOther.setRefreshing(false);
				pDialog.dismiss();
				try {
					// Save the list in preferences
					String result = response.getString("result");
					// The raw text is saved before parsing, so it is stored even if a later step
					// throws.
					PreferenceManager.sharedInstance().setHomeMenuItems(result);

					// Parse the list from json and set to adapter
					Type listType = new TypeToken<ArrayList<MenuItem>>() {}.getType();
					List<MenuItem> items = new Gson().fromJson(result, listType);
					// Entries are sorted by ascending sequence, so sequences 3, 1, 2 become 1, 2,
					// 3.
					Collections.sort(items, new Comparator<MenuItem>() {
						@Override
						public int compare(MenuItem lhs, MenuItem rhs) {
							Integer sequence1 = lhs.getSequence();
							Integer sequence2 = rhs.getSequence();
							return sequence1.compareTo(sequence2);
						}
					});
					// The list is cleared on each pass and the loop stops at the first match. For
					// a non-empty menu, it ends holding only the lowest-sequence leave-management
					// item, or nothing.
					for(MenuItem item : items) {
						mItemsOther.clear();
						String slug = item.getSlug();
						if(slug.equalsIgnoreCase("leave-management")) {
							mItemsOther.add(item);
							break;
						}
					}
					if(mItemsOther.size() > 0) {
						mLayoutOther.setVisibility(View.VISIBLE);
						mAdapterOther.setItems(mItemsOther);
					} else {
						mLayoutOther.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Utils.showUnknownError(getActivity());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mSwipeRefreshLayoutOther.setRefreshing(false);
				pDialog.dismiss();
				Utils.showNetworkError(getActivity(), error, false, null);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				Session session = PreferenceManager.sharedInstance().getSession();
				// Uses the teacher's token when there is one, and the session token otherwise.
				params.put("x-auth-token", mTeacher != null ? mTeacher.getToken() :
						session.getUserToken());
				return params;
			}
		};

		// No retry policy is set here, so Volley's default applies.
		VolleyHelper.getInstance().addToRequestQueue(jsonRequest);
	}

	/**
	 * Admins get a class spinner filled with distinct class names in numeric order; teachers get
	 * the full class list sorted by class then section.
	 */
	private void chooseScreen() {
		if(mTeacher.isSchoolAdmin()) {
			for(SchoolClass schoolClass : mClassListItems) {
				// The names list is never cleared, so on refresh the names already there stay and
				// contains keeps repeats out.
				if(!mListAllClasses.contains(schoolClass.getClassName())) {
					mListAllClasses.add(schoolClass.getClassName());
				}
			}
			Collections.sort(mListAllClasses, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					// Class names must parse as integers, or valueOf throws and the caller's catch
					// shows the generic error. Names "10", "2", "9" sort to 2, 9, 10 rather than
					// in text order.
					Integer className1 = Integer.valueOf(s1);
					Integer className2 = Integer.valueOf(s2);
					return className1.compareTo(className2);
				}
			});
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.
				layout.simple_spinner_dropdown_item, mListAllClasses);
			mSpinnerClass.setAdapter(adapter);
		} else {
			Collections.sort(mClassListItems, new Comparator<SchoolClass>() {
				@Override
				public int compare(SchoolClass lhs, SchoolClass rhs) {
					// Class and section are joined and compared as text, so "10A" sorts before
					// "9B".
					String first = lhs.getClassName() + lhs.getSectionName();
					String second = rhs.getClassName() + rhs.getSectionName();
					return first.compareTo(second);
				}
			});
			mAdapterClass.setItems(mClassListItems);
		}
	}

	/**
	 * Fires the loads for the chosen class, then hands over to HomeActivity.
	 */
	private void redirectUser(SchoolClass model) {
		if(!mTeacher.isSchoolAdmin()) {
			getSubjectsForClass(model.getId());
		}
		getStudentsForClass(model.getId());

		// The session is filled before startActivity so HomeActivity starts with this teacher and
		// class set. finish then closes the hosting activity, so Back does not return to it.
		Session session = PreferenceManager.sharedInstance().getSession();
		session.setCurrentUser(mTeacher);
		session.setCurrentClass(model);
		Intent intent = new Intent(mContext, HomeActivity.class);
		startActivity(intent);
		getActivity().finish();
	}
}
