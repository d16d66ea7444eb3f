package com.selmeza.liedetector.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.selmeza.liedetector.R;

/**
 * Dialog holding a yes or no question
 */
public class QueryDialog extends Dialog
{
    /**
     * Told whether the user accepted or rejected the question.
     */
    public interface QueryDialogListener
    {
        void onQueryDialogSelected(boolean accepted);
    }
    /**
     * Constructor of a new query dialog.
     * @param context The context to use with this dialog.
     * @param listener The listener notified of the selected answer.
     */
    public QueryDialog(Context context, final QueryDialogListener listener)
    {
        super(context);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.query_dialog);
        // Replaces the default dialog frame with transparency so only the layout's background
        // shows.
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still showing. Closing the
                // dialog by back or an outside touch notifies nothing, and a null listener throws
                // here on click.
                listener.onQueryDialogSelected(true);
                dismiss();
            }
        });

        findViewById(R.id.reject_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onQueryDialogSelected(false);
                dismiss();
            }
        });
        layoutIcons();
    }

    /**
     * Set the text of the dialog.
     * @param textResource The identifier of the text resource to set.
     */
    public void setText(int textResource)
    {
        TextView textView = (TextView)findViewById(R.id.query_text);
        // getText keeps styled spans. The typeface is reloaded from assets on each call.
        textView.setText(getContext().getText(textResource));
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/digifaw.ttf"));
    }

    /**
     * Set the text of the dialog containing HTML.
     * @param textResource The identifier of the text resource to set.
     */
    public void setTextAsHtml(int textResource)
    {
        TextView textView = (TextView)findViewById(R.id.query_text);
        // getString drops resource styling before Html.fromHtml parses the markup.
        textView.setText(Html.fromHtml(getContext().getString(textResource)));
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/digifaw.ttf"));
    }

    /**
     * Set the text gravity of the dialog.
     *
     * @param gravity The gravity to set.
     */
    public void setTextGravity(int gravity) {
        ((TextView) findViewById(R.id.query_text)).setGravity(gravity);
    }

    /**
     * Sets the size of the displayed icons.
     */
    private void layoutIcons() {
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        int[] iconIds = new int[] {R.id.accept_button, R.id.reject_button};
        for (int iconId : iconIds) {
            View icon = findViewById(iconId);
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            // Both buttons are squares one eighth of the screen width, e.g. 720 px gives 90 px.
            layoutParams.width = layoutParams.height = width/8;
            icon.setLayoutParams(layoutParams);
        }
    }
}
