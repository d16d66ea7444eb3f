/*
 * A RelativeLayout that draws a polygraph machine with fixed images, buttons and three scrolling
 * traces for heart rate, an inverted R-R value and acceleration. Readings arrive through
 * onNewPulseData and onNewAccelerationData. Each pulse sample is added to the current question's
 * list, turned into 0..1 ratios pushed at the head of the track lists, and replayed by onDraw
 * inside bounds computed in onLayout. A stopped/started/paused state, driven by start, stop, pause
 * and restart, gates all input. A waiting dialog stays up until the first nonzero R-R reading
 * opens question 1, and each question's samples and elapsed time go into a map exposed by getData.
 */
package com.selmeza.liedetector.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.app.Settings;
import com.selmeza.liedetector.app.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives sensor callbacks as a PolygraphViewDataProvider; every child view is built in code by
 * prepareView, whichever constructor runs.
 */
public class PolygraphView extends RelativeLayout implements PolygraphViewDataProvider {

	private final static String logTag = "PolygraphView";

	/**
	 * stateStarted covers both waiting for the first reading (currentDialog non-null) and
	 * recording; statePaused is reached only from stateStarted.
	 */
	public enum State{
		stateStopped,
		stateStarted,
		statePaused
	}

	/**
	 * One pulse sample exactly as received; the inverted R-R used for drawing lives only in
	 * currentRr.
	 */
	public static class Data {
		public Data(float hr, float rr) {
			this.hr = hr;
			this.rr = rr;
		}

		public float hr;
		public float rr;
	}

	/**
	 * Timer tick in milliseconds; elapsedTime grows by this each tick, so 12 ticks reach the 12000
	 * ms limit.
	 */
	private final static int timerRefreshRate = 1000;

	// Layout metrics, scaled by the device aspect ratio in prepareView()
	private static int margin;
	private static int pinPivotYOffset;
	private static int indicatorPivotXOffset;
	private static int accelerationPinLeft;
	private static int accelerationPinTop;
	private static int hrPinLeft;
	private static int hrPinTop;
	private static int rrPinLeft;
	private static int rrPinTop;
	private static int startButtonLeft;
	private static int startButtonTop;
	private static int stopButtonLeft;
	private static int stopButtonTop;
	private static int nextQuestionButtonLeft;
	private static int nextQuestionButtonTop;
	private static int helpButtonLeft;
	private static int helpButtonTop;
	private static int settingsButtonLeft;
	private static int settingsButtonTop;
	private static int indicatorImageLeft;
	private static int indicatorImageTop;
	private static int paperLeft;
	private static int paperTop;
	private static int counterWidth;
	private static int counterLeft;
	private static int counterTop;
	private static int graphGridSize;
	/**
	 * prepareView recomputes these from the literals, not from the fields, so scaling never
	 * compounds: 230 at ratio 0.5 always gives 115. Being static, every new instance overwrites
	 * them for all instances.
	 */
	private static int drawingWidth = 230;
	private static int drawingTop = 70;
	private static int hrDrawingHeight = 505;
	private static int rrDrawingHeight = 512;
	private static int accelerationDrawingHeight = 510;
	private static int helpButtonSize = 80;
	/**
	 * Becomes WRAP_CONTENT or the scaled start bitmap's width in prepareView; used as both width
	 * and height of the three bottom buttons.
	 */
	private static int okButtonSize = 150;

	/**
	 * Screen width divided by the width of the reference drawable; every bitmap is scaled by it,
	 * and exactly 1.0 skips scaling.
	 */
	private float drawableRatio;
	/**
	 * Non-null while the waiting dialog is shown; several methods read this as "no valid reading
	 * yet".
	 */
	private InfoDialog currentDialog;
	private State state;
	private ImageView hrPinImage;
	private ImageView rrPinImage;
	private ImageView accelerationPinImage;
	private ImageView indicatorImage;
	private TextView counterText;
	private ImageView machineImage;
	private int questionNumber;
	/**
	 * Vertical scroll offset of the paper in pixels; only ever zero or negative.
	 */
	private int paperPosition;
	private Bitmap paperFirstPageBitmap;
	private Bitmap paperSecondPageBitmap;
	private Button startButton;
	private Button stopButton;
	private Button nextQuestionButton;
	private Button helpButton;
	private Button settingsButton;
	/**
	 * Indicator rotation in degrees, from 0 up to 180.
	 */
	private int indicatorAngle;
	private Handler recordTimerHandler;
	/**
	 * Milliseconds counted by the timer for the current question; saved with its samples.
	 */
	private int elapsedTime;
	private Runnable handlerCallback;
	/**
	 * Float.MAX_VALUE means no reading yet; drawHr, drawRr and prepareAcceleration skip work while
	 * it is set.
	 */
	private float currentHr, currentRr, currentAcceleration;
	private float currentIndicator;
	private float indicatorPivotX, indicatorPivotY;
	private float hrPinPivotX, hrPinPivotY, hrPinRadius;
	private float rrPinPivotX, rrPinPivotY, rrPinRadius;
	private float accelerationPinPivotX, accelerationPinPivotY, accelerationPinRadius;
	/**
	 * Newest value at index 0; each entry is a fraction of its bounds width, and each higher index
	 * is drawn one grid step further up.
	 */
	private List<Float> currentHrTrack;
	private List<Float> currentRrTrack;
	private List<Float> currentAccelerationTrack;
	private Paint pulsePaint;
	private Paint pressurePaint;
	private Paint accelearationPaint;
	private Paint boundsPaint;
	private Path pressurePath;
	private Path accelearationPath;
	private Rect hrBoundsRect, rrBoundsRect, accelerationBoundsRect;
	private Rect indicatorRect;

