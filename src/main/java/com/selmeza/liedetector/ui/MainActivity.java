/*
 * Runs the polygraph session screen. Sensor readings from the connected accessory arrive through
 * the MainActivityObserver callbacks and are moved onto the UI thread into PolygraphView, which
 * reports start, stop, pause, question and help events back through PolygraphViewObserver. Each
 * new question starts speech recognition, and its result or error stores a labelled Result in
 * resultMap, keyed by the current questionNumber. On a stop that is not discarded,
 * calculateResults pairs those entries with the view's recorded readings and marks each one from
 * the spread of hr and rr. The list then goes to the accessory observer and to ResultActivity. A
 * session can only start once recording audio is permitted.
 */
package com.selmeza.liedetector.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.app.LieDetector;
import com.selmeza.liedetector.app.Settings;
import com.selmeza.liedetector.app.Utils;
import com.selmeza.liedetector.service.AccessoryProviderService;
import com.samsung.android.sdk.accessory.SAAgentV2;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements SAAgentV2.RequestAgentCallback,
        MainActivityObserver, PolygraphViewObserver {
    private static final String logTag = "MainActivity";

    /**
     * Request code that lets onRequestPermissionsResult recognise the answer to the audio
     * permission request.
     */
    private static final int requestAudioRecordPermission = 6667;

    /**
     * Stays null until onAgentAvailable delivers the agent, which may never happen, so each use
     * checks for null.
     */
    private AccessoryProviderService accessoryProviderService;

    /**
     * Last known RECORD_AUDIO grant, written by requestRecordAudioPermission and
     * onRequestPermissionsResult.
     */
    private boolean isAudioRecordingAllowed;

    private PolygraphView polygraphView;

    private Timer questionTimer;
    private Handler timerHandler;
    private Runnable timerCallback;

    private BufferedReader logReader;
    private PrintStream  logWriter;

    /**
     * Built once in onCreate from the activity's searchable metadata; it is null when that
     * metadata is absent.
     */
    private Intent speechRecognizerIntent;
    private SpeechRecognizer speechRecognizer;

    private ImageView helpView;

    /**
     * One Result per question number, filled by the speech recognizer callbacks and cleared when a
     * fresh session starts.
     */
    private Map<Integer, ResultActivity.Result> resultMap;
    /**
     * Question currently being answered: set by onNewQuestion, reset to 1 on a fresh start, and
     * read by the recognizer callbacks to key their entries.
     */
    private int questionNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call cannot move below
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        isAudioRecordingAllowed = false;

        questionTimer = new Timer();
        questionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 12000);

        resultMap = new HashMap<>(10);

        LieDetector application = (LieDetector) getApplication();
        // Registers this activity with the application object so that accessory readings and
        // connection events are forwarded here.
        application.setMainActivityObserver(this);

        // Attach to the polygraph view.
        polygraphView = (PolygraphView)findViewById(R.id.polygraph_view);
        // The view reports session events back to this activity through the PolygraphViewObserver
        // methods.
        polygraphView.setObserver(this);

        helpView = (ImageView)findViewById(R.id.help_view);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        speechRecognizerIntent = createSpeechRecoginitionIntent();

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                Log.i(logTag, "onResults: " + data);
                ResultActivity.Result result = new ResultActivity.Result();
                // With no hypothesis the label is the question text plus the number. Otherwise the
                // best hypothesis is appended: for question 3 and hypothesis "hello", the label
                // ends in "3 (hello?)".
                if (null==data||0==data.size()) {
                    result.question = getString(R.string.question_text) + questionNumber;
                } else {
                    result.question = getString(R.string.question_text) + questionNumber + " (" + data.get(0) + "?)";
                }
                // A later callback for the same question number replaces the earlier entry.
                resultMap.put(questionNumber, result);

                Utils.showToast(MainActivity.this, getString(R.string.tip_answer), false, Toast.LENGTH_SHORT);
                Log.i(logTag, "question: " + questionNumber);
                Log.i(logTag, "resultMap: " + resultMap.size());
            }

            @Override
            public void onReadyForSpeech(Bundle bundle) {
                Log.i(logTag, "onReadyForSpeech");
            }

            @Override
            public void onError(int i) {
                Log.i(logTag, "onError: " + i);
                // An error still records an entry, so calculateResults can include the question
                // even when nothing was recognised.
                ResultActivity.Result result = new ResultActivity.Result();
                result.question = getString(R.string.question_text) + questionNumber;
                resultMap.put(questionNumber, result);

                Utils.showToast(MainActivity.this, getString(R.string.tip_answer), false, Toast.LENGTH_SHORT);
            }

            @Override
            public void onEndOfSpeech() {
                Log.i(logTag, "onEndOfSpeech");
            }


            // Not used
            @Override
            public void onBeginningOfSpeech() {}
            @Override
            public void onBufferReceived(byte[] bytes) {}
            @Override
            public void onEvent(int i, Bundle bundle) {}
            @Override
            public void onPartialResults(Bundle bundle) {}
            @Override
            public void onRmsChanged(float rmsdB) {}
        });

        // The agent is requested asynchronously; it arrives in onAgentAvailable, or the failure is
        // reported to onError.
        SAAgentV2.requestAgent(getApplicationContext(), AccessoryProviderService.class.getName(), this);
        Utils.setBluetooth(true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(logTag, "onNewIntent");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen pauses the session rather than ending it.
        if (null != polygraphView) {
            polygraphView.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The permission check runs first on every start and may start a request; the view
        // restarts only when the permission is already granted.
        if (requestRecordAudioPermission() && null != polygraphView) {
            polygraphView.restart();
        }
        // Marks this screen as current; onDestroy clears the name again.
        LieDetector.setCurrentActivity(MainActivity.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LieDetector.setCurrentActivity("");
        // The timer's thread would otherwise outlive the activity.
        questionTimer.cancel();
        // Nulling the recognizer after destroying it lets the back-press exit path and this method
        // each check before destroying it.
        if (null!=speechRecognizer) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }

        if (null != polygraphView) {
            polygraphView.forceStop();
        }

        // The agent is released only if it ever arrived.
        if (null != accessoryProviderService) {
            // Close all agent connections and details such as service and device connections.
            accessoryProviderService.releaseAgent();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help overlay. During a started or paused session it asks for
        // confirmation before exiting; in any other state it behaves as usual.
        if (helpView.getVisibility() == View.VISIBLE) {
            hideHelp();
        } else if (polygraphView.getState() == PolygraphView.State.stateStarted || polygraphView.getState() == PolygraphView.State.statePaused) {
            Utils.showQueryDialog(this, R.string.exit_confirmation, false, new QueryDialog.QueryDialogListener() {
                @Override
                public void onQueryDialogSelected(boolean accepted) {
                    // On confirmation the observer is told of the exit, and the recognizer and
                    // view are stopped before finish(); onDestroy's null checks then skip the
                    // recognizer that is already gone.
                    if (accepted) {
                        LieDetector application = (LieDetector)getApplication();
                        if (null != application && null != application.getAccessoryProviderServiceObserver()) {
                            application.getAccessoryProviderServiceObserver().onExit();
                        }

                        if (null!=speechRecognizer) {
                            speechRecognizer.destroy();
                            speechRecognizer = null;
                        }

                        if (null != polygraphView) {
                            polygraphView.forceStop();
                        }
                        finish();
                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAgentAvailable(SAAgentV2 accessoryProviderService) {
        if (null != accessoryProviderService) {
            // The cast assumes the agent is an instance of the AccessoryProviderService class
            // requested in onCreate.
            this.accessoryProviderService = (AccessoryProviderService) accessoryProviderService;
            Log.e(logTag, "onAgentAvailable: " + accessoryProviderService.getServiceProfileName());
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(logTag, "onError: " + errorCode + ". ErrorMsg: " + message);
    }

    @Override
    public void onPulseChanged(final float hr, final float rr) {
        // The reading is handed to the UI thread, because the view must only be changed there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                polygraphView.onNewPulseData(hr, rr);
            }
        });
    }

    @Override
    public void onConnectionLost(int errorCode) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A lost connection stops the session at once rather than pausing it.
                polygraphView.forceStop();
                Utils.showToast(MainActivity.this, getString(R.string.connection_lost), false, -1);
            }
        });
    }

    @Override
    public void onConnectionCreated() {
        // If a session is running when the connection is created, the start is sent again as a
        // fresh one; resume is false, so questionNumber returns to 1 and earlier entries are
        // cleared.
        if (polygraphView.getState() == PolygraphView.State.stateStarted) {
            onPolygraphStarted(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == requestAudioRecordPermission){
            // An empty grantResults array, as when the request is cancelled, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                isAudioRecordingAllowed = true;
            } else {
                isAudioRecordingAllowed = false;
            }
        }
    }

    @Override
    public void onAccelerometerChanged(final float[] accelerometer) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assumes the array holds at least three values, taken as x, y and z.
                polygraphView.onNewAccelerationData(accelerometer[0], accelerometer[1], accelerometer[2]);
            }
        });
    }

    @Override
    public void onPolygraphStarted(boolean resume) {
        // Without the permission the session is stopped at once; the request started by the check
        // is answered later in onRequestPermissionsResult.
        if (!requestRecordAudioPermission()) {
            polygraphView.stop(true);
            return;
        }

        // A resume keeps the answers gathered so far; a fresh start begins at question 1 with an
        // empty map.
        if (!resume) {
            questionNumber = 1;
            resultMap.clear();
        }


        // Posting defers the start notification until this callback has returned, on the calling
        // thread's looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                LieDetector application = (LieDetector)getApplication();
                if (null != application && null != application.getAccessoryProviderServiceObserver()) {
                    application.getAccessoryProviderServiceObserver().onStartPressed();
                }
            }
        });

    }

    @Override
    public void onPolygraphStopped(boolean discard) {
        LieDetector application = (LieDetector)getApplication();
        // A discarded stop only notifies the observer. Otherwise the results are calculated first,
        // then sent to the observer and shown in ResultActivity.
        if (discard) {
            if (null != application && null != application.getAccessoryProviderServiceObserver()) {
                application.getAccessoryProviderServiceObserver().onStopPressed();
            }
        } else {
            ArrayList<ResultActivity.Result> resultList = calculateResults();

            if (null != application && null != application.getAccessoryProviderServiceObserver()) {
                application.getAccessoryProviderServiceObserver().onStopPressed();
                application.getAccessoryProviderServiceObserver().onResult(resultList);
            }
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, ResultActivity.class);

            // The extra requires a list of Parcelable values, so Result must stay Parcelable.
            intent.putParcelableArrayListExtra(ResultActivity.resultListIntentExtra, resultList);
            startActivity(intent);
        }
    }

    @Override
    public void onPolygraphPaused() {
        LieDetector application = (LieDetector)getApplication();
        if (null != application && null != application.getAccessoryProviderServiceObserver()) {
            application.getAccessoryProviderServiceObserver().onPausePressed();
        }
    }

    @Override
    public void onNewQuestion(int questionNumber) {
        LieDetector application = (LieDetector)getApplication();
        if (null != application && null != application.getAccessoryProviderServiceObserver()) {
            application.getAccessoryProviderServiceObserver().onNewQuestion(questionNumber);
        }

        // Any recognition still running for the previous question is cancelled before listening
        // starts for this one.
        speechRecognizer.cancel();
        speechRecognizer.startListening(speechRecognizerIntent);
        this.questionNumber = questionNumber;
    }

    @Override
    public void onHelpShow() {
        showHelp();
    }

    private void showHelp(){
        // The fade starts from fully transparent, so the help view is made visible first and then
        // fades in over 500 ms.
        helpView.setAlpha(0f);
        helpView.setVisibility(View.VISIBLE);
        // Clearing the listener stops a fade-out listener from an earlier hideHelp, which the
        // animator keeps, from hiding the view when this fade ends.
        helpView.animate().alpha(1.0f).setDuration(500).setListener(null);
    }

    private void hideHelp() {
        helpView
                .animate()
                .alpha(0)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility changes only after the fade ends, so during a fade-out
                        // onBackPressed still sees the view as visible.
                        helpView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Only questions present both in resultMap and in the view's data appear. The list follows
     * resultMap's key iteration, which HashMap does not promise to be ascending.
     */
    private ArrayList<ResultActivity.Result> calculateResults() {
        ArrayList<ResultActivity.Result> resultList = new ArrayList<>(10);
        Map<Integer, Pair<Integer, List<PolygraphView.Data>>> dataMap = polygraphView.getData();

        Log.i(logTag, "resultMap: " + resultMap);
        Log.i(logTag, "dataMap: " + dataMap);

        for (Integer number: resultMap.keySet()) {
            if (dataMap.containsKey(number)) {
                Pair<Integer, List<PolygraphView.Data>> datas = dataMap.get(number);
                ResultActivity.Result result = resultMap.get(number);

                // Maximums start at 0 and minimums at Float.MAX_VALUE, so the first sample sets
                // each bound.
                float maxHr = 0;
                float minHr = Float.MAX_VALUE;
                float maxRr = 0;
                float minRr = Float.MAX_VALUE;


                for (PolygraphView.Data data: datas.second) {
                    if (data.hr > maxHr) {
                        maxHr = data.hr;
                    }
                    if (data.rr > maxRr) {
                        maxRr = data.rr;
                    }

                    if (data.hr < minHr) {
                        minHr = data.hr;
                    }
                    // rr values of 0 or less are left out of the minimum; if every rr is such a
                    // value, minRr stays at Float.MAX_VALUE and the rr spread comes out negative.
                    if (data.rr < minRr && data.rr > 0) {
                        minRr = data.rr;
                    }
                }
                Log.i(logTag, "minHr: " + minHr + " - maxHr: " + maxHr);
                Log.i(logTag, "minRr: " + minRr + " - maxRr: " + maxRr);

                // Both spreads must exceed their thresholds. For example, hr from 70 to 95 gives
                // 25, which counts only if it is above Settings.hrMinMaxDiffThreshold and the rr
                // spread is above its own threshold.
                result.lie = (maxHr - minHr) > Settings.hrMinMaxDiffThreshold && (maxRr - minRr) > Settings.rrMinMaxDiffThreshold;
                Log.i(logTag, "lie: " + result.lie);

                resultList.add(result);
            }
        }

        return resultList;
    }

    /**
     * Copies each voice attribute from the searchable metadata only when its resource id is
     * non-zero; the method returns null when there is no searchable configuration.
     */
    private Intent createSpeechRecoginitionIntent() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        if (searchableInfo == null) {
            return null;
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int languageModel = searchableInfo.getVoiceLanguageModeId();
        if (languageModel != 0) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, getString(languageModel));
        }

        int prompt = searchableInfo.getVoicePromptTextId();
        if (prompt != 0) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(prompt));
        }

        int language = searchableInfo.getVoiceLanguageId();
        if (language != 0) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(language));
        }

        int maxResults = searchableInfo.getVoiceMaxResults();
        if (maxResults != 0) {
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        }

        return intent;
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request,
     * after an explanatory dialog when the system suggests showing a rationale, and returns false;
     * the answer arrives later in onRequestPermissionsResult.
     */
    private boolean requestRecordAudioPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                showInformation(R.string.permission_audio_recording_title,
                        R.string.permission_audio_recording_text,
                        R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        requestAudioRecordPermission);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        requestAudioRecordPermission);
            }
            isAudioRecordingAllowed = false;
        } else {
            isAudioRecordingAllowed = true;
        }

        return isAudioRecordingAllowed;
    }

    private void showInformation(int titleId, String content, int buttonTextId, DialogInterface.OnClickListener callback) {
        // Create the builder with required parameters - Context, Title, Positive Text.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(titleId);
        builder.setMessage(Html.fromHtml(content));
        // Not cancelable, so the dialog can only be closed with the positive button, which runs
        // the callback.
        builder.setCancelable(false);

        builder.setPositiveButton(buttonTextId, callback);

        AlertDialog dialog = builder.show();

        TypedValue typedValue = new TypedValue();
        TypedArray a = obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);
        a.recycle();

        // The button exists only after show() has created the dialog, so tinting it has to come
        // after that call.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(color);
    }

    private void showInformation(int titleId, int messageId, int buttonTextId, DialogInterface.OnClickListener callback) {
        showInformation(titleId, getString(messageId), buttonTextId, callback);
    }
}
