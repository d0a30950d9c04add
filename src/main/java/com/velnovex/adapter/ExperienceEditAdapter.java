/*
 * Drives a ListView that edits one Experience. Each component the experience carries becomes a
 * row, and one name row follows them at the end. getCount and getComponentValue map list positions
 * onto component bit values, and getItemViewType turns those values into view types. getView
 * inflates or recycles a row, binds it from the experience and wires its widgets. Duration and
 * always-on edits are written straight into the experience, and microphone sensitivity goes to
 * MusicManager. The other edits are reported to an OnExperienceChangeListener, if one is set.
 * Picker rows open and close by animating the visible sibling rows reached through the ListView.
 */
package com.velnovex.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.manager.ExperienceManager;
import com.velnovex.manager.MusicManager;
import com.velnovex.models.DeviceMusicSource;
import com.velnovex.models.ExperienceComponent;
import com.velnovex.models.experiences.AlarmExperience;
import com.velnovex.models.experiences.Experience;
import com.velnovex.models.experiences.ExperienceUtils;
import com.velnovex.models.experiences.NightlightExperience;
import com.velnovex.models.experiences.SceneSchedulerExperience;
import com.velnovex.models.experiences.TorchExperience;
import com.velnovex.models.experiences.VacationExperience;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.utils.Util;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import org.joda.time.DateTime;

/**
 * The adapter itself is the SeekBar listener for the brightness and sensitivity rows and the
 * TimePicker listener for the time rows. The tag on each widget tells these shared callbacks which
 * row fired.
 */
public class ExperienceEditAdapter extends BaseAdapter implements SeekBar.OnSeekBarChangeListener, TimePicker.OnTimeChangedListener {

    /**
     * Receives the edits the adapter does not store itself. Every call site checks for a null
     * listener first, so with none registered these edits are dropped.
     */
    public interface OnExperienceChangeListener {
        void onExperienceStartDateChanged(DateTime newDate);
        void onExperienceEndDateChanged(DateTime newDate);
        /**
         * Receives the raw seekbar progress, not the float the row reads from the brightness
         * property. Binding multiplies that float by 255 to get the progress.
         */
        void onExperienceBrightnessChanged(int brightness);
        void onExperienceSensitivityChanged(int sensitivity);
        void onExperienceNameChanged(String newName);
        void onExperienceTogglePlay(boolean playOn);
        void onExperienceToggleRepeat(boolean repeatOn);
        void onExperienceToggleShuffle(boolean shuffleOn);
        void onExperienceSelectMusic();
        void onExperienceNext();
        void onExperiencePrev();
        /**
         * hour is in 24-hour form. component tells the start time row apart from the end time row.
         */
        void onExperienceTimeChanged(int hour, int minute, ExperienceComponent component);
    }

    /**
     * The model being edited. It is read afresh on every bind, and duration and always-on changes
     * are written into it directly.
     */
    private Experience experience;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Used to reach the rows currently on screen, so the picker and always-on animations can shift
     * the rows that sit below a given row.
     */
    private ListView listView;

    /**
     * Set when the start and end date rows bind. The date row click handler uses them to close the
     * other date picker before opening one.
     */
    private DateViewHolder startDateHolder;
    private DateViewHolder endDateHolder;

    public OnExperienceChangeListener getOnExperienceChangeListener() {
        return onExperienceChangeListener;
    }

    public void setOnExperienceChangeListener(OnExperienceChangeListener listener) {
        this.onExperienceChangeListener = listener;
    }

    /**
     * May stay null, and every caller checks it before use.
     */
    private OnExperienceChangeListener onExperienceChangeListener;


