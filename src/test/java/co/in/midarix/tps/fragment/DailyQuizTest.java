/*
 * Drives the daily-quiz screens through Robolectric as a teacher, a parent and an only-child user.
 * It clicks real views and asserts on list adapters, alert dialogs, toasts and field errors. The
 * private helpers wrap the waits that repeat: rows polls a fragment's list until its adapter
 * reaches a count, waitForMessage and waitForRow poll dialog and row text, and pickDate and
 * pressYes work the date picker and the newest dialog. Each test expects named quizzes, questions
 * and students to be there when a screen loads, so its row counts and positions depend on that
 * data and on the test's own earlier steps.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.model.DailyQuiz;
import co.in.midarix.tps.model.DailyQuizQuestion;
import co.in.midarix.tps.model.StudentResult;
import co.in.midarix.tps.utils.PreferenceManager;

import java.time.LocalDate;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The waiting, idling, text lookup, tile opening and per-role home builders used below come from
 * AppTestCase.
 */
public class DailyQuizTest extends AppTestCase {

    /** Waits until the fragment's own list holds count rows (the quiz lists end in one empty row). */
    private static ListView rows(final Fragment fragment, final int count) throws Exception {
        // The adapter null check is needed because the list has no adapter until the fragment's
        // data arrives, and getCount on it would throw; the label reads like "4 rows" if the wait
        // fails.
        waitUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view is looked up again on each poll rather than captured once, so the check
                // always reads the fragment's current layout.
                ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        // Looked up once more after the wait, so the caller gets the list that met the count.
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    /**
     * The row is built from the adapter with no recycled view, so it reflects the adapter's
     * current data, and clicks on its buttons run the adapter's own listeners.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Presses the positive button of the newest dialog (a confirmation or a message). */
    private static void pressYes() {
        // Only the latest dialog is pressed, so callers must call this right after the dialog they
        // mean appears; idle lets the click's work run before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void waitForMessage(final String message) throws Exception {
        waitUntil(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The call is made on the expected message, so a null dialogMessage while no
                // dialog is shown simply returns false.
                return message.equals(dialogMessage());
            }
        });
    }

    /** Waits until the row shows the text in the view with this id (a list reloaded after a form). */
    private static void waitForRow(final ListView list, final int position, final int id, final String expected) throws Exception {
        waitUntil(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is rebuilt on each poll, so the wait sees the adapter's data once the
                // list has reloaded.
                return expected.equals(text(row(list, position), id));
            }
        });
    }

    /** Deletes a row with its delete button, confirms, and closes the message that follows. */
    private static void deleteRow(ListView list, int position, String message) throws Exception {
        // Order matters: the delete click opens a confirmation, the first pressYes accepts it, and
        // only after the server's message appears may the second pressYes close it, or it would
        // press the same confirmation again.
        row(list, position).findViewById(R.id.btn_delete).performClick();
        pressYes();
        waitForMessage(message);
        pressYes();
    }

    /** Taps a date field and picks the date in the date picker that opens. */
    private static void pickDate(HomeActivity home, View field, LocalDate date) {
        field.performClick();
        // The date picker is a framework DialogFragment, not a support one, and executing pending
        // transactions makes it findable by its tag right after the click.
        home.getFragmentManager().executePendingTransactions();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // LocalDate months run 1 to 12 while DatePicker months start at 0, so March (3) is passed
        // as 2.
        dialog.getDatePicker().updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void fillQuestion(View form, String question, int answer) {
        ((EditText) form.findViewById(R.id.et_question)).setText(question);
        // Each option gets the question plus " option " and its index, so the four texts differ
        // and none is empty.
        int[] options = {R.id.et_option_a, R.id.et_option_b, R.id.et_option_c, R.id.et_option_d};
        for (int i = 0; i < options.length; i++) {
            ((EditText) form.findViewById(options[i])).setText(question + " option " + i);
        }
        ((Spinner) form.findViewById(R.id.spinner_answer)).setSelection(answer);
    }

    /** Today's question on the student's screen, once loaded. */
    private static View todaysQuestion(HomeActivity home) throws Exception {
        openTile(home, "daily-quiz");
        final DailyQuizFragment quiz = waitForFragment(home, DailyQuizFragment.class);
        waitUntil("today's question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The top layout turning visible marks that today's question has loaded.
                return quiz.getView().findViewById(R.id.layout_top).getVisibility() == View.VISIBLE;
            }
        });
        return quiz.getView();
    }

    private static int blankOptions(View quiz) {
        int blank = 0;
        for (int id : new int[]{R.id.option_a, R.id.option_b, R.id.option_c, R.id.option_d}) {
            // Counts the options whose text is empty; the 50-50 lifeline blanks two of the four.
            blank += text(quiz, id).isEmpty() ? 1 : 0;
        }
        return blank;
    }

    @Test
    public void teacherCreatesWithRulesEditsAndDeletesQuizzes() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "daily-quiz");
        DailyQuizListFragment list = waitForFragment(home, DailyQuizListFragment.class);
        // Three rows here are the two quizzes plus the list's trailing empty row.
        ListView quizzes = rows(list, 3);
        assertEquals("General Knowledge Week", ((DailyQuiz) quizzes.getAdapter().getItem(0)).getQuizName());
        // The first quiz hides its edit button while the second shows it, so edit availability is
        // decided per quiz.
        assertEquals(View.GONE, row(quizzes, 0).findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.VISIBLE, row(quizzes, 1).findViewById(R.id.btn_edit).getVisibility());

        // Create: the rules start from the school's, one more is added; then the name and dates.
        list.getView().findViewById(R.id.fab).performClick();
        idle();
        DailyQuizAddEditFragment form = waitForFragment(home, DailyQuizAddEditFragment.class);
        form.getView().findViewById(R.id.btn_rules).performClick();
        idle();
        final RulesAddEditFragment rules = waitForFragment(home, RulesAddEditFragment.class);
        final ViewGroup ruleRows = (ViewGroup) rules.getView().findViewById(R.id.layout_rules);
        waitUntil("the school's rules", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits for the three school rules first, because the add button appends
                // after the rows already there; adding sooner would put the new row somewhere
                // other than index 3.
                return ruleRows.getChildCount() == 3;
            }
        });
        rules.getView().findViewById(R.id.btn_add_more_rules).performClick();
        // The editor renumbers each row's text field: it is reached through the row's nesting.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) ruleRows.getChildAt(3)).getChildAt(0)).getChildAt(0);
        ((EditText) row.getChildAt(0)).setText("Be honest");
        rules.getView().findViewById(R.id.btn_submit).performClick();
        idle();
        form = waitForFragment(home, DailyQuizAddEditFragment.class);
        ((EditText) form.getView().findViewById(R.id.et_exam_name)).setText("History Hour");
        // The end date is two days after the start; the last test shows the form refuses an end
        // before the start.
        pickDate(home, form.getView().findViewById(R.id.txt_exam_start_date), LocalDate.now().plusDays(10));
        pickDate(home, form.getView().findViewById(R.id.txt_exam_end_date), LocalDate.now().plusDays(12));
        form.getView().findViewById(R.id.btn_submit).performClick();
        list = waitForFragment(home, DailyQuizListFragment.class);
        // The new quiz lands at index 2, after Science Week, rather than at the end of the list.
        quizzes = rows(list, 4);
        assertEquals("Science Week", ((DailyQuiz) quizzes.getAdapter().getItem(1)).getQuizName());
        DailyQuiz created = (DailyQuiz) quizzes.getAdapter().getItem(2);
        assertEquals("Be honest", created.getRules().get(3).getName());
        // The added rule is fourth with sequence 4, so rule sequences follow row order starting at
        // 1.
        assertEquals(4, created.getRules().get(3).getSequence());

        // Edit the new quiz's name.
        row(quizzes, 2).findViewById(R.id.btn_edit).performClick();
        idle();
        form = waitForFragment(home, DailyQuizAddEditFragment.class);
        // The same form shows "Update" on its submit button when it is opened for an existing
        // quiz.
        assertEquals("Update", ((Button) form.getView().findViewById(R.id.btn_submit)).getText().toString());
        ((EditText) form.getView().findViewById(R.id.et_exam_name)).setText("History Hour 2");
        form.getView().findViewById(R.id.btn_submit).performClick();
        list = waitForFragment(home, DailyQuizListFragment.class);
        quizzes = rows(list, 4);
        // waitForRow rather than a plain assert, because the list reloads after the form returns.
        waitForRow(quizzes, 2, R.id.txt_exam_name, "History Hour 2");

        // Delete Science Week.
        deleteRow(quizzes, 1, "Daily Quiz Successfully Deleted");
        // After the delete there is one quiz fewer, and History Hour 2 moves up from index 2 to 1.
        quizzes = rows(list, 3);
        assertEquals("History Hour 2", ((DailyQuiz) quizzes.getAdapter().getItem(1)).getQuizName());

        // The archive holds the quiz that has ended.
        shadowOf(home).clickMenuItem(R.id.action_archived);
        idle();
        quizzes = rows(waitForFragment(home, DailyQuizListFragment.class), 2);
        assertEquals("Maths Sprint", ((DailyQuiz) quizzes.getAdapter().getItem(0)).getQuizName());
    }

    @Test
    public void teacherAddsEditsAndDeletesAQuizsQuestions() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "daily-quiz");
        // Tapping the first quiz's row opens its questions.
        clickRow(rows(waitForFragment(home, DailyQuizListFragment.class), 3), 0);
        DailyQuizQuestionsListFragment list = waitForFragment(home, DailyQuizQuestionsListFragment.class);
        ListView questions = rows(list, 5);
        assertEquals("What is the capital of India?", text(row(questions, 0), R.id.txt_question));

        list.getView().findViewById(R.id.fab).performClick();
        idle();
        View form = waitForFragment(home, DailyQuizQuestionAddEditFragment.class).getView();
        fillQuestion(form, "Which gas do plants take in?", 3);
        // The sequence field is set through the date picker, so a question's sequence is a date;
        // two days ahead is used because the last test shows today's date is already taken.
        pickDate(home, form.findViewById(R.id.et_sequence), LocalDate.now().plusDays(2));
        form.findViewById(R.id.btn_submit).performClick();
        list = waitForFragment(home, DailyQuizQuestionsListFragment.class);
        questions = rows(list, 6);
        DailyQuizQuestion added = (DailyQuizQuestion) questions.getAdapter().getItem(4);
        assertEquals("Which gas do plants take in?", added.getQuestion());
        // Spinner position 3 was stored as "c".
        assertEquals("c", added.getAnswer());

        // Edit the first question: the form shows it, with its answer b.
        row(questions, 0).findViewById(R.id.btn_edit).performClick();
        idle();
        form = waitForFragment(home, DailyQuizQuestionAddEditFragment.class).getView();
        assertEquals("What is the capital of India?", text(form, R.id.et_question));
        // The stored answer b comes back as spinner position 2.
        assertEquals(2, ((Spinner) form.findViewById(R.id.spinner_answer)).getSelectedItemPosition());
        ((EditText) form.findViewById(R.id.et_question)).setText("What is the capital city of India?");
        form.findViewById(R.id.btn_submit).performClick();
        list = waitForFragment(home, DailyQuizQuestionsListFragment.class);
        questions = rows(list, 6);
        waitForRow(questions, 0, R.id.txt_question, "What is the capital city of India?");

        deleteRow(questions, 1, "Question Successfully Deleted");
        questions = rows(list, 5);
        // After row 1 is deleted, the Red Planet question moves up to index 1.
        assertEquals("Which planet is known as the Red Planet?", ((DailyQuizQuestion) questions.getAdapter().getItem(1)).getQuestion());
    }

    @Test
    public void studentPlaysTodaysQuestionWithLifelines() throws Exception {
        HomeActivity home = onlyChildHome("9800000005");
        // The badge count under this key is raised before the screen opens, so the zero asserted
        // afterwards shows that opening the screen resets it.
        PreferenceManager.sharedInstance().incrementBadgeCount("stu3daily-quiz");
        View quiz = todaysQuestion(home);
        assertEquals(0, PreferenceManager.sharedInstance().getLong("stu3daily-quiz", 0));
        assertEquals("Which planet is known as the Red Planet?", text(quiz, R.id.txt_question));

        // 50-50 keeps the answer and one other option, also when the screen is opened again.
        quiz.findViewById(R.id.img_left).performClick();
        pressYes();
        final View shown = quiz;
        waitUntil("two options hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return blankOptions(shown) == 2;
            }
        });
        // Mars in option b survives the 50-50, and it is the option the test then answers.
        assertEquals("Mars", text(quiz, R.id.option_b));
        home.onBackPressed();
        idle();
        // Reopening the screen reloads the question with the same two blanks and a disabled 50-50
        // button, so lifeline use outlasts the fragment.
        quiz = todaysQuestion(home);
        assertEquals(2, blankOptions(quiz));
        assertEquals("Mars", text(quiz, R.id.option_b));
        assertFalse(quiz.findViewById(R.id.img_left).isEnabled());

        quiz.findViewById(R.id.option_b).performClick();
        pressYes();
        final View answered = quiz;
        waitUntil("the answer kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The answer is taken as kept once option a can no longer be tapped.
                return !answered.findViewById(R.id.option_a).isEnabled();
            }
        });

        quiz.findViewById(R.id.img_rules).performClick();
        idle();
        RuleFragment rules = waitForFragment(home, RuleFragment.class);
        // Each rule is numbered from 1 and followed by a newline, including the last.
        assertEquals("1. Answer before the bell\n2. No books or phones\n", text(rules.getView(), R.id.txt_rules));

        // Another child of the class asks the audience: the poll counts the answer given.
        PreferenceManager.sharedInstance().logout();
        home = parentHome("9800000004", 0);
        quiz = todaysQuestion(home);
        // This student sees all four options, so the first student's 50-50 did not blank them for
        // the class.
        assertEquals(0, blankOptions(quiz));
        quiz.findViewById(R.id.img_right).performClick();
        pressYes();
        waitUntil("the audience poll", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog poll = ShadowAlertDialog.getLatestAlertDialog();
                // The poll dialog is told apart from the confirmation before it by its txt_view1
                // view.
                return poll != null && poll.findViewById(R.id.txt_view1) != null;
            }
        });
        AlertDialog poll = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("0%", ((TextView) poll.findViewById(R.id.txt_view0)).getText().toString());
        // Only one answer has been given so far, the first student's b, so a shows 0 of 1 and b
        // shows 1 of 1, that is 100%.
        assertEquals("100%", ((TextView) poll.findViewById(R.id.txt_view1)).getText().toString());
        // Closing the poll with Back still spends the lifeline.
        poll.onBackPressed();
        idle();
        // The right lifeline stays disabled even though the poll was closed with Back rather than
        // a button.
        assertFalse(quiz.findViewById(R.id.img_right).isEnabled());
    }

    @Test
    public void studentSeesPastAnswersAndResultsTeacherTheClasssResults() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "daily-quiz");
        waitForFragment(home, DailyQuizListFragment.class);
        shadowOf(home).clickMenuItem(R.id.action_archived);
        idle();
        ListView quizzes = rows(waitForFragment(home, DailyQuizListFragment.class), 2);
        // On an archived quiz row, img_result opens the class's results.
        row(quizzes, 0).findViewById(R.id.img_result).performClick();
        idle();
        ResultListFragment results = waitForFragment(home, ResultListFragment.class);
        ListView students = rows(results, 2);
        StudentResult first = (StudentResult) students.getAdapter().getItem(0);
        assertEquals("Kabir", first.getStudent().getFirstName());
        // Kabir, the first row, scored 100.
        assertEquals(100, first.getPercentage());
        assertEquals("Maths Sprint", text(results.getView(), R.id.txt_exam_name));

        PreferenceManager.sharedInstance().logout();
        home = parentHome("9800000004", 0);
        // The quiz tile is opened first, so action_archived is clicked from within the daily-quiz
        // screen.
        todaysQuestion(home);
        shadowOf(home).clickMenuItem(R.id.action_archived);
        idle();
        DailyQuizListFragment archive = waitForFragment(home, DailyQuizListFragment.class);
        quizzes = rows(archive, 2);
        assertEquals(View.VISIBLE, row(quizzes, 0).findViewById(R.id.img_result).getVisibility());
        clickRow(quizzes, 0);
        ListView answers = rows(waitForFragment(home, DailyQuizQuestionsListFragment.class), 4);
        assertEquals("Your answer a", text(row(answers, 0), R.id.txt_student_answer));
        assertEquals("Your answer d", text(row(answers, 1), R.id.txt_student_answer));
        // An unanswered question shows "Answer not given" after the same "Your answer " prefix.
        assertEquals("Your answer Answer not given", text(row(answers, 2), R.id.txt_student_answer));

        home.onBackPressed();
        idle();
        quizzes = rows(waitForFragment(home, DailyQuizListFragment.class), 2);
        row(quizzes, 0).findViewById(R.id.img_result).performClick();
        idle();
        students = rows(waitForFragment(home, ResultListFragment.class), 2);
        StudentResult mine = (StudentResult) students.getAdapter().getItem(1);
        assertEquals("Aarav", mine.getStudent().getFirstName());
        assertEquals(2, mine.getAttempted());
        assertEquals(1, mine.getCorrect_attempted());
        // Two attempted with one correct gives 33, not 50, so the percentage is not correct
        // answers over attempted ones.
        assertEquals(33, mine.getPercentage());
    }

    @Test
    public void formsRefuseMissingFieldsAndATakenDate() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "daily-quiz");
        DailyQuizListFragment list = waitForFragment(home, DailyQuizListFragment.class);
        rows(list, 3);
        list.getView().findViewById(R.id.fab).performClick();
        idle();
        View form = waitForFragment(home, DailyQuizAddEditFragment.class).getView();
        // Submitting with nothing filled marks the name field and stays on the form.
        form.findViewById(R.id.btn_submit).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.et_exam_name)).getError());
        ((EditText) form.findViewById(R.id.et_exam_name)).setText("Backwards");
        pickDate(home, form.findViewById(R.id.txt_exam_start_date), LocalDate.now().plusDays(5));
        // The end is two days before the start, which is refused with a toast instead of a field
        // error.
        pickDate(home, form.findViewById(R.id.txt_exam_end_date), LocalDate.now().plusDays(3));
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals(home.getString(R.string.error_validation_end_date_should_greater), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        idle();

        clickRow(rows(waitForFragment(home, DailyQuizListFragment.class), 3), 0);
        DailyQuizQuestionsListFragment questions = waitForFragment(home, DailyQuizQuestionsListFragment.class);
        rows(questions, 5);
        questions.getView().findViewById(R.id.fab).performClick();
        idle();
        form = waitForFragment(home, DailyQuizQuestionAddEditFragment.class).getView();
        fillQuestion(form, "Which is the longest river?", 1);
        ((EditText) form.findViewById(R.id.et_option_c)).setText("");
        form.findViewById(R.id.btn_submit).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.et_option_c)).getError());
        ((EditText) form.findViewById(R.id.et_option_c)).setText("Ganga");
        // Today's date is already used by a question of this quiz, so the server refuses it.
        pickDate(home, form.findViewById(R.id.et_sequence), LocalDate.now());
        form.findViewById(R.id.btn_submit).performClick();
        waitForMessage("The quiz already has a question on that date");
        // After that message the add-edit form is still the fragment in the container, so a
        // refused save does not return to the list.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DailyQuizQuestionAddEditFragment);
    }
}
