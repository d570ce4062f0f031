/*
 * Shows a non-cancelable dialog that records microphone audio to a file path given by the caller,
 * as AAC in an MPEG-4 container. Recording starts one second after the view is created. A
 * java.util.Timer then updates the elapsed time once per second from its own thread and posts
 * display updates to the UI thread. Recording ends from the submit button, from onStop, or at the
 * two-minute limit. stopRecording releases the recorder, cancels the timer, reports the path and
 * duration to the listener and dismisses the dialog.
 */
package co.in.midarix.tps.fragment;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AudioRecordingFragment extends DialogFragment {

    /**
     * The limit is 120000 ms and is checked only on timer ticks, so recording stops at the first
     * tick at or past it.
     */
    private final long MAX_DURATION = TimeUnit.MINUTES.toMillis(2);

    /**
     * newInstance sets the path and listener directly on the fields, not through fragment
     * arguments.
     */
    private OnRecordingListener mListener;
    private String mFilePath;
    private Timer mTimer;
    private TextView mDurationView;

    /**
     * Milliseconds recorded so far; timer ticks write it and stopRecording reads it.
     */
    private long mDuration = 0;
    private long mStartTime = 0;

    private static final String LOG_TAG = "AudioRecordTest";
    private MediaRecorder mRecorder = null;

    public interface OnRecordingListener {
        void onRecordingStop(String filePath, long duration);
    }

    public AudioRecordingFragment() {
    }

    public static AudioRecordingFragment newInstance(String filePath, OnRecordingListener listener) {

        AudioRecordingFragment fragment = new AudioRecordingFragment();
        fragment.mFilePath = filePath;
        fragment.mListener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_audio_recording, container, false);
        // Back presses and touches outside cannot dismiss the dialog, so recording ends only
        // through the button, onStop or the time limit.
        setCancelable(false);
        // The title bar has to be removed before the dialog's content is set, because
        // requestFeature must run before then.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mDurationView = view.findViewById(R.id.durationView);

        view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        // Recording starts one second after the view is created.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRecording();
            }
        }, 1000);

        return view;
    }

    @Override
    public void onStop() {
        // Stopping here releases the microphone whenever the dialog stops being visible.
        stopRecording();
        super.onStop();
    }

    private void startRecording() {

        // The delayed start may fire after the fragment has detached, and in that case nothing is
        // recorded.
        if(getContext() == null) {
            return;
        }

        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mFilePath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.prepare();
            mRecorder.start();
            // The start time is taken after start(), so the duration counts only recorded time.
            mStartTime = System.currentTimeMillis();

            String durationStr = Utils.timeInMS(mDuration);
            updateDurationView(durationStr);

            Utils.vibrate(getActivity());

            mTimer = new Timer();
            // The first tick comes one second after start, then one every second.
            mTimer.schedule(new MyTimerTask(), 1000, 1000);

        } catch (Exception e) {
            // Any failure in setup, prepare or start lands here. No timer has been started, so
            // mDuration stays 0 and nothing is reported.
            Log.e(LOG_TAG, "prepare() failed");

            Toast.makeText(getActivity(), getString(R.string.unable_to_record_audio), Toast.LENGTH_LONG).show();
        }
    }

    private void stopRecording() {
        try {
            if (mRecorder != null) {
                // stop() can throw when no valid audio was captured; the catch lets the timer and
                // dialog cleanup below still run.
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "stop failed");
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

        // mDuration is updated only by timer ticks, so a recording stopped before the first tick
        // stays at 0 and is never reported. It is reset once reported, so the onStop that follows
        // the dismissal does not report the same file again.
        if (mDuration >= 1000 && mListener != null) {
            mListener.onRecordingStop(mFilePath, mDuration);
            mDuration = 0;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Utils.vibrate(activity);
            // dismissAllowingStateLoss is used because this can run from onStop, after the
            // fragment's state may already be saved.
            dismissAllowingStateLoss();
        }
    }

    private void updateDurationView(final String timeInMS) {

        // Timer ticks run off the UI thread, so the text update is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDurationView.setText(timeInMS);
            }
        });
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            // Example: a tick about 3 seconds after start sets mDuration near 3000, and that is
            // the duration reported if the recording stops before the next tick.
            mDuration = System.currentTimeMillis() - mStartTime;

            String durationStr = Utils.timeInMS(mDuration);
            updateDurationView(durationStr);

            if(mDuration >= MAX_DURATION) {

                // At the limit, the stop is posted to the UI thread, where the recorder and the
                // dialog belong.
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRecording();
                        }
                    });
                }
            }
        }
    }
}
