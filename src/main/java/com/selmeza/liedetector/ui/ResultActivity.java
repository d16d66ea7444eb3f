/*
 * Shows a full-screen list of question results passed in an intent as parcelled Result objects,
 * and lets the user share them as plain text and HTML. onCreate reads the list from the intent
 * extra and hands that same List object to ResultListAdapter, so resultData and the adapter share
 * one list. onNewIntent refills that list through setItems, which is why a later share sees the
 * newer results. Result carries each question, its number and whether it was judged a lie, written
 * to and read from a Parcel in one fixed field order.
 */
package com.selmeza.liedetector.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.app.LieDetector;
import com.selmeza.liedetector.app.Utils;

import java.util.List;

public class ResultActivity extends AppCompatActivity {

    private static final String logTag = "ResultActivity";
    /**
     * Key for the ArrayList of Result parcelables read in both onCreate and onNewIntent.
     */
    public static final String resultListIntentExtra = "resultListIntentExtra";

    private List<Result> resultData;
    private ListView resultListView;
    private ResultListAdapter resultAdapter;

    public static class Result implements Parcelable {
        public int number;
        public boolean lie;
        public String question;

        public Result() {}

        private Result(Parcel p) {
            //Depends on write order
            question = p.readString();
            number = p.readInt();
            // writeToParcel stores lie as 1 or 0, and any nonzero int reads back as true.
            lie = p.readInt() != 0;
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            public Result createFromParcel(Parcel p) {
                return new Result(p);
            }

            public Result[] newArray(int p) {
                return new Result[p];
            }
        };

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            //Depends on read order
            dest.writeString(question);
            dest.writeInt(number);
            dest.writeInt(lie ? 1 : 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_result);
        // This may be null if the extra is absent, and the same list object becomes the adapter's
        // backing list below.
        resultData = getIntent().getParcelableArrayListExtra(resultListIntentExtra);
        View v = findViewById(R.id.empty_view);
        resultAdapter = new ResultListAdapter(this, resultData);
        resultListView = (ListView) findViewById(R.id.results_list);
        resultListView.setAdapter(resultAdapter);
        // When the adapter has no items, the empty view is shown in place of the list.
        resultListView.setEmptyView(v);
    }

    @Override protected void onStart() {
        super.onStart();
        LieDetector.setCurrentActivity(ResultActivity.class.getName());
    }

    @Override public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Log.i(logTag, "onNewIntent");
        List<Result> newResultData = i.getParcelableArrayListExtra(resultListIntentExtra);
        // An empty or missing extra keeps the current results. Passing resultData changes nothing
        // because it is already the adapter's list, so the view only refreshes.
        if (newResultData != null && newResultData.size() > 0) {
            resultAdapter.setItems(newResultData);
        } else {
            resultAdapter.setItems(resultData);
        }
        resultAdapter.notifyDataSetChanged();
    }

    public void onShareButtonClicked(View v) {
        // There is nothing to share without results. resultData reflects any list applied in
        // onNewIntent, since the adapter clears and refills that same list.
        if (resultData == null || resultData.size() == 0) {
            return;
        }
        String text = "";
        String htmlText = "";
        for (Result r : resultData) {
            String result = getString(r.lie ? R.string.false_text : R.string.true_text);
            text += r.question + "  -  " + result + "\n";
            // A lie on question Q gives Q, a dash, then the false string in bold red #c00. A
            // truthful answer gets the true string in green #690.
            htmlText += "<p><font color=\"black\">" + r.question + "</font>  -  "+ "<b><font color=\"" +
                    (r.lie ? "#c00" : "#690") + "\">" + result + "</font></b>" + "</p>";

        }
        Log.i(logTag, "Send as: " + htmlText);
        Utils.sendAs(this, text, htmlText, getString(R.string.message_subject));
    }
}
