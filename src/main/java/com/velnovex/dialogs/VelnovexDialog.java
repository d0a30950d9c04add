/*
 * Shows modal dialogs of four kinds (progress, one-button alert, two-button choice and text input)
 * as fragments on the app's main activity, each tagged with its integer ID so static helpers can
 * later find, update or close it by that ID. The static helpers configure an instance and hand
 * showDialog to the main thread, then onCreateDialog inflates the layout for the chosen type, and
 * the buttons store a result of 1 or 0 before closing. Closing removes the fragment, and onDismiss
 * then reports the stored result to whichever callback fits the type. Progress dialogs animate
 * their bar between updates and close after 15 s without an update unless a listener refuses.
 * Their closing is also deferred so they stay up at least a second. A static main-looper Handler
 * runs the timeout and delayed-close runnables for every instance.
 */
package com.velnovex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.joda.time.DateTime;

public class VelnovexDialog extends DialogFragment
{
    protected static final String LOG_TAG = "VelnovexDialog";

    /**
     * Bound to the main looper, so the timeout and delayed-dismiss runnables run on the main
     * thread whichever thread first initialises this class.
     */
    private static Handler handler = new Handler( Looper.getMainLooper( ) );

    /**
     * Minimum time in milliseconds, counted from progressShowTime, before dismissDialog closes a
     * PROGRESS dialog at once; doubled to 2000 ms, it is also the hold after a full bar.
     */
    private static final int PROGRESS_MIN_SHOW_TIME = 1000;

    /**
     * Milliseconds without a drawn progress update after which timeOutRunnable fires; showDialog
     * starts it for PROGRESS dialogs and every drawn setProgress restarts it.
     */
    private static final int PROGRESS_TIMEOUT_DELAY = 15000;

    /**
     * Raw progress from the last setProgress in the caller's units, not a percentage; -1 means no
     * update yet, and onCreateDialog reveals the bar only once it is 0 or more.
     */
    private int dialogProgress = -1;
    private int dialogProgressMax = 100;
    /**
     * The bar animation currently running, or null when none is; each animation clears it in its
     * end listener, and setProgress chains onto it instead of starting a second one.
     */
    private ObjectAnimator aimator;


    /**
     * Set when the object is constructed, not when it is shown, so dismissDialog measures the
     * minimum display time from construction.
     */
    private DateTime progressShowTime = DateTime.now( );
    /**
     * Null until the first drawn update; afterwards it holds the time the last scheduled bar
     * animation should end, which the next update subtracts from now to size its own animation.
     */
    private DateTime lastProgressDate;

    private DialogResultCallback resultCallback;
    private DialogTextResultCallback textResultCallback;

    public DialogTimeoutListener getTimeoutListener( )
    {
        return timeoutListener;
    }

    public void setTimeoutListener( DialogTimeoutListener timeoutListener )
    {
        this.timeoutListener = timeoutListener;
    }

    private DialogTimeoutListener timeoutListener;
    /**
     * Fires PROGRESS_TIMEOUT_DELAY ms after the last reset. A listener returning false keeps the
     * dialog open, and this runnable does not rearm the timer, so only a later setProgress or
     * showDialog starts another countdown.
     */
    private Runnable timeOutRunnable = new Runnable( )
    {
        @Override
        public void run( )
        {


            if ( timeoutListener != null )
            {
                if ( timeoutListener.shouldDialogTimedOut( VelnovexDialog.this ) )
                {
                    dismissDialog( );
                }
            } else
            {
                dismissDialog( );
            }
        }
    };

    /**
     * Posted by dismissDialog to close later; it calls dismiss directly so the minimum-time check
     * is not repeated when it runs.
     */
    private Runnable progressDismissRunnable = new Runnable( )
    {
        @Override
        public void run( )
        {

            dismiss( );
        }
    };

    /**
     * Set by dismiss and cleared by showDialog; while set, setProgress and updateMessage do
     * nothing, so late updates from worker threads leave a closing dialog alone.
     */
    private boolean dismissed = false;

    private List<DialogInterface.OnDismissListener> otherDismissListeners = new ArrayList<DialogInterface.OnDismissListener>( );

    /**
     * Starts with no permits and is fair; onShow releases one for a blocking dialog whose waiter
     * is off the main thread, so a thread blocked in acquire continues once the dialog is visible.
     */
    final public Semaphore semaphore = new Semaphore( 0, true );
    /**
     * Read in onShow; every static show helper sets it to false, so only instances configured
     * directly send a show signal by default.
     */
    public boolean blocking = true;
    /**
     * Chooses the signal onShow sends for a blocking dialog: a handler message carrying the dialog
     * ID when true, a semaphore release when false.
     */
    public boolean onMainThread = true;
    private int dialogID = 0;

    private DialogType dialogType = DialogType.PROGRESS;

    private String message;

    private String positiveButtonText;
    private String negativeButtonText;

    /**
     * Reported to the callbacks in onDismiss. Positive buttons store 1 and negative ones 0, so a
     * dialog closed any other way, such as by timeout, reports the initial 0 unless
     * setDialogResult was called.
     */
    private int dialogResult = 0;

    /**
     * Created only by the TEXT_INPUT branch of onCreateDialog; whether it is non-null decides
     * which of the two callbacks onDismiss calls.
     */
    private EditText editText;
    private List<String> choices = new ArrayList<String>( );
    private int selectedIndex = -1;
    /**
     * Copied into the text field when a TEXT_INPUT dialog builds its content.
     */
    private String defaultInputText = "";
    private String dialogTitle;

    /**
     * Not cancelable, so the back key and touches outside do not close it; it closes only through
     * dismiss, dismissDialog, its buttons or the timers.
     */
    public VelnovexDialog( )
    {
        // required empty constructor
        setCancelable( false );
    }

