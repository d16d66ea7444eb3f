/*
 * Starts ResultActivity with a parcelled list of results in its intent and checks the rows, the
 * empty state and the share chooser. Results are built with only question and lie set. The share
 * button is found by position, as the third child of the list's parent, so a change to that layout
 * breaks these tests.
 */
package com.selmeza.liedetector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeza.liedetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Test
    public void showsEachResultWithItsStamp() {
        // A lie shows the false stamp and a truth shows the true stamp. The stamp is identified by
        // the drawable resource it was created from.
        ResultActivity activity = start(result("Is it raining?", true), result("Is the sky blue?", false));
        ListView list = (ListView) activity.findViewById(R.id.results_list);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertRow(list, 0, "Is it raining?", R.drawable.false_stamp);
        assertRow(list, 1, "Is the sky blue?", R.drawable.true_stamp);
    }

    @Test
    public void emptyListShowsEmptyViewAndSharesNothing() {
        ResultActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        shareButton(activity).performClick();
        // A null next activity means the click starts nothing at all, not even an empty chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareButtonOpensChooserWithAllResults() {
        ResultActivity activity = start(result("Is it raining?", true), result("Is the sky blue?", false));
        shareButton(activity).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing wraps a plain-text send intent in a chooser titled with share_with.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_with), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.message_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String lie = activity.getString(R.string.false_text), truth = activity.getString(R.string.true_text);
        // In the plain text, each result is "question  -  verdict" on its own line, with a newline
        // after the last one too.
        assertEquals("Is it raining?  -  " + lie + "\nIs the sky blue?  -  " + truth + "\n", send.getStringExtra(Intent.EXTRA_TEXT));
        String html = send.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // The HTML sets the verdict in bold, lies in #c00 and truths in #690. The check uses
        // contains, so only the end of each question's font run and its verdict are pinned.
        assertTrue(html, html.contains("Is it raining?</font>  -  <b><font color=\"#c00\">" + lie + "</font></b>"));
        assertTrue(html, html.contains("Is the sky blue?</font>  -  <b><font color=\"#690\">" + truth + "</font></b>"));
    }

    private static ResultActivity start(ResultActivity.Result... results) {
        ArrayList<ResultActivity.Result> list = new ArrayList<>();
        for (ResultActivity.Result r : results) {
            list.add(r);
        }
        // The extra name is written out here and has to equal
        // ResultActivity.resultListIntentExtra, or the activity would not find the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putParcelableArrayListExtra("resultListIntentExtra", list);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static ResultActivity.Result result(String question, boolean lie) {
        ResultActivity.Result result = new ResultActivity.Result();
        result.question = question;
        result.lie = lie;
        return result;
    }

    private static View shareButton(ResultActivity activity) {
        // The share button is reached as the third child of the list's parent.
        return ((ViewGroup) activity.findViewById(R.id.results_list).getParent()).getChildAt(2);
    }

    private static void assertRow(ListView list, int position, String question, int stamp) {
        // Each row is built straight from the adapter with no view to recycle, so it needs no
        // layout pass.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(question, ((TextView) row.findViewById(R.id.question_text)).getText().toString());
        ImageView icon = (ImageView) row.findViewById(R.id.result_icon);
        assertEquals(stamp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
