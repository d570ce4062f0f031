package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import co.in.midarix.tps.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Platform date picker shown in a dialog fragment. It opens on the given date ("dd MMM yyyy" or
 * "yyyy-MM-dd"; null or unreadable = today) and hands the picked date to the callback. The public
 * fields are set by the caller before show(): minDate / maxDate in ms (0 = no bound; maxDate -1 =
 * no later than today), maxDateString as "dd MMM yyyy", and isShowClearButton, which adds a
 * "Clear" button that calls the callback with year, month and day all 0 (= no date chosen).
 */
public class DatePickerDialogFragment extends DialogFragment {

    private static final String ARG_DATE = "ARG_DATE";

    public boolean isShowClearButton;
    public long minDate;
    public long maxDate;
    public String maxDateString;

    private DatePickerDialog.OnDateSetListener mCallBack;

    public static DatePickerDialogFragment newInstance(String date) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallBack(DatePickerDialog.OnDateSetListener callBack) {
        mCallBack = callBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        String date = getArguments() != null ? getArguments().getString(ARG_DATE) : null;
        Date initialDate = parseDate(date);
        if (initialDate != null) {
            calendar.setTime(initialDate);
        }

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), mCallBack,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        if (minDate > 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }

        if (maxDate == -1) {
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        } else if (maxDate > 0) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }

        if (!TextUtils.isEmpty(maxDateString)) {
            Date lastDate = parseDate(maxDateString);
            if (lastDate != null) {
                dialog.getDatePicker().setMaxDate(lastDate.getTime());
            }
        }

        if (isShowClearButton) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (mCallBack != null) {
                        mCallBack.onDateSet(dialog.getDatePicker(), 0, 0, 0);
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Reads "dd MMM yyyy" first, then "yyyy-MM-dd" (unpadded parts such as "2024-3-5" too);
     * returns null for null, empty or unreadable text.
     */
    private Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        String[] formats = {"dd MMM yyyy", "yyyy-MM-dd"};
        for (String format : formats) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            dateFormat.setLenient(false);
            try {
                return dateFormat.parse(date.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
