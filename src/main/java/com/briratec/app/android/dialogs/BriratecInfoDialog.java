/*
 * General-purpose message dialog that fills a title and a message TextView from resource ids or
 * strings and hides either view when it gets no text. Public setters take a resource id,
 * optionally with String.format arguments that are applied to the resolved string; they pass
 * through private String overloads to the shared setText helpers, which set text and visibility
 * together. Modes only change which buttons get the default listener, and static helpers build,
 * configure and show ready-made warning dialogs.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.customviews.TypefaceTextView;

public class BriratecInfoDialog extends BriratecAbstractDialog {

    protected BriratecInfoDialog(
            Context context,
            int layout
    ) {

        super(context, layout);

    }

    public BriratecInfoDialog (
            Context context
    ) {

        this(context, R.layout.briratec_info_dialog_layout);
        // The public constructor alone installs the default positive listener; subclasses that use
        // the protected constructor start with no button listeners set here.
        this.setPositiveButton( getDefaultButtonListener(this) );

    }

    /**
     * Warning mode passes null for the positive button and gives the negative button the default
     * listener, while optional mode keeps the positive listener and adds the negative one.
     */
    public void setWarningMode (
    ) {

        setPositiveButton(null);
        setNegativeButton(getDefaultButtonListener(this));

    }

    public void setOptionalMode (
    ) {

        setNegativeButton(getDefaultButtonListener(this));

    }

    @Override public void setTitle (
            int textResId
    ) {

        this.setText( (TextView) this.findViewById(R.id.title), textResId );

    }

    /**
     * The resource string is resolved first and then formatted, so a format string with "%1$s" and
     * the argument "cm" becomes a title containing "cm".
     */
    public void setTitle (
            int textResId,
            Object... formattingArgs
    ) {

        this.setTitle( String.format(getContext().getString(textResId), formattingArgs)  );

    }

    private void setTitle (
            String text
    ) {

        this.setText( (TextView) this.findViewById(R.id.title), text );

    }


    public void setMessage (
            int textResId
    ) {

        this.setText( (TextView) this.findViewById(R.id.message), textResId);

    }

    public void setMessage (
            int textResId,
            Object... formattingArgs
    ) {

        this.setMessage( String.format(getContext().getString(textResId), formattingArgs)  );

    }

    private void setMessage (
            String text
    ) {

        this.setText( (TextView) this.findViewById(R.id.message), text );

    }

    /**
     * Shows a raw string as the message without resource lookup; an empty string hides the message
     * view.
     */
    public void setUntranslateableMessage (
            String text
    ) {

        this.setMessage( text );

    }

    public void setMessageIcon (
            int resId
    ) {

        // Zero or negative ids are ignored; otherwise the icon is drawn at the message's start,
        // the text is aligned to the start, and the left padding grows by 5 pixels on each call.
        if ( resId > 0 ) {

            TextView view = (TextView) this.findViewById(R.id.message);
            view.setGravity(Gravity.START);
            view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            view.setPadding(view.getPaddingLeft()+5, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

        }

    }

    public void addMessage (
            int textResId
    ) {

        addMessage( getContext().getResources().getString(textResId) );

    }

    public void addMessage (
            String text
    ) {

        TextView messageView = (TextView) this.findViewById(R.id.message);

        // Appends on a new line when text is already shown, so adding "A" and then "B" yields
        // "A\nB"; the append path leaves visibility unchanged.
        if ( messageView.getText().length() > 0 ) {

            messageView.setText(messageView.getText()+"\n"+text);

        }
        else {

            this.setText(messageView, text);

        }

    }

    private void setText (
            TextView view,
            int resId
    ) {

        if ( resId > 0 ) {

            view.setText(resId);

        }

        // A resId of zero or less leaves the old text in place but hides the view.
        view.setVisibility( resId > 0 ? View.VISIBLE : View.GONE );

    }

    protected void setText (
            TextView view,
            String text
    ) {

        view.setText(text);

        // Visibility follows the text length, so an empty string hides the view.
        view.setVisibility( text.length() > 0 ? View.VISIBLE : View.GONE );

    }

    public void setTitleToLighterWeight(
    ) {

        TypefaceTextView title = (TypefaceTextView) this.findViewById(R.id.title);
        // Switches the title to the OPEN_SANS typeface by name; the title view must be a
        // TypefaceTextView for the cast to succeed.
        title.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());

    }

    public static void showNumberFormatExceptionErrorDialog(
            Context context
    ) {

        BriratecInfoDialog dialog = new BriratecInfoDialog(context);
        dialog.setWarningMode();
        dialog.setMessage(R.string.number_format_exception);
        dialog.show();

    }

    /**
     * This method lets you choose if you want to show the given dialog only in debug,
     * or in all modes. If the debugOnly flag is set to true, the dialog is shown only
     * when we're in debug mode. Set it to false if you want to see the dialog in all cases.
     *
     * @param context
     * @param title - the title of the error message
     * @param message
     * @param debugOnly - whether to show this dialog in regular deployments or only in debug mode
     */
    public static void showErrorDialog(Context context, int title, String message, boolean debugOnly) {

        // The dialog is shown when DEBUG_MODE is on, or whenever debugOnly is false.
        if ( BriratecApplication.DEBUG_MODE || !debugOnly ) {

            BriratecInfoDialog dialog = new BriratecInfoDialog(context);
            dialog.setWarningMode();
            dialog.setTitle(title);
            dialog.setUntranslateableMessage(message);
            dialog.show();
        }
    }



}
