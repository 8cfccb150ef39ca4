/*
 * Builds a confirm/cancel dialog around the CalendarView inflated from calendar_dialog and reports
 * the picked date through OnDateSetListener. The public YEAR, MONTH and DAY fields hold the
 * current choice. They are seeded from initialDate when one is given and overwritten whenever the
 * user changes the day. The dialog is assembled in the constructor, so setStartDate and setEndDate
 * act on the kept CalendarView before showCalendar displays it.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import cn.daltetro.sce.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期选择对话框，按年/月/日选择
 */
public class CalendarDialogBuilder {
    private Context context;

    // 对外接口的方法签名
    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    //用于保存结果
    public int YEAR;
    public int MONTH;
    public int DAY;

    private AlertDialog.Builder alertBuilder;
    private OnDateSetListener dateSetlistener;
    private long initialDate;
    private CalendarView mCv;


    /**
     * Without an initial date the fields stay 0 until the user taps a day, so confirming straight
     * away reports 0, 0, 0.
     */
    public CalendarDialogBuilder(Context context,
                                 OnDateSetListener dateSetlistener) {
        this.context = context;
        this.dateSetlistener = dateSetlistener;
        this.alertBuilder = returnDialog();
    }

    public CalendarDialogBuilder(Context context,
                                 OnDateSetListener dateSetlistener, long initialDate) {
        this.context = context;
        this.dateSetlistener = dateSetlistener;
        // initialDate is assigned before returnDialog runs because configCalendarView reads it
        // while the dialog is being built.
        this.initialDate = initialDate;
        this.alertBuilder = returnDialog();
    }

    public AlertDialog.Builder returnDialog() {
        LinearLayout calendar = (LinearLayout) ((LayoutInflater) context
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.calendar_dialog, null, false);
        // The first child of the calendar_dialog layout has to be the CalendarView, or this cast
        // fails.
        CalendarView cv = (CalendarView) calendar.getChildAt(0);
        mCv = cv;
        cv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                YEAR = year;
                // month is zero-based here, as is Date.getMonth below, so MONTH uses 0 for January
                // on both paths.
                MONTH = month;
                DAY = dayOfMonth;
            }
        });

        configCalendarView();

        return new AlertDialog.Builder(context)
                .setView(calendar)
                .setPositiveButton(R.string.login_acti_dialog_confirm_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dateSetlistener.onDateSet(YEAR, MONTH, DAY);
                            }
                        })
                .setNegativeButton(R.string.login_acti_dialog_cancel_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel reports year -1, month 0 and day 0 instead of the stored
                                // fields.
                                dateSetlistener.onDateSet(-1, 0, 0);
                            }
                        });
    }

    public void showCalendar() {
        alertBuilder.show();
    }

    public void setStartDate(long milliseconds) {
        mCv.setMinDate(milliseconds);
    }

    public void setEndDate(long milliseconds) {
        mCv.setMaxDate(milliseconds);
    }

    //config CalendarView
    private void configCalendarView() {
        mCv.setShowWeekNumber(false);
        mCv.setFirstDayOfWeek(Calendar.SUNDAY);

        mCv.setShowWeekNumber(false);
        // 0 means unset, so an initial date of exactly the epoch is not applied.
        if (initialDate != 0){
            // Moves the calendar to the date with animation and without centring it.
            mCv.setDate(initialDate,true,false);
            Date date = new Date(initialDate);
            // Date.getYear counts from 1900, so the offset is added back; getDate is the day of
            // the month.
            YEAR = date.getYear() + 1900;
            MONTH = date.getMonth();
            DAY = date.getDate();
        }

        mCv.setBackgroundColor(context.getResources().getColor(R.color.a200_orange));
        // The colour setters below exist only from API 16, so older devices keep the default
        // colours.
        if (Build.VERSION.SDK_INT >= 16) {
            mCv.setSelectedWeekBackgroundColor(context.getResources().getColor(R.color.a100_orange));
            mCv.setSelectedDateVerticalBar(new ColorDrawable(context.getResources().getColor(R.color.green)));
            mCv.setUnfocusedMonthDateColor(context.getResources().getColor(R.color.grey));
            mCv.setWeekSeparatorLineColor(context.getResources().getColor(R.color.darkgreen));
        }
    }
}