    public void addOnDismissListener( DialogInterface.OnDismissListener listener )
    {
        otherDismissListeners.add( listener );
    }

    /**
     * @return the resultCallback
     */
    public DialogResultCallback getResultCallback( )
    {
        return resultCallback;
    }

    /**
     * @param resultCallback
     *            the resultCallback to set
     */
    public void setResultCallback( DialogResultCallback resultCallback )
    {
        this.resultCallback = resultCallback;
    }


    public DialogTextResultCallback getTextResultCallback( )
    {
        return textResultCallback;
    }

    public void setTextResultCallback( DialogTextResultCallback textResultCallback )
    {
        this.textResultCallback = textResultCallback;
    }



    /**
     * @param dialogID
     *            the dialogID to set
     */
    public void setDialogID( int dialogID )
    {
        this.dialogID = dialogID;
    }

    /**
     * @return the dialogID
     */
    public int getDialogID( )
    {
        return dialogID;
    }

    /**
     * @return the dialogType
     */
    public DialogType getDialogType( )
    {
        return dialogType;
    }

    /**
     * @param dialogType
     *            the dialogType to set
     */
    public void setDialogType( DialogType dialogType )
    {
        this.dialogType = dialogType;
    }

    public enum DialogThread
    {
        MAIN, BACK
    }

