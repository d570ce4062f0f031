/*
 * Shows the current user's stored file items in a sectioned grid, lets the user add files from the
 * camera or system pickers, and deletes selected items on the server and in the local database.
 * Adding runs from the options menu through showOptionDialog or addFile, then a permission check,
 * showFile's picker intent, onActivityResult's path extraction, and finally uploadToServer, which
 * records the files and adds them to the adapter's today section. Deleting sends the server ids of
 * the selected items in a PUT request and removes them locally only after it succeeds, or removes
 * them directly when none has a server id. When mMaxFile is non-zero the fragment acts as a picker
 * that returns the selected items to the calling activity. Local broadcasts keep the rows in step
 * with upload progress.
 */
package co.in.midarix.tps.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.ItemOffsetDecoration;
import co.in.midarix.tps.adapter.RecentUploadAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.database.FileDataSource;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.FileUtils;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentUploadFragment extends BaseFragment implements
		RecentUploadAdapter.ApiInteractionListener {

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	public static final String ARG_FILE_TYPE = "file_type";
	public static final String ARG_MAX_FILE = "max_file";

	private static final int PAGE_SIZE = 100;

	/**
	 * Each code is used both for startActivityForResult and for requestPermissions, so a
	 * permission grant can resume the same pick. getFileType maps CAMERA and GALLERY both to
	 * "images".
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_AUDIO = 2;
	private static final int REQUEST_VIDEO = 3;
	private static final int REQUEST_DOC = 4;

	/**
	 * A null value means all types: it offers camera, gallery and document choices in the menu and
	 * is passed as the filter to the database query.
	 */
	private String mFileType = null;
	/**
	 * Zero means browse mode. A positive value turns on selection mode, with the done button and
	 * an "n of max" title.
	 */
	private int mMaxFile = 0;

	private RecentUploadAdapter mAdapter;

	/**
	 * Set just before launching the camera and read in onActivityResult, because the captured
	 * file's location is known only here.
	 */
	private Uri mImageOutputUri;
	private Context mContext;
	private Spinner mSpinner;

	/**
	 * Redraws the whole list for any progress broadcast whose "file" long extra is 0 or more. When
	 * the extra is missing, the default of -1 makes the broadcast ignored.
	 */
	private BroadcastReceiver mProgressNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getLongExtra("file", -1) >= 0
					&& mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Copies the server id and path from the broadcast item into the adapter item with the same
	 * local id, stopping at the first match. The list is redrawn even when the item is missing,
	 * failed or not found.
	 */
	private BroadcastReceiver mUploadNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				FileItem item = (FileItem) intent
						.getSerializableExtra("file");
				if (item != null && item.status) {
					List<FileItem> items = mAdapter.getItems();
					for (FileItem item1 : items) {
						if (item1.getLocalId() == item.getLocalId()) {
							item1.setId(item.getId());
							item1.setPath(item.getPath());
							break;
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	public static RecentUploadFragment newInstance(String title,
			String file_type, int maxFile) {
		// Packs the values into the arguments Bundle so that onCreate can read them again when the
		// fragment is recreated.
		RecentUploadFragment fragment =
				new RecentUploadFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString(ARG_FILE_TYPE, file_type);
		args.putInt(ARG_MAX_FILE, maxFile);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mFileType = getArguments().getString(ARG_FILE_TYPE);
			mMaxFile = getArguments().getInt(ARG_MAX_FILE);
		}
		// Kept for the dialogs, toasts and path lookups that run later in callbacks.
		mContext = getContext();
		if (savedInstanceState != null) {
			mImageOutputUri = savedInstanceState.getParcelable("image_output_uri");
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("image_output_uri", mImageOutputUri);
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so each view registers the receivers once
		// and they stop touching the adapter once the view is gone.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mProgressNotificationReceiver);

		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mUploadNotificationReceiver);

		super.onDestroyView();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recent_upload,
				container, false);
		// Browse mode: no done button, and the spinner container is hidden, though a selection on
		// the spinner still reloads the list from the database.
		if (mMaxFile == 0) {
			rootView.findViewById(R.id.doneBtn).setVisibility(View.GONE);
			rootView.findViewById(R.id.spinnerContainer).setVisibility(
					View.GONE);

			mSpinner = (Spinner) rootView.findViewById(R.id.spinner);
			// The listener is attached in a posted runnable rather than directly, so it is set
			// only after the view has been queued for layout.
			mSpinner.post(new Runnable() {
				@Override
				public void run() {
					mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
							getFileItemsFromDatabase();
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {

						}
					});
				}
			});

		} else {
			rootView.findViewById(R.id.spinnerContainer).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.doneBtn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAdapter.getSelectedCount() > 0) {
								ArrayList<FileItem> selectedItems =
										mAdapter.getSelectedItems();

								// getSelectedItems can return fewer items than getSelectedCount.
								// The gap is reported with a toast, and the shorter list is still
								// returned to the caller.
								if (selectedItems.size() < mAdapter.getSelectedCount()) {
									Toast.makeText(getActivity(),
											getString(R.string.failed_item_not_included),
											Toast.LENGTH_SHORT).show();
								}

								Bundle bundle = new Bundle();
								bundle.putSerializable("files",
										selectedItems);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								getActivity().setResult(Activity.RESULT_OK,
										intent);
								getActivity().finish();
							} else { // zero item is selected
								Utils.showAlertDialog(mContext,
										getString(R.string.app_name),
										getString(mAdapter.getItemCount() == 0
												? R.string.please_add_item_first
												: R.string.select_atleast_one_item));
							}
						}
					});
		}
		rootView.findViewById(R.id.deleteBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAdapter.getSelectedCount() > 0) {
							Utils.showConfirmDialog(
									getActivity(),
									getString(R.string.app_name),
									getString(R.string.delete_alert),
									R.string.yes, R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Passes every item in the adapter. deleteItems itself
											// picks out the selected ones.
											deleteItems(mAdapter.getItems());

										}
									});
						} else { // zero item is selected
							Utils.showAlertDialog(mContext,
									getString(R.string.app_name),
									getString(mAdapter.getItemCount() == 0
											? R.string.please_add_item_first
											: R.string.select_atleast_one_item));
						}
					}
				});

		// Section headers span the full row and files take one cell. With 3 columns, a header gets
		// span 3 and each file gets span 1.
		final int numColumns = getResources().getInteger(R.integer.no_of_columns);

		RecyclerView recyclerView = (RecyclerView) rootView
				.findViewById(R.id.recyclerView);
		GridLayoutManager manager =
				new GridLayoutManager(getContext(), numColumns);
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override public int getSpanSize(int position) {
				return mAdapter.isSectionHeaderPosition(position) ?
						numColumns : 1;
			}
		});
		recyclerView.setLayoutManager(manager);
		recyclerView.addItemDecoration(new ItemOffsetDecoration(getContext(),
				R.dimen.padding_default_half));

		// The adapter outlives the view, for example when returning from the back stack, so the
		// database is queried again only while the adapter is empty.
		if (mAdapter == null) {
			mAdapter = new RecentUploadAdapter(getActivity(), this, mMaxFile,
					numColumns);
		}

		recyclerView.setAdapter(mAdapter);
		if (mAdapter.getItemCount() == 0) {
			getFileItemsFromDatabase();
		}

		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mProgressNotificationReceiver,
						new IntentFilter("FILE_UPLOAD_PROGRESS_NOTIFICATION"));

		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mUploadNotificationReceiver,
						new IntentFilter("FILE_UPLOAD_SUCCESS_NOTIFICATION"));

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_recent_upload, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			// With no type set, the user chooses between camera, image gallery and document
			// picker. With "images", only camera and gallery are offered. Other known types open
			// their picker directly, and an unknown type does nothing but still consumes the menu
			// event.
			if (mFileType == null) {
				showOptionDialog(new CharSequence[] {
						getString(R.string.image_camera),
						getString(R.string.image_gallery),
						getString(R.string.document_gallery)
				});
			} else if (mFileType.equalsIgnoreCase("images")) {
				showOptionDialog(new CharSequence[] {
						getString(R.string.image_camera),
						getString(R.string.image_gallery),
				});
			} else if (mFileType.equalsIgnoreCase("audio")) {
				addFile(REQUEST_AUDIO);
			} else if (mFileType.equalsIgnoreCase("video")) {
				addFile(REQUEST_VIDEO);
			} else if (mFileType.equalsIgnoreCase("doc")) {
				addFile(REQUEST_DOC);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens dialog let user select image from gallery or camera
	 */
	protected void showOptionDialog(final CharSequence[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.select));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The choice is matched by its label text, so only the labels present in items can
				// lead to a request.
				if (items[item].equals(getString(R.string.image_camera))) {
					addFile(REQUEST_CAMERA);
				} else if (items[item].equals(
						getString(R.string.image_gallery))) {
					addFile(REQUEST_GALLERY);
				} else if (items[item].equals(
						getString(R.string.video_gallery))) {
					addFile(REQUEST_VIDEO);
				} else if (items[item].equals(
						getString(R.string.audio_gallery))) {
					addFile(REQUEST_AUDIO);
				} else if (items[item].equals(
						getString(R.string.document_gallery))) {
					addFile(REQUEST_DOC);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Adds a file, requesting camera and storage permissions first if needed
	 */
	private void addFile(int requestCode) {
		// Both camera and storage permission are required for every request code, not just for the
		// camera. If either is missing, both are requested with the same code, and
		// onRequestPermissionsResult reopens the picker.
		if (ActivityCompat.checkSelfPermission(getActivity(),
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			requestPermission(requestCode);
		} else {
			showFile(requestCode);
		}
	}

	/**
	 * Opens the camera or a file picker for the given request code
	 */
	private void showFile(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		switch (requestCode) {
			case REQUEST_GALLERY:
				intent.setType("image/*");
				break;
			case REQUEST_AUDIO:
				intent.setType("audio/*");
				break;
			case REQUEST_VIDEO:
				intent.setType("video/*");
				break;
			case REQUEST_DOC:
				// From API 19 the document picker accepts any type narrowed by EXTRA_MIME_TYPES to
				// PDF and Office formats. Older versions can pick only PDF.
				if (android.os.Build.VERSION.SDK_INT >= 19) {
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_MIME_TYPES,
							new String[] { "application/pdf",
									"application/msword",
									"application/vnd.openxmlformats" +
											"-officedocument.wordprocessingml" +
											".document",
									"application/vnd.ms-powerpoint",
									"application/vnd.openxmlformats" +
											"-officedocument.presentationml" +
											".presentation",
									"application/vnd.ms-excel",
									"application/vnd.openxmlformats" +
											"-officedocument.spreadsheetml" +
											".sheet" });
				} else {
					intent.setType("application/pdf");
				}
				break;
			// Reached for REQUEST_CAMERA: it creates the target file, stores its Uri and starts
			// the capture. It returns early so no chooser is built. If the file cannot be created,
			// the exception is printed and nothing is launched.
			default:
				try {
					mImageOutputUri = Uri.fromFile(FileUtils.createImageFile());
					Intent intent1 =
							new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent1.putExtra(MediaStore.EXTRA_OUTPUT, mImageOutputUri);
					startActivityForResult(intent1, REQUEST_CAMERA);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
		}

		// Multiple selection is requested from API 18. The extra results arrive as ClipData in
		// onActivityResult.
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		startActivityForResult(Intent.createChooser(intent,
				getString(R.string.select)), requestCode);
	}

	/**
	 * Load FileItems from db & show in grid view
	 */
	public void getFileItemsFromDatabase() {
		// Clears the list before reloading. With no signed-in user or user id, the list stays
		// empty, but the title is still refreshed.
		mAdapter.clear();
		User currentUser = PreferenceManager.sharedInstance().getSession()
				.getCurrentUser();
		if (currentUser != null && currentUser.getId() != null) {
			ArrayList<FileItem> items = FileDataSource.getAllFileItems(
					currentUser.getId(), mFileType);
			mAdapter.addItems(items);
		}
		setToolbarTitle(getTitle());
	}

	@Override
	public void onItemToggle(FileItem item) {
		setToolbarTitle(getTitle());
	}

	/**
	 * Returns Toolbar title for fragment
	 */
	@Nullable
	@Override
	public String getTitle() {
		// In selection mode the title comes from the item_selected format with the selected count
		// and the limit; for example, 2 selected with a limit of 5 formats 2 and 5.
		if (mMaxFile == 0) {
			return super.getTitle();
		} else {
			int selectedCount =
					mAdapter != null ? mAdapter.getSelectedCount() :
							0;
			return String.format(Locale.ENGLISH,
					getString(R.string.item_selected),
					selectedCount, mMaxFile);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored without any message.
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<String> filePaths = new ArrayList<>();
			if (requestCode == REQUEST_CAMERA) {
				// Uses the Uri saved in showFile rather than anything in the result intent.
				filePaths.add(mImageOutputUri.getPath());
				uploadToServer(filePaths, getFileType(requestCode),
						requestCode);
			} else if (android.os.Build.VERSION.SDK_INT >= 19) {
				// Several picked files arrive in ClipData and a single one in getData. Uris that
				// FileUtils cannot turn into a path are dropped, and an empty list makes
				// uploadToServer show nothing.
				ClipData clipData = data.getClipData();
				if (clipData != null) {
					int size = clipData.getItemCount();
					ClipData.Item item;

					for (int i = 0; i < size; i++) {
						item = clipData.getItemAt(i);
						String path = FileUtils.getPath(mContext, item.getUri());

						if (path != null) {
							filePaths.add(path);
						}
					}
				} else {
					String path = FileUtils.getPath(mContext, data.getData());
					if (path != null) {
						filePaths.add(path);
					}
				}
				uploadToServer(filePaths, getFileType(requestCode),
						requestCode);
			} else { // below 19
				String path = FileUtils.getPath(mContext, data.getData());
				if (path != null) {
					filePaths.add(path);
				}
				uploadToServer(filePaths, getFileType(requestCode),
						requestCode);
			}
		}
	}

	/**
	 * Asks for confirmation, then adds the files to database and list
	 *
	 * @param filePaths   selected files list
	 * @param fileType    file type
	 * @param requestCode request code the files were picked with
	 */
	private void uploadToServer(final ArrayList<String> filePaths, final String
			fileType, final int requestCode) {
		// The user may be null. In that case the lookup and the insert receive a null user id.
		final User user =
				PreferenceManager.sharedInstance().getSession().getCurrentUser();
		// With no paths, no confirmation is shown and nothing is stored.
		if (filePaths.size() > 0) {
			Utils.showConfirmDialog(
					getActivity(),
					getString(R.string.app_name),
					getString(R.string.upload_to_server),
					android.R.string.yes,
					android.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String today = getString(R.string.today);

							// For picked files, an item the user already has at the same path gets
							// a new timestamp instead of a duplicate row. Every path, new or
							// existing, is then placed in the adapter's today section.
							for (String filePath : filePaths) {

								FileItem fileItem = null;
								// camera images are always new, so no existing item is looked up
								if (requestCode != REQUEST_CAMERA)
								{
									fileItem = FileDataSource
											.getFileItem(
													user == null ? null : user
															.getId(),
													filePath);

									if (fileItem != null) {
										fileItem.setTimestamp(System.currentTimeMillis());
										FileDataSource.updateTimestampOfFileItem(fileItem);
									}
								}

								if (fileItem == null) {
									fileItem = new FileItem(filePath, fileType);

									FileDataSource.createFileItem(fileItem,
											user == null ? null :
													user.getId());
								}

								mAdapter.addItemInTodaySection(fileItem, today);
							}

							// The list is redrawn once, after all files have been added.
							mAdapter.notifyDataSetChanged();
						}
					});
		}
	}

	/**
	 * Requests camera and storage permissions
	 */
	private void requestPermission(int requestCode) {
		requestPermissions(new String[] {
				Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		// Both results must be granted, in the order requested: camera first, then storage.
		// Anything less shows the permission error and opens no picker.
		if (grantResults.length > 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			showFile(requestCode);
		} else {
			Utils.showAlertDialog(getActivity(), getString(R.string.app_name),
					getString(R.string.error_api_permissions_not_granted));
		}
	}

	/**
	 * Delete all files which are selected on server and in db
	 *
	 * @param items all items of adapter
	 */
	private void deleteItems(final List<FileItem> items) {
		// deleteItems collects every selected item, while jsonArray holds only the ids of items
		// the server knows.
		final List<FileItem> deleteItems = new ArrayList<>();
		JSONObject jsonBody = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			for (FileItem item : items) {
				if (item.isSelected()) { // call api only for selected items
					if (!TextUtils.isEmpty(item.getId())) { // items without id
						// exist only locally
						jsonArray.put(item.getId());
					}
					deleteItems.add(item);
				}
			}
			// When no selected item has a server id, the items are removed locally and no request
			// is sent.
			if (jsonArray.length() == 0) { // only local items are selected
				deleteItemsLocally(items, deleteItems);
				return;
			}
			jsonBody.put("recent_upload_ids", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The dialog cannot be cancelled, which blocks the screen until the request either
		// succeeds or fails.
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(mContext.getString(R.string.please_wait));
		pDialog.setCancelable(false);
		pDialog.show();

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method
				.PUT,
				"https://api.upload-service.example/api/recent-upload/delete", jsonBody,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Success removes all selected items, including those stored only locally.
						// On error nothing is removed and the selection stays.
						pDialog.dismiss();
						// Remove item locally
						deleteItemsLocally(items, deleteItems);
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
				Map<String, String> headers = new HashMap<>();
				// The session token is read each time the request is sent.
				headers.put("x-auth-token", PreferenceManager
						.sharedInstance().getSession()
						.getUserToken());
				return headers;
			}
		};
		VolleyHelper.getInstance().addToRequestQueue(jsonRequest);
	}

	/**
	 * Delete items locally
	 *
	 * @param items       all items of adapter
	 * @param deleteItems local items to delete
	 */
	private void deleteItemsLocally(List<FileItem> items,
	                                List<FileItem> deleteItems) {
		// Removes each item from the given list and gathers its local id as a string, so all rows
		// are deleted from the database in one call.
		int size = deleteItems.size();
		String[] ids = new String[size];
		for (int i = 0; i < size; i++) {
			FileItem item = deleteItems.get(i);
			ids[i] = String.valueOf(item.getLocalId());
			items.remove(item);
		}
		FileDataSource.deleteFileItems(ids);
		if (mAdapter != null) {
			// Removing items can leave a section header with no files below it, so empty sections
			// are cleared afterwards. The title is refreshed because the selected count has
			// changed.
			mAdapter.removeEmptySection();
		}
		setToolbarTitle(getTitle());
	}

	@Override
	public void onItemClick(FileItem item) {
		// Section headers are excluded so that the index passed to the viewer matches its file
		// list. The viewer replaces this fragment and is added to the back stack, so Back returns
		// here.
		List<FileItem> files = mAdapter.getItemsExcludingSection();
		FragmentTransaction tx =
				getActivity().getSupportFragmentManager().beginTransaction();
		Fragment fragment =
				FileViewerFragment.newInstance(files, files.indexOf(item),
						false);
		tx.replace(R.id.fragment_container, fragment);
		tx.addToBackStack(null);
		tx.commit();
	}

	/**
	 * Any code that is not audio, video or doc, including camera and gallery, maps to "images".
	 */
	private String getFileType(int requestCode) {
		String fileType;
		switch (requestCode) {
			case REQUEST_AUDIO:
				fileType = "audio";
				break;
			case REQUEST_VIDEO:
				fileType = "video";
				break;
			case REQUEST_DOC:
				fileType = "doc";
				break;
			default:
				fileType = "images";
		}
		return fileType;
	}
}
