/*
 * Frame layout that shows an image or an icon for a FileItem, with an upload overlay while the
 * item has no URL. setFileItem stores the item, image size and retry budget, then calls
 * updateLayout. updateLayout binds the child views on first use, reads the upload status from
 * FileUploadService, and starts an upload when that status is -1. While the view is attached, two
 * local broadcast receivers watch this item's local id. Progress messages redraw the view; a
 * successful completion copies the server id and path into the held item, and a failed one spends
 * a retry by resetting the status to -1.
 */
package co.in.midarix.tps.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.services.FileUploadService;
import co.in.midarix.tps.utils.Utils;

public class UploadImageView extends FrameLayout {

	ImageView mImageView;
	ProgressBar mProgressBar;
	View mRetryView;
	View mTransparentView;
	View mUploadBtn;
	ProgressBar mUploadProgressBar;

	private FileItem mFileItem;
	private int mImageSize;
	/**
	 * Remaining automatic retries; a failed upload asks for another attempt only while this is
	 * above zero.
	 */
	private int mMaxNumRetries = 0;

	public UploadImageView(Context context) {
		super(context);
	}

	public UploadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UploadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Views are bound once, using mTransparentView as the marker that binding happened; the layout
	 * must contain uploadBtn, since its listener is set without a null check.
	 */
	private void initViewsIfNot() {

		if (mTransparentView == null) {

			mTransparentView = (View) findViewById(R.id.transparentView);
			mUploadProgressBar = (ProgressBar) findViewById(R.id.uploadProgressBar);
			mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
			mImageView = (ImageView) findViewById(R.id.imageView);

			mRetryView = findViewById(R.id.retryView);

			if (mRetryView != null) {

				mRetryView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Context context = getContext();
						if (mFileItem != null && context != null) {
							String url = mFileItem.getUrl(mImageSize);
							Utils.loadImage(mImageView, mProgressBar, mFileItem.localFilePath, url, mRetryView);
						}
					}
				});
			}

			mUploadBtn = findViewById(R.id.uploadBtn);
			mUploadBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Context context = getContext();
					if (mFileItem != null && context != null) {
						long localId = mFileItem.getLocalId();
						// Setting status 0 before uploading makes updateLayout show the progress
						// bar instead of the button and keeps it from starting a second upload.
						FileUploadService.setStatus(localId, 0);
						FileUploadService.uploadFile(getContext(), mFileItem.localFilePath,
								"https://uploads.example/api/recent-upload", localId);
					}
				}
			});
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				mProgressNotificationReceiver, new IntentFilter("FILE_UPLOAD_PROGRESS_NOTIFICATION"));

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				mUploadNotificationReceiver, new IntentFilter("FILE_UPLOAD_SUCCESS_NOTIFICATION"));

		// Receivers registered here are unregistered in onDetachedFromWindow; the redraw picks up
		// any status change made while no receiver was registered.
		updateLayout();
	}

	@Override
	protected void onDetachedFromWindow() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mProgressNotificationReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUploadNotificationReceiver);
		super.onDetachedFromWindow();
	}

	private BroadcastReceiver mUploadNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mFileItem != null) {

				FileItem fileItem = (FileItem) intent.getSerializableExtra("file");

				if (fileItem != null) {
					// Broadcasts for other items are ignored by comparing local ids.
					if (mFileItem.getLocalId() == fileItem.getLocalId()) {
						if (fileItem.status) {
							updateProperties(fileItem);
						} else {
							// With maxNumRetries 2, the first two failures each set status -1, and
							// the updateLayout call below restarts the upload while the item still
							// lacks a URL; later failures leave the status as the service set it.
							if (mMaxNumRetries > 0) {
								mMaxNumRetries--;
								FileUploadService.setStatus(fileItem.getLocalId(), -1);
							}
						}
					}
				}

				updateLayout();
			}
		}
	};

	private BroadcastReceiver mProgressNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mFileItem != null) {
				// Progress broadcasts carry only the local id under "file", not a FileItem.
				long localId = intent.getLongExtra("file", -1);
				if (localId == mFileItem.getLocalId()) {
					updateLayout();
				}
			}
		}
	};

	/**
	 * The held item is changed in place, so whoever passed it to setFileItem also sees the new id
	 * and path.
	 */
	private synchronized void updateProperties(FileItem fileItem) {
		mFileItem.setId(fileItem.getId());
		mFileItem.setPath(fileItem.getPath());
	}

	public synchronized void setFileItem(FileItem fileItem, int imageSize, int maxNumRetries) {
		mFileItem = fileItem;
		mImageSize = imageSize;
		mMaxNumRetries = maxNumRetries;
		updateLayout();
	}

	private void updateLayout() {

		Context context = getContext();
		if (mFileItem == null || context == null) {
			return;
		}

		initViewsIfNot();
		String fileType = mFileItem.getFileType();

		String url;
		if ("images".equalsIgnoreCase(fileType)) {
			url = mFileItem.getUrl(mImageSize);
		} else {
			url = mFileItem.getUrl();
		}

		// Without a URL the overlay covers the content and shows the upload state kept by the
		// service.
		if (url == null) {

			if (mRetryView != null) {
				mRetryView.setVisibility(INVISIBLE);
			}

			mTransparentView.setVisibility(VISIBLE);
			long localId = mFileItem.getLocalId();
			int status = FileUploadService.getStatus(localId);

			// -2 shows the manual upload button, -1 starts a new upload
			if (status == -2) {
				mUploadProgressBar.setVisibility(INVISIBLE);
				mUploadBtn.setVisibility(VISIBLE);
			} else {
				mUploadBtn.setVisibility(INVISIBLE);
				mUploadProgressBar.setVisibility(VISIBLE);

				// Status is set to 0 before the upload so that later redraws, triggered by
				// broadcasts, see an upload in progress and do not start another.
				if (status == -1) {
					FileUploadService.setStatus(localId, 0);

					FileUploadService.uploadFile(context, mFileItem.localFilePath,
							"https://uploads.example/api/recent-upload", localId);
					status = 0;
				}

				// Any status other than -2 is used as the bar's progress, starting from 0 for a
				// just-started upload.
				mUploadProgressBar.setProgress(status);
			}

		} else {
			mTransparentView.setVisibility(INVISIBLE);
			mUploadBtn.setVisibility(INVISIBLE);
			mUploadProgressBar.setVisibility(INVISIBLE);
		}

		// Non-image files, or layouts without the progress bar, show the item's icon resource
		// instead of loading an image.
		if ("images".equalsIgnoreCase(fileType) && mProgressBar != null) {
			Utils.loadImage(mImageView, mProgressBar, mFileItem.localFilePath, url, mRetryView);
		} else {
			mImageView.setImageResource(mFileItem.getIconFromExt());
		}
	}
}
