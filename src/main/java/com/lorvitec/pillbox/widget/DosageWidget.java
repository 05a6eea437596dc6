/*
 * One pillbox compartment cell with a date line, a time line and a filled or unfilled background.
 * The setters overwrite each other's text. setCheckPoint and setCheckPointModel end in
 * setTimestamp when they have a time, while the copy and fill-pill setters put fixed hints in the
 * lines. The static flag FillPillActivity.isFillPill decides whether a model shows as a box number
 * or as its next dose time. getDateString and getTimeString read the stored CheckPoint, so
 * setCheckPoint must have been given a non-null value first.
 */
package com.lorvitec.pillbox.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitec.ksopillbox.R;
import com.lorvitec.pillbox.activity.FillPillActivity;
import com.lorvitec.pillbox.model.CheckPointModel;
import com.lorvitec.pillbox.utils.DaysOfWeek;
import com.lorvitec.pillbox.utils.PillInfo;
import com.bribevex.pillbox.lib.api.CheckPoint;
import com.bribevex.pillbox.lib.api.DosageRecord;
import com.bribevex.pillbox.lib.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 每日的一个服药格
 */

@SuppressLint("SimpleDateFormat")
public class DosageWidget extends LinearLayout {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Layout ids of the six boxes in order; a box's position here plus one is the number
     * getIndexById returns.
     */
    public static int[] DOSAGE_WIDGET_IDS = {R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6};
    private TextView mTextViewDate;
    private TextView mTextViewTime;
    private CheckPoint mCheckPoint;
    private boolean mIsSelected = false;
    private CheckPointModel mCheckPointModel;
    private List<PillInfo> mPillInfoList;
    private boolean islongclick = false;
    private boolean hasReminder = false;
    private boolean iscopy = false;

    public DosageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_dosage, this);

        mTextViewDate = (TextView) findViewById(R.id.tv_dosage_item_date);
        mTextViewTime = (TextView) findViewById(R.id.tv_dosage_item_time);
    }

    public void setisCopy(boolean iscopy) {
        this.iscopy = iscopy;
    }

    public boolean getIsCopy() {
        return iscopy;
    }

    public void setmTextViewDate(String str) {
        mTextViewDate.setText(str);
    }

    public void setmTextViewTime(String str) {
        mTextViewTime.setText(str);
    }

    public void setmTextViewVisibile() {
        mTextViewDate.setVisibility(View.GONE);
        mTextViewTime.setVisibility(View.VISIBLE);
        mTextViewTime.setText(R.string.hit_fillpill);
    }

    public static int getIndexById(int id) {
        // Returns 1..6 for a listed id and 0 otherwise, e.g. R.id.box3 gives 3.
        int index = 0;
        for (int i = 0; i < DOSAGE_WIDGET_IDS.length; i++) {
            if (DOSAGE_WIDGET_IDS[i] == id) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    @Override
    public void setSelected(boolean selected) {
        // Keeps its own flag rather than View's selected state and only swaps the background;
        // isSelected reports this flag.
        mIsSelected = selected;
        setBackgroundResource(selected ? R.drawable.bg_box_filled : R.drawable.bg_box_unfilled);
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    public void setStatus(DosageRecord dosageRecord) {
        // Only logs the record's fields; no view is changed.
        MyLog.v(TAG, "id:" + getId() + " index=" + (int) dosageRecord.getIndex() + " state=" + (int) dosageRecord.getState() + " lastCheck=" + dosageRecord.getLastCheck() + " lastChange=" + dosageRecord.getLastChange());
    }


    public void setTimestamp(long timestamp) {
        // -1 means no time. Both lines are cleared, but hasReminder keeps whatever value it had.
        if (timestamp == -1) {
            mTextViewDate.setText("");
            mTextViewTime.setText("");
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            // Calendar.MONTH is zero-based, so 3 February at 08:05 in the default time zone shows
            // "02/03" and "08:05".
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            mTextViewDate.setText(String.format("%02d/%02d", month, day));
            mTextViewTime.setText(String.format("%02d:%02d", hour, minute));
            // A shown time marks the cell as having a reminder and drops any selected background.
            hasReminder = true;
            setSelected(false);
        }
    }

    public void setCheckPoint(CheckPoint checkPoint) {
        mCheckPoint = checkPoint;
        // Makes the date line visible again, since the hint setters hide it with GONE.
        mTextViewDate.setVisibility(View.VISIBLE);
        if (checkPoint == null) {
            setTimestamp(-1);
        } else {
            setTimestamp(checkPoint.getTimestamp());
        }
    }

    public CheckPoint getCheckPoint() {
        return mCheckPoint;
    }

    public void startSelectAnimation() {
    }

    public void setNagticeCopy() {
        mTextViewDate.setText("");
        mTextViewDate.setVisibility(GONE);
        mTextViewTime.setText(getResources().getString(R.string.enable_copy));
    }

    public void setCheckPointModel(CheckPointModel checkPointModel) {
        mCheckPointModel = checkPointModel;

        if (checkPointModel == null) {
            mTextViewDate.setText("");
            mTextViewDate.setVisibility(View.GONE);
            mTextViewTime.setText(R.string.standby);
            hasReminder = false;
        } else if (FillPillActivity.isFillPill) {
            mTextViewDate.setText("");
            mTextViewDate.setVisibility(GONE);
            mTextViewTime.setText(getResources().getString(R.string.box_Index).replace("{index}", "" + checkPointModel.mIndex));
        } else {
            mTextViewDate.setVisibility(View.VISIBLE);
            mTextViewTime.setText("");

            // Times are space-separated. String.split drops trailing empty strings, so the list is
            // empty only when mTakenTimes consists of spaces alone; an empty string still gives
            // one empty entry.
            List<String> takenTimes = Arrays.asList(checkPointModel.mTakenTimes.split(" "));
            if (takenTimes.isEmpty()) {
                // Returns with the date line visible but still holding its old text, and the time
                // line blank.
                return;
            }

            DaysOfWeek daysOfWeek = new DaysOfWeek(checkPointModel.mDaysOfWeeks);
            // The next time is worked out from the model's days-of-week value and the taken times.
            // It goes to setTimestamp, which treats -1 as no time.
            long timestamp = daysOfWeek.getNextTimeInMillis(takenTimes);
            setTimestamp(timestamp);
        }
    }

    public CheckPointModel getCheckPointModel() {
        return mCheckPointModel;
    }

    public void setPillInfoList(List<PillInfo> pillInfoList) {
        mPillInfoList = pillInfoList;
    }

    public List<PillInfo> getPillInfoList() {
        return mPillInfoList;
    }

    public String getDateString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
        Calendar calendar = Calendar.getInstance();
        // Throws if no non-null CheckPoint was set; formats in the default time zone, as
        // getTimeString does.
        calendar.setTimeInMillis(mCheckPoint.getTimestamp());
        return simpleDateFormat.format(calendar.getTime());
    }

    public String getTimeString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mCheckPoint.getTimestamp());
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Changes only the time line; the date line's text and visibility stay as they were.
     */
    public void setCopyEnable(boolean enabled) {
        if (enabled)
            mTextViewTime.setText(R.string.enable_copy);
        else
            mTextViewTime.setText("");
    }
}