	private PolygraphViewObserver observer;
	/**
	 * Question number to (elapsed ms, samples). getData hands out this same map, and start clears
	 * it.
	 */
	private Map<Integer, Pair<Integer, List<Data> >> questionsData;
	private List<Data> questionData;

	/**
	 * Set by the first onLayout; until then bounds and pivots are unset, so no graph is drawn and
	 * the paper stays still.
	 */
	private boolean isReady;

	public void setObserver(PolygraphViewObserver observer){
		this.observer = observer;
	}

	/**
	 * Only acts when stopped. The timer is not posted here; onNewPulseData posts it once the first
	 * valid reading closes the dialog. The observer gets false to mark a fresh start rather than a
	 * resume.
	 */
	public void start(){

		Log.i(logTag, "start");

		if(state != State.stateStopped){
			return;
		}
		state = State.stateStarted;
		questionsData.clear();
		currentDialog = showInfo(R.string.waiting_text);
		if(observer != null){
			observer.onPolygraphStarted(false);
		}
	}

	/**
	 * cleanWaitingDialog is passed to the observer; showInfo's cancel listener passes true, the
	 * stop button passes false. Results in questionsData survive, because reset does not touch
	 * them.
	 */
	public void stop(boolean cleanWaitingDialog){
		
		Log.i(logTag, "stop");

		if(state == State.stateStopped){
			return;
		}
		reset();
		state = State.stateStopped;
		if(observer != null){
			observer.onPolygraphStopped(cleanWaitingDialog);
		}
	}

	/**
	 * Same teardown as stop, but the observer is not notified.
	 */
	public void forceStop(){

		Log.i(logTag, "forceStop");

		if(state == State.stateStopped){
			return;
		}
		reset();
		state = State.stateStopped;
	}

	/**
	 * Only acts while started. The timer halts, and questionNumber and questionData are kept for
	 * restart.
	 */
	public void pause(){

		Log.i(logTag, "pause");

		if(state != State.stateStarted){
			return;
		}
		if(currentDialog != null){
			currentDialog.dismiss();
			currentDialog = null;
		}
		state = State.statePaused;
		recordTimerHandler.removeCallbacks(handlerCallback);
		if(observer != null){
			observer.onPolygraphPaused();
		}
	}

	/**
	 * Resumes a pause by showing the waiting dialog again. Since receiveData runs on the next
	 * valid reading and increments questionNumber, the decrement here makes it reopen the same
	 * number: paused at 3, set to 2, back to 3. That question then begins with a fresh sample list
	 * and elapsedTime 0.
	 */
	public void restart() {

		Log.i(logTag, "restart");

		if (state != State.statePaused) {
			return;
		}
		currentDialog = showInfo(R.string.waiting_text);
		if (observer != null) {
			observer.onPolygraphStarted(true);
		}
		// When paused before any question began, the number is 0 and stays 0, so the next reading
		// opens question 1.
		if (questionNumber >= 1) {
			questionNumber--;
		}
		state = State.stateStarted;
	}

	public State getState() {
		return state;
	}

	public Map<Integer, Pair<Integer, List<Data> > > getData(){
		return questionsData;
	}

	/**
	 * Opens a new question: a new sample list, the next number, and the timer and indicator back
	 * at zero. Callers must store the old questionData first, because the reference is replaced
	 * here.
	 */
	private void receiveData(){
		questionData = new ArrayList<>(1000);

		questionNumber++;
		elapsedTime = 0;
		indicatorAngle = 0;
		indicatorImage.setRotation(indicatorAngle);
		if(observer != null){
			observer.onNewQuestion(questionNumber);
		}
	}

	public PolygraphView(Context context) {
		super(context);
		prepareView();
	}

