/*
 * Robolectric tests that drive a parent's home through the self-study screens: helpers open the
 * self-study tile, pick a subject row, move the tab pager, and read list rows by rendering their
 * adapter views. Lesson, practice and homework tests answer each shown question from ANSWERS and
 * check the points in the toolbar. Forum tests ask, edit, delete, answer and vote, then log out
 * and sign in as another student of the class to see the same state. The helpers wait on
 * conditions through waitUntil and call idle() so queued main-thread work has run before a view is
 * read. Result, ask and edit dialogs are all looked up by the fragment tag "dialog".
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.model.SelfStudy;
import co.in.midarix.tps.model.SelfStudyAskQuestionAnswerList;
import co.in.midarix.tps.model.SelfStudyAskQuestionList;
import co.in.midarix.tps.utils.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Self-study for a parent's child: subjects and points, lessons and their questions, practice,
 * homework, and the question forum, seen by another student of the class.
 */
public class SelfStudyTest extends AppTestCase {

    /** The right answer of each seeded question of class 5 A's English lessons, by its text. */
    private static final Map<String, String> ANSWERS = new HashMap<>();

    static {
        // Answers use the format answer() reads: bare letters are options clicked in turn, so "ac"
        // clicks option a and then option c; a leading "=" means the rest is typed into the text
        // field. Every question a round shows must have an entry here.
        ANSWERS.put("Which word is a noun?", "b");
        ANSWERS.put("Which words are nouns?", "ac");
        ANSWERS.put("Write the plural of child.", "=Children");
        ANSWERS.put("Which word is a verb?", "c");
        ANSWERS.put("Write the past tense of go.", "=went");
        ANSWERS.put("Which word is an adjective?", "a");
    }

    /**
     * Page positions in the subject's ViewPager. The pager holds five pages, as the first test
     * asserts, and these tests never open position 1.
     */
    private static final int TAB_LESSONS = 0;
    private static final int TAB_PRACTICE = 2;
    private static final int TAB_HOMEWORK = 3;
    private static final int TAB_ASK = 4;

    /**
     * Builds a fresh row view from the adapter with no view to reuse, so a row's widgets can be
     * read or clicked even when the list has not laid that row out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** What a row of a list shows first: a lesson's title, a question's title, an answer; null for a header. */
    private static String label(Object item) {
        // Picks the label by model type. Any other item type, such as the question header in a
        // detail list, yields null, and shows() then leaves it out of the joined text.
        if (item instanceof SelfStudy) {
            return ((SelfStudy) item).getTitle();
        } else if (item instanceof SelfStudyAskQuestionList.Question) {
            return ((SelfStudyAskQuestionList.Question) item).getQuestion_title();
        } else if (item instanceof SelfStudyAskQuestionAnswerList.Answers) {
            return ((SelfStudyAskQuestionAnswerList.Answers) item).getAnswer();
        }
        return null;
    }

