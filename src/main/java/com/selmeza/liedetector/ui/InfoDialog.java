package com.selmeza.liedetector.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.app.Utils;

/**
 * Borderless info dialog with a transparent window, the asset font on its layout and a single
 * accept button that only dismisses it.
 */
public class InfoDialog extends Dialog
{
	/** The height that setShowConfirmationButton has added to the layout for the button. */
	private int confirmationButtonHeight = 0;
	
	/**
	 * Constructor of a new info dialog.
	 * @param context The context to use with this dialog.
     */
	public InfoDialog(Context context)
	{
		super(context);
		// Must come before setContentView, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_dialog);
		// The default dialog frame is replaced with transparency so only the layout's own
		// background shows.
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        Utils.setFont((ViewGroup)findViewById(R.id.info_layout), Typeface.createFromAsset(context.getAssets(), "fonts/digifaw.ttf"));

        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layoutIcons();
	}

    /**
     * Set whether the dialog is shown with confirmation button.
     * @param showConfirmationButton True to show confirmation button. False otherwise.
     */
    public void setShowConfirmationButton(boolean showConfirmationButton) {
		// 80dp converted to pixels for this screen, e.g. 160 px at density 2.0, and none while the
		// button is gone.
		int finalDensityHeight = showConfirmationButton ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, this.getContext().getResources().getDisplayMetrics()) : 0;
		ViewGroup infoLayout = (ViewGroup) findViewById(R.id.info_layout);
		ViewGroup.LayoutParams linearParams = infoLayout.getLayoutParams();
		// The height added by the previous call is taken back first, so calls do not add up. This
		// assumes the layout has an explicit pixel height rather than a match or wrap constant.
		linearParams.height = linearParams.height - confirmationButtonHeight + finalDensityHeight;
		confirmationButtonHeight = finalDensityHeight;
		infoLayout.setLayoutParams(linearParams);

		Button acceptButton = (Button) findViewById(R.id.accept_button);
		// GONE also frees the button's space, which INVISIBLE would keep.
		acceptButton.setVisibility(showConfirmationButton ? View.VISIBLE : View.GONE);
	}

    /**
     * Set the font size of the info text.
     * @param fontSize The font size to set.
     */
    public void setFontSize(int fontSize) {
		((TextView) findViewById(R.id.info_text)).setTextSize(fontSize);
	}

    /**
     * Set the image of the information dialog.
     *
     * @param imageResource The identifier of the image resource to set.
     */
	public void setImage(int imageResource) {
		((ImageView) findViewById(R.id.info_image)).setImageResource(imageResource);
	}

    /**
     * Set the text of the information dialog.
     * @param textResource The identifier of the text resource to set.
     */
    public void setText(int textResource)
    {
        TextView textView = (TextView)findViewById(R.id.info_text);
        // getText keeps styled spans from the resource. The typeface is reloaded from assets on
        // every call.
        textView.setText(getContext().getText(textResource));
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/digifaw.ttf"));
    }

    /**
     * Set the text of the information dialog containing HTML.
     * @param textResource The identifier of the text resource to set.
     */
    public void setTextAsHtml(int textResource)
    {
        TextView textView = (TextView)findViewById(R.id.info_text);
        // getString drops resource styling, and Html.fromHtml then turns the markup into spans.
        textView.setText(Html.fromHtml(getContext().getString(textResource)));
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/digifaw.ttf"));
    }

    /**
     * Set the text gravity of the information dialog.
     *
     * @param gravity The gravity to set.
     */
	public void setTextGravity(int gravity) {
		((TextView) findViewById(R.id.info_text)).setGravity(gravity);
	}

    /**
     * Sets the size of the displayed icons.
     */
    private void layoutIcons() {
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        int[] iconIds = new int[] {R.id.accept_button};
        for (int iconId : iconIds) {
            View icon = findViewById(iconId);
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            // Icons are square at one eighth of the screen width, truncated by integer division,
            // e.g. 1080 px gives 135 px.
            layoutParams.width = layoutParams.height = width/8;
            icon.setLayoutParams(layoutParams);
        }
    }
}