	public PolygraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepareView();
	}

	/**
	 * Builds everything once per instance: scales the layout metrics, loads and scales bitmaps,
	 * makes paints, the timer runnable, child views and their click handlers, then assigns layout
	 * params. The children must exist before layoutElements and before the first onLayout reads
	 * their sizes.
	 */
	private void prepareView(){

		// A ViewGroup skips onDraw by default; without this the paper and traces would never be
		// painted.
		setWillNotDraw(false);

		float aspectRatio = Utils.getDeviceAspectRatio(getContext());
		final Bitmap widthBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.width);
		drawableRatio = Utils.getScreenWidth(getContext()) / (float)widthBitmap.getWidth();

		// The grid size is both the paper's scroll step per frame and the vertical spacing between
		// track points.
		graphGridSize = (int)(6*aspectRatio);
		margin = (int)(20*aspectRatio);
		pinPivotYOffset = (int)(37*aspectRatio);
		indicatorPivotXOffset = (int)(14*aspectRatio);
		startButtonLeft = (int)(127*aspectRatio);
		startButtonTop = (int)(1700*aspectRatio);
		stopButtonLeft = (int)(800*aspectRatio);
		stopButtonTop = startButtonTop;

		nextQuestionButtonLeft = (int)(460*aspectRatio);
		nextQuestionButtonTop = startButtonTop;
		helpButtonLeft = (int)(255*aspectRatio);
		helpButtonTop = (int)(1305*aspectRatio);
		settingsButtonLeft = (int)(760*aspectRatio);
		settingsButtonTop = helpButtonTop;

		indicatorImageLeft = (int)(440*aspectRatio);
		indicatorImageTop = (int)((1649-260f) * aspectRatio);

		hrPinLeft = (int)(191*aspectRatio);
		hrPinTop = (int)((820 - 250) * aspectRatio);

		rrPinLeft = (int)(511*aspectRatio);
		rrPinTop = (int)((830 - 250) * aspectRatio);

		accelerationPinLeft = (int)(819*aspectRatio);
		accelerationPinTop = (int)((827 - 250) * aspectRatio);

		paperLeft = (int)(91*aspectRatio);
		paperTop = (int)((324 - 250) * aspectRatio);

		counterLeft = (int)(500*aspectRatio);
		counterTop = (int)((1580 - 250) * aspectRatio);
		counterWidth = (int)(80*aspectRatio);
		// The help and about buttons are square, as wide as the counter.
		helpButtonSize = counterWidth;

		drawingTop = (int)(70*aspectRatio);
		drawingWidth = (int)(230*aspectRatio);

		hrDrawingHeight = (int)(505*aspectRatio);
		rrDrawingHeight = (int)(512*aspectRatio);
		accelerationDrawingHeight = (int)(510*aspectRatio);

		state = State.stateStopped;
		elapsedTime = 0;
		questionNumber = 0;
		paperPosition = 0;

		currentHr = Float.MAX_VALUE;
		currentRr = Float.MAX_VALUE;
		currentAcceleration = Float.MAX_VALUE;

		questionsData = new HashMap<>(10);

		hrBoundsRect = new Rect();
		rrBoundsRect = new Rect();
		accelerationBoundsRect = new Rect();

		currentRrTrack = new ArrayList<>(500);
		currentHrTrack = new ArrayList<>(500);
		currentAccelerationTrack = new ArrayList<>(500);

		pulsePaint = new Paint();
		pulsePaint.setColor(getContext().getResources().getColor(R.color.pen_color));
		pulsePaint.setStyle(Paint.Style.STROKE);
		pulsePaint.setStrokeCap(Paint.Cap.ROUND);
		pulsePaint.setAntiAlias(true);
		pulsePaint.setStrokeWidth(4.0f);

		pressurePaint = new Paint();
		pulsePaint.setColor(getContext().getResources().getColor(R.color.pen_color));
		pressurePaint.setStyle(Paint.Style.STROKE);
		pressurePaint.setStrokeCap(Paint.Cap.ROUND);
		pressurePaint.setAntiAlias(true);
		pressurePaint.setStrokeWidth(4.0f);

		accelearationPaint = new Paint();
		pulsePaint.setColor(getContext().getResources().getColor(R.color.pen_color));
		accelearationPaint.setStyle(Paint.Style.STROKE);
		accelearationPaint.setStrokeCap(Paint.Cap.ROUND);
		accelearationPaint.setAntiAlias(true);
		accelearationPaint.setStrokeWidth(4.0f);

		boundsPaint = new Paint();
		boundsPaint.setColor(Color.GRAY);
		boundsPaint.setStyle(Paint.Style.STROKE);
		boundsPaint.setStrokeCap(Paint.Cap.ROUND);
		boundsPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
		boundsPaint.setAntiAlias(true);
		boundsPaint.setStrokeWidth(1.0f);

		pressurePath = new Path();
		accelearationPath = new Path();

		Bitmap startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_start_normal);

		// With no scaling, buttons wrap to their backgrounds; otherwise both sides take the scaled
		// start bitmap's width, e.g. a 150 px bitmap at ratio 0.75 gives 112.
		okButtonSize = LayoutParams.WRAP_CONTENT;
		if(drawableRatio != 1.0){

			okButtonSize = Bitmap.createScaledBitmap(startBitmap,
					(int)(startBitmap.getWidth() * drawableRatio),
					(int)(startBitmap.getHeight() * drawableRatio),
					true
			).getWidth();
		}

		// Two copies of one paper image are drawn one below the other, so scrolling never shows a
		// gap.
		paperFirstPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.paper);
		paperSecondPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.paper);

		if(drawableRatio != 1.0){

			paperFirstPageBitmap = Bitmap.createScaledBitmap(paperFirstPageBitmap,
					(int)(paperFirstPageBitmap.getWidth() * drawableRatio),
					(int)(paperFirstPageBitmap.getHeight() * drawableRatio),
					true
			);
			paperSecondPageBitmap = Bitmap.createScaledBitmap(paperSecondPageBitmap,
					(int)(paperSecondPageBitmap.getWidth() * drawableRatio),
					(int)(paperSecondPageBitmap.getHeight() * drawableRatio),
					true
			);
		}

		recordTimerHandler = new Handler();

		// Advances the question indicator once per second for up to 12 seconds
		handlerCallback = new Runnable() {
			@Override
			public void run() {
				elapsedTime += timerRefreshRate;

				// After the 12th tick the callback stops reposting itself, so the timer ends until
				// next question or a new first reading posts it again.
				if (elapsedTime <= 12000) {

					// 12 ticks of 15 degrees reach exactly 180, the limit the clamp keeps.
					indicatorAngle += 15;

					if(indicatorAngle > 180){
						indicatorAngle = 180;
					}

					Log.i(logTag, "angle: " + indicatorAngle);
					indicatorImage.setRotation(indicatorAngle);
					counterText.setText("#" + questionNumber);

					// Each tick schedules the next; removeCallbacks elsewhere breaks this chain.
					recordTimerHandler.postDelayed(handlerCallback, timerRefreshRate);
				}
			}
		};

		counterText = new TextView(getContext());

		final Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/digifaw.ttf");
		counterText.setTypeface(typeface);
		counterText.setTextSize(10.0f);
		counterText.setAlpha(0.6f);
		counterText.setTextColor(Color.GRAY);
		counterText.setGravity(Gravity.CENTER);
		counterText.setText("--");

		machineImage = new ImageView(getContext());
		machineImage.setScaleType(ImageView.ScaleType.FIT_START);
		machineImage.setImageResource(R.drawable.machine);

		Bitmap pinHrBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_hr);
		Bitmap pinHrCopy = drawableRatio == 1.0 ? pinHrBitmap :
				Bitmap.createScaledBitmap(pinHrBitmap,
						(int)(pinHrBitmap.getWidth() * drawableRatio),
						(int)(pinHrBitmap.getHeight() * drawableRatio),
						true);

		hrPinImage = new ImageView(getContext());
		hrPinImage.setImageBitmap(pinHrCopy);

		Bitmap pinRrBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_rr);
		Bitmap pinRrCopy = drawableRatio == 1.0 ? pinRrBitmap :
				Bitmap.createScaledBitmap(pinRrBitmap,
						(int)(pinRrBitmap.getWidth() * drawableRatio),
						(int)(pinRrBitmap.getHeight() * drawableRatio),
						true);

		rrPinImage = new ImageView(getContext());
		rrPinImage.setImageBitmap(pinRrCopy);

		Bitmap pinAccelerationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_acceleration);
		Bitmap pinAccelerationCopy = drawableRatio == 1.0 ? pinAccelerationBitmap :
				Bitmap.createScaledBitmap(pinAccelerationBitmap,
						(int)(pinAccelerationBitmap.getWidth() * drawableRatio),
						(int)(pinAccelerationBitmap.getHeight() * drawableRatio),
						true);

		accelerationPinImage = new ImageView(getContext());
		accelerationPinImage.setImageBitmap(pinAccelerationCopy);

		Bitmap indicatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator);
		Bitmap indicatorBitmapCopy = drawableRatio == 1.0 ? indicatorBitmap :
				Bitmap.createScaledBitmap(indicatorBitmap,
						(int)(indicatorBitmap.getWidth() * drawableRatio),
						(int)(indicatorBitmap.getHeight() * drawableRatio),
						true);

		indicatorImage = new ImageView(getContext());
		indicatorImage.setImageBitmap(indicatorBitmapCopy);

		startButton = new Button(getContext());
		startButton.setBackgroundResource(R.drawable.button_start);
		startButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				start();
			}
		});

		stopButton = new Button(getContext());
		stopButton.setBackgroundResource(R.drawable.button_stop);
		stopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The timer stops first so elapsedTime is final when the question is stored.
				recordTimerHandler.removeCallbacks(handlerCallback);
				// The question must be stored before stop(), because reset() sets questionNumber
				// and elapsedTime back to 0. There is none while stopped or waiting for a reading.
				if (questionNumber > 0 && currentDialog == null) {
					questionsData.put(questionNumber, Pair.create(elapsedTime, questionData));
				}
				// false tells the observer this stop did not come from cancelling the waiting
				// dialog.
				stop(false);
			}
		});

		nextQuestionButton = new Button(getContext());
		nextQuestionButton.setBackgroundResource(R.drawable.button_next);
		nextQuestionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored while stopped or paused.
				if(state != State.stateStarted) {
					return;
				}

				// Saves the running question with its elapsed time, receiveData opens the next,
				// then the timer starts again from zero.
				recordTimerHandler.removeCallbacks(handlerCallback);
				questionsData.put(questionNumber, Pair.create(elapsedTime, questionData));
				receiveData();
				recordTimerHandler.postDelayed(handlerCallback, timerRefreshRate);
			}
		});

		helpButton = new Button(getContext());
		helpButton.setBackgroundResource(R.drawable.button_help);
		helpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(observer != null){
					observer.onHelpShow();
				}
			}
		});

		settingsButton = new Button(getContext());
		settingsButton.setBackgroundResource(R.drawable.button_about);
		settingsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.showInfoDialog(getContext(), R.string.about_text, -1, -1, false, true);
			}
		});

		// Children are drawn after the parent's onDraw, so the machine image lies over the paper
		// and traces painted there; among children, later additions draw on top.
		addView(machineImage);
		addView(hrPinImage);
		addView(rrPinImage);
		addView(accelerationPinImage);
		addView(indicatorImage);

		addView(startButton);
		addView(stopButton);
		addView(nextQuestionButton);
		addView(helpButton);
		addView(settingsButton);

		addView(counterText);

		layoutElements();

		addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Log.i(logTag, "onLayoutChange");
			}
		});

	}

	/**
	 * Places each child by left and top margins taken from the static metrics; the machine image
	 * fills the whole view.
	 */
	private void layoutElements(){

		RelativeLayout.LayoutParams machineLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams hrPinLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hrPinLayout.leftMargin = hrPinLeft;
		hrPinLayout.topMargin = hrPinTop;

		RelativeLayout.LayoutParams rrPinLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rrPinLayout.leftMargin = rrPinLeft;
		rrPinLayout.topMargin = rrPinTop;

		RelativeLayout.LayoutParams accelerationPinLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		accelerationPinLayout.leftMargin = accelerationPinLeft;
		accelerationPinLayout.topMargin = accelerationPinTop;

		RelativeLayout.LayoutParams counterTextLayout = new RelativeLayout.LayoutParams(counterWidth, LayoutParams.WRAP_CONTENT);
		counterTextLayout.leftMargin = counterLeft;
		counterTextLayout.topMargin = counterTop;

		RelativeLayout.LayoutParams startButtonLayout = new RelativeLayout.LayoutParams(okButtonSize, okButtonSize);
		startButtonLayout.leftMargin = startButtonLeft;
		startButtonLayout.topMargin = startButtonTop;

		RelativeLayout.LayoutParams stopButtonLayout = new RelativeLayout.LayoutParams(okButtonSize, okButtonSize);
		stopButtonLayout.leftMargin = stopButtonLeft;
		stopButtonLayout.topMargin = stopButtonTop;

		RelativeLayout.LayoutParams nextQuestionButtonLayout = new RelativeLayout.LayoutParams(okButtonSize, okButtonSize);
		nextQuestionButtonLayout.leftMargin = nextQuestionButtonLeft;
		nextQuestionButtonLayout.topMargin = nextQuestionButtonTop;

		RelativeLayout.LayoutParams helpButtonLayout = new RelativeLayout.LayoutParams(helpButtonSize, helpButtonSize);
		helpButtonLayout.leftMargin = helpButtonLeft;
		helpButtonLayout.topMargin = helpButtonTop;

		RelativeLayout.LayoutParams settingsButtonLayout = new RelativeLayout.LayoutParams(helpButtonSize, helpButtonSize);
		settingsButtonLayout.leftMargin = settingsButtonLeft;
		settingsButtonLayout.topMargin = settingsButtonTop;

		RelativeLayout.LayoutParams indicatorImageLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		indicatorImageLayout.leftMargin = indicatorImageLeft;
		indicatorImageLayout.topMargin = indicatorImageTop;

		machineImage.setLayoutParams(machineLayout);
		hrPinImage.setLayoutParams(hrPinLayout);
		rrPinImage.setLayoutParams(rrPinLayout);
		accelerationPinImage.setLayoutParams(accelerationPinLayout);
		counterText.setLayoutParams(counterTextLayout);
		startButton.setLayoutParams(startButtonLayout);
		stopButton.setLayoutParams(stopButtonLayout);
		nextQuestionButton.setLayoutParams(nextQuestionButtonLayout);
		helpButton.setLayoutParams(helpButtonLayout);
		settingsButton.setLayoutParams(settingsButtonLayout);
		indicatorImage.setLayoutParams(indicatorImageLayout);
	}

	/**
	 * Before layout, or when not recording (stopped, paused or waiting), only the first page is
	 * drawn at rest. While recording it moves one step on every onDraw, so the paper advances only
	 * as often as the view is invalidated, as onNewPulseData does.
	 */
	private void drawPaper(Canvas canvas){

		if(!isReady){
			canvas.drawBitmap(paperFirstPageBitmap, paperLeft, paperTop, null);
			return;
		}

		if(state != State.stateStarted || currentDialog != null) {
			canvas.drawBitmap(paperFirstPageBitmap, paperLeft, paperTop, null);
			return;
		}

		// Scroll the paper upwards by one grid step per frame
		paperPosition -= graphGridSize;

		// Wraps once a full page has scrolled by; both pages are the same image, so the jump is
		// hidden. With a 600 px page and step 6, -600 still passes, and -606 resets to 0.
		if(Math.abs(paperPosition) > paperFirstPageBitmap.getHeight()){
			paperPosition = 0;
		}

		canvas.drawBitmap(paperFirstPageBitmap, paperLeft, paperTop + paperPosition, null);
		// The second page follows directly below the first.
		canvas.drawBitmap(paperSecondPageBitmap, paperLeft, paperTop + paperFirstPageBitmap.getHeight() + paperPosition, null);
	}

	/**
	 * RR, then HR, then acceleration, each in its own bounds; later traces draw over earlier ones
	 * where they meet.
	 */
	private void drawGraphs(Canvas canvas){

		if(!isReady){
			return;
		}

		drawRr(canvas);
		drawHr(canvas);
		drawAcceleration(canvas);
	}

	/**
	 * Walks from the newest point (index 0 at bounds.bottom) upward, joining point i to i+1; the
	 * last index joins itself as a zero-length line. With bounds left 100 and width 200, value 0.5
	 * gives x 200, and i 3 with grid 6 gives y bottom-18. An empty track draws nothing.
	 */
	private void drawAcceleration(Canvas canvas){
		Rect bounds = accelerationBoundsRect;
		for(int i = 0; i< currentAccelerationTrack.size(); ++i){
			int j = (i == currentAccelerationTrack.size() - 1) ? i : i + 1;
			float xStart = currentAccelerationTrack.get(i);
			float xEnd = currentAccelerationTrack.get(j);

			float startX = bounds.left + bounds.width() * xStart;
			float startY = bounds.bottom - graphGridSize * i;

			float endX = bounds.left + bounds.width() * xEnd;
			float endY = bounds.bottom - graphGridSize * j;

			// The pin is aimed at point j, which is index 1 once two or more points exist.
			if(i == 0){
				animateAccelerationPin(endX, endY);
			}

			canvas.drawLine(startX, startY, endX, endY, pulsePaint);
		}
	}

	/**
	 * Same walk as drawAcceleration over the HR track, skipped until the first heart rate arrives.
	 */
	private void drawHr(Canvas canvas){
		Rect bounds = hrBoundsRect;
		if(currentHr == Float.MAX_VALUE){
			return;
		}
		for(int i = 0; i< currentHrTrack.size(); ++i){
			int j = (i == currentHrTrack.size() - 1) ? i : i + 1;
			float xStart = currentHrTrack.get(i);
			float xEnd = currentHrTrack.get(j);

			float startX = bounds.left + bounds.width() * xStart;
			float startY = bounds.bottom - graphGridSize * i;

			float endX = bounds.left + bounds.width() * xEnd;
			float endY = bounds.bottom - graphGridSize * j;

			if(i == 0){
				animateHrPin(endX, endY);
			}

			canvas.drawLine(startX, startY, endX, endY, pulsePaint);
		}
	}

	/**
	 * Same walk over the RR track, skipped until the first R-R value arrives.
	 */
	private void drawRr(Canvas canvas){
		Rect bounds = rrBoundsRect;
		if(currentRr == Float.MAX_VALUE){
			return;
		}

		for(int i = 0; i< currentRrTrack.size(); ++i){
			int j = (i == currentRrTrack.size() - 1) ? i : i + 1;
			float xStart = currentRrTrack.get(i);
			float xEnd = currentRrTrack.get(j);

			float startX = bounds.left + bounds.width() * xStart;
			float startY = bounds.bottom - graphGridSize * i;

			float endX = bounds.left + bounds.width() * xEnd;
			float endY = bounds.bottom - graphGridSize * j;

			if(i == 0){
				animateRrPin(endX, endY);
			}

			canvas.drawLine(startX, startY, endX, endY, pulsePaint);
		}
	}

	/**
	 * Leans the pin toward x by atan((x - pin centre x) / pin height), rotating about the pivot
	 * set in onLayout. With x 30 px right of centre and a 60 px pin, atan(0.5) gives about 26.6
	 * degrees, clockwise as Android rotation is.
	 */
	double animateHrPin(float dx, float dy){
		float centerX = hrPinImage.getLeft() + hrPinImage.getWidth() / 2;
		double linearAngle = Math.atan((dx - centerX) / hrPinImage.getHeight());
		hrPinImage.setRotation((float) Math.toDegrees(linearAngle));
		return Math.toDegrees(linearAngle);
	}

	double animateRrPin(float dx, float dy){
		float centerX = rrPinImage.getLeft() + rrPinImage.getWidth() / 2;
		double linearAngle = Math.atan((dx - centerX) / rrPinImage.getHeight());
		rrPinImage.setRotation((float) Math.toDegrees(linearAngle));
		return Math.toDegrees(linearAngle);
	}

	double animateAccelerationPin(float dx, float dy){
		float centerX = accelerationPinImage.getLeft() + accelerationPinImage.getWidth() / 2;
		double linearAngle = Math.atan((dx - centerX) / accelerationPinImage.getHeight());
		accelerationPinImage.setRotation((float) Math.toDegrees(linearAngle));
		return Math.toDegrees(linearAngle);
	}

	/**
	 * Runs only on pulse readings through prepareGraphs, so the trace takes the latest
	 * accelerometer value at the pulse rate. At ratio 1 the cap is 510 / 6 = 85 points.
	 */
	private void prepareAcceleration() {
		if(currentAcceleration == Float.MAX_VALUE){
			return;
		}

		int maxSize = accelerationDrawingHeight / graphGridSize;

		currentAccelerationTrack.add(0,currentAcceleration);
		if(currentAccelerationTrack.size() > maxSize){
			currentAccelerationTrack.remove(currentAccelerationTrack.size() - 1);
		}
	}

	/**
	 * Maps hr linearly from Settings.hrMin..hrMax to 0..1, clamping readings at or beyond the
	 * limits to 0.05 and 0.95. With hrMin 40 and hrMax 160, hr 100 gives 0.5. The cap drops the
	 * oldest point.
	 */
	private void prepareHr(){

		int maxSize = hrDrawingHeight / graphGridSize;
		float hr = currentHr;
		float ratio;
		if(hr <= Settings.hrMin){
			ratio = 0.05f;
		} else if(hr >= Settings.hrMax){
			ratio = 0.95f;
		} else {
			ratio = (hr - Settings.hrMin)/ (Settings.hrMax - Settings.hrMin);
		}

		currentHrTrack.add(0, ratio);

		if(currentHrTrack.size() > maxSize){
			currentHrTrack.remove(currentHrTrack.size() - 1);
		}
	}

	/**
	 * currentRr is already rrMax minus the reading, so larger intervals plot further left. Zero
	 * adds one 0.1 point, and values at or above rrMax add 0.95. Each insert is capped on its own,
	 * so the list never exceeds maxSize.
	 */
	private void prepareRr(){

		int maxSize = rrDrawingHeight / graphGridSize;
		float rr = currentRr;
		float ratio;

		if(rr <= 0){
			ratio = 0.1f;
			currentRrTrack.add(0, ratio);

			if(currentRrTrack.size() > maxSize){
				currentRrTrack.remove(currentRrTrack.size() - 1);
			}

		} else if(rr >= Settings.rrMax){
			ratio = 0.95f;
			currentRrTrack.add(0, ratio);

			if(currentRrTrack.size() > maxSize){
				currentRrTrack.remove(currentRrTrack.size() - 1);
			}
		} else {
			// Draw a spike: low, proportional value, low
			ratio = 0.05f;
			currentRrTrack.add(0, ratio);

			if(currentRrTrack.size() > maxSize){
				currentRrTrack.remove(currentRrTrack.size() - 1);
			}

			// With rrMin 0 and rrMax 1000, currentRr 250 gives 0.25. Because each point goes in at
			// index 0, the final order is 0.01 (newest), the ratio, then 0.05.
			ratio = (rr - Settings.rrMin) / (Settings.rrMax - Settings.rrMin);
			currentRrTrack.add(0, ratio);

			if(currentRrTrack.size() > maxSize){
				currentRrTrack.remove(currentRrTrack.size() - 1);
			}

			ratio = 0.01f;
			currentRrTrack.add(0, ratio);

			if(currentRrTrack.size() > maxSize){
				currentRrTrack.remove(currentRrTrack.size() - 1);
			}
		}
	}

	/**
	 * One call per pulse reading: HR gains one point, RR one or three, acceleration none or one,
	 * so the traces do not share a time scale.
	 */
	private void prepareGraphs(){
		prepareHr();
		prepareRr();
		prepareAcceleration();
	}

	/**
	 * A cancelable dialog can be dismissed with back, which stops the session with
	 * cleanWaitingDialog true. Callers keep the returned dialog in currentDialog.
	 */
	private InfoDialog showInfo(int textId){
		InfoDialog dialog = new InfoDialog(getContext());
		dialog.setText(textId);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				stop(true);
			}
		});
		dialog.show();
		return  dialog;
	}

	/**
	 * Returns the view to rest: timer off, pins and indicator upright, sentinels restored, tracks
	 * emptied, dialog dismissed, counters zeroed, redraw requested. dismiss does not fire the
	 * cancel listener, so stop is not re-entered. questionsData is left alone so getData still
	 * works after a stop.
	 */
	private void reset(){
		recordTimerHandler.removeCallbacks(handlerCallback);
		counterText.setText("--");
		accelerationPinImage.setRotation(0);
		hrPinImage.setRotation(0);
		rrPinImage.setRotation(0);
		indicatorImage.setRotation(0);

		paperPosition = 0;

		currentHr = Float.MAX_VALUE;
		currentRr = Float.MAX_VALUE;
		currentAcceleration = Float.MAX_VALUE;
		currentIndicator = Float.MAX_VALUE;

		currentRrTrack.clear();
		currentHrTrack.clear();
		currentAccelerationTrack.clear();
		pressurePath.reset();
		accelearationPath.reset();

		if(currentDialog != null){
			currentDialog.dismiss();
			currentDialog = null;
		}

		elapsedTime = 0;
		questionNumber = 0;

		invalidate();
	}

	/**
	 * Paper first, traces after, so lines lie over the paper; children are drawn later still.
	 */
	@Override
	protected void onDraw(Canvas canvas){

		drawPaper(canvas);
		super.onDraw(canvas);
		drawGraphs(canvas);
	}

	/**
	 * Runs after super has laid out the children, so their sizes are known. Each pin pivots at its
	 * horizontal centre, pinPivotYOffset above its bottom. Each bounds is drawingWidth wide,
	 * centred on its pin's pivot x: hrPinLeft 191, a 40 px pin and width 230 give left 96, right
	 * 326.
	 */
	@Override
	protected void onLayout(boolean isChanged, int  l, int  t,  int  r,
							int  b){
		super.onLayout(isChanged, l ,t, r, b);
		Log.i(logTag, "onLayout");

		hrPinPivotX = hrPinImage.getWidth() / 2;
		hrPinPivotY = hrPinImage.getHeight() - pinPivotYOffset;
		rrPinPivotX = rrPinImage.getWidth() / 2;
		rrPinPivotY = rrPinImage.getHeight() - pinPivotYOffset;
		accelerationPinPivotX = accelerationPinImage.getWidth() / 2;
		accelerationPinPivotY = accelerationPinImage.getHeight() - pinPivotYOffset;

		hrBoundsRect.set(
				hrPinLeft + (int)hrPinPivotX - drawingWidth / 2,
				drawingTop,
				hrPinLeft + (int)hrPinPivotX + drawingWidth / 2,
				drawingTop + hrDrawingHeight);

		rrBoundsRect.set(
				rrPinLeft + (int)rrPinPivotX - drawingWidth / 2,
				drawingTop,
				rrPinLeft + (int)rrPinPivotX + drawingWidth / 2,
				drawingTop + rrDrawingHeight);

		accelerationBoundsRect.set(
				accelerationPinLeft + (int)accelerationPinPivotX - drawingWidth / 2,
				drawingTop,
				accelerationPinLeft + (int)accelerationPinPivotX + drawingWidth / 2,
				drawingTop + accelerationDrawingHeight);

		hrPinImage.setPivotX(hrPinPivotX);
		hrPinImage.setPivotY(hrPinPivotY);
		rrPinImage.setPivotX(rrPinPivotX);
		rrPinImage.setPivotY(rrPinPivotY);
		accelerationPinImage.setPivotX(accelerationPinPivotX);
		accelerationPinImage.setPivotY(accelerationPinPivotY);

		rrPinRadius = rrPinImage.getPivotY();
		hrPinRadius = hrPinImage.getPivotY();
		accelerationPinRadius = accelerationPinImage.getPivotY();

		// The indicator turns about a point near its right edge, halfway down.
		indicatorImage.setPivotX(indicatorImage.getWidth() - indicatorPivotXOffset);
		indicatorImage.setPivotY(indicatorImage.getHeight() / 2);

		isReady = true;
	}

	@Override
	protected void onSizeChanged(int w, int  h, int  oldw,  int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Ignored unless started. While waiting, zero R-R readings are dropped, so only a nonzero one
	 * ends the wait.
	 */
	@Override
	public void onNewPulseData(float hr, float rr) {
		if(state != State.stateStarted) {
			return;
		}
		if(rr == 0 && currentDialog != null){
			return;
		}

		// First valid reading closes the waiting dialog and starts the first question
		if(currentDialog != null){
			Utils.showToast(getContext(), getContext().getString(R.string.tip_speak), false, -1);
			currentDialog.dismiss();
			currentDialog = null;
			receiveData();
			recordTimerHandler.postDelayed(handlerCallback, timerRefreshRate);
		}

		Data data = new Data(hr, rr);
		// Raw values are stored; only currentRr is transformed for drawing.
		questionData.add(data);

		currentHr = hr;

		// With rrMax 1000, rr 800 gives 200, and rr above rrMax gives 0. A raw zero stays 0, which
		// prepareRr draws at 0.1.
		if(rr != 0.0f){
			currentRr = Math.max(Settings.rrMax - rr, 0);
		} else {
			currentRr = rr;
		}

		prepareGraphs();
		invalidate();
	}

	@Override
	public void onNewAccelerationData(float x, float y, float z) {
		if(state != State.stateStarted) {
			return;
		}
		currentAcceleration = ((y * 2)/ 360 + 0.5f);
	}
}