    /**
     * Stores the references it is given. The experience is held by reference, so each bind shows
     * whatever state it has at that moment.
     */
    public ExperienceEditAdapter(Context context, LayoutInflater layoutInflater, ListView listView, Experience experience) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        this.listView = listView;
        this.experience = experience;
    }

    @Override
    public int getCount() {
        // Counts each component bit the experience has, over all enum values, and then adds one
        // for the name row. For example, an experience with brightness and color gives 3. With a
        // null experience only the name row is counted, giving 1.
        int count = 0;
        if(experience != null) {
            for (ExperienceComponent comp : ExperienceComponent.values()) {
                if (ExperienceComponent.hasComponent(experience.getExperienceComponents(), comp)) {
                    count++;
                }
            }
        }

        return (count + 1);
    }

    @Override
    public Object getItem(int position) {
        Object ret = null;
        // Resolves the row's component and returns the model value behind it. The duration, time
        // and date cases cast the experience to VacationExperience or AlarmExperience, so those
        // rows require that subclass. The color, music source and play/pause cases return 0
        // instead of a model value.
        ExperienceComponent component = ExperienceComponent.componentForValue(getComponentValue(position));
        switch (component) {
            case ExperienceComponent_Brightness:
                ret = experience.getProperty("brightness");
                break;
            case ExperienceComponent_Duration:
                ret = ((VacationExperience) experience).getEndDate();
                break;
            case ExperienceComponent_SetTime:
                ret = ((AlarmExperience) experience).getStartDate();
                break;
            case ExperienceComponent_SetDate:
                ret = ((AlarmExperience) experience).getStartDate();
                break;
            case ExperienceComponent_Color:
                ret = 0;
                break;
            case ExperienceComponent_VelnovexSelection:
                ret = experience.getIlumis();
                break;
            case ExperienceComponent_MusicTypeSource:
                ret = 0;
                break;
            case ExperienceComponent_PlayPause:
                ret = 0;
                break;
            case ExperienceComponent_ThemeTypeSource:
                ret = experience.getTheme();
                break;
            default:
                break;
        }

        return ret;
    }

    private int getComponentValue(int position) {
        // 999 marks the name row. It is returned whenever position lies past the last component
        // the experience has.
        int type = 999;
        int index = 0;
        // Walks the components in display order, counting only those the experience has, and the
        // position-th one found wins. For example, with present components A then B, position 1
        // gives B and position 2 falls through to 999, which is why the name row comes last.
        for(ExperienceComponent comp : ExperienceComponent.getOrderedExperienceComponents()) {
            if(ExperienceComponent.hasComponent(experience.getExperienceComponents(), comp)) {
                if(index == position) {
                    type = comp.getValue();
                    break;
                }
                index++;
            }
        }

        return type;
    }

    /**
     * One view type per component bit and one for the name row, so ListView recycles a row only
     * into a row of the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return ExperienceComponent.values().length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int type = getComponentValue(position);
        // Treats each component value as a single bit, so the trailing zero count is its bit
        // index: value 8 gives type 3. The name row takes the type just past the last component.
        // ListView needs every type to be below getViewTypeCount, so component bit indexes must
        // stay under the number of components.
        return type == 999 ? ExperienceComponent.values().length : Integer.numberOfTrailingZeros(type);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. BaseAdapter's default hasStableIds stays false, so ListView does
        // not rely on these ids.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Holds 999 for the name row and the component's bit value otherwise. The switch below
        // maps the value back to an enum with orderedComponentForValue.
        final int viewType = getComponentValue(position);

        // Special case for name
        if(viewType == 999) {
            final NameViewHolder holder;
            // A recycled view comes from a row of the same kind. The holder class is checked
            // before reuse; otherwise a fresh row is inflated.
            if(v != null && v.getTag().getClass().equals(NameViewHolder.class)) {
                holder = (NameViewHolder) v.getTag();
            }
            else {
                v = layoutInflater.inflate(R.layout.row_experience_edit_name, parent, false);
                holder = new NameViewHolder();
                holder.nameEditText = (EditText) v.findViewById(R.id.name_edit_txt);
                holder.helpTextView = (TextView) v.findViewById(R.id.need_help_text);
                v.setTag(holder);
            }

            // Rebound on every call, so a recycled name row shows this experience's current name
            // rather than the one it last held.
            holder.nameEditText.setText(experience.getName());

            // A new listener is attached on each bind. It replaces the one a recycled row carried,
            // which keeps callbacks tied to the current binding.
            holder.nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;

                    // Only the Done action commits the name, so typing alone reports nothing.
                    // Returning false for any other action leaves it to the editor's default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        v.clearFocus();
                        if(onExperienceChangeListener != null) {
                            onExperienceChangeListener.onExperienceNameChanged(v.getText().toString());
                        }

                        Util.showKeyboard(context, (EditText) v, false);

                        handled = true;
                    }
                    return handled;
                }
            });

            holder.helpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The help page address depends on the experience type. It is opened with an
                    // ACTION_VIEW intent started from the shared main activity, not from the
                    // adapter's context.
                    final String url = ExperienceManager.sharedManager().supportURLStringForExperienceType(experience.getExperienceType());
                    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    MainActivity.sharedActivity().startActivity(intent);
                }
            });
        }
        else {
            switch (ExperienceComponent.orderedComponentForValue(viewType)) {
                case ExperienceComponent_Brightness:
                    final BrightnessViewHolder holder;
                    if (v != null && v.getTag().getClass().equals(BrightnessViewHolder.class)) {
                        holder = (BrightnessViewHolder) v.getTag();
                    } else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_brightness, parent, false);
                        holder = new BrightnessViewHolder();
                        holder.smallImage = (ImageView) v.findViewById(R.id.brightness_small);
                        holder.offText = (TextView) v.findViewById(R.id.off_txt);
                        holder.seekBar = (SeekBar) v.findViewById(R.id.brightness_seekbar);
                        v.setTag(holder);
                    }

                    // Get brightness from experience and set progress on seekbar
                    final float brightness = (Float) experience.getProperty("brightness");
                    // The stored brightness is scaled by 255 and truncated by the int cast. For
                    // example, 0.5 gives 127.5, which becomes progress 127.
                    final int pos = (int) (brightness * (float)255.0);
                    holder.seekBar.setProgress(pos);
                    // The adapter is the shared seekbar listener. Tagging the seekbar with its
                    // holder lets onProgressChanged tell a brightness bar from a sensitivity bar
                    // and reach this row's icon and off label.
                    holder.seekBar.setOnSeekBarChangeListener(this);
                    holder.seekBar.setTag(holder);
                    break;

                case ExperienceComponent_Duration:
                    final DurationViewHolder durationHolder;
                    if (v != null && v.getTag().getClass().equals(DurationViewHolder.class)) {
                        durationHolder = (DurationViewHolder) v.getTag();
                    } else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_duration, parent, false);
                        durationHolder = new DurationViewHolder(v);
                        v.setTag(durationHolder);
                    }

                    // Each clickable widget is tagged with its row's holder. Listeners then act on
                    // the row that owns the widget even after the row view has been recycled for
                    // another position.
                    durationHolder.durationLayout.setTag(durationHolder);
                    durationHolder.minPicker.setTag(durationHolder);
                    durationHolder.secPicker.setTag(durationHolder);

                    // Minutes run from 0 to 120. The seconds wheel has 12 slots shown as 0, 5, ...
                    // 55, so slot i stands for i * 5 seconds.
                    durationHolder.minPicker.setMinValue(0);
                    durationHolder.minPicker.setMaxValue(120);
                    durationHolder.secPicker.setMinValue(0);
                    durationHolder.secPicker.setMaxValue(11);
                    String[] vals = new String[12];
                    for(int i = 0; i < 12; i++)
                    {
                        vals[i] = "" + (i*5);
                    }
                    durationHolder.secPicker.setDisplayedValues(vals);

                    // Duration is held in seconds as a Double. The int cast binds before the
                    // modulo, so 125.7 gives 2 min and 5 sec. Seconds map to slot sec / 5, which
                    // truncates: 7 seconds lands on slot 1 and displays as 5.
                    double duration = (Double)experience.getProperty("duration");
                    int min = (int) (duration / 60);
                    int sec = (int) duration % 60;

                    durationHolder.minPicker.setValue(min);
                    durationHolder.secPicker.setValue(sec/5);
                    String durText;
                    // Whole minutes show only minutes, under a minute shows only seconds, and
                    // anything else shows both. "min" takes an s except for exactly 1. For
                    // example, 45 sec gives "45 secs", 65 sec gives "1 min 5 secs", and 0 gives "0
                    // mins".
                    if(sec == 0) {
                        durText = min + " min" + (min == 1 ? "" : "s");
                    }
                    else if(min == 0) {
                        durText = sec + " secs";
                    }
                    else {
                        durText = min + " min" + (min == 1 ? "" : "s") + " " + sec + " secs";
                    }
                    durationHolder.durationText.setText(durText);

                    durationHolder.minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                            // Applies the wheel movement as a delta to the stored duration instead
                            // of rebuilding it from both wheels, so seconds off the 5-second grid
                            // survive. For example, 125 seconds with minutes moved from 2 to 3
                            // becomes 185. The value is written with experienceDidChangeComponent,
                            // and the label is rebuilt with the same rules as at bind time.
                            double duration = (Double)experience.getProperty("duration");
                            duration += (newVal - oldVal) * 60;
                            experience.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_Duration, duration);

                            // The holder comes from the picker's own tag, so the label updated is
                            // the one in the picker's row.
                            DurationViewHolder dHolder = (DurationViewHolder) numberPicker.getTag();
                            int min = (int) (duration / 60);
                            int sec = (int) duration % 60;
                            String durText;
                            if(sec == 0) {
                                durText = min + " min" + (min == 1 ? "" : "s");
                            }
                            else if(min == 0) {
                                durText = sec + " secs";
                            }
                            else {
                                durText = min + " min" + (min == 1 ? "" : "s") + " " + sec + " secs";
                            }
                            dHolder.durationText.setText(durText);
                        }
                    });

                    durationHolder.secPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                            // Each slot step is worth 5 seconds. A wrap from slot 11 to 0 gives a
                            // delta of (0 - 11) * 5 = -55, which matches the displayed jump from
                            // 55 to 0 and leaves the minutes untouched.
                            double duration = (Double)experience.getProperty("duration");
                            duration += (newVal - oldVal) * 5;
                            experience.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_Duration, duration);

                            DurationViewHolder dHolder = (DurationViewHolder) numberPicker.getTag();
                            int min = (int) (duration / 60);
                            int sec = (int) duration % 60;
                            String durText;
                            if(sec == 0) {
                                durText = min + " min" + (min == 1 ? "" : "s");
                            }
                            else if(min == 0) {
                                durText = sec + " secs";
                            }
                            else {
                                durText = min + " min" + (min == 1 ? "" : "s") + " " + sec + " secs";
                            }
                            dHolder.durationText.setText(durText);
                        }
                    });

                    // Toggles this row's minute and second picker open or shut, keeping at most
                    // one visible duration picker open at a time.
                    durationHolder.durationLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Need to check if other duration picker is open
                            final DurationViewHolder holder = (DurationViewHolder) view.getTag();
                            // If another visible duration row has its picker open, that row is
                            // closed first. This click is then replayed after 250 ms, which is
                            // longer than the 200 ms collapse, so the two animations never run at
                            // once.
                            for (int i = 0; i < listView.getChildCount(); i++) {
                                View child = listView.getChildAt(i);
                                Object tag = child.getTag();
                                if (tag != null && tag.getClass().equals(DurationViewHolder.class)) {
                                    if (!tag.equals(holder)) {
                                        if (((DurationViewHolder) tag).durationPickerLayout.getVisibility() == View.VISIBLE) {
                                            ((DurationViewHolder) tag).durationLayout.callOnClick();
                                            VelnovexApp.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    holder.durationLayout.callOnClick();
                                                }
                                            }, 250);

                                            return;
                                        }
                                    }
                                }
                            }

                            // Collapse: the picker shrinks toward its top edge and is set GONE
                            // only when the shrink ends, so it keeps its layout space while
                            // animating.
                            if (holder.durationPickerLayout.getVisibility() == View.VISIBLE) {
                                holder.durationPickerLayout.setPivotY(0);
                                holder.durationPickerLayout.setScaleY(1);
                                ViewPropertyAnimator.animate(holder.durationPickerLayout)
                                        .setDuration(200)
                                        .scaleY(0)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                holder.durationPickerLayout.setVisibility(View.GONE);
                                            }
                                        });

                                // Visible rows are visited in screen order. Each row after the
                                // tapped one slides up by the picker's measured height over the
                                // same 200 ms. Its translation is cleared when done, so no offset
                                // remains once the picker has gone.
                                boolean afterChild = false;
                                for (int i = 0; i < listView.getChildCount(); i++) {
                                    final View child = listView.getChildAt(i);
                                    if(child.getTag().equals(holder)) {
                                        afterChild = true;
                                    }
                                    else if(afterChild) {
                                        ViewPropertyAnimator.animate(child)
                                                .setDuration(200)
                                                .translationY(-holder.durationPickerLayout.getMeasuredHeight())
                                                        .setListener(new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                child.setTranslationY(0);
                                                            }
                                                        });
                                    }
                                }
                            }
                            else {
                                // Expand: the picker is made visible and measured first, so its
                                // height is known for offsetting the rows below. It then grows
                                // from scale 0 at its top edge.
                                holder.durationPickerLayout.setVisibility(View.VISIBLE);
                                holder.durationPickerLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                holder.durationPickerLayout.setPivotY(0);
                                holder.durationPickerLayout.setScaleY(0);
                                ViewPropertyAnimator.animate(holder.durationPickerLayout)
                                        .setDuration(200)
                                        .scaleY(1)
                                        .setListener(null);

                                boolean afterChild = false;
                                for (int i = 0; i < listView.getChildCount(); i++) {
                                    final View child = listView.getChildAt(i);
                                    if(child.getTag().equals(holder)) {
                                        afterChild = true;
                                    }
                                    else if(afterChild) {
                                        // Rows below jump up by the picker height, cancelling the
                                        // space the newly visible picker takes, and then slide
                                        // down to their real place over 200 ms.
                                        child.setTranslationY(-holder.durationPickerLayout.getMeasuredHeight());
                                        ViewPropertyAnimator.animate(child)
                                                .setDuration(200)
                                                .translationY(0)
                                                        .setListener(new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                child.setTranslationY(0);
                                                            }
                                                        });
                                    }
                                }
                            }
                        }
                    });
                    break;

                case ExperienceComponent_SetTime:
                case ExperienceComponent_SetEndTime:
                    TimeViewHolder timeHolder;
                    if (v != null && v.getTag().getClass().equals(TimeViewHolder.class)) {
                        timeHolder = (TimeViewHolder) v.getTag();
                    } else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_time, parent, false);
                        // This id marks time rows, so animateViewForAlwaysOn can pick them out
                        // from the other visible children.
                        v.setId(R.id.row_experience_edit_time_id);

                        timeHolder = new TimeViewHolder();
                        timeHolder.titleLabel = (TextView) v.findViewById(R.id.riseshine_txt);
                        timeHolder.hour = (TextView) v.findViewById(R.id.riseshine_timehr_txt);
                        timeHolder.min = (TextView) v.findViewById(R.id.riseshine_timemin_txt);
                        timeHolder.ampm = (TextView) v.findViewById(R.id.riseshine_timeampm_txt);
                        timeHolder.timePicker = (TimePicker) v.findViewById(R.id.timePicker);
                        timeHolder.timePickerLayout = (LinearLayout) v.findViewById(R.id.time_wheel_layout);
                        timeHolder.timeLayout = (RelativeLayout) v.findViewById(R.id.riseshine_time_layout);

                        v.setTag(timeHolder);
                    }

                    // Stored on every bind because the start and end time rows share this holder
                    // type. onTimeChanged passes it on, so the listener knows which time moved.
                    timeHolder.component = ExperienceComponent.orderedComponentForValue(viewType);

                    AlarmExperience alarmExp = (AlarmExperience) experience;
                    DateTime startDate = alarmExp.getStartDate();
                    // The start row says "Start Time" only when the experience also has an end
                    // time row; otherwise the row is just "Time".
                    if(ExperienceComponent.hasComponent(experience.getExperienceComponents(), ExperienceComponent.ExperienceComponent_SetEndTime)) {
                        timeHolder.titleLabel.setText("Start Time");
                    }
                    else {
                        timeHolder.titleLabel.setText("Time");
                    }

                    // The end time row shows the endDate property instead of the start date and
                    // overrides the title. The cast assumes a DateTime is stored under that key.
                    if(ExperienceComponent.orderedComponentForValue(viewType) == ExperienceComponent.ExperienceComponent_SetEndTime) {
                        DateTime endDate = (DateTime) alarmExp.getProperty("endDate");
                        startDate = endDate;
                        timeHolder.titleLabel.setText("End Time");
                    }

                    // Convert the 24-hour value to a 12-hour display value
                    int curHours = startDate.getHourOfDay();
                    int curHoursAMPM = startDate.getHourOfDay();
                    int curMinutes = startDate.getMinuteOfHour();

                    // Hour 0 shows as 12, hours 13 to 23 drop by 12, and 12 stays 12. For example,
                    // 0 gives 12 AM, 12 gives 12 PM and 15 gives 3 PM.
                    if(curHours == 0) {
                        curHoursAMPM = 12;
                    }
                    else if(curHours > 12) {
                        curHoursAMPM = curHours - 12;
                    }

                    // The picker takes the 24-hour value; only the text views use the 12-hour
                    // form.
                    timeHolder.timePicker.setCurrentHour(curHours);
                    timeHolder.timePicker.setCurrentMinute(curMinutes);
                    timeHolder.timePicker.setOnTimeChangedListener(this);
                    timeHolder.timePicker.setTag(timeHolder);

                    timeHolder.hour.setText(curHoursAMPM + ":");
                    // Minutes are padded to two digits, so 5 shows as 05, and a trailing space
                    // separates them from the AM/PM text.
                    timeHolder.min.setText(String.format("%02d", curMinutes) + " ");
                    timeHolder.ampm.setText(curHours >= 0 && curHours < 12 ? "AM" : "PM");

                    timeHolder.timeLayout.setTag(timeHolder);
                    // Works like the duration row. Another open time picker is closed first and
                    // this click is replayed after 250 ms. Collapse shrinks the picker and slides
                    // the rows below up. Expand measures and grows the picker and slides the rows
                    // below down from that offset.
                    timeHolder.timeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Need to check if other time picker is open
                            final TimeViewHolder holder = (TimeViewHolder) view.getTag();
                            // Scans the visible children for another time row by the class of its
                            // tag; a row whose tag is this holder is the tapped row itself.
                            for (int i = 0; i < listView.getChildCount(); i++) {
                                View child = listView.getChildAt(i);
                                Object tag = child.getTag();
                                if (tag != null && tag.getClass().equals(TimeViewHolder.class)) {
                                    if (!tag.equals(holder)) {
                                        if (((TimeViewHolder) tag).timePickerLayout.getVisibility() == View.VISIBLE) {
                                            ((TimeViewHolder) tag).timeLayout.callOnClick();
                                            VelnovexApp.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    holder.timeLayout.callOnClick();
                                                }
                                            }, 250);

                                            return;
                                        }
                                    }
                                }
                            }

                            // The picker is set GONE only when its shrink ends, and the rows below
                            // have their translation cleared after their own 200 ms slide.
                            if (holder.timePickerLayout.getVisibility() == View.VISIBLE) {
                                holder.timePickerLayout.setPivotY(0);
                                holder.timePickerLayout.setScaleY(1);
                                ViewPropertyAnimator.animate(holder.timePickerLayout)
                                        .setDuration(200)
                                        .scaleY(0)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                holder.timePickerLayout.setVisibility(View.GONE);
                                            }
                                        });

                                boolean afterChild = false;
                                for (int i = 0; i < listView.getChildCount(); i++) {
                                    final View child = listView.getChildAt(i);
                                    if(child.getTag().equals(holder)) {
                                        afterChild = true;
                                    }
                                    else if(afterChild) {
                                        ViewPropertyAnimator.animate(child)
                                                .setDuration(200)
                                                .translationY(-holder.timePickerLayout.getMeasuredHeight())
                                                        .setListener(new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                child.setTranslationY(0);
                                                            }
                                                        });
                                    }
                                }
                            }
                            else {
                                holder.timePickerLayout.setVisibility(View.VISIBLE);
                                holder.timePickerLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                holder.timePickerLayout.setPivotY(0);
                                holder.timePickerLayout.setScaleY(0);
                                ViewPropertyAnimator.animate(holder.timePickerLayout)
                                        .setDuration(200)
                                        .scaleY(1)
                                        .setListener(null);

                                boolean afterChild = false;
                                for (int i = 0; i < listView.getChildCount(); i++) {
                                    final View child = listView.getChildAt(i);
                                    if(child.getTag().equals(holder)) {
                                        afterChild = true;
                                    }
                                    else if(afterChild) {
                                        child.setTranslationY(-holder.timePickerLayout.getMeasuredHeight());
                                        ViewPropertyAnimator.animate(child)
                                                .setDuration(200)
                                                .translationY(0)
                                                        .setListener(new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                child.setTranslationY(0);
                                                            }
                                                        });
                                    }
                                }
                            }
                        }
                    });
                    break;
                case ExperienceComponent_SetDate: {
                    SubTextViewHolder subHolder;
                    if(v != null && v.getTag().getClass().equals(SubTextViewHolder.class)) {
                        subHolder = (SubTextViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_repeat_days, parent, false);
                        // The repeat-days id marks this row as one that animateViewForAlwaysOn
                        // hides and shows along with the time rows.
                        v.setId(R.id.row_experience_edit_repeat_days_id);
                        subHolder = new SubTextViewHolder();
                        subHolder.subText = (TextView) v.findViewById(R.id.sub_txt);

                        v.setTag(subHolder);
                    }

                    // Shows the alarm's days of week as summarised by ExperienceUtils, so this row
                    // requires an AlarmExperience.
                    subHolder.subText.setText(ExperienceUtils.daysOfWeekString(((AlarmExperience) experience).getDaysOfWeek()));

                    break;
                }
                case ExperienceComponent_SetStartDate:
                case ExperienceComponent_SetEndDate:
                    final DateViewHolder dateHolder;
                    if(v != null && v.getTag().getClass().equals(DateViewHolder.class)) {
                        dateHolder = (DateViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_date, parent, false);
                        // Start and end date rows share this id and this layout; the branch below
                        // tells them apart by component.
                        v.setId(R.id.row_experience_edit_date_id);
                        dateHolder = new DateViewHolder(v);
                        v.setTag(dateHolder);
                    }

                    if(ExperienceComponent.componentForValue(viewType) == ExperienceComponent.ExperienceComponent_SetStartDate) {
                        dateHolder.datePicker.setTag(dateHolder);

                        AlarmExperience aExp = (AlarmExperience) experience;

                        // DatePicker counts months from 0 and Joda from 1, hence the -1 here and
                        // the +1 in the callback. For example, Joda month 3 is passed as 2. init
                        // sets the date and installs the change listener in one call.
                        dateHolder.datePicker.init(aExp.getStartDate().getYear(), aExp.getStartDate().getMonthOfYear() - 1, aExp.getStartDate().getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                // The new date is built at midnight, so whatever time of day the
                                // old date carried is not kept.
                                DateTime newDate = new DateTime(year, monthOfYear+1, dayOfMonth, 0, 0);
                                if(onExperienceChangeListener != null) {
                                    onExperienceChangeListener.onExperienceStartDateChanged(newDate);
                                }

                                // Change date text view
                                DateViewHolder holder = (DateViewHolder) datePicker.getTag();
                                holder.dateText.setText(newDate.toString("MMM dd, yyyy"));
                            }
                        });

                        // The text uses the "MMM dd, yyyy" pattern: abbreviated month, two-digit
                        // day and four-digit year.
                        dateHolder.dateText.setText(aExp.getStartDate().toString("MMM dd, yyyy"));

                        dateHolder.titleText.setText("Departure Date");
                        // Remembered so the click handler can reach the start row's picker from
                        // the end row.
                        startDateHolder = dateHolder;
                    }
                    else if(ExperienceComponent.componentForValue(viewType) == ExperienceComponent.ExperienceComponent_SetEndDate) {
                        dateHolder.datePicker.setTag(dateHolder);

                        // The end date is read from the endDate property, and the cast assumes a
                        // DateTime is stored there.
                        final DateTime eDate = (DateTime) experience.getProperty("endDate");
                        dateHolder.datePicker.init(eDate.getYear(), eDate.getMonthOfYear()-1, eDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                DateTime newDate = new DateTime(year, monthOfYear+1, dayOfMonth, 0, 0);
                                if(onExperienceChangeListener != null) {
                                    onExperienceChangeListener.onExperienceEndDateChanged(newDate);
                                }

                                // Change date text view
                                DateViewHolder holder = (DateViewHolder) datePicker.getTag();
                                holder.dateText.setText(newDate.toString("MMM dd, yyyy"));
                            }
                        });

                        dateHolder.dateText.setText(eDate.toString("MMM dd, yyyy"));

                        dateHolder.titleText.setText("Return Date");
                        endDateHolder = dateHolder;
                    }


                    dateHolder.dateLayout.setTag(dateHolder);
                    dateHolder.dateLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Start and end rows coordinate through the two holder fields rather
                            // than by scanning the list. If the other row's picker is open, it is
                            // closed and this click is replayed after 250 ms. The handler reads
                            // the other holder directly, so it expects both date rows to have been
                            // bound.
                            final DateViewHolder holder = (DateViewHolder) view.getTag();
                            if(holder == startDateHolder) {
                                if(endDateHolder.datePickerLayout.getVisibility() == View.VISIBLE)
                                {
                                    endDateHolder.dateLayout.callOnClick();
                                    VelnovexApp.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startDateHolder.dateLayout.callOnClick();
                                        }
                                    }, 250);
                                    return;
                                }
                            }
                            else if(holder == endDateHolder)
                            {
                                if(startDateHolder.datePickerLayout.getVisibility() == View.VISIBLE)
                                {
                                    startDateHolder.dateLayout.callOnClick();
                                    VelnovexApp.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            endDateHolder.dateLayout.callOnClick();
                                        }
                                    }, 250);
                                    return;
                                }
                            }

                            // Collapse works like the other pickers, but rows below move with a
                            // TranslateAnimation, a view animation that shifts only where the row
                            // is drawn. When it ends, nothing has to be reset and the row is drawn
                            // where layout places it.
                            if(holder.datePickerLayout.getVisibility() == View.VISIBLE) {
                                holder.datePickerLayout.setPivotY(0);
                                holder.datePickerLayout.setScaleY(1);
                                ViewPropertyAnimator.animate(holder.datePickerLayout)
                                        .setDuration(200)
                                        .scaleY(0)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                holder.datePickerLayout.setVisibility(View.GONE);
                                            }
                                        });

                                boolean afterChild = false;
                                for (int i = 0; i < listView.getChildCount(); i++) {
                                    final View child = listView.getChildAt(i);
                                    if(child.getTag().equals(holder)) {
                                        afterChild = true;
                                    }
                                    else if(afterChild) {
                                        Animation anim = new TranslateAnimation(
                                                0, 0, 0, -holder.datePickerLayout.getMeasuredHeight());
                                        anim.setDuration(200);
                                        // Fill-before applies the starting offset ahead of the
                                        // first frame. Fill-after is not set, so the offset is
                                        // dropped when the animation ends.
                                        anim.setFillEnabled(true);
                                        anim.setFillBefore(true);
                                        child.startAnimation(anim);
                                    }
                                }
                            }
                            else {
                                holder.datePickerLayout.setVisibility(View.VISIBLE);
                                holder.datePickerLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                holder.datePickerLayout.setPivotY(0);
                                holder.datePickerLayout.setScaleY(0);
                                ViewPropertyAnimator.animate(holder.datePickerLayout)
                                        .setDuration(200)
                                        .scaleY(1)
                                        .setListener(null);

                                boolean afterChild = false;
                                for (int i = 0; i < listView.getChildCount(); i++) {
                                    final View child = listView.getChildAt(i);
                                    if(child.getTag().equals(holder)) {
                                        afterChild = true;
                                    }
                                    else if(afterChild) {
                                        // Rows below are drawn one picker height higher at first
                                        // and slide to 0, covering the gap the growing picker
                                        // opens.
                                        Animation anim = new TranslateAnimation(
                                                0, 0, -holder.datePickerLayout.getMeasuredHeight(), 0);
                                        anim.setDuration(200);
                                        anim.setFillEnabled(true);
                                        anim.setFillBefore(true);
                                        child.startAnimation(anim);
                                    }
                                }
                            }
                        }
                    });
                    break;
                case ExperienceComponent_VelnovexSelection: {
                    SubTextViewHolder subHolder;
                    if(v != null && v.getTag().getClass().equals(SubTextViewHolder.class)) {
                        subHolder = (SubTextViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_velnovex, parent, false);
                        v.setId(R.id.row_experience_edit_velnovex_id);
                        subHolder = new SubTextViewHolder();
                        subHolder.subText = (TextView) v.findViewById(R.id.sub_txt);

                        v.setTag(subHolder);
                    }

                    // The selection row shows the experience's sub-description as its summary
                    // line.
                    subHolder.subText.setText(experience.getSubDescription());
                    break;
                }
                case ExperienceComponent_MusicTypeSource:
                    MusicSourceViewHolder sourceHolder;
                    if(v != null && v.getTag().getClass().equals(MusicSourceViewHolder.class)) {
                        sourceHolder = (MusicSourceViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_music_source, parent, false);
                        v.setId(R.id.row_experience_edit_music_source_id);
                        sourceHolder = new MusicSourceViewHolder(v);
                        v.setTag(sourceHolder);
                    }

                    // With a current music source, its app name and icon are shown. Otherwise the
                    // row shows a fixed label and the music_file drawable.
                    if(MusicManager.sharedManager().getSource() != null) {
                        sourceHolder.textView.setText(MusicManager.sharedManager().getSource().getAppName());
                        sourceHolder.iconView.setImageDrawable(MusicManager.sharedManager().getSource().getAppIcon());
                    }
                    else {
                        sourceHolder.textView.setText("No Source Available");
                        sourceHolder.iconView.setImageDrawable(VelnovexApp.getAppContext().getResources().getDrawable(R.drawable.music_file));
                    }
                    break;
                case ExperienceComponent_PlayPause:

                    MusicViewHolder musicHolder;
                    if(v != null && v.getTag().getClass().equals(MusicViewHolder.class)) {
                        musicHolder = (MusicViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_play_pause, parent, false);
                        musicHolder = new MusicViewHolder(v);
                        v.setTag(musicHolder);
                    }

                    // The artist and song lines are hidden when the value is null or empty, so the
                    // row shows only the details that are known.
                    String artist = MusicManager.sharedManager().getCurrentArtist();
                    if(artist != null && artist.length() > 0) {
                        musicHolder.artistText.setVisibility(View.VISIBLE);
                        musicHolder.artistText.setText(artist);
                    }
                    else {
                        musicHolder.artistText.setVisibility(View.GONE);
                    }

                    String song = MusicManager.sharedManager().getCurrentSongTitle();
                    if(song != null && song.length() > 0) {
                        musicHolder.songText.setVisibility(View.VISIBLE);
                        musicHolder.songText.setText(song);
                    }
                    else {
                        musicHolder.songText.setVisibility(View.GONE);
                    }

                    // Set before the listeners below are reattached. The isPressed checks in those
                    // listeners keep this change from code, or one on a recycled row, from being
                    // reported as a user toggle.
                    musicHolder.playBtn.setChecked(MusicManager.sharedManager().isPlaying());

                    DeviceMusicSource source = MusicManager.sharedManager().getSource();
                    if(source == null) {
                        // Without a source there is no app to open, so the button is hidden.
                        musicHolder.openSourceButton.setVisibility(View.GONE);
                    }
                    else {
                        musicHolder.openSourceButton.setVisibility(View.VISIBLE);
                    }

                    musicHolder.openSourceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceMusicSource source = MusicManager.sharedManager().getSource();
                            if(source != null) {
                                // Looks the source up again at click time rather than using the
                                // one from binding, and opens its app through the package
                                // manager's launch intent. If no launch intent is returned,
                                // nothing starts.
                                Intent i = VelnovexApp.getAppContext().getPackageManager().getLaunchIntentForPackage(source.getPackageName());
                                if(i != null) {
                                    VelnovexApp.getMainActivity().startActivity(i);
                                }
                                return;
                            }
                        }
                    });

                    musicHolder.playList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(onExperienceChangeListener != null) {
                                onExperienceChangeListener.onExperienceSelectMusic();
                            }
                        }
                    });

                    musicHolder.nextBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(onExperienceChangeListener != null) {
                                onExperienceChangeListener.onExperienceNext();
                            }
                        }
                    });

                    musicHolder.prevBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(onExperienceChangeListener != null) {
                                onExperienceChangeListener.onExperiencePrev();
                            }
                        }
                    });

                    musicHolder.playBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // isPressed is true only while the button is being touched, so only
                            // user taps reach the listener. setChecked calls made by code are
                            // filtered out.
                            if(compoundButton.isPressed()) {
                                if(onExperienceChangeListener != null) {
                                    onExperienceChangeListener.onExperienceTogglePlay(b);
                                }
                            }
                        }
                    });

                    musicHolder.shuffleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if(compoundButton.isPressed()) {
                                if(onExperienceChangeListener != null) {
                                    onExperienceChangeListener.onExperienceToggleShuffle(b);
                                }
                            }
                        }
                    });

                    musicHolder.repeatBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if(compoundButton.isPressed()) {
                                if(onExperienceChangeListener != null) {
                                    onExperienceChangeListener.onExperienceToggleRepeat(b);
                                }
                            }
                        }
                    });

                    // The recording sensitivity is shown as the seekbar progress after being
                    // truncated to an int.
                    musicHolder.sensitivitySeekbar.setProgress((int) MusicManager.sharedManager().getRecordingSensitivity());
                    musicHolder.sensitivitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBarr) {
                            // Written only when the drag ends, so MusicManager receives one value
                            // per gesture rather than one per step.
                            MusicManager.sharedManager().setRecordingSensitivity(seekBarr.getProgress());
                        }
                    });

                    // A microphone source has no player controls, so the row swaps the player and
                    // buttons for the sensitivity slider. Any other source shows the controls and
                    // hides the slider.
                    if(source instanceof DeviceMusicSource.MicMusicSource) {
                        musicHolder.playerView.setVisibility(View.GONE);
                        musicHolder.buttonsView.setVisibility(View.GONE);
                        musicHolder.sensitivityView.setVisibility(View.VISIBLE);
                    }
                    else {
                        musicHolder.playerView.setVisibility(View.VISIBLE);
                        musicHolder.buttonsView.setVisibility(View.VISIBLE);
                        musicHolder.sensitivityView.setVisibility(View.GONE);
                    }

                    break;
                case ExperienceComponent_SceneSelection: {
                    SubTextViewHolder subHolder;
                    if(v != null && v.getTag().getClass().equals(SubTextViewHolder.class)) {
                        subHolder = (SubTextViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_scene, parent, false);
                        v.setId(R.id.row_experience_edit_scene_id);
                        subHolder = new SubTextViewHolder();
                        subHolder.subText = (TextView) v.findViewById(R.id.sub_txt);

                        v.setTag(subHolder);
                    }

                    SceneSchedulerExperience sceneExp = (SceneSchedulerExperience) experience;
                    // With no scene chosen the text is cleared, so a recycled row does not keep an
                    // older scene's name.
                    if(sceneExp.getScene() != null) {
                        subHolder.subText.setText(sceneExp.getScene().getName());
                    }
                    else {
                        subHolder.subText.setText("");
                    }
                    break;
                }
                case ExperienceComponent_PlayGame:
                    // Play-game and scores rows have no holder and no binding: a new view is
                    // inflated only when none is offered, and a recycled view is returned as it
                    // is.
                    if(v == null) {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_play_game, parent, false);
                        v.setId(R.id.row_experience_edit_play_game_id);
                    }
                    break;
                case ExperienceComponent_Scores:
                    if(v == null) {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_scores, parent, false);
                        v.setId(R.id.row_experience_edit_scores_id);
                    }
                    break;
                case ExperienceComponent_ThemeTypeSource: {
                    SubTextViewHolder subHolder;
                    if(v != null && v.getTag().getClass().equals(SubTextViewHolder.class)) {
                        subHolder = (SubTextViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_theme, parent, false);
                        v.setId(R.id.row_experience_edit_theme_id);
                        subHolder = new SubTextViewHolder();
                        subHolder.subText = (TextView) v.findViewById(R.id.sub_txt);

                        v.setTag(subHolder);
                    }
                    subHolder.subText.setText(experience.getTheme());
                    break;
                }
                case ExperienceComponent_SetSensitivity:
                    SensitivityViewHolder sensitivityHolder;
                    if(v != null && v.getTag().getClass().equals(SensitivityViewHolder.class)) {
                        sensitivityHolder = (SensitivityViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_sensitivity, parent, false);

                        sensitivityHolder = new SensitivityViewHolder(v);

                        v.setTag(sensitivityHolder);
                    }

                    // Shares the adapter's seekbar listener with brightness, and the holder tag
                    // marks this bar as a sensitivity bar. The listener is attached before
                    // setProgress, and that change is ignored because onProgressChanged acts only
                    // on user input.
                    sensitivityHolder.seekBar.setOnSeekBarChangeListener(this);
                    sensitivityHolder.seekBar.setTag(sensitivityHolder);

                    // Only the nightlight case sets the label text and a maximum of 100. The torch
                    // case keeps the layout's label and maximum and sets only the detail text.
                    if(experience instanceof NightlightExperience) {
                        sensitivityHolder.labelText.setText(context.getResources().getString(R.string.set_sensitivity));
                        sensitivityHolder.seekBar.setMax(100);
                        sensitivityHolder.detailText.setText(((NightlightExperience) experience).getSensitivityString());
                    }
                    else if(experience instanceof TorchExperience) {
                        sensitivityHolder.detailText.setText(((TorchExperience) experience).getSensitivityString());
                    }

                    // The sensitivity property must hold an Integer, which becomes the seekbar
                    // progress directly.
                    sensitivityHolder.seekBar.setProgress((Integer) experience.getProperty("sensitivity"));
                    break;
                case ExperienceComponent_Color:
                    ColorViewHolder colorHolder;
                    if(v != null && v.getTag().getClass().equals(ColorViewHolder.class)) {
                        colorHolder = (ColorViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_color, parent, false);
                        v.setId(R.id.row_experience_edit_color_id);
                        colorHolder = new ColorViewHolder();
                        colorHolder.colorView = v.findViewById(R.id.color_view);

                        v.setTag(colorHolder);
                    }

                    // The color property must hold an Integer color, which is applied as the
                    // swatch's background.
                    colorHolder.colorView.setBackgroundColor((Integer) experience.getProperty("color"));
                    break;
                case ExperienceComponent_AlwaysOn:
                    AlwaysOnViewHolder alwaysOnHolder;
                    if(v != null && v.getTag().getClass().equals(AlwaysOnViewHolder.class)) {
                        alwaysOnHolder = (AlwaysOnViewHolder) v.getTag();
                    }
                    else {
                        v = layoutInflater.inflate(R.layout.row_experience_edit_always_on, parent, false);
                        v.setId(R.id.row_experience_edit_always_on_id);
                        alwaysOnHolder = new AlwaysOnViewHolder(v);
                        v.setTag(alwaysOnHolder);
                    }
                    // The checkbox is set from alwaysOn before the new listener is attached in the
                    // next step.
                    alwaysOnHolder.checkBox.setChecked((Boolean) experience.getProperty("alwaysOn"));
                    alwaysOnHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            // The new value goes straight into the experience. The time and
                            // repeat-days rows are then hidden or shown over 200 ms.
                            experience.experienceDidChangeComponent(ExperienceComponent.ExperienceComponent_AlwaysOn, b);
                            animateViewForAlwaysOn(b, 200);

                        }
                    });
                    break;
                default:
                    break;
            }
        }

        // Always check for always on once the rows are laid out
        VelnovexApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after each getView call, once per bound row. It re-applies the
                // stored alwaysOn state with duration 0, so rows bound after a change still end up
                // hidden or shown to match, without visible animation.
                if (ExperienceComponent.hasComponent(experience.getExperienceComponents(),ExperienceComponent.ExperienceComponent_AlwaysOn)) {
                    animateViewForAlwaysOn((Boolean) experience.getProperty("alwaysOn"), 0);
                }
            }
        }, 100);

        return v;
    }

    /**
     * Hides (b true) or restores (b false) the visible time rows and repeat-days row, then shifts
     * every row after the last of them by their total height. Rows are recognised by the ids set
     * in getView.
     */
    private void animateViewForAlwaysOn(final boolean b, final int animDuration) {

        int totalHeight = 0;
        View lastChild = null;
        for(int i = 0; i < listView.getChildCount(); i++) {
            final View v = listView.getChildAt(i);
            // Rows other than time and repeat-days rows are skipped here; the trailing loops
            // handle the rows after them.
            if(v.getId() != R.id.row_experience_edit_time_id
                    && v.getId() != R.id.row_experience_edit_repeat_days_id) {
                continue;
            }

            if(v.getId() == R.id.row_experience_edit_time_id) {
                TimeViewHolder holder = (TimeViewHolder) v.getTag();
                // An open time picker is closed first, and the whole pass is retried after 250 ms,
                // once the 200 ms collapse is over, so the heights read then belong to the closed
                // row.
                if (holder.timePickerLayout.getVisibility() == View.VISIBLE) {
                    holder.timeLayout.callOnClick();
                    VelnovexApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            animateViewForAlwaysOn(b, animDuration);
                        }
                    }, 250);
                    Log.d("EXPEDIT", "Collapsing Date Picker");

                    return;
                }
            }

            // Unchecked: the row is made visible again and animates back to full scale with no
            // offset.
            if(!b) {
                v.setVisibility(View.VISIBLE);
                v.setPivotY(0);
                Log.d("EXPEDIT", "Animating unchecked: " + totalHeight);
                ViewPropertyAnimator.animate(v)
                        .setDuration(animDuration)
                        .scaleY(1)
                        .translationY(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });
            }
            else {
                // Checked: each row shrinks toward its top, moves up by the heights of the
                // affected rows before it, and ends GONE. For example, with a 200 px time row then
                // a 100 px repeat row, the first moves 0 and the second moves -200.
                v.setPivotY(0);
                Log.d("EXPEDIT", "Animating checked: " + totalHeight);
                ViewPropertyAnimator.animate(v)
                        .setDuration(animDuration)
                        .scaleY(0)
                        .translationY(-totalHeight)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                v.setVisibility(View.GONE);
                            }
                        });
            }

            // A row's height is added after its own animation starts, so it counts only for the
            // rows after it. In the example, the total after both rows is 300.
            totalHeight += v.getMeasuredHeight();
            lastChild = v;
        }

        // Stays null when no time or repeat-days row is visible, and then nothing below needs
        // shifting.
        if(lastChild != null) {
            // Shift the views below the last affected row
            if (!b) {
                // Move back down to their original position
                boolean afterChild = false;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    final View child = listView.getChildAt(i);
                    // Matching is by id: the shift starts after the first visible row carrying the
                    // last affected row's id, and rows with that same id are not moved.
                    if (lastChild.getId() == child.getId()) {
                        afterChild = true;
                    } else if (afterChild) {
                        // Rows below return to their laid-out place, undoing an earlier upward
                        // shift.
                        ViewPropertyAnimator.animate(child)
                                .setDuration(animDuration)
                                .translationY(0)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                    }
                }

            } else {
                // Move up by total height
                boolean afterChild = false;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    final View child = listView.getChildAt(i);
                    if (lastChild.getId() == child.getId()) {
                        afterChild = true;
                    } else if (afterChild) {
                        // Rows below move up by the full removed height, 300 px in the example
                        // above, closing the gap the hidden rows leave.
                        ViewPropertyAnimator.animate(child)
                                .setDuration(animDuration)
                                .translationY(-totalHeight)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                    }
                }
            }

        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        // Only user drags are handled. Programmatic setProgress calls from binding report fromUser
        // as false and are ignored.
        if(fromUser) {
            // The holder tag set in getView decides whether this bar belongs to a brightness row
            // or a sensitivity row.
            if(seekBar.getTag().getClass().equals(ExperienceEditAdapter.BrightnessViewHolder.class)) {
                final BrightnessViewHolder holder = (BrightnessViewHolder) seekBar.getTag();
                // Progress 0 swaps the small icon for the off label, and anything above 0 swaps
                // them back.
                holder.smallImage.setVisibility(progress > 0 ? View.VISIBLE : View.INVISIBLE);
                holder.offText.setVisibility(progress <= 0 ? View.VISIBLE : View.INVISIBLE);

                // The listener call is handed to MethodCallLimiter under the brightness seekbar id
                // with 500, not made directly. progress is final, so the runnable reports the
                // value from its own event.
                MethodCallLimiter.doWorkWithLimit(R.id.brightness_seekbar, 500, new Runnable() {
                    @Override
                    public void run() {
                        if(onExperienceChangeListener != null) {
                            onExperienceChangeListener.onExperienceBrightnessChanged(progress);
                        }
                    }
                });
            }
            else if(seekBar.getTag().getClass().equals(ExperienceEditAdapter.SensitivityViewHolder.class)) {
                final SensitivityViewHolder holder = (SensitivityViewHolder) seekBar.getTag();
                // Sensitivity is reported on every change, without the limiter.
                if(onExperienceChangeListener != null) {
                    onExperienceChangeListener.onExperienceSensitivityChanged(progress);
                }
                // The detail text is read back from the experience after the listener runs, so it
                // shows the new level only once the listener has stored it.
                if(experience instanceof NightlightExperience) {
                    holder.detailText.setText(((NightlightExperience) experience).getSensitivityString());
                }
                else if(experience instanceof TorchExperience) {
                    holder.detailText.setText(((TorchExperience) experience).getSensitivityString());
                }
            }
        }
    }

    /**
     * Unused: both seekbar kinds react only to progress changes, and the music row's sensitivity
     * bar has its own listener.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {

        // Need TextViews to refresh again
        TimeViewHolder holder = (TimeViewHolder) timePicker.getTag();
        // Uses the same 12-hour mapping as binding: 0 becomes 12 and 13 to 23 drop by 12. For
        // example, 18 gives 6 PM.
        int curHoursAMPM = hour;
        if(hour > 12) {
            curHoursAMPM = hour - 12;
        }
        else if(hour == 0) {
            curHoursAMPM = 12;
        }

        holder.hour.setText(curHoursAMPM + ":");
        holder.min.setText(String.format("%02d", minute) + " ");
        holder.ampm.setText(hour >= 0 && hour < 12 ? "AM" : "PM");

        if(onExperienceChangeListener != null) {
            // hour goes out in 24-hour form together with the row's component, so the listener can
            // tell start time from end time.
            onExperienceChangeListener.onExperienceTimeChanged(hour, minute, holder.component);
        }
    }

    /**
     * Name row widgets: the editable name field and the help link that opens the support page.
     */
    public class NameViewHolder {
        public TextView nameEditText;
        public TextView helpTextView;
    }

    /**
     * Brightness row widgets. The seekbar is tagged with this holder so the shared callback can
     * reach the icon and off label.
     */
    public class BrightnessViewHolder {
        public ImageView smallImage;
        public TextView offText;
        public SeekBar seekBar;
    }

    /**
     * Shared by the rows that show one summary line: repeat days, selection, scene and theme.
     */
    public class SubTextViewHolder {
        public TextView subText;
    }

    /**
     * Music source row widgets, filled with the source app's name and icon or with the fallback.
     */
    public class MusicSourceViewHolder {
        public ImageView iconView;
        public TextView textView;

        public MusicSourceViewHolder(View v) {
            textView = (TextView) v.findViewById(R.id.sub_txt);
            iconView = (ImageView) v.findViewById(R.id.riseshine_calendar_img);
        }
    }

    public class ColorViewHolder {
        public View colorView;
    }

    /**
     * Shared by start and end time rows. component records which one this row currently shows.
     */
    public class TimeViewHolder {
        public TextView hour;
        public TextView min;
        public TextView ampm;
        public TimePicker timePicker;
        public LinearLayout timePickerLayout;
        public RelativeLayout timeLayout;
        public TextView titleLabel;
        public ExperienceComponent component;
    }

    /**
     * Date row widgets; the same class serves the departure and return rows.
     */
    public class DateViewHolder {
        public TextView titleText;
        public TextView dateText;
        public DatePicker datePicker;
        public LinearLayout datePickerLayout;
        public RelativeLayout dateLayout;

        public DateViewHolder(View v) {
            titleText = (TextView) v.findViewById(R.id.riseshine_txt);
            dateText = (TextView) v.findViewById(R.id.riseshine_date_txt);
            datePicker = (DatePicker) v.findViewById(R.id.datePicker);
            datePickerLayout = (LinearLayout) v.findViewById(R.id.date_wheel_layout);
            dateLayout = (RelativeLayout) v.findViewById(R.id.riseshine_date_layout);
        }
    }

    /**
     * Duration row widgets, looked up under the same text, wheel-layout and header ids that the
     * date holder uses.
     */
    public class DurationViewHolder {
        public TextView titleText;
        public TextView durationText;
        public NumberPicker minPicker;
        public NumberPicker secPicker;
        public LinearLayout durationPickerLayout;
        public RelativeLayout durationLayout;

        public DurationViewHolder(View v) {
            titleText = (TextView) v.findViewById(R.id.riseshine_txt);
            durationText = (TextView) v.findViewById(R.id.riseshine_date_txt);
            minPicker = (NumberPicker) v.findViewById(R.id.min_picker);
            secPicker = (NumberPicker) v.findViewById(R.id.sec_picker);
            durationPickerLayout = (LinearLayout) v.findViewById(R.id.date_wheel_layout);
            durationLayout = (RelativeLayout) v.findViewById(R.id.riseshine_date_layout);
        }
    }

    /**
     * Sensitivity row widgets; labelText is only changed for nightlight experiences.
     */
    public class SensitivityViewHolder {
        public TextView detailText;
        public SeekBar seekBar;
        public TextView labelText;

        public SensitivityViewHolder(View v) {
            detailText = (TextView) v.findViewById(R.id.sensitivity_text);
            seekBar = (SeekBar) v.findViewById(R.id.sensitivity_seekbar);
            labelText = (TextView) v.findViewById(R.id.msync_blabel);
        }
    }

    /**
     * Play/pause row widgets, covering both the player controls and the microphone sensitivity
     * panel; getView shows one set or the other depending on the source.
     */
    public static class MusicViewHolder {

        public ImageButton playList;
        public ImageButton nextBtn;
        public ImageButton prevBtn;
        public TextView artistText;
        public TextView songText;
        public ToggleButton playBtn;
        public ToggleButton shuffleBtn;
        public ToggleButton repeatBtn;
        public View sensitivityView;
        public View playerView;
        public View buttonsView;
        public SeekBar sensitivitySeekbar;
        public ImageButton openSourceButton;

        public MusicViewHolder(View v) {
            artistText = (TextView) v.findViewById(R.id.msync_artist);
            songText = (TextView) v.findViewById(R.id.msync_album);
            playList = (ImageButton) v.findViewById(R.id.msync_playlist);
            nextBtn = (ImageButton) v.findViewById(R.id.msync_forward_btn);
            prevBtn = (ImageButton) v.findViewById(R.id.msync_backward_btn);
            playBtn = (ToggleButton) v.findViewById(R.id.msync_playpause);
            shuffleBtn = (ToggleButton) v.findViewById(R.id.msync_shuffle_btn);
            repeatBtn = (ToggleButton) v.findViewById(R.id.msync_repeat_btn);
            sensitivitySeekbar = (SeekBar) v.findViewById(R.id.msync_sensitivity_seek);
            sensitivityView = v.findViewById(R.id.msync_sensitivity_layout);
            buttonsView = v.findViewById(R.id.msync_buttons_layout);
            playerView = v.findViewById(R.id.msync_player_layout);
            openSourceButton = (ImageButton) v.findViewById(R.id.msync_open_source);
        }
    }

    /**
     * Always-on row widget; its checkbox drives animateViewForAlwaysOn.
     */
    public class AlwaysOnViewHolder {
        public CheckBox checkBox;

        public AlwaysOnViewHolder(View v) {
            checkBox = (CheckBox) v.findViewById(R.id.always_on_checkbox);
        }
    }
}