    /**
     *
     * @return the message
     */
    public String getMessage( )
    {
        return message;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage( String message )
    {
        this.message = message;
    }

    /**
     * @return the positiveButtonText
     */
    public String getPositiveButtonText( )
    {
        return positiveButtonText;
    }

    /**
     * @param positiveButtonText
     *            the positiveButtonText to set
     */
    public void setPositiveButtonText( String positiveButtonText )
    {
        this.positiveButtonText = positiveButtonText;
    }

    /**
     * @return the negativeButtonText
     */
    public String getNegativeButtonText( )
    {
        return negativeButtonText;
    }

    /**
     * @param negativeButtonText
     *            the negativeButtonText to set
     */
    public void setNegativeButtonText(String negativeButtonText)
    {
        this.negativeButtonText = negativeButtonText;
    }

    /**
     * @return the dialogResult
     */
    public int getDialogResult( )
    {
        return dialogResult;
    }

    /**
     * @param dialogResult
     *            the dialogResult to set
     */
    public void setDialogResult( int dialogResult )
    {
        this.dialogResult = dialogResult;
    }


    /**
     * @return the choices
     */
    public List<String> getChoices( )
    {
        return choices;
    }

    /**
     * @param choices
     *            the choices to set
     */
    public void setChoices( List<String> choices )
    {
        this.choices = choices;
    }


    /**
     * @return the selectedIndex
     */
    public int getSelectedIndex( )
    {
        return selectedIndex;
    }

    /**
     * @param selectedIndex
     *            the selectedIndex to set
     */
    public void setSelectedIndex( int selectedIndex )
    {
        this.selectedIndex = selectedIndex;
    }

    /**
     * @return the defaultInputText
     */
    public String getDefaultInputText( )
    {
        return defaultInputText;
    }

    /**
     * @param defaultInputText
     *            the defaultInputText to set
     */
    public void setDefaultInputText( String defaultInputText )
    {
        this.defaultInputText = defaultInputText;
    }

    /**
     * Picks the layout and button wiring in onCreateDialog; only PROGRESS dialogs accept progress,
     * message and title updates, start the timeout and get the minimum display time in
     * dismissDialog.
     */
    public enum DialogType
    {
        PROGRESS, ALERT, CHOICE, TEXT_INPUT
    }

    /**
     * Null is stored as an empty string, which onCreateDialog treats as no title and hides the
     * header. When the dialog already exists the live view changes too, but only through
     * R.id.title, the id the PROGRESS layout fills; the other types set their header through
     * basedialog_headertext.
     */
    public void setTitle( CharSequence title )
    {
        if ( title != null )
        {
            this.dialogTitle = title.toString( );
        } else
        {
            this.dialogTitle = "";
        }

        if ( getDialog( ) != null )
        {
            if ( ( (TextView)getDialog( ).findViewById( R.id.title ) ) != null )
            {
                ( (TextView)getDialog( ).findViewById( R.id.title ) ).setText( dialogTitle );
            }
        }

    }

    /**
     * Runs when the dialog closes, including after dismiss removes the fragment. At most one
     * callback fires: the int callback for dialogs without a text field, or the text callback for
     * TEXT_INPUT ones, which gets the field's current contents.
     */
    @Override
    public void onDismiss( DialogInterface dialog )
    {
        super.onDismiss( dialog );


        if ( resultCallback != null && this.editText == null )
        {
            resultCallback.dialogFinishedWithResult( this.dialogResult );
        }

        if ( textResultCallback != null && this.editText != null )
        {
            textResultCallback.dialogFinishedWithResult( this.dialogResult, this.editText.getText( ).toString( ) );
        }
    }

    /**
     * Receives dialogResult when a dialog without a text field closes: 1 for the positive button,
     * 0 for the negative one, or whatever setDialogResult stored last.
     */
    public interface DialogResultCallback
    {
        public void dialogFinishedWithResult( int result );

    }

    /**
     * Asked when the progress timeout fires; return true to close through dismissDialog, false to
     * leave the dialog open. With no listener set, the dialog closes on timeout.
     */
    public interface DialogTimeoutListener
    {
        public boolean shouldDialogTimedOut( VelnovexDialog dialog );
    }


    /**
     * Like DialogResultCallback, but for TEXT_INPUT dialogs and also handed the entered text.
     */
    public interface DialogTextResultCallback
    {
        public void dialogFinishedWithResult( int result, String text );
    }

    /**
     * Cancels a delayed close scheduled by dismissDialog, so a new progress update keeps the
     * dialog up instead of letting an earlier close run.
     */
    public void resetDismissTimer( )
    {
        handler.removeCallbacks( progressDismissRunnable );
    }

    /**
     * Compares raw values, so progress 150 of max 100 counts as full, and the initial -1 never
     * does against a positive max.
     */
    public boolean isMaxProgress( )
    {
        return ( dialogProgress >= dialogProgressMax );
    }

    public void setProgress( final int progress, final int max )
    {
        setProgress( progress, max, null );
    }

    /**
     * May be called from any thread. The values are stored first, then the call repeats on the
     * main thread, where the bar is drawn only if the dialog is showing; a value stored while
     * nothing is visible just waits for the next call. max must not be 0, since it divides the
     * percentage.
     */
    public void setProgress( final int progress, final int max, final String message )
    {
        if ( !dismissed )
        {
            if ( dialogType == DialogType.PROGRESS )
            {
                // Stored before the thread hop so isMaxProgress sees the newest values even while
                // the main-thread repeat is still queued.
                dialogProgress = progress;
                dialogProgressMax = max;

                // Only the main thread's looper equals the main looper; any other thread re-posts
                // this call there, since views may only be touched on that thread.
                if ( !Looper.getMainLooper( ).equals( Looper.myLooper( ) ) )
                {
                    VelnovexApp.runOnMainThread( new Runnable( )
                    {
                        @Override
                        public void run( )
                        {
                            setProgress( progress, max, message );
                        }
                    } );
                } else
                {

                    // Each drawn update cancels a scheduled close and restarts the 15 s timeout,
                    // so a steady stream of updates keeps the dialog alive.
                    if ( isShowing( ) )
                    {
                        resetDismissTimer( );
                        resetDialogTimeout( );

                        final ProgressBar bar = (ProgressBar)getDialog( ).findViewById( R.id.progressbar_dynamic );

                        if ( bar != null )
                        {
                            if ( bar.getVisibility( ) != View.VISIBLE )
                            {
                                bar.setVisibility( View.VISIBLE );
                            }
                        }

                        // Converted to a share of the bar's 0 to 100 range and capped at 100: 3 of
                        // 4 gives 300 / 4 = 75, and 5 of 4 gives 125, capped to 100. The
                        // multiplication comes first, so progress above 21,474,836 overflows int.
                        int realProgress = ( progress * 100 ) / max;
                        if ( realProgress > 100 )
                        {
                            realProgress = 100;
                        }

                        // The first update jumps straight to its value without animating and, at
                        // full progress, goes through dismissDialog so the minimum display time
                        // still applies.
                        if ( lastProgressDate == null )
                        {
                            bar.setProgress( realProgress );

                            updateMessage( message );

                            lastProgressDate = DateTime.now( );

                            if ( isMaxProgress( ) )
                            {
                                dismissDialog( );
                            }
                        } else
                        {
                            // Time since the previously scheduled animation's end, clamped to
                            // 500..1500 ms: updates 200 ms apart give 500 ms, 3 s apart give 1500
                            // ms. Because lastProgressDate can lie in the future, the difference
                            // can be negative, which also becomes 500.
                            long duration = ( DateTime.now( ).getMillis( ) - lastProgressDate.getMillis( ) );

                            if ( duration < 500 )
                            {
                                duration = 500;
                            }

                            if ( duration > 1500 )
                            {
                                duration = 1500;
                            }

                            // Records when this animation should finish, so quick successive
                            // updates each measure from the previous animation's end rather than
                            // from the last call.
                            lastProgressDate = DateTime.now( ).plus( duration );

                            // While an animation runs, the new target waits for it to end instead
                            // of interrupting it mid-way.
                            if ( aimator != null )
                            {
                                // Chain the next animation after the running one finishes
                                final int fRealProgress = realProgress;
                                final long fDuration = duration;
                                // Removing every listener discards any target chained by an
                                // earlier update and the running animation's own end handler, so
                                // only the newest value is animated to next and intermediate
                                // values are skipped.
                                aimator.removeAllListeners( );
                                aimator.addListener( new AnimatorListenerAdapter( )
                                {
                                    @Override
                                    public void onAnimationEnd( Animator animation )
                                    {
                                        super.onAnimationEnd( animation );

                                        // Built when the running animation ends, with the same
                                        // self-clearing end listener and full-bar check as the
                                        // unchained path below; the message changes at that same
                                        // moment.
                                        aimator = ObjectAnimator.ofInt( bar, "progress", new int[] { fRealProgress } );
                                        aimator.setDuration( fDuration );
                                        aimator.addListener( new AnimatorListenerAdapter( )
                                        {
                                            @Override
                                            public void onAnimationEnd( Animator animation )
                                            {
                                                super.onAnimationEnd( animation );
                                                aimator = null;

                                                // Closes through dismiss rather than dismissDialog
                                                // once the bar has visibly reached full, so the
                                                // minimum display time is not applied again.
                                                if ( isMaxProgress( ) )
                                                {
                                                    dismiss( );
                                                }
                                            }
                                        } );
                                        aimator.start( );

                                        updateMessage( message );
                                    }
                                } );
                            } else
                            {
                                // With no animation running, the bar animates from its current
                                // value to the new percentage straight away.
                                aimator = ObjectAnimator.ofInt( bar, "progress", new int[] { realProgress } );
                                aimator.setDuration( duration );
                                aimator.addListener( new AnimatorListenerAdapter( )
                                {
                                    @Override
                                    public void onAnimationEnd( Animator animation )
                                    {
                                        super.onAnimationEnd( animation );
                                        aimator = null;

                                        if ( isMaxProgress( ) )
                                        {
                                            dismiss( );
                                        }
                                    }
                                } );
                                aimator.start( );

                                // The message changes when the animation starts, not when it ends.
                                updateMessage( message );
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Only PROGRESS dialogs that are not dismissed accept text; null leaves the text unchanged,
     * while an empty string clears and hides the description. From a worker thread the stored text
     * changes at once and the view is updated later on the main thread.
     */
    public void updateMessage( final String message )
    {
        if ( !dismissed )
        {
            if ( dialogType == DialogType.PROGRESS )
            {
                if ( message != null )
                {
                    setMessage( message );
                    if ( !Looper.getMainLooper( ).equals( Looper.myLooper( ) ) )
                    {
                        VelnovexApp.runOnMainThread( new Runnable( )
                        {
                            @Override
                            public void run( )
                            {
                                final TextView tv = (TextView)getDialog( ).findViewById( R.id.description );

                                tv.setText( message );
                                tv.setVisibility( message.length( ) >= 1 ? View.VISIBLE : View.GONE );
                            }
                        } );
                    } else
                    {
                        final TextView tv = (TextView)getDialog( ).findViewById( R.id.description );

                        tv.setText( message );
                        tv.setVisibility( message.length( ) >= 1 ? View.VISIBLE : View.GONE );
                    }
                }
            }
        }
    }

    /**
     * Unlike updateMessage, there is no dismissed check, and a null title is stored as empty; the
     * view is hidden when the title is null or empty. Called on the main thread it needs the
     * dialog to exist already, while the queued path skips the view when it doesn't.
     */
    public void updateTitle( final String title )
    {
        if ( dialogType == DialogType.PROGRESS )
        {
            dialogTitle = title != null ? title : "";
            if ( !Looper.getMainLooper( ).equals( Looper.myLooper( ) ) )
            {
                VelnovexApp.runOnMainThread( new Runnable( )
                {
                    @Override
                    public void run( )
                    {
                        if ( getDialog( ) != null )
                        {
                            final TextView tv = (TextView)getDialog( ).findViewById( R.id.title );

                            tv.setText( title );
                            tv.setVisibility( title != null && title.length( ) >= 1 ? View.VISIBLE : View.GONE );
                        }
                    }
                } );
            } else
            {
                final TextView tv = (TextView)getDialog( ).findViewById( R.id.title );

                tv.setText( title );
                tv.setVisibility( title != null && title.length( ) >= 1 ? View.VISIBLE : View.GONE );
            }
        }
    }

    /**
     * Replaces any pending timeout with a fresh 15000 ms countdown; the handler is shared, but
     * removeCallbacks matches only this instance's runnable, so other dialogs' timers are
     * untouched.
     */
    public void resetDialogTimeout( )
    {
        handler.removeCallbacks( timeOutRunnable );
        handler.postDelayed( timeOutRunnable, PROGRESS_TIMEOUT_DELAY );
    }

    /**
     * Marks the dialog dismissed and cancels both timers at once, then removes the fragment on the
     * UI thread; removing it lets the framework close the window, which leads to onDismiss and the
     * callbacks. With no attached activity, only the flag and timers change.
     */
    @Override
    public void dismiss( )
    {

        dismissed = true;

        handler.removeCallbacks( timeOutRunnable );
        handler.removeCallbacks( progressDismissRunnable );

        if ( getActivity( ) != null )
        {
            getActivity( ).runOnUiThread( new Runnable( )
            {
                @Override
                public void run( )
                {
                    if ( getFragmentManager( ) != null )
                    {
                        final FragmentTransaction tran = getFragmentManager( ).beginTransaction( );
                        tran.remove( VelnovexDialog.this );
                        // State loss is allowed so the removal still goes through after the
                        // activity has saved its state, for example when a timer closes the dialog
                        // while the app is in the background.
                        tran.commitAllowingStateLoss( );
                    }
                }
            } );
        }

    }

    /**
     * Builds the content for the current type. Every layout is inflated with the inflater of the
     * activity the dialog is shown on, and null is returned when that is unavailable. Empty titles
     * and messages are hidden rather than shown blank.
     */
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {

        View baseView = null;

        // Only passed to inflate so each layout root gets LinearLayout parameters; attachToRoot is
        // false, so the inflated view is not added to it.
        LinearLayout parent = new LinearLayout( getActivity( ) );

        switch ( dialogType )
        {
            case ALERT:


                // Every branch needs the activity's inflater; without an activity the method logs
                // and returns no dialog.
                if ( getActivity( ) != null && getActivity( ).getLayoutInflater( ) != null )
                {
                    baseView = getActivity( ).getLayoutInflater( ).inflate( R.layout.dialog_alert_choice, parent, false );

                    if ( dialogTitle != null && dialogTitle.length( ) >= 1 )
                    {
                        ( (TextView)baseView.findViewById( R.id.basedialog_headertext ) ).setText( dialogTitle );
                    } else
                    {
                        ( (TextView)baseView.findViewById( R.id.basedialog_headertext ) ).setVisibility( View.GONE );
                    }

                    // The message goes into the layout's content holder as a centered TextView; a
                    // null or empty message hides it.
                    final TextView messageText = new TextView( getActivity( ) );
                    ( (FrameLayout)baseView.findViewById( R.id.basedialog_contentholder ) ).addView( messageText );
                    messageText.setGravity( Gravity.CENTER );

                    if ( message != null && message.length( ) >= 1 )
                    {
                        messageText.setText( message );
                    } else
                    {
                        messageText.setVisibility( View.GONE );
                    }

                    // The positive button stores result 1 and closes through dismissDialog, which
                    // closes non-progress types immediately.
                    Button posButton = ( (Button)baseView.findViewById( R.id.basedialog_ok ) );
                    posButton.setText( positiveButtonText );
                    posButton.setOnClickListener( new View.OnClickListener( )
                    {

                        @Override
                        public void onClick( View v )
                        {
                            setDialogResult( 1 );
                            dismissDialog( );

                        }
                    } );

                    Button negButton = ( (Button)baseView.findViewById( R.id.basedialog_cancel ) );
                    // An alert has a single button, so the shared layout's cancel button is
                    // hidden.
                    negButton.setVisibility( View.GONE );


                } else
                {
                    Log.d( LOG_TAG, " create dialog failed from thread " + Thread.currentThread( ).getId( ) );
                    return null;
                }

                break;
            case CHOICE:


                if ( getActivity( ) != null && getActivity( ).getLayoutInflater( ) != null )
                {
                    baseView = getActivity( ).getLayoutInflater( ).inflate( R.layout.dialog_alert_choice, parent, false );

                    if ( dialogTitle != null && dialogTitle.length( ) >= 1 )
                    {
                        ( (TextView)baseView.findViewById( R.id.basedialog_headertext ) ).setText( dialogTitle );
                    } else
                    {
                        ( (TextView)baseView.findViewById( R.id.basedialog_headertext ) ).setVisibility( View.GONE );
                    }

                    final TextView messageText = new TextView( getActivity( ) );
                    ( (FrameLayout)baseView.findViewById( R.id.basedialog_contentholder ) ).addView( messageText );
                    messageText.setGravity( Gravity.CENTER );

                    if ( message != null && message.length( ) >= 1 )
                    {
                        messageText.setText( message );
                    } else
                    {
                        messageText.setVisibility( View.GONE );
                    }

                    Button posButton = ( (Button)baseView.findViewById( R.id.basedialog_ok ) );
                    posButton.setText( positiveButtonText );
                    posButton.setOnClickListener( new View.OnClickListener( )
                    {

                        @Override
                        public void onClick( View v )
                        {
                            setDialogResult( 1 );
                            dismissDialog( );

                        }
                    } );

                    // The negative button stores 0 before closing, the same value a dialog reports
                    // when no button was pressed.
                    Button negButton = ( (Button)baseView.findViewById( R.id.basedialog_cancel ) );
                    negButton.setText( negativeButtonText );
                    negButton.setOnClickListener( new View.OnClickListener( )
                    {

                        @Override
                        public void onClick( View v )
                        {
                            setDialogResult( 0 );
                            dismissDialog( );

                        }
                    } );

                } else
                {
                    Log.d( LOG_TAG, " create dialog failed from thread " + Thread.currentThread( ).getId( ) );
                    return null;
                }

                break;

            case PROGRESS:


                if ( getActivity( ) != null && getActivity( ).getLayoutInflater( ) != null )
                {
                    baseView = getActivity( ).getLayoutInflater( ).inflate( R.layout.dialog_progress, parent, false );

                    if ( dialogTitle != null && dialogTitle.length( ) >= 1 )
                    {
                        ( (TextView)baseView.findViewById( R.id.title ) ).setText( dialogTitle );
                    } else
                    {
                        ( (TextView)baseView.findViewById( R.id.title ) ).setVisibility( View.GONE );
                    }

                    if ( message != null && message.length( ) >= 1 )
                    {
                        ( (TextView)baseView.findViewById( R.id.description ) ).setText( message );
                    } else
                    {
                        ( (TextView)baseView.findViewById( R.id.description ) ).setVisibility( View.GONE );
                    }

                    ProgressBar bar = (ProgressBar)baseView.findViewById( R.id.progressbar_dynamic );

                    // The bar keeps the layout's initial visibility until a progress value has
                    // been stored; its value is drawn only by setProgress.
                    if ( bar != null && dialogProgress >= 0 )
                    {
                        if ( bar.getVisibility( ) != View.VISIBLE )
                        {
                            bar.setVisibility( View.VISIBLE );
                        }
                    }
                } else
                {
                    Log.d( LOG_TAG, " create dialog failed from thread " + Thread.currentThread( ).getId( ) );
                    return null;
                }

                break;

            case TEXT_INPUT:

                if ( getActivity( ) != null && getActivity( ).getLayoutInflater( ) != null )
                {
                    baseView = getActivity( ).getLayoutInflater( ).inflate( R.layout.dialog_alert_choice, parent, false );

                    if ( dialogTitle != null && dialogTitle.length( ) >= 1 )
                    {
                        ( (TextView)baseView.findViewById( R.id.basedialog_headertext ) ).setText( dialogTitle );
                    } else
                    {
                        ( (TextView)baseView.findViewById( R.id.basedialog_headertext ) ).setVisibility( View.GONE );
                    }

                    LinearLayout contentHolder;

                    // TEXT_INPUT stacks the message above an edit field in a vertical
                    // LinearLayout, which then fills the content holder.
                    contentHolder = new LinearLayout( getActivity( ) );
                    contentHolder.setOrientation( LinearLayout.VERTICAL );

                    final TextView messageText = new TextView( getActivity( ) );
                    contentHolder.addView( messageText, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
                    messageText.setGravity( Gravity.CENTER );

                    if ( message != null && message.length( ) >= 1 )
                    {
                        messageText.setText( message );
                    } else
                    {
                        messageText.setVisibility( View.GONE );
                    }

                    // Kept in a member so onDismiss can read the entered text; its presence also
                    // selects the text callback.
                    editText = new EditText( getActivity( ) );
                    contentHolder.addView( editText, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );
                    editText.setGravity( Gravity.CENTER );
                    editText.setText( getDefaultInputText( ) );
                    editText.setTextColor( Color.WHITE );

                    ( (FrameLayout)baseView.findViewById( R.id.basedialog_contentholder ) ).addView( contentHolder );

                    Button posButton = ( (Button)baseView.findViewById( R.id.basedialog_ok ) );
                    posButton.setText( positiveButtonText );
                    posButton.setOnClickListener( new View.OnClickListener( )
                    {

                        @Override
                        public void onClick( View v )
                        {
                            setDialogResult( 1 );
                            dismissDialog( );

                        }
                    } );

                    Button negButton = ( (Button)baseView.findViewById( R.id.basedialog_cancel ) );
                    negButton.setText( negativeButtonText );
                    negButton.setOnClickListener( new View.OnClickListener( )
                    {

                        @Override
                        public void onClick( View v )
                        {
                            setDialogResult( 0 );
                            dismissDialog( );

                        }
                    } );

                } else
                {
                    Log.d( LOG_TAG, " create dialog failed from thread " + Thread.currentThread( ).getId( ) );
                    return null;
                }
                break;


            default:
                break;
        }

        // Wraps the content so the dialog takes the size of its layout.
        baseView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity( ), R.style.VelnovexAlertDialog );
        builder.setView( baseView );
        Dialog alert = builder.create( );

        // A transparent window background, so only the inflated layout's own background is drawn.
        alert.getWindow( ).setBackgroundDrawable( new ColorDrawable( 0 ) );

        alert.setOnShowListener( new DialogInterface.OnShowListener( )
        {
            @Override
            public void onShow( DialogInterface dialog )
            {
                // Show signal for blocking callers: on the main thread a message carrying this
                // dialog's ID goes to the shared handler; otherwise one semaphore permit wakes a
                // thread waiting in acquire.
                if ( blocking )
                {
                    if ( onMainThread )
                    {
                        Message msg = handler.obtainMessage( );
                        msg.obj = getDialogID( );
                        handler.sendMessage( msg );
                    } else
                    {
                        semaphore.release( );
                    }

                }
                // The focus request is handed to VelnovexApp.runOnMainThread with a second
                // argument of 1000 instead of being made directly in onShow.
                if ( editText != null )
                {
                    VelnovexApp.runOnMainThread( new Runnable( )
                    {
                        @Override
                        public void run( )
                        {
                            editText.requestFocus( );
                        }

                    }, 1000 );
                }

            }
        } );


        return alert;
    }

    /**
     * Sizes the window to wrap its content and centers it without margins, then defers to the
     * default view; when no dialog or window exists yet, no view is returned.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = null;

        if ( getDialog( ) != null && getDialog( ).getWindow( ) != null )
        {
            getDialog( ).getWindow( ).setGravity( Gravity.CENTER );
            final android.view.WindowManager.LayoutParams param = getDialog( ).getWindow( ).getAttributes( );
            param.width = WindowManager.LayoutParams.WRAP_CONTENT;
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
            param.horizontalMargin = 0;
            param.verticalMargin = 0;
            param.gravity = Gravity.CENTER;
            getDialog( ).getWindow( ).setAttributes( param );

            // Only reached when a window exists, so the size and position above are in place
            // before the view is built.
            view = super.onCreateView( inflater, container, savedInstanceState );
        }

        return view;
    }

    /**
     * Attaches this fragment under its ID tag. When this fragment is already attached under that
     * tag, it is shown instead of being added a second time. PROGRESS dialogs also start their timeout
     * here. Exceptions are printed and swallowed, so a failed show is silent.
     */
    public void showDialog( )
    {
        try
        {
            // Cleared first so a dialog shown again after a dismiss accepts progress and message
            // updates again.
            dismissed = false;

            FragmentManager fm = getMainFragmentManager( );

            // Check if the fragment already exist
            Fragment oldFrag = fm.findFragmentByTag( String.valueOf( getDialogID( ) ) );

            // Looked up by the same tag the static helpers use; when this very instance is already
            // attached it is only shown, so it is never added twice.
            if ( oldFrag == this )
            {
                final FragmentTransaction tran = fm.beginTransaction( );
                tran.show( this );
                tran.commitAllowingStateLoss( );
            } else
            {

                final FragmentTransaction tran = fm.beginTransaction( );
                // The tag is the ID as text, so ID 42 is tagged "42", which is what the static
                // helpers' findFragmentByTag calls search for.
                tran.add( this, String.valueOf( getDialogID( ) ) );
                tran.commitAllowingStateLoss( );
            }


            // Starts the 15 s countdown here, so a progress dialog that never receives an update
            // still closes.
            if ( getDialogType( ) == DialogType.PROGRESS )
            {
                resetDialogTimeout( );
            }

        } catch ( Exception ex )
        {
            ex.printStackTrace( );
        }

    }



    /**
     * Non-progress dialogs close now and return true. A PROGRESS dialog returns true only when it
     * closes now; otherwise it schedules progressDismissRunnable and returns false.
     */
    public boolean dismissDialog( )
    {

        boolean result = false;

        if ( dialogType == DialogType.PROGRESS )
        {

            // Elapsed time since construction. At 300 ms, a close is scheduled in 1000 - 300 = 700
            // ms; at 2500 ms and full progress, in 2000 ms so the full bar stays visible; at 2500
            // ms below full it closes now. Exactly 1000 ms schedules a close after 0 ms.
            long diff = ( DateTime.now( ).getMillis( ) - progressShowTime.getMillis( ) );

            if ( diff > PROGRESS_MIN_SHOW_TIME )
            {
                if ( isMaxProgress( ) )
                {
                    // A later drawn setProgress cancels this through resetDismissTimer, as it does
                    // the delayed close below.
                    handler.postDelayed( progressDismissRunnable, PROGRESS_MIN_SHOW_TIME * 2 );
                } else
                {
                    dismiss( );
                    result = true;
                }

            } else
            {
                diff = PROGRESS_MIN_SHOW_TIME - diff;

                handler.postDelayed( progressDismissRunnable, diff );
            }

        } else
        {

            dismiss( );
            result = true;

        }
        return result;

    }



    /**
     * False while the fragment has no dialog, for example before onCreateDialog has run.
     */
    public boolean isShowing( )
    {
        return getDialog( ) == null ? false : getDialog( ).isShowing( );
    }

    /**
     * Resources and the fragment manager always come from VelnovexApp.getMainActivity().
     */
    private static Context getMainContext( )
    {
        Activity activity = VelnovexApp.getMainActivity( );

        return (Context)activity;
    }

    /**
     * Every static lookup and show goes through the main activity's fragment manager, so a dialog
     * ID names at most one tag within that activity, whichever code uses it.
     */
    private static FragmentManager getMainFragmentManager( )
    {
        return ( (Activity)getMainContext( ) ).getFragmentManager( );
    }

    /**
     * showAlertDialog
     *
     * @param dialogID
     * @param title
     * @param message
     */
    public static void showAlertDialog( int dialogID, int title, int message )
    {
        // Resource IDs are turned into strings through the main activity's resources before
        // delegating; the other int overloads do the same.
        String tit = getMainContext( ).getResources( ).getString( title );
        String msg = getMainContext( ).getResources( ).getString( message );
        showAlertDialog( dialogID, tit, msg );
    }

    /**
     * showAlertDialog
     *
     * @param dialogID
     * @param message
     */
    public static void showAlertDialog( int dialogID, String title, String message )
    {
        // The button label is the literal "Ok", not a resource string.
        showAlertDialog( dialogID, title, message, "Ok" );

    }

    public static void showAlertDialog( int dialogID, int title, int message, int buttonText )
    {
        String tit = getMainContext( ).getResources( ).getString( title );
        String msg = getMainContext( ).getResources( ).getString( message );
        String btn = getMainContext( ).getResources( ).getString( buttonText );

        showAlertDialog( dialogID, tit, msg, btn );
    }

    public static void showAlertDialog( int dialogID, String title, String message, String buttonText )
    {
        showAlertDialog( dialogID, title, message, buttonText, false );
    }

    /**
     * Show a simple alert dialog.
     *
     * @param dialogID
     * @param title
     * @param message
     * @param buttonText
     * @param blockUntilShown
     */
    public static void showAlertDialog( int dialogID, String title, String message, String buttonText, boolean blockUntilShown )
    {
        showAlertDialog(dialogID, title, message, buttonText, blockUntilShown, null);
    }

    /**
     * Show a simple alert dialog.
     *
     * @param dialogID
     * @param title
     * @param message
     * @param buttonText
     * @param blockUntilShown
     */
    public static void showAlertDialog( int dialogID, String title, String message, String buttonText, boolean blockUntilShown, DialogResultCallback callback )
    {
        // Each call builds a new instance, so showDialog adds it even when another dialog already
        // holds the same ID's tag.
        final VelnovexDialog dialog = new VelnovexDialog( );
        dialog.setDialogID( dialogID );
        dialog.setTitle( title );
        dialog.setMessage( message );
        dialog.setDialogType( DialogType.ALERT );
        dialog.setPositiveButtonText( buttonText );
        // Not blocking, so onShow sends no show signal for this dialog.
        dialog.blocking = false;
        dialog.setResultCallback(callback);

        // Showing is handed to VelnovexApp.runOnMainThread, so the dialog may not be attached yet
        // when this method returns.
        VelnovexApp.runOnMainThread( new Runnable( )
        {
            @Override
            public void run( )
            {
                dialog.showDialog( );
            }

        } );


    }


    public static void showTextInputDialog( int dialogID, int title, int message, int positiveText, int negativeText, int defaultText, final DialogTextResultCallback callback )
    {

        String tit = getMainContext( ).getResources( ).getString( title );
        String msg = getMainContext( ).getResources( ).getString( message );
        String pos = getMainContext( ).getResources( ).getString( positiveText );
        String neg = getMainContext( ).getResources( ).getString( negativeText );
        // The default input text is also a resource ID here.
        String def = getMainContext( ).getResources( ).getString( defaultText );

        showTextInputDialog( dialogID, tit, msg, pos, neg, def, callback, false );

    }

    public static void showTextInputDialog( int dialogID, String title, String message, String positiveText, String negativeText, String defaultText, final DialogTextResultCallback callback )
    {

        showTextInputDialog( dialogID, title, message, positiveText, negativeText, defaultText, callback, false );

    }

    /**
     * The text callback gets 1 or 0 together with the field's contents when the dialog closes.
     */
    public static void showTextInputDialog( int dialogID, String title, String message, String positiveText, String negativeText, String defaultText, final DialogTextResultCallback callback, boolean blockUntilShow )
    {

        final VelnovexDialog dialog = new VelnovexDialog( );
        dialog.setDialogID( dialogID );
        dialog.setTitle( title );
        dialog.setMessage( message );
        dialog.setDialogType( DialogType.TEXT_INPUT );
        dialog.setPositiveButtonText( positiveText );
        dialog.setNegativeButtonText( negativeText );
        dialog.setTextResultCallback( callback );
        dialog.setDefaultInputText( defaultText );
        dialog.blocking = false;

        VelnovexApp.runOnMainThread( new Runnable( )
        {
            @Override
            public void run( )
            {
                dialog.showDialog( );
            }

        } );
    }


    public static void showChoiceDialog( int dialogID, int title, int message, int positiveText, int negativeText, DialogResultCallback callback )
    {

        String tit = getMainContext( ).getResources( ).getString( title );
        String msg = getMainContext( ).getResources( ).getString( message );
        String pos = getMainContext( ).getResources( ).getString( positiveText );
        String neg = getMainContext( ).getResources( ).getString( negativeText );

        showChoiceDialog( dialogID, tit, msg, pos, neg, callback, false );

    }

    public static void showChoiceDialog( int dialogID, String title, String message, String positiveText, String negativeText, DialogResultCallback callback )
    {

        showChoiceDialog( dialogID, title, message, positiveText, negativeText, callback, false );

    }

    /**
     * The result callback gets 1 for the positive button and 0 for the negative one.
     */
    public static void showChoiceDialog( int dialogID, String title, String message, String positiveText, String negativeText, DialogResultCallback callback, boolean blockUntilShow )
    {

        final VelnovexDialog dialog = new VelnovexDialog( );
        dialog.setDialogID( dialogID );
        dialog.setTitle( title );
        dialog.setMessage( message );
        dialog.setDialogType( DialogType.CHOICE );
        dialog.setPositiveButtonText( positiveText );
        dialog.setNegativeButtonText( negativeText );
        dialog.setResultCallback(callback);
        dialog.blocking = false;

        VelnovexApp.runOnMainThread( new Runnable( )
        {
            @Override
            public void run( )
            {
                dialog.showDialog( );
            }

        } );
    }

    /**
     * showProgressDialog
     *
     * @param dialogID
     */
    public static void showProgressDialog( int dialogID )
    {
        // Empty title and message hide both views, leaving only the bar.
        showProgressDialog( dialogID, "", "", true );
    }

    /**
     * showProgressDialog
     *
     * @param dialogID
     */
    public static VelnovexDialog showProgressDialog( int dialogID, int title, int message )
    {
        String tit = getMainContext( ).getResources( ).getString( title );
        String msg = getMainContext( ).getResources( ).getString( message );
        return showProgressDialog( dialogID, tit, msg, false );
    }

    /**
     * showProgressDialog
     *
     * @param dialogID
     */
    public static VelnovexDialog showProgressDialog( int dialogID, int title, int message, boolean blockUntilShow )
    {
        String tit = getMainContext( ).getResources( ).getString( title );
        String msg = getMainContext( ).getResources( ).getString( message );
        return showProgressDialog( dialogID, tit, msg, blockUntilShow );
    }

    /**
     * showProgressDialog
     *
     * @param title
     * @param message
     */
    public static VelnovexDialog showProgressDialog( int dialogID, String title, String message )
    {
        return showProgressDialog( dialogID, title, message, false );
    }

    /**
     * showProgressDialog
     *
     * @param title
     * @param message
     * @param blockUntilShown
     */
    public static VelnovexDialog showProgressDialog( int dialogID, String title, String message, boolean blockUntilShown )
    {
        VelnovexDialog dialog;

        // An existing fragment under this tag is reused, so repeated calls with one ID drive a
        // single dialog; that fragment must be a VelnovexDialog, or the cast throws.
        VelnovexDialog prevDialog = (VelnovexDialog)getMainFragmentManager( ).findFragmentByTag( String.valueOf( dialogID ) );

        if ( prevDialog != null )
        {
            // A reused dialog is updated and shown on the calling thread, while a new one below is
            // shown through runOnMainThread.
            prevDialog.updateTitle( title );
            prevDialog.updateMessage( message );
            prevDialog.showDialog( );
            dialog = prevDialog;
        } else
        {
            dialog = new VelnovexDialog( );
            dialog.setDialogID( dialogID );
            dialog.setTitle( title );
            dialog.setMessage( message );
            dialog.setDialogType( DialogType.PROGRESS );
            dialog.blocking = false;

            VelnovexApp.runOnMainThread( new Runnable( )
            {
                @Override
                public void run( )
                {
                    dialog.showDialog( );
                }

            } );

            if ( dialog.blocking )
            {
                if ( Looper.getMainLooper( ).equals( Looper.myLooper( ) ) )
                {
                    int msgID = 0;
                    while ( msgID != dialogID )
                    {
                        try
                        {
                            Looper.loop( );

                        } catch ( Exception ex )
                        {
                            try
                            {
                                msgID = Integer.parseInt( ex.getMessage( ) );
                            } catch ( final NumberFormatException e )
                            {
                                // This is not the dialog we were expecting, continue to loop until we find the right dialog ID
                            }
                        }
                    }

                } else
                {
                    dialog.onMainThread = false;
                    try
                    {
                        dialog.semaphore.acquire( );
                    } catch ( InterruptedException e )
                    {
                    }

                }
            }

        }

        // Either the reused or the new instance; callers can pass it to
        // updateProgress(VelnovexDialog, ...) to skip the tag lookup.
        return dialog;

    }

    /**
     * updateProgress
     *
     * @param dialogID
     * @param progress
     * @param max
     */
    public static void updateProgress( int dialogID, int progress, int max )
    {
        // The empty message clears and hides the description on each update, whereas a null
        // message would keep it.
        updateProgress( dialogID, progress, max, "" );
    }

    /**
     * updateProgress
     *
     * @param dialogID
     * @param progress
     * @param max
     * @param message
     */
    public static void updateProgress( int dialogID, int progress, int max, String message )
    {
        // Nothing happens when no fragment holds this tag, for example after dismiss has removed
        // it.
        VelnovexDialog dialog = (VelnovexDialog)getMainFragmentManager( ).findFragmentByTag( String.valueOf( dialogID ) );

        if ( dialog != null )
        {
            dialog.setProgress( progress, max, message );
        }
    }

    /**
     * Works on the given instance directly, so it also reaches a dialog that is no longer found by
     * its tag.
     */
    public static void updateProgress( VelnovexDialog dialog, int progress, int max, String message )
    {
        if ( dialog != null )
        {
            dialog.setProgress( progress, max, message );
        }
    }

    /**
     * dismissDialog
     *
     * @param dialogID
     */
    public static void dismissDialog( int dialogID )
    {
        // Delegates to the instance dismissDialog, so progress dialogs keep their minimum display
        // time and may close later.
        VelnovexDialog dialog = (VelnovexDialog)getMainFragmentManager( ).findFragmentByTag( String.valueOf( dialogID ) );

        if ( dialog != null )
        {
            dialog.dismissDialog( );
        }
    }

    public static boolean isDialogVisible( int dialogID )
    {
        VelnovexDialog dialog = (VelnovexDialog)getMainFragmentManager( ).findFragmentByTag( String.valueOf( dialogID ) );

        // False when no fragment holds the tag or the fragment has no dialog.
        return dialog == null ? false : dialog.isShowing( );
    }

}