    /** Waits until the fragment's list shows these rows (" | "-separated labels) and returns it. */
    private static ListView shows(final Fragment fragment, final String rows) throws Exception {
        // Joins the labels in adapter order. Null labels add nothing, and " | " goes in only after
        // text is already there. For example, items [header, "Nouns", "Verbs"] give "Nouns |
        // Verbs". The match is exact, so both the order and the count of rows must agree; with no
        // adapter the text is "".
        waitUntil(rows, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
                StringBuilder shown = new StringBuilder();
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    String label = label(list.getAdapter().getItem(i));
                    shown.append(label == null ? "" : (shown.length() == 0 ? "" : " | ") + label);
                }
                return rows.equals(shown.toString());
            }
        });
        // The list is looked up again after the wait, because the condition's local variable does
        // not outlive the callback.
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    /** Opens self-study from the home grid, then the subject at that row; returns its tab host. */
    private static SelfStudyFragment subject(HomeActivity home, int row) throws Exception {
        // Passes row + 1 so the subject list holds at least enough rows for that position before
        // it is clicked.
        openTile(home, "self-study");
        waitForFragment(home, SelfStudySubjectListFragment.class);
        clickRow(waitForList(home, R.id.listView, row + 1), row);
        return waitForFragment(home, SelfStudyFragment.class);
    }

    /** Swipes the tab host to a tab and returns that tab's fragment once its view is there. */
    private static Fragment tab(final SelfStudyFragment tabs, int position) throws Exception {
        final ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // FragmentPagerAdapter tags each page fragment as "android:switcher:<pagerId>:<position>",
        // so this tag finds the page just selected. The wait covers the time until that page is
        // attached and has a view.
        final String tag = "android:switcher:" + pager.getId() + ":" + position;
        waitUntil("tab " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment tab = tabs.getChildFragmentManager().findFragmentByTag(tag);
                return tab != null && tab.getView() != null;
            }
        });
        return tabs.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The question on screen once loaded: its text, whichever type it is. */
    private static String shownQuestion(final SelfStudyQuestionsFragment questions) throws Exception {
        // A typed-answer question fills type3_question, while the other kinds fill txt_question,
        // so the wait ends when either one has text.
        waitUntil("a question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(questions.getView(), R.id.txt_question).isEmpty() || !text(questions.getView(), R.id.type3_question).isEmpty();
            }
        });
        // The choice goes by which layout is visible, because the hidden field can still hold text
        // from an earlier question.
        View view = questions.getView();
        return view.findViewById(R.id.type3_question_layout).getVisibility() == View.VISIBLE
                ? text(view, R.id.type3_question) : text(view, R.id.txt_question);
    }

    /** Gives an answer as a student would: option letters ("ac") or typed text ("=text"); returns the result's title. */
    private static String answer(HomeActivity home, SelfStudyQuestionsFragment questions, String answer) {
        // An answer starting with "=" is typed, minus the "="; otherwise each letter picks an
        // option by letter - 'a', so 'a' to 'd' map to indexes 0 to 3. Letters must stay in that
        // range.
        View view = questions.getView();
        if (answer.startsWith("=")) {
            ((EditText) view.findViewById(R.id.type3_answer)).setText(answer.substring(1));
        } else {
            int[] options = {R.id.option_a, R.id.option_b, R.id.option_c, R.id.option_d};
            for (char letter : answer.toCharArray()) {
                view.findViewById(options[letter - 'a']).performClick();
            }
        }
        // Next must already be enabled once an answer is given; the assertion fails here rather
        // than when the click does nothing.
        assertTrue(view.findViewById(R.id.btn_next).isEnabled());
        view.findViewById(R.id.btn_next).performClick();
        idle();
        // The result dialog's title and button text are joined as "title: button", for example
        // "Correct answer!: Next question". Pressing the button then retries, moves on, or ends
        // the round, as the tests show.
        Dialog result = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        String title = text(result.getWindow().getDecorView(), R.id.txt_result_title)
                + ": " + text(result.getWindow().getDecorView(), R.id.btn_result);
        result.findViewById(R.id.btn_result).performClick();
        idle();
        return title;
    }

    /** Answers every question of the round right, in the order shown; returns the questions asked, sorted, and the last result's title. */
    private static String answerAll(HomeActivity home, SelfStudyQuestionsFragment questions, int count) throws Exception {
        // The TreeSet sorts the questions, so rounds with a random order still compare equal to a
        // fixed string. The remaining counter must count down from count to 1; with count 2 it
        // reads "2" and then "1". The result is a string such as "[A, B] Correct answer!: Done".
        TreeSet<String> asked = new TreeSet<>();
        String result = null;
        for (int i = 0; i < count; i++) {
            String question = shownQuestion(questions);
            assertEquals(Integer.toString(count - i), text(questions.getView(), R.id.question_remaining));
            asked.add(question);
            result = answer(home, questions, ANSWERS.get(question));
        }
        return asked + " " + result;
    }

    /**
     * The child's total points, shown in the toolbar.
     */
    private static String points(HomeActivity home) {
        return text(home.findViewById(R.id.toolbar), R.id.txt_total_points);
    }

    /** The ask or edit dialog on screen: fills in title and description and presses its button; returns the dialog. */
    private static Dialog askDialog(HomeActivity home, String title, String description) {
        // Idles first so that a dialog opened by the caller's last click is attached before it is
        // looked up by tag. The dialog is returned so the caller can check whether it stayed open.
        idle();
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.input_text_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.input_text_description)).setText(description);
        dialog.findViewById(R.id.btn_dialog).performClick();
        idle();
        return dialog;
    }

    /**
     * Visibility of one widget in a freshly built row, as row() builds it.
     */
    private static int visibility(ListView list, int position, int id) {
        return row(list, position).findViewById(id).getVisibility();
    }

    /** Types into the answer field and presses send. */
    private static void send(Fragment detail, String answer) {
        ((EditText) detail.getView().findViewById(R.id.messageEditText)).setText(answer);
        // Idles after the click so the resulting server round trip has finished before the caller
        // checks the list.
        detail.getView().findViewById(R.id.sendMessageButton).performClick();
        idle();
    }

    /** Waits until the question's header shows these like and dislike counts ("likes/dislikes"). */
    private static void votes(final Fragment detail, final String votes) throws Exception {
        // Joins the two counts as "likes/dislikes", for example "1/0", and waits until that text
        // matches.
        waitUntil(votes, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return votes.equals(text(detail.getView(), R.id.like_count) + "/" + text(detail.getView(), R.id.dislike_count));
            }
        });
    }

    @Test
    public void eachChildSeesTheSubjectsOfItsClassWithPoints() throws Exception {
        // The second argument picks the child row, so a parent with several children can be
        // checked one child at a time.
        HomeActivity home = parentHome("9800000004", 0);
        SelfStudyFragment tabs = subject(home, 1);
        assertEquals("Mathematics", home.getTitle().toString());
        shows(tab(tabs, TAB_LESSONS), "Fractions | Decimals");
        // All five pages are counted, including the position these tests never open.
        assertEquals(5, ((ViewPager) tabs.getView().findViewById(R.id.pager)).getAdapter().getCount());
        home.onBackPressed();
        idle();
        ListView subjects = waitForList(home, R.id.listView, 2);
        // The total is shown on the subject list too, and it is still "0" because nothing has been
        // answered yet.
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_total_points).getVisibility());
        assertEquals("0", points(home));
        assertEquals("English", text(row(subjects, 0), R.id.text_view_subject_name));

        // Logs out and comes back as the other child, whose class has a different subject list and
        // whose second subject is Social Studies.
        PreferenceManager.sharedInstance().logout();
        home = parentHome("9800000004", 1);
        tabs = subject(home, 1);
        assertEquals("Social Studies", home.getTitle().toString());
        shows(tab(tabs, TAB_LESSONS), "Rivers of India");
    }

    @Test
    public void lessonsQuestionsAreCheckedAndTheirPointsSyncedAndShownNextTime() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        SelfStudyFragment tabs = subject(home, 0);
        ListView lessons = shows(tab(tabs, TAB_LESSONS), "Nouns | Verbs | Adjectives");
        // The lesson row shows its point total and its question count, which this test then earns
        // question by question.
        assertEquals("10", text(row(lessons, 0), R.id.txt_points));
        assertEquals("3", text(row(lessons, 0), R.id.txt_ques));

        clickRow(lessons, 0);
        SelfStudyQuestionsFragment questions = waitForFragment(home, SelfStudyQuestionsFragment.class);
        assertEquals("Which word is a noun?", shownQuestion(questions));
        // A wrong answer keeps the same question on screen and earns nothing, so the points stay
        // at "0".
        assertEquals("Wrong answer: Try again", answer(home, questions, "a"));
        assertEquals("Which word is a noun?", shownQuestion(questions));
        assertEquals("0", points(home));
        assertEquals("Correct answer!: Next question", answer(home, questions, "b"));
        // The first right answer takes the points from 0 to 2. The two remaining questions bring
        // the lesson to its full 10, as checked after answerAll.
        assertEquals("2", points(home));
        assertEquals("Wrong answer: Try again", answer(home, questions, "ab"));
        // "ab" is wrong because the answer is "ac", so the question is asked again. answerAll then
        // answers it and the last question, and the counter starts from 2.
        assertEquals("[Which words are nouns?, Write the plural of child.] Correct answer!: Done", answerAll(home, questions, 2));
        tabs = waitForFragment(home, SelfStudyFragment.class);
        assertEquals("10", points(home));

        clickRow(shows(tab(tabs, TAB_LESSONS), "Nouns | Verbs | Adjectives"), 1);
        questions = waitForFragment(home, SelfStudyQuestionsFragment.class);
        answerAll(home, questions, 2);
        waitForFragment(home, SelfStudyFragment.class);
        home.onBackPressed();
        idle();
        waitForFragment(home, SelfStudySubjectListFragment.class);
        // Verbs adds its two questions to the 10 from Nouns, making 16. The total survives going
        // back to the subject list, and no error dialog appears.
        assertEquals("16", points(home));
        assertEquals(null, dialogMessage());

        // A question answered right again after Previous earns its points only once, shown and synced.
        clickRow(waitForList(home, R.id.listView, 2), 0);
        tabs = waitForFragment(home, SelfStudyFragment.class);
        clickRow(shows(tab(tabs, TAB_LESSONS), "Nouns | Verbs | Adjectives"), 0);
        questions = waitForFragment(home, SelfStudyQuestionsFragment.class);
        assertEquals("Which word is a noun?", shownQuestion(questions));
        assertEquals("Correct answer!: Next question", answer(home, questions, "b"));
        questions.getView().findViewById(R.id.btn_previous).performClick();
        assertEquals("Which word is a noun?", shownQuestion(questions));
        assertEquals("Correct answer!: Next question", answer(home, questions, "b"));
        // Answering the first question right again after Previous moves the total only from 16 to
        // 18, not to 20. The last two questions then add 8, giving 26.
        assertEquals("18", points(home));
        answerAll(home, questions, 2);
        waitForFragment(home, SelfStudyFragment.class);
        assertEquals("26", points(home));
    }

    @Test
    public void practiceAsksRandomQuestionsOfTheChosenLessons() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        SelfStudyFragment tabs = subject(home, 0);
        Fragment practice = tab(tabs, TAB_PRACTICE);
        // The practice page lists the same lessons, and clicking rows checks them.
        ListView lessons = shows(practice, "Nouns | Verbs | Adjectives");
        clickRow(lessons, 0);
        // Rows 0 and 2 pick Nouns and Adjectives: three questions plus one, so the round asks four
        // questions, in an order the sorted set makes stable.
        clickRow(lessons, 2);
        practice.getView().findViewById(R.id.btn_submit).performClick();
        idle();
        SelfStudyQuestionsFragment questions = waitForFragment(home, SelfStudyQuestionsFragment.class);
        assertEquals("Practices", home.getTitle().toString());
        assertEquals("[Which word is a noun?, Which word is an adjective?, Which words are nouns?, Write the plural of child.]"
                + " Correct answer!: Done", answerAll(home, questions, 4));
        tabs = waitForFragment(home, SelfStudyFragment.class);
        // Four right answers take the child's total from 0 to 12.
        assertEquals("12", points(home));

        // The same rows tapped again are unchecked: nothing chosen, the server refuses the round.
        practice = tab(tabs, TAB_PRACTICE);
        lessons = shows(practice, "Nouns | Verbs | Adjectives");
        clickRow(lessons, 0);
        clickRow(lessons, 2);
        practice.getView().findViewById(R.id.btn_submit).performClick();
        idle();
        // The question screen still opens first; the error dialog comes only after the server
        // refuses.
        waitForFragment(home, SelfStudyQuestionsFragment.class);
        waitUntil("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogMessage() != null;
            }
        });
        assertEquals("Something went wrong. Please try again.", dialogMessage());
    }

    @Test
    public void homeworkIsTheNextLessonToDo() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        SelfStudyFragment tabs = subject(home, 0);
        // Homework shows one lesson only: the first lesson not yet done, along with its points.
        ListView homework = shows(tab(tabs, TAB_HOMEWORK), "Nouns");
        assertEquals("10", text(row(homework, 0), R.id.txt_points));
        clickRow(homework, 0);
        // Finishing all three Nouns questions moves the homework on to Verbs.
        answerAll(home, waitForFragment(home, SelfStudyQuestionsFragment.class), 3);
        tabs = waitForFragment(home, SelfStudyFragment.class);
        shows(tab(tabs, TAB_HOMEWORK), "Verbs");

        // The stored homework is of another subject: Mathematics starts from its first lesson.
        home.onBackPressed();
        idle();
        waitForFragment(home, SelfStudySubjectListFragment.class);
        clickRow(waitForList(home, R.id.listView, 2), 1);
        tabs = waitForFragment(home, SelfStudyFragment.class);
        shows(tab(tabs, TAB_HOMEWORK), "Fractions");
    }

    @Test
    public void studentsAskEditAndDeleteTheirOwnQuestionsAndOthersSeeThem() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        Fragment ask = tab(subject(home, 0), TAB_ASK);
        // The first student's own question shows the edit icon, while the delete icon is hidden on
        // the other student's question, whose row also shows its owner and a count of one answer.
        ListView list = shows(ask, "When do we use an instead of a? | What is a proper noun?");
        assertEquals(View.VISIBLE, visibility(list, 0, R.id.img_edit_icon));
        assertEquals(View.GONE, visibility(list, 1, R.id.img_del_icon));
        assertEquals("Kabir", text(row(list, 1), R.id.txt_ques_owner));
        assertEquals("1 " + home.getString(R.string.answer_count), text(row(list, 1), R.id.txt_answer_count));

        // An empty description: the dialog stays open and nothing is sent.
        ask.getView().findViewById(R.id.fab).performClick();
        Dialog dialog = askDialog(home, "What is a pronoun?", "");
        assertTrue(dialog.isShowing());
        // The same dialog is filled again with a description, and this time it closes. The new
        // question then leads the list.
        dialog = askDialog(home, "What is a pronoun?", "Is he a pronoun?");
        assertFalse(dialog.isShowing());
        list = shows(ask, "What is a pronoun? | When do we use an instead of a? | What is a proper noun?");

        // The edit dialog opens filled with the question's stored description.
        row(list, 0).findViewById(R.id.img_edit_icon).performClick();
        idle();
        Dialog edit = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Is he a pronoun?", ((EditText) edit.findViewById(R.id.input_text_description)).getText().toString());
        askDialog(home, "What are pronouns?", "Is he a pronoun?");
        list = shows(ask, "What are pronouns? | When do we use an instead of a? | What is a proper noun?");
        // Deleting row 1 removes the older question of the first student, leaving the edited one
        // and the other student's question.
        row(list, 1).findViewById(R.id.img_del_icon).performClick();
        shows(ask, "What are pronouns? | What is a proper noun?");

        PreferenceManager.sharedInstance().logout();
        // The other student of the class sees the first student's edit and delete. Edit is hidden
        // on a question they did not write, and delete is shown on their own.
        home = onlyChildHome("9800000005");
        ask = tab(subject(home, 0), TAB_ASK);
        list = shows(ask, "What are pronouns? | What is a proper noun?");
        assertEquals("Aarav", text(row(list, 0), R.id.txt_ques_owner));
        assertEquals(View.GONE, visibility(list, 0, R.id.img_edit_icon));
        assertEquals(View.VISIBLE, visibility(list, 1, R.id.img_del_icon));
    }

    @Test
    public void studentsAnswerEditAndDeleteTheirAnswersLikeAndDislikeAndOthersSeeThem() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        SelfStudyFragment tabs = subject(home, 0);
        // The answers come one page after another: the first answer, then the rest.
        clickRow(shows(tab(tabs, TAB_ASK), "When do we use an instead of a? | What is a proper noun?"), 0);
        Fragment detail = waitForFragment(home, SelfStudyAskQuestionDetailFragment.class);
        // Position 0 of the detail list has no label (the question header), so answers start at
        // position 1 and row indexes below are one past an answer's place in the shown text.
        ListView list = shows(detail, "Before a vowel sound: an hour. | And a before a consonant sound: a unicorn.");
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.img_del_icon).getVisibility());
        // Position 2 is the second answer, whose delete icon is shown, while the one at position 1
        // has it hidden; deleting it leaves only the first answer.
        row(list, 2).findViewById(R.id.img_del_icon).performClick();
        shows(detail, "Before a vowel sound: an hour.");

        home.onBackPressed();
        idle();
        tabs = waitForFragment(home, SelfStudyFragment.class);
        clickRow(shows(tab(tabs, TAB_ASK), "When do we use an instead of a? | What is a proper noun?"), 1);
        detail = waitForFragment(home, SelfStudyAskQuestionDetailFragment.class);
        list = shows(detail, "The name of one particular person or place, like Delhi.");
        assertEquals("What is a proper noun?", text(detail.getView(), R.id.main_title));
        assertEquals("By: Kabir Nair", text(detail.getView(), R.id.txt_posted_by));
        votes(detail, "1/0");

        // An empty answer is not sent.
        Dialog before = ShadowDialog.getLatestDialog();
        send(detail, "");
        // Comparing the latest dialog by identity shows that sending an empty answer opened no new
        // dialog.
        assertTrue(before == ShadowDialog.getLatestDialog());
        send(detail, "It starts with a capital.");
        list = shows(detail, "The name of one particular person or place, like Delhi. | It starts with a capital.");
        // Edit copies the answer into the input, so the next send replaces that answer instead of
        // adding one.
        row(list, 2).findViewById(R.id.img_edit_icon).performClick();
        assertEquals("It starts with a capital.", text(detail.getView(), R.id.messageEditText));
        send(detail, "It starts with a capital letter.");
        shows(detail, "The name of one particular person or place, like Delhi. | It starts with a capital letter.");

        // A vote on the opposite side moves the existing vote: 1/0 becomes 0/1 rather than 1/1,
        // and the same holds back and forth.
        detail.getView().findViewById(R.id.dislike_icon).performClick();
        votes(detail, "0/1");
        detail.getView().findViewById(R.id.like_icon).performClick();
        votes(detail, "1/0");
        detail.getView().findViewById(R.id.dislike_icon).performClick();
        votes(detail, "0/1");

        PreferenceManager.sharedInstance().logout();
        home = onlyChildHome("9800000005");
        clickRow(shows(tab(subject(home, 0), TAB_ASK), "When do we use an instead of a? | What is a proper noun?"), 1);
        detail = waitForFragment(home, SelfStudyAskQuestionDetailFragment.class);
        list = shows(detail, "The name of one particular person or place, like Delhi. | It starts with a capital letter.");
        // The other student sees the votes as the first student last left them, 0/1.
        votes(detail, "0/1");
        assertEquals("Aarav Kumar", text(row(list, 2), R.id.text_name_asked_by));
        // Edit shows only on the viewer's own answers: hidden on the first student's answer at
        // position 2, shown on their own at position 1.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.img_edit_icon).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.img_edit_icon).getVisibility());

        // A like on another's question keeps the answer being typed in the input.
        home.onBackPressed();
        idle();
        tabs = waitForFragment(home, SelfStudyFragment.class);
        clickRow(shows(tab(tabs, TAB_ASK), "When do we use an instead of a? | What is a proper noun?"), 0);
        detail = waitForFragment(home, SelfStudyAskQuestionDetailFragment.class);
        votes(detail, "0/0");
        ((EditText) detail.getView().findViewById(R.id.messageEditText)).setText("Before a vowel sound.");
        detail.getView().findViewById(R.id.like_icon).performClick();
        votes(detail, "1/0");
        assertEquals("Before a vowel sound.", text(detail.getView(), R.id.messageEditText));
    }

    @Test
    public void aNewAnswerAfterAnEditIsPostedAsANewAnswer() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        clickRow(shows(tab(subject(home, 1), TAB_ASK), "How do I add fractions?"), 0);
        Fragment detail = waitForFragment(home, SelfStudyAskQuestionDetailFragment.class);
        send(detail, "Use a common denominator.");
        // The student's first answer is the only one, so it sits at position 1 after the header.
        ListView list = shows(detail, "Use a common denominator.");
        row(list, 1).findViewById(R.id.img_edit_icon).performClick();
        send(detail, "Use a common denominator, like 12.");
        shows(detail, "Use a common denominator, like 12.");
        // Once the edit is sent, the input is back to posting, so this text is added as a second
        // answer.
        send(detail, "Then simplify the sum.");
        shows(detail, "Use a common denominator, like 12. | Then simplify the sum.");
    }
}
