/*
 * Runs whole sessions by clicking the polygraph's buttons, passing pulse and accelerometer
 * readings straight to MainActivity and answering through the simulated speech recognizer. It then
 * checks dialogs, toasts, the commands the watch reads and the results handed to ResultActivity.
 * Start shows a waiting dialog. A reading with a non-zero interval closes it and opens question 1.
 * Next stores the question and opens the following one. Stop sends results and opens the result
 * screen. Most steps idle the main looper, because the activity posts work there.
 */
package com.selmeza.liedetector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.AppWithWatch;
import com.selmeza.liedetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The polygraph session as MainActivity joins PolygraphView, the watch and speech recognition.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySessionTest extends AppWithWatch {

    /**
     * These are child indexes inside the polygraph view; children 1 to 3 are the pins read by
     * pinRotations.
     */
    private static final int START = 5, STOP = 6, NEXT = 7, HELP = 8, ABOUT = 9;

    @Test
    public void startShowsWaitingDialogAndCancelDiscardsSession() throws Exception {
        click(START);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals(app.getString(R.string.waiting_text), dialogText(waiting, R.id.info_text));
        assertEquals(command("startCommand", ""), read());

        // The 300 ms read shows that no result message follows this stop, unlike the stop in
        // stopForResults.
        waiting.cancel();
        idle();
        assertEquals(PolygraphView.State.stateStopped, polygraph.getState());
        assertEquals(command("stopCommand", ""), read());
        assertNull(read(peer, 300));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithoutAudioPermissionStopsAtOnce() throws Exception {
        // The first message the watch gets is stopCommand, not startCommand, so the permission
        // check comes before start is sent.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(START);
        idle();
        assertEquals(PolygraphView.State.stateStopped, polygraph.getState());
        assertEquals(command("stopCommand", ""), read());
    }

    @Test
    public void readingsOpenFirstQuestionAndMoveTraces() throws Exception {
        click(START);
        read();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // A reading with a zero interval is not enough: the waiting dialog stays until a reading
        // with a non-zero interval arrives. That reading also opens question 1 and shows the
        // speaking tip.
        activity.onPulseChanged(70, 0);
        idle();
        assertTrue(waiting.isShowing());

        activity.onPulseChanged(70, 800);
        idle();
        assertFalse(waiting.isShowing());
        assertEquals(app.getString(R.string.tip_speak), toastText());
        assertEquals(command("newQuestionCommand", "1"), read());

        float[] pinsBefore = pinRotations();
        // One accelerometer change and two pulse readings must together move all three pins by
        // more than 0.01 degrees each.
        activity.onAccelerometerChanged(new float[] {0, 60, 0});
        activity.onPulseChanged(85, 700);
        activity.onPulseChanged(80, 600);
        float[] pinsAfter = pinRotations();
        for (int pin = 0; pin < 3; pin++) {
            assertNotEquals(pinsBefore[pin], pinsAfter[pin], 0.01f);
        }

        // The stored question holds three readings: the one that opened question 1 and the two
        // after it. The accelerometer change adds none.
        click(NEXT);
        assertEquals(3, polygraph.getData().get(1).second.size());
    }

    @Test
    public void speechLabelsQuestionsAndNextOpensTheNext() throws Exception {
        click(START);
        read();
        activity.onPulseChanged(70, 800);
        idle();
        read();
        answer("is it raining");
        // Both a recognized phrase and a no-match error leave the answer tip shown.
        assertEquals(app.getString(R.string.tip_answer), toastText());

        click(NEXT);
        assertEquals(command("newQuestionCommand", "2"), read());
        activity.onPulseChanged(71, 790);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(app.getString(R.string.tip_answer), toastText());

        List<ResultActivity.Result> results = stopForResults();
        // A recognized phrase becomes the question label with a question mark: "is it raining"
        // gives "Question 1 (is it raining?)". Question 2 was never recognized, so it keeps only
        // the prefix and its number.
        assertEquals("Question 1 (is it raining?)", results.get(0).question);
        assertEquals(app.getString(R.string.question_text) + "2", results.get(1).question);
    }

    @Test
    public void stopSendsResultsAndOpensResultScreen() throws Exception {
        click(START);
        read();
        // Question 1: heart rate 70-85 and interval 600-800, a lie.
        reading(70, 800);
        read();
        reading(85, 600);
        answer("one");
        click(NEXT);
        read();
        // Question 2: heart rate 70-75, the truth.
        reading(70, 800);
        reading(75, 600);
        answer("two");
        click(NEXT);
        read();
        // Question 3: readings but no answer, left out.
        reading(90, 500);

        List<ResultActivity.Result> results = stopForResults();
        assertEquals(2, results.size());
        assertTrue(results.get(0).lie);
        assertFalse(results.get(1).lie);
        // The stop and result messages may arrive in either order, so they are compared as sets.
        // Each result carries number 0 in the JSON, and its question text matches what
        // ResultActivity received.
        assertEquals(new HashSet<>(Arrays.asList(command("stopCommand", ""),
                "{\"id\":\"resultCommand\",\"data\":[{\"number\":0,\"lie\":true,\"question\":\"" + results.get(0).question
                        + "\"},{\"number\":0,\"lie\":false,\"question\":\"" + results.get(1).question + "\"}]}")),
                new HashSet<>(Arrays.asList(read(), read())));
    }

    @Test
    public void lieNeedsHeartRateRangeOver10AndIntervalRangeOver150() throws Exception {
        click(START);
        read();
        // Tracing the rule: question 1 has heart rates 70 and 80, a range of 10 that is not over
        // 10, so it is truth. Question 2 has intervals 750 and 600, a range of 150, so truth.
        // Question 3 gives 11 and 151, a lie. Question 4 has a heart range of 11, but skipping the
        // zero leaves intervals 700 to 800, a range of 100, so truth.
        float[][][] questions = {
                {{70, 800}, {80, 600}},         // heart rate range exactly 10
                {{70, 750}, {81, 600}},         // interval range exactly 150
                {{70, 800}, {81, 649}},         // both just over
                {{70, 0}, {81, 700}, {72, 800}} // a zero interval is left out of the minimum
        };
        for (float[][] question : questions) {
            for (float[] r : question) {
                reading(r[0], r[1]);
            }
            answer("q");
            click(NEXT);
        }
        List<ResultActivity.Result> results = stopForResults();
        assertFalse(results.get(0).lie);
        assertFalse(results.get(1).lie);
        assertTrue(results.get(2).lie);
        assertFalse(results.get(3).lie);
    }

    @Test
    public void leavingPausesAndComingBackResumes() throws Exception {
        click(START);
        read();
        reading(70, 800);
        read();
        answer("before pause");

        // Leaving the screen pauses the session and sends pauseCommand. The 99/999 reading arrives
        // while paused.
        controller.pause().stop();
        assertEquals(PolygraphView.State.statePaused, polygraph.getState());
        assertEquals(command("pauseCommand", ""), read());
        activity.onPulseChanged(99, 999);
        idle();

        // Coming back shows the waiting dialog and sends startCommand again. The next reading
        // reopens question 1 rather than moving to 2.
        controller.restart();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(command("startCommand", ""), read());
        reading(72, 700);
        assertEquals(command("newQuestionCommand", "1"), read());
        reading(90, 500);

        List<ResultActivity.Result> results = stopForResults();
        assertEquals(app.getString(R.string.question_text) + "1 (before pause?)", results.get(0).question);
        // Question 1 keeps the label given before the pause but holds only the two readings taken
        // after the restart, so 70/800 and 99/999 are gone.
        assertEquals(2, polygraph.getData().get(1).second.size());
    }

    @Test
    public void helpFadesInAndOutOnTapOrBack() {
        // After the fade, help is fully opaque, with view alpha 1 and image alpha 255. A tap on
        // the overlay or Back hides it again, and Back used this way does not finish the activity.
        View help = activity.findViewById(R.id.help_view);
        click(HELP);
        runAnimations();
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(1f, help.getAlpha(), 0);
        assertEquals(255, ((ImageView) help).getImageAlpha());
        help.performClick();
        runAnimations();
        assertEquals(View.GONE, help.getVisibility());

        click(HELP);
        runAnimations();
        activity.onBackPressed();
        runAnimations();
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutShowsInfoDialogClosedByOk() {
        // About uses the info dialog with its OK button visible, and pressing OK dismisses the
        // dialog.
        click(ABOUT);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.about_text), dialogText(about, R.id.info_text));
        View ok = about.findViewById(R.id.accept_button);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        assertFalse(about.isShowing());
    }

    /** A 1080 px screen with real text measuring: the answers must fit their square buttons. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backDuringSessionAsksBeforeExit() throws Exception {
        click(START);
        read();
        // During a session Back asks first. No keeps the session started, and Yes sends
        // exitCommand and finishes.
        activity.onBackPressed();
        idle();
        Dialog query = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.exit_confirmation), dialogText(query, R.id.query_text));
        assertEquals("Yes", dialogText(query, R.id.accept_button));
        assertEquals("No", dialogText(query, R.id.reject_button));
        assertEquals(1, ((TextView) query.findViewById(R.id.accept_button)).getLineCount());
        assertEquals(1, ((TextView) query.findViewById(R.id.reject_button)).getLineCount());
        query.findViewById(R.id.reject_button).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(PolygraphView.State.stateStarted, polygraph.getState());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_button).performClick();
        assertEquals(command("exitCommand", ""), read());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutSessionLeaves() {
        // With no session running, Back finishes at once without a confirmation dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Each click idles the looper, so work the button posted has run before the test looks.
     */
    private void click(int button) {
        polygraph.getChildAt(button).performClick();
        idle();
    }

    /**
     * The reading goes straight into MainActivity's pulse callback, bypassing the watch link, and
     * the idle runs whatever it posted.
     */
    private void reading(float hr, float rr) {
        activity.onPulseChanged(hr, rr);
        idle();
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * The phrase is delivered as the only entry of the recognition results on the most recently
     * created recognizer.
     */
    private static void answer(String phrase) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        recognizer().triggerOnResults(bundle);
    }

    /** Stop, then the result list that MainActivity hands to ResultActivity. */
    private List<ResultActivity.Result> stopForResults() {
        click(STOP);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        // The list is read from the extra named by ResultActivity.resultListIntentExtra, as the
        // result screen would receive it.
        return intent.getParcelableArrayListExtra(ResultActivity.resultListIntentExtra);
    }

    private float[] pinRotations() {
        // The view is drawn into an offscreen bitmap of its own size before the rotations of
        // children 1 to 3 are read.
        Bitmap bitmap = Bitmap.createBitmap(polygraph.getWidth(), polygraph.getHeight(), Bitmap.Config.ARGB_8888);
        polygraph.draw(new Canvas(bitmap));
        return new float[] {polygraph.getChildAt(1).getRotation(), polygraph.getChildAt(2).getRotation(),
                polygraph.getChildAt(3).getRotation()};
    }

    private static String dialogText(Dialog dialog, int textId) {
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }

    private static void runAnimations() {
        // Advancing the looper 600 ms is long enough for the fades checked here to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
