/*
 * Robolectric tests that drive the home screen through the online exam screens against a seeded
 * test server, as a teacher or as a parent's student. Screens load asynchronously, so every step
 * taps a view and then polls with waitUntil or waitForFragment until the expected fragment, row
 * count, text or dialog appears, rather than reading the screen at once. The helpers rows, edited,
 * row, confirm and the wait helpers form that polling layer, and exams and start open the list and
 * begin an exam. The get helper checks stored data straight on the server with a teacher token,
 * apart from the app.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.model.OnlineExam;
import co.in.midarix.tps.model.StudentResult;
import co.in.midarix.tps.utils.PreferenceManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OnlineExamTest extends AppTestCase {

    /** Waits until the screen of this type shows a list of exactly count rows (a list's spacer row included). */
    private static ListView rows(HomeActivity home, Class<? extends Fragment> type, final int count) throws Exception {
        // The fragment is found once, but its view is read again on every poll, because the view
        // and its adapter can still be null while the screen loads.
        final Fragment fragment = waitForFragment(home, type);
        waitUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each link is tested for null before use, so an unbuilt screen counts as not
                // ready instead of throwing.
                ListView list = fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.listView);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        // Only reached after the wait succeeded, so the view and list are present here.
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    /** The list once its row shows the edit: the row count alone does not change on an edit. */
    private static ListView edited(final HomeActivity home, final Class<? extends Fragment> type, final int count,
            final int position, final int id, final String expected) throws Exception {
        // Each poll calls rows again and builds a fresh row, so a reloaded adapter's new data is
        // seen and not a stale row view.
        waitUntil(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return expected.equals(text(row(rows(home, type, count), position), id));
            }
        });
        return rows(home, type, count);
    }

    /**
     * A null convertView makes the adapter inflate a new row on every call, so the text reflects
     * the adapter's current item even if nothing is on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /** Presses the positive button of the newest dialog (a confirmation, a message). */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the dialog's action has happened before the caller's
        // next step.
        idle();
    }

    private static void waitForDialog(final String message) throws Exception {
        waitUntil("the message " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the expected message makes a missing dialog, where
                // dialogMessage may give null, read as not yet shown rather than fail.
                return message.equals(dialogMessage());
            }
        });
    }

    private static void waitForText(final View view, final int id, final String regex) throws Exception {
        waitUntil(regex, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.matches needs the whole text to match, so callers write full patterns
                // such as "(?s).*Answered 1", where (?s) lets .* run across line breaks.
                return text(view, id).matches(regex);
            }
        });
    }

    /** The server's answer to a teacher's call, read as a user of the teacher token in the seed. */
    private String get(String path) throws Exception {
        // Bypasses the app and asks the server directly, so a test can see what was stored or
        // scored.
        HttpURLConnection call = (HttpURLConnection) new URL(mServer.url() + path).openConnection();
        call.setRequestProperty("x-auth-token", "tok-tch3");
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so those bodies
        // are read from the error stream instead.
        try (InputStream in = call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()) {
            // The status code is put in front of the body, for example "200 {...}", so one string
            // carries both into the assertion message.
            return call.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Opens the exams from the home grid: the recent list (three exams of 5 A), or its archive (one). */
    private static ListView exams(HomeActivity home, boolean archived) throws Exception {
        // The recent list holds three exams plus the spacer row, hence four rows; the archive
        // holds one exam, hence two.
        openTile(home, "online-exam");
        ListView list = rows(home, OnlineExamListFragment.class, 4);
        if (!archived) {
            return list;
        }
        // The archived view is reached through the options menu and reloads the same fragment
        // type, so the wait below is on the new row count.
        shadowOf(home).clickMenuItem(R.id.action_archived);
        idle();
        return rows(home, OnlineExamListFragment.class, 2);
    }

    /** Taps an exam of the list, waits for the rules screen to offer Start and starts it. */
    private static View start(HomeActivity home, ListView list, int row) throws Exception {
        clickRow(list, row);
        final View rules = waitForFragment(home, RuleFragment.class).getView();
        // The start button is only shown once the rules screen has finished its checks; an exam
        // that may not start keeps it gone, as the later tests assert.
        waitUntil("the start button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rules.findViewById(R.id.btn_start_exam).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(text(rules, R.id.txt_rules).startsWith("1. No calculators\n2. Each question has one right answer"));
        rules.findViewById(R.id.btn_start_exam).performClick();
        idle();
        // Returns the running exam's view, where the question, timer and option views live.
        return waitForFragment(home, OnlineExamFragment.class).getView();
    }

    @Test
    public void teacherCreatesEditsAndDeletesAnExamWithRules() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        ListView list = exams(home, false);
        assertEquals("Maths unit test", ((OnlineExam) list.getAdapter().getItem(0)).getExamName());
        // The owner line shows "You" for the signed-in teacher's exams and the owner's name for
        // others.
        assertEquals("Owner: You", text(row(list, 0), R.id.txt_owner));
        assertEquals("Owner: Anita Sharma", text(row(list, 1), R.id.txt_owner));

        waitForFragment(home, OnlineExamListFragment.class).getView().findViewById(R.id.fab).performClick();
        idle();
        View form = waitForFragment(home, OnlineExamAddEditFragment.class).getView();
        type(form, R.id.et_exam_name, "Maths revision");
        form.findViewById(R.id.txt_exam_start_date).performClick();
        // The date picker is a DialogFragment, so pending transactions must run before it can be
        // found by its tag.
        home.getFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) ((DatePickerDialogFragment) home.getFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add carries into larger fields, so three days after, for example, the 29th of a
        // 30-day month gives the 2nd of the next month, always a valid future date.
        day.add(Calendar.DAY_OF_MONTH, 3);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.txt_exam_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:05 on a 24-hour clock is shown by the form as "2:05 PM".
        time.updateTime(14, 5);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("2:05 PM", text(form, R.id.txt_exam_time));

        // The rules editor starts from the school's default rules; the teacher adds one more.
        form.findViewById(R.id.btn_rules).performClick();
        idle();
        final View rules = waitForFragment(home, RulesAddEditFragment.class).getView();
        waitUntil("the default rules", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rule rows are the school's defaults; the editor fills them in
                // asynchronously, hence the wait.
                return ((ViewGroup) rules.findViewById(R.id.layout_rules)).getChildCount() == 2;
            }
        });
        rules.findViewById(R.id.btn_add_more_rules).performClick();
        // The new rule's field is looked up by the literal view id 2 and not by an R.id constant,
        // so this depends on the ids the editor gives its rule fields.
        type(rules, 2, "Show your working");
        rules.findViewById(R.id.btn_submit).performClick();
        idle();

        form = waitForFragment(home, OnlineExamAddEditFragment.class).getView();
        type(form, R.id.et_exam_duration, "40");
        type(form, R.id.et_total_questions, "5");
        form.findViewById(R.id.btn_submit).performClick();
        // Saving returns to the list, which grows from four rows to five, and the new exam sits at
        // index 3 after the three seeded ones.
        list = rows(home, OnlineExamListFragment.class, 5);
        OnlineExam created = (OnlineExam) list.getAdapter().getItem(3);
        assertEquals("Maths revision", created.getExamName());
        assertEquals("2:05 PM", created.getExamTiming());
        assertEquals(40, created.getTimeDuration());
        // Three rules: the two defaults plus the one added above.
        assertEquals(3, created.getRules().size());
        assertEquals("Show your working", created.getRules().get(2).getName());

        row(list, 3).findViewById(R.id.btn_edit).performClick();
        idle();
        form = waitForFragment(home, OnlineExamAddEditFragment.class).getView();
        assertEquals("5", text(form, R.id.et_total_questions));
        type(form, R.id.et_exam_name, "Maths final revision");
        form.findViewById(R.id.btn_submit).performClick();
        // An edit keeps the row count at five, so the wait is on the row's name text instead.
        list = edited(home, OnlineExamListFragment.class, 5, 3, R.id.txt_exam_name, "Maths final revision");
        assertEquals("Maths final revision", ((OnlineExam) list.getAdapter().getItem(3)).getExamName());
        // Editing only the name must keep all three rules.
        assertEquals(3, ((OnlineExam) list.getAdapter().getItem(3)).getRules().size());

        row(list, 3).findViewById(R.id.btn_delete).performClick();
        // The first confirm accepts the delete prompt; the second closes the success message that
        // follows.
        confirm();
        waitForDialog("OnlineExam Successfully Deleted");
        confirm();
        list = rows(home, OnlineExamListFragment.class, 4);
        // Back to four rows, with the third seeded exam again at index 2.
        assertEquals("English grammar", ((OnlineExam) list.getAdapter().getItem(2)).getExamName());
    }

    @Test
    public void teacherAddsEditsAndDeletesQuestionsInSequence() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        // Row 2 is the teacher's own exam, so tapping it opens its question list instead of the
        // rules screen.
        clickRow(exams(home, false), 2);
        // One question plus the spacer row; that question has sequence 2.
        ListView list = rows(home, OnlineExamQuestionListFragment.class, 2);
        assertEquals("Question: 2", text(row(list, 0), R.id.txt_sequence));

        waitForFragment(home, OnlineExamQuestionListFragment.class).getView().findViewById(R.id.fab).performClick();
        idle();
        View form = waitForFragment(home, OnlineExamQuestionAddEditFragment.class).getView();
        type(form, R.id.et_question, "Pick the noun");
        type(form, R.id.et_option_a, "Go");
        type(form, R.id.et_option_b, "Dog");
        type(form, R.id.et_option_c, "Quickly");
        type(form, R.id.et_option_d, "Red");
        // Sequence 1 puts the new question before the existing one, which the row order below
        // confirms.
        type(form, R.id.et_sequence, "1");
        ((Spinner) form.findViewById(R.id.spinner_answer)).setSelection(2);
        form.findViewById(R.id.btn_submit).performClick();
        list = rows(home, OnlineExamQuestionListFragment.class, 3);
        assertEquals("Pick the noun", text(row(list, 0), R.id.txt_question));
        assertEquals("Answer: b", text(row(list, 0), R.id.txt_answer));
        assertEquals("Which word is a verb?", text(row(list, 1), R.id.txt_question));

        row(list, 1).findViewById(R.id.btn_edit).performClick();
        idle();
        form = waitForFragment(home, OnlineExamQuestionAddEditFragment.class).getView();
        assertEquals("Run", text(form, R.id.et_option_a));
        type(form, R.id.et_question, "Which word is an action?");
        // Moving this question to sequence 3 keeps it at list position 1, and edited waits until
        // that row shows the new sequence.
        type(form, R.id.et_sequence, "3");
        form.findViewById(R.id.btn_submit).performClick();
        list = edited(home, OnlineExamQuestionListFragment.class, 3, 1, R.id.txt_sequence, "Question: 3");
        assertEquals("Question: 3", text(row(list, 1), R.id.txt_sequence));
        assertEquals("Which word is an action?", text(row(list, 1), R.id.txt_question));

        // Deleting the new first question leaves the edited one at the top.
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        confirm();
        waitForDialog("Question Successfully Deleted");
        confirm();
        list = rows(home, OnlineExamQuestionListFragment.class, 2);
        assertEquals("Which word is an action?", text(row(list, 0), R.id.txt_question));
    }

    @Test
    public void studentTakesAnOpenExamAndTheServerScoresTheAnswers() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        // After opening the list the badge under this key reads 0, so opening the exams clears it.
        PreferenceManager.sharedInstance().setBadgeCount("stu1online-exam", 2);
        ListView list = exams(home, false);
        assertEquals(0, PreferenceManager.sharedInstance().getLong("stu1online-exam", 0));
        View exam = start(home, list, 0);
        waitForText(exam, R.id.txt_question, "What is 12 \\+ 15\\?");
        // The timer shows minutes then seconds, for example "47 : 12", and must start between 45
        // and 50 minutes.
        waitForText(exam, R.id.txt_time_left, "(4[5-9]|50) : \\d+");
        exam.findViewById(R.id.option_b).performClick();
        // Choosing an option asks for confirmation; only after it does the answered count rise.
        confirm();
        waitForText(exam, R.id.txt_total_question, "(?s).*Answered 1");
        exam.findViewById(R.id.img_right).performClick();
        assertEquals("56", text(exam, R.id.option_b));
        exam.findViewById(R.id.option_b).performClick();
        confirm();
        waitForText(exam, R.id.txt_total_question, "(?s).*Answered 2");
        exam.findViewById(R.id.img_right).performClick();
        // After two moves forward the student is on the last question, where the finish button
        // appears.
        assertEquals(View.VISIBLE, exam.findViewById(R.id.btn_finish).getVisibility());
        exam.findViewById(R.id.btn_finish).performClick();
        confirm();
        list = rows(home, OnlineExamListFragment.class, 4);

        String result = get("/api/online-exam/result/exm1/cls5a");
        // The server scores against all questions, not only the answered ones: one correct out of
        // three gives 100 * 1 / 3 = 33.3, stored as 33, although two were attempted.
        assertTrue(result, result.contains("\"first_name\":\"Aarav\"") && result.contains(
                "\"attempted\":2,\"correct_attempted\":1,\"percentage\":33"));

        // A finished exam does not open again.
        clickRow(list, 0);
        // The finished exam is refused: a message is shown and the rules screen keeps Start gone.
        waitForDialog("You have already finished this exam");
        assertEquals(View.GONE, waitForFragment(home, RuleFragment.class).getView()
                .findViewById(R.id.btn_start_exam).getVisibility());
    }

    @Test
    public void studentSeesTheAnswerSheetAndResultOfAnArchivedExam() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        ListView list = exams(home, true);
        assertEquals("Science quiz", ((OnlineExam) list.getAdapter().getItem(0)).getExamName());
        clickRow(list, 0);

        // The answer sheet lists four questions plus the spacer row, each with the right answer
        // and the student's own.
        ListView sheet = rows(home, OnlineExamQuestionListFragment.class, 5);
        assertEquals("Answer: c", text(row(sheet, 0), R.id.txt_answer));
        assertEquals("Your answer a", text(row(sheet, 0), R.id.txt_student_answer));
        // A question left unanswered shows the fixed text "Answer not given".
        assertEquals("Your answer Answer not given", text(row(sheet, 3), R.id.txt_student_answer));

        home.onBackPressed();
        idle();
        // The archive list is read again after going back, because the earlier row views belong to
        // the replaced screen.
        row(rows(home, OnlineExamListFragment.class, 2), 0).findViewById(R.id.img_result).performClick();
        idle();
        ListView results = rows(home, ResultListFragment.class, 2);
        assertEquals("Kabir", ((StudentResult) results.getAdapter().getItem(0)).getStudent().getFirstName());
        // The second student scored 25 percent.
        assertEquals(25, ((StudentResult) results.getAdapter().getItem(1)).getPercentage());
    }

    @Test
    public void teacherSeesTheClassResultsSortedByPercentage() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        row(exams(home, true), 0).findViewById(R.id.img_result).performClick();
        idle();
        ListView results = rows(home, ResultListFragment.class, 2);
        View screen = waitForFragment(home, ResultListFragment.class).getView();
        assertEquals("Science quiz", text(screen, R.id.txt_exam_name));
        StudentResult first = (StudentResult) results.getAdapter().getItem(0);
        assertEquals("Kabir", first.getStudent().getFirstName());
        // Results are ordered from the highest percentage down, so the 100 percent student comes
        // first.
        assertEquals(100, first.getPercentage());
        StudentResult second = (StudentResult) results.getAdapter().getItem(1);
        assertEquals(3, second.getAttempted());
        // One correct answer out of three attempted, on a four-question exam, gives the 25 percent
        // seen in the student's view: 100 * 1 / 4.
        assertEquals(1, second.getCorrect_attempted());
    }

    @Test
    public void anExamOpensOnlyInItsTimeAndEndsWhenTheTimeRunsOut() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        ListView list = exams(home, false);
        clickRow(list, 2);
        // The message is built from the first ten characters of the exam's date string and its
        // time text.
        waitForDialog("The exam starts on " + ((OnlineExam) list.getAdapter().getItem(2)).getExamDate().substring(0, 10)
                + " at " + ((OnlineExam) list.getAdapter().getItem(2)).getExamTiming());
        assertEquals(View.GONE, waitForFragment(home, RuleFragment.class).getView()
                .findViewById(R.id.btn_start_exam).getVisibility());
        confirm();
        home.onBackPressed();
        idle();

        View exam = start(home, rows(home, OnlineExamListFragment.class, 4), 0);
        waitForText(exam, R.id.txt_time_left, "\\d+ : \\d+");
        // Moves the main looper's clock 51 minutes, past the at most 50 minutes the timer starts
        // with, so the countdown ends the exam and the app returns to the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(51));
        waitForFragment(home, OnlineExamListFragment.class);
    }

    @Test
    public void formsCheckTheirFieldsAndTheServerItsRules() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        ListView list = exams(home, false);

        // Another teacher's exam: no questions to manage.
        clickRow(list, 1);
        // Tapping another teacher's exam only shows this message and opens no question list.
        waitForDialog(home.getString(R.string.message_not_owner_of_exam));
        confirm();

        waitForFragment(home, OnlineExamListFragment.class).getView().findViewById(R.id.fab).performClick();
        idle();
        View form = waitForFragment(home, OnlineExamAddEditFragment.class).getView();
        form.findViewById(R.id.btn_submit).performClick();
        // An empty form is rejected in the app, with the required-field error on the exam name.
        assertEquals(home.getString(R.string.error_validation_field_required),
                ((EditText) form.findViewById(R.id.et_exam_name)).getError().toString());
        home.onBackPressed();
        idle();
        // Still four rows after going back, so the rejected form created nothing.
        assertEquals(4, rows(home, OnlineExamListFragment.class, 4).getAdapter().getCount());

        clickRow(list, 0);
        // The first exam has three questions, hence four rows with the spacer.
        rows(home, OnlineExamQuestionListFragment.class, 4);
        waitForFragment(home, OnlineExamQuestionListFragment.class).getView().findViewById(R.id.fab).performClick();
        idle();
        form = waitForFragment(home, OnlineExamQuestionAddEditFragment.class).getView();
        for (int id : new int[]{R.id.et_question, R.id.et_option_a, R.id.et_option_b, R.id.et_option_c, R.id.et_option_d}) {
            type(form, id, "x");
        }
        type(form, R.id.et_sequence, "4");
        ((Spinner) form.findViewById(R.id.spinner_answer)).setSelection(1);
        form.findViewById(R.id.btn_submit).performClick();
        // Sequence 4 is rejected, because the allowed range ends at the current question count,
        // here 3.
        assertTrue(((EditText) form.findViewById(R.id.et_sequence)).getError().toString().contains("3"));
        // Sequence 0 is out of range too: the form shows the range and sends nothing.
        type(form, R.id.et_sequence, "0");
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter a sequence number between 1 and 3",
                String.valueOf(((EditText) form.findViewById(R.id.et_sequence)).getError()));
        type(form, R.id.et_sequence, "2");
        form.findViewById(R.id.btn_submit).performClick();
        // Sequence 2 passes the form's range check, but the server refuses a duplicate and the app
        // shows its message.
        waitForDialog("Question 2 already exists");
        // Splitting on the key gives one more piece than it has occurrences, so a result of 3
        // shows that no question was added by any of the submits.
        assertEquals(3, get("/api/online-exam/exm1").split("\"question\":").length - 1);
    }
}
