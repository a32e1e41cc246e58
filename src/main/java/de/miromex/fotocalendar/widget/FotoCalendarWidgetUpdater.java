/*
 * Builds the RemoteViews for one photo calendar home-screen widget: a month grid, weekday headers,
 * a month title and the photo for the current month. configureSingleWidget is the entry point. It
 * reads the widget's stored size and settings from the local "widget" table and resolves the theme
 * colors. It then picks a layout and text size in getRemoteView, clears and fills the grid,
 * attaches click intents, renders the photo and pushes the result to AppWidgetManager. The
 * instance fields (views, context, today, text sizes, colors, layout choice) are written by
 * earlier steps and read by later ones, so the call order inside configureSingleWidget matters.
 * Weekends and jollyday holidays are drawn in the weekend color.
 */
package de.miromex.fotocalendar.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.jollyday.HolidayManager;
import de.miromex.fotocalendar.CalendarWidgetProvider;
import de.miromex.fotocalendar.Constants;
import de.miromex.fotocalendar.R;
import de.miromex.fotocalendar.domain.CalendarOpenHelper;
import de.miromex.fotocalendar.tools.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

public class FotoCalendarWidgetUpdater {
    /**
     * Which arrangement getRemoteView chose: REGULAR puts the calendar beside the photo with two
     * weeks per row, TALL stacks the photo above a one-week-per-row grid, and FLAT gives a
     * one-week-per-row calendar half the width; updatePhoto halves the photo's width for FLAT and
     * its height for TALL.
     */
    public static enum WIDGET_LAYOUT {
        REGULAR, TALL, FLAT
    }

    /**
     * Indexes into themes; the theme column stored for a widget is used directly as this index, so
     * 0 selects the dark style and 1 the light one.
     */
    public static final int DARK_THEME = 0;
    public static final int LIGHT_THEME = 1;
    /**
     * The month title is drawn at the day text size times this factor, e.g. 10 becomes 18;
     * calcHeightFor7d and the layout checks use the same factor, so measured and shown sizes
     * agree.
     */
    private static final float MONTH_SIZE_FACTOR = 1.8f;
    /**
     * Text size used only to decide whether the two-weeks-per-row calendar can fit the widget's
     * minimum width at all.
     */
    private static final float MIN_NICE_TEXT_SIZE = 8f;
    /**
     * Every layout search starts at this size and counts down by one.
     */
    private static final float MAX_TEXT_SIZE = 20f;
    /**
     * Lower bound, multiplied by fontScale, below which a height overflow in the tall search or a
     * width overflow in the flat search no longer shrinks the text.
     */
    private static final float MIN_TEXT_SIZE = 6f;
    /**
     * Padding in the same units as the widget sizes; subtracted from the available width or added
     * to measured widths and to the ruler width.
     */
    private static final int CALENDAR_PADDING = 16;

    static int[] themes = new int[] { R.style.PhotoCalendarWidgetTheme_Dark, R.style.PhotoCalendarWidgetTheme_Light };

    /**
     * View ids of the last two columns of both header weeks.
     */
    static int headerWeekendDays[] = new int[] {
            R.id.textViewWeekday16, R.id.textViewWeekday17,
            R.id.textViewWeekday26, R.id.textViewWeekday27 };

    /**
     * Header cells of two side-by-side weeks: entries 0 to 6 are the first week and 7 to 13 the
     * second, so resetWeekdayHeaders writes index i and i + 7 with the same name.
     */
    static int headerWeekdays[] = new int[] {
            R.id.textViewWeekday11, R.id.textViewWeekday12, R.id.textViewWeekday13,
            R.id.textViewWeekday14, R.id.textViewWeekday15, R.id.textViewWeekday16,
            R.id.textViewWeekday17, R.id.textViewWeekday21, R.id.textViewWeekday22,
            R.id.textViewWeekday23, R.id.textViewWeekday24, R.id.textViewWeekday25,
            R.id.textViewWeekday26, R.id.textViewWeekday27 };

    /**
     * 42 day cells, six weeks of seven, row by row; a month's days go into consecutive entries
     * after the weekday offset, so index 0 is the first column of the first week.
     */
    static int calendarDays[] = new int[] { R.id.textViewDayW1D1, R.id.textViewDayW1D2,
            R.id.textViewDayW1D3, R.id.textViewDayW1D4, R.id.textViewDayW1D5, R.id.textViewDayW1D6,
            R.id.textViewDayW1D7, R.id.textViewDayW2D1, R.id.textViewDayW2D2, R.id.textViewDayW2D3,
            R.id.textViewDayW2D4, R.id.textViewDayW2D5, R.id.textViewDayW2D6, R.id.textViewDayW2D7,
            R.id.textViewDayW3D1, R.id.textViewDayW3D2, R.id.textViewDayW3D3, R.id.textViewDayW3D4,
            R.id.textViewDayW3D5, R.id.textViewDayW3D6, R.id.textViewDayW3D7, R.id.textViewDayW4D1,
            R.id.textViewDayW4D2, R.id.textViewDayW4D3, R.id.textViewDayW4D4, R.id.textViewDayW4D5,
            R.id.textViewDayW4D6, R.id.textViewDayW4D7, R.id.textViewDayW5D1, R.id.textViewDayW5D2,
            R.id.textViewDayW5D3, R.id.textViewDayW5D4, R.id.textViewDayW5D5, R.id.textViewDayW5D6,
            R.id.textViewDayW5D7, R.id.textViewDayW6D1, R.id.textViewDayW6D2, R.id.textViewDayW6D3,
            R.id.textViewDayW6D4, R.id.textViewDayW6D5, R.id.textViewDayW6D6, R.id.textViewDayW6D7 };
    /**
     * Day cells in the sixth and seventh column of each of the six weeks.
     */
    static int calendarWeekends[] = { R.id.textViewDayW1D6, R.id.textViewDayW1D7,
            R.id.textViewDayW2D6, R.id.textViewDayW2D7, R.id.textViewDayW3D6, R.id.textViewDayW3D7,
            R.id.textViewDayW4D6, R.id.textViewDayW4D7, R.id.textViewDayW5D6, R.id.textViewDayW5D7,
            R.id.textViewDayW6D6, R.id.textViewDayW6D7 };

    /**
     * Set by getRemoteView or useFlatLayout and read afterwards by updatePhoto, so the photo is
     * sized for the layout that was actually chosen.
     */
    private WIDGET_LAYOUT widgetLayout;
    private int weekdayTextColor;
    private int weekendTextColor;
    private int photoBorderColor;
    private int widgetBackgroundDrawableID;
    private int hightlightColor;
    private String bookingCode;
    private String holidayCountry;
    /**
     * Region and town names handed to HolidayManager.isHoliday; starts empty and is replaced from
     * the stored settings on each configured update.
     */
    private String[] holidayRegion = new String[0];

    private int widgetId;
    private Context context;
    /**
     * Set once per attempt in configureSingleWidget; used for the month title, the today highlight
     * and the calendar app's start time, so it must be assigned before those steps.
     */
    private DateTime today;
    /**
     * Dark style until a configured widget's theme column replaces it.
     */
    private int theme = themes[DARK_THEME];
    /**
     * Rebuilt by getRemoteView on every attempt; all helper methods record their actions on
     * whichever instance is current.
     */
    private RemoteViews views;

    /**
     * The size chosen by the layout search; applied to every day and header cell and, times
     * MONTH_SIZE_FACTOR, to the month title.
     */
    private float dayTextSize;
    private float calendarSectionHeaderRulerWidth;
    private int dayTextMinWidth;
    private int level;
    
    /**
     * Alpha for the background image, 0 to 255; 200 stays until a configured widget supplies its
     * own value.
     */
    int transparency = 200;

    /**
     * Fraction of the minimum height that the month header, the weekday row and three weeks must
     * stay below for the REGULAR layout to be kept.
     */
    private static final double MIN_CAL_RATIO_REGULAR = 0.42;
    /**
     * Fraction of the minimum height the whole six-week calendar must stay below in the TALL
     * layout, leaving the rest for the photo above it.
     */
    private static final double MIN_CAL_RATIO_TALL = 0.5;

    /**
     * Resets each of the 42 day cells to empty text, no background, weekday color and the current
     * size, so cells the new month does not fill and an earlier today highlight disappear. It
     * reads dayTextSize, dayTextMinWidth, level and the ruler width, so it has to follow
     * getRemoteView and readTheme.
     */
    void cleanAndPrepareView() {
        views.setInt(R.id.calendarBackground, "setImageResource", widgetBackgroundDrawableID);
        views.setInt(R.id.calendarBackground, "setAlpha", transparency);

        for (int dayIndex = 0; dayIndex < calendarDays.length; dayIndex++) {
            int viewId = calendarDays[dayIndex];
            views.setTextViewText(viewId, "");
            setBackground(viewId, 0);
            views.setFloat(viewId, "setTextSize", dayTextSize);
            views.setInt(viewId, "setMinWidth", dayTextMinWidth);
            views.setTextColor(viewId, weekdayTextColor);
        }

        // An ActionException from the ruler calls is swallowed so the day cells set above still
        // reach the widget.
        try {
            views.setInt(R.id.headerRowRuler, "setImageLevel", level);
            views.setInt(R.id.headerRowRuler, "setMaxWidth", (int) calendarSectionHeaderRulerWidth);
        } catch (RemoteViews.ActionException e) {
        }
        Log.i(Constants.TAG, "onUpdate... removed previous texts and backgrounds for days");
    }

    /**
     * A value of 0 clears any background resource, which is how the today highlight of an earlier
     * update is removed.
     */
    private void setBackground(int viewId, int value) {
        views.setInt(viewId, "setBackgroundResource", value);
    }

    /**
     * Writes the short weekday names into both header weeks, starting at the locale's first day of
     * the week. It moves the passed date to that weekday within its ISO week and then forward
     * seven days, so the caller's date object ends up changed; here it only provides real dates
     * for the names and the weekend colors.
     */
    void resetWeekdayHeaders(Locale androidLocale, MutableDateTime dayInCurrentMonth) {
        int firstDayOfWeek = getFirstDayOfWeek(androidLocale);
        dayInCurrentMonth.setDayOfWeek(firstDayOfWeek);
        // every header cell of both weeks is set again on each update
        for (int weekday = 0; weekday <= 6; weekday++) {
            String dayOfWeekName;
            if (androidLocale.getLanguage().equals("ar")) {
                // arabic locales get the US weekday names
                dayOfWeekName = dayInCurrentMonth.toString("EE", Locale.US);
            } else {
                dayOfWeekName = dayInCurrentMonth.toString("EE", androidLocale);
            }
            if (dayOfWeekName == null)
                dayOfWeekName = dayInCurrentMonth.toString("EE", Locale.US);
            // Names longer than two characters are cut to their first two, e.g. a three-letter
            // abbreviation keeps two letters, to fit the narrow header cells.
            if (dayOfWeekName.length() > 2)
                dayOfWeekName = dayOfWeekName.substring(0, 2);

            int dayFirstWeek = headerWeekdays[weekday];
            int daySecondWeek = headerWeekdays[weekday + 7];
            views.setFloat(dayFirstWeek, "setTextSize", dayTextSize);
            views.setInt(dayFirstWeek, "setMinWidth", dayTextMinWidth);

            views.setFloat(daySecondWeek, "setTextSize", dayTextSize);
            views.setInt(daySecondWeek, "setMinWidth", dayTextMinWidth);

            // Passing no holiday manager means header cells are colored by Saturday or Sunday
            // only.
            setColorForWeekendAndHolidays(dayInCurrentMonth, dayFirstWeek, null);
            setColorForWeekendAndHolidays(dayInCurrentMonth, daySecondWeek, null);

            views.setTextViewText(dayFirstWeek, dayOfWeekName);
            views.setTextViewText(daySecondWeek, dayOfWeekName);

            dayInCurrentMonth.addDays(1);
        }
        Log.i(Constants.TAG, "onUpdate... reset weekday headers");
    }

    /**
     * Maps java.util.Calendar's numbering (Sunday 1 to Saturday 7) onto Joda's (Monday 1 to Sunday
     * 7); a US locale reports Calendar.SUNDAY, 1, and gets DateTimeConstants.SUNDAY, 7. An
     * unexpected value falls back to Monday.
     */
    private int getFirstDayOfWeek(Locale androidLocale) {
        // retrieve first day of week which is 1 (monday), ..., 7 (sunday)
        int firstDayOfWeekJDK = Calendar.getInstance(androidLocale).getFirstDayOfWeek();
        int firstDayOfWeek = 1;

        switch (firstDayOfWeekJDK) {
            case Calendar.MONDAY:
                firstDayOfWeek = DateTimeConstants.MONDAY;
                break;
            case Calendar.TUESDAY:
                firstDayOfWeek = DateTimeConstants.TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                firstDayOfWeek = DateTimeConstants.WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                firstDayOfWeek = DateTimeConstants.THURSDAY;
                break;
            case Calendar.FRIDAY:
                firstDayOfWeek = DateTimeConstants.FRIDAY;
                break;
            case Calendar.SATURDAY:
                firstDayOfWeek = DateTimeConstants.SATURDAY;
                break;
            case Calendar.SUNDAY:
                firstDayOfWeek = DateTimeConstants.SUNDAY;
                break;
            default:
                break;
        }
        return firstDayOfWeek;
    }

    /**
     * Full month name for the locale, taken from today rather than from the grid's date object.
     */
    void setMonthInView(Locale androidLocale) {
        int textviewmonth = R.id.textViewMonth;
        views.setTextViewText(textviewmonth, today.toString("MMMM", androidLocale));
        views.setTextColor(textviewmonth, weekdayTextColor);
        views.setFloat(textviewmonth, "setTextSize", dayTextSize * MONTH_SIZE_FACTOR);
    }

    /**
     * Fills the grid for the month of the passed date and returns that month's number, which
     * updatePhoto uses to pick the photo. The number of leading empty cells is the distance from
     * the locale's first weekday to the weekday of the 1st, wrapped into 0 to 6: with Monday first
     * and a month starting on Wednesday (3) it is 3 - 1 = 2, so day 1 lands in calendarDays[2];
     * with Sunday first (7) and a Monday start (1) it is 1 - 7 = -6, plus 7 gives 1.
     */
    int setAllDaysInCurrentMonth(MutableDateTime dayInCurrentMonth, Locale androidLocale,
            HolidayManager holidayManager) {
        dayInCurrentMonth.setDayOfMonth(1);

        int dayOfWeekForStartOfCurrentMonth = dayInCurrentMonth.dayOfWeek().get();
        int currentMonthOfYear = dayInCurrentMonth.monthOfYear().get();
        int firstDayOfWeek = getFirstDayOfWeek(androidLocale);
        int weekdayOffset = dayOfWeekForStartOfCurrentMonth - firstDayOfWeek;
        if (weekdayOffset < 0) {
            weekdayOffset += DateTimeConstants.DAYS_PER_WEEK;
        }
        DateTimeComparator dateComparator = DateTimeComparator.getDateOnlyInstance();

        Log.i(Constants.TAG, "onUpdate... calculated days");

        // Always 31 steps: in shorter months the remaining steps reach days of the next month,
        // which get no number but are still colored. The highest index is 30 + 6 = 36, inside the
        // 42 cells, and the date ends 31 days after the 1st.
        for (int dayOfMonth = 1; dayOfMonth <= 31; dayOfMonth++) {
            int viewId = calendarDays[dayOfMonth - 1 + weekdayOffset];

            if (currentMonthOfYear == dayInCurrentMonth.monthOfYear().get()) {
                views.setTextViewText(viewId, dayOfMonth + "");
            }
            setColorForWeekendAndHolidays(dayInCurrentMonth, viewId, holidayManager);

            // Compares dates only, so the time of day held in today does not matter.
            if (dateComparator.compare(dayInCurrentMonth, today) == 0) {
                Log.d(Constants.TAG, "onUpdate... setting background for today (" + dayOfMonth + ")");
                setBackground(viewId, R.drawable.border_primary_rounded);
            }
            dayInCurrentMonth.addDays(1);
        }
        Log.d(Constants.TAG, "onUpdate... set all days");
        return currentMonthOfYear;
    }

    /**
     * Weekend and holiday cells get weekendTextColor, all others weekdayTextColor. Any exception
     * from the holiday lookup is printed and the day then counts as no holiday.
     */
    private void setColorForWeekendAndHolidays(MutableDateTime dayInCurrentMonth, int viewId,
            HolidayManager holidayManager) {
        int dayOfWeek = dayInCurrentMonth.getDayOfWeek();

        boolean isHoliday = false;
        if (holidayManager != null) {
            try {
                isHoliday = holidayManager.isHoliday(new LocalDate(dayInCurrentMonth), holidayRegion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (dayOfWeek == DateTimeConstants.SATURDAY || dayOfWeek == DateTimeConstants.SUNDAY
                || isHoliday) {
            views.setTextColor(viewId, weekendTextColor);
        } else {
            views.setTextColor(viewId, weekdayTextColor);
        }
    }

    /**
     * Loads photo_<month>.jpg from a directory named after the booking code under external
     * storage, fits it into the photo area, frames it with the themed border and sets it, with a
     * click intent that opens the file in an image viewer. The given sizes are in dp.
     */
    void updatePhoto(int currentMonthOfYear, int maxWidth, int maxHeight, double shrinkBy) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                String pathName = "/Android/data/de.miromex.fotocalendar/." + bookingCode + "/photo_"
                        + currentMonthOfYear + ".jpg";

                // convert the size from dp to real pixels
                float density = context.getResources().getDisplayMetrics().density;
                int width = (int) (maxWidth * density);
                int height = (int) (maxHeight * density);
                // The photo shares the widget with the calendar: side by side in FLAT, so half the
                // width; stacked in TALL, so half the height; REGULAR keeps both.
                if (widgetLayout == WIDGET_LAYOUT.FLAT) {
                    width = width / 2;
                } else if (widgetLayout == WIDGET_LAYOUT.TALL) {
                    height = height / 2;
                }
                // Example: 250 dp at density 2 is 500 px, halved for FLAT to 250, then divided by
                // a shrink factor of 1.2 gives 208.
                width = (int) (width / shrinkBy);
                height = (int) (height / shrinkBy);
                Log.d(Constants.TAG, "Reading Bitmap: " + sdCard.getAbsolutePath() + pathName + "; Target Width: "
                        + width + "px, Height: " + height + "px.");

                Bitmap bmp = Image.decodeSampledBitmapFromFile(sdCard.getAbsolutePath() + pathName, width, height);

                Matrix matrix = new Matrix();
                // The smaller ratio fits the whole bitmap inside the target while keeping its
                // aspect ratio: a 416 by 312 bitmap in a 208 by 300 target scales by min(0.5,
                // 0.96) = 0.5 to 208 by 156.
                float scale = (float) Math.min((double) width / bmp.getWidth(), (double) height / bmp.getHeight());
                matrix.postScale(scale, scale);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

                Log.d(Constants.TAG, "Actual photo width: " + bmp.getWidth() + "px, height: " + bmp.getHeight()
                        + "px");

                GradientDrawable simpleBorder = (GradientDrawable) context.getResources().getDrawable(
                        R.drawable.simple_photo_border);

                // hairline border around the photo
                simpleBorder.setStroke(context.getResources().getDimensionPixelSize(R.dimen.hairStroke), photoBorderColor);

                // The drawable's padding sets how much room the frame takes; the output bitmap
                // grows by it on every side and the photo is drawn at its left and top offset,
                // inside the stroke.
                Rect padding = new Rect();
                simpleBorder.getPadding(padding);

                int calendarImageWidth = bmp.getWidth() + padding.left + padding.right;
                int calendarImageHeight = bmp.getHeight() + padding.top + padding.bottom;
                Bitmap cBitmap = Bitmap.createBitmap(calendarImageWidth, calendarImageHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(cBitmap);

                simpleBorder.setBounds(0, 0, calendarImageWidth, calendarImageHeight);
                // Border first, then the photo on top of it.
                simpleBorder.draw(c);

                c.drawBitmap(bmp, padding.left, padding.top, null);

                Log.d(Constants.TAG, "Actual bitmap width: " + cBitmap.getWidth() + "px, height: "
                        + cBitmap.getHeight() + "px");

                views.setImageViewBitmap(R.id.photo, cBitmap);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(sdCard.getAbsolutePath() + pathName)), "image/*");
                PendingIntent p = PendingIntent.getActivity(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.photo, p);
            } catch (NullPointerException e) {
                Log.e(Constants.TAG, "Something went wrong, while loading the image", e);
            }
        } else {
            Log.d(Constants.TAG,
                    "Media (SD Card) is currently not mounted. Waiting for a retry, when intent hits.");
        }
        Log.i(Constants.TAG, "updated photo");
    }

    /**
     * Chooses the layout and day text size for the widget's minimum size and returns a fresh
     * RemoteViews for that layout, also setting widgetLayout, dayTextSize, the ruler width and
     * dayTextMinWidth. Text is measured with the paint of an inflated copy of the regular layout,
     * and fontScale (scaledDensity / density, e.g. 2.3 / 2.0 = 1.15 with a larger system font)
     * stretches measured widths as the shown text will be stretched.
     */
    RemoteViews getRemoteView(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scaledDensity = metrics.scaledDensity;
        float fontScale = scaledDensity / metrics.density;

        float maxWidthForCalendarSection;
        int maxHeightForCalendarSection;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View calendarView = inflater.inflate(R.layout.photocalendar, null);
        TextView textView = (TextView) calendarView.findViewById(R.id.textViewWeekday11);
        TextPaint paint = textView.getPaint();

        // /////////////////////////////////////////////////////////////////////////////
        // check the REGULAR Calendar size
        // this layout has the calendar on the left side and the photo on the
        // right
        paint.setTextSize(MIN_NICE_TEXT_SIZE);
        // Width of two weeks at the smallest comfortable size: if "MM" measured 12 at size 8 with
        // fontScale 1, this is 14 * 12 + 16 = 184, and a narrower widget takes the
        // one-week-per-row branch.
        int minCal14Width = (int) (14f * paint.measureText("MM") * fontScale + CALENDAR_PADDING);
        paint.setTextSize(MIN_NICE_TEXT_SIZE);
        Rect dayBounds = new Rect();
        paint.getTextBounds("MM", 0, 2, dayBounds);

        TextView monthView = (TextView) calendarView.findViewById(R.id.textViewMonth);
        TextPaint monthPaint = monthView.getPaint();
        RemoteViews views;
        // If two weeks do not fit side by side, only one week is shown per row
        if (minWidth < minCal14Width) {
            // /////////////////////////////////////////////////////////////////////////////
            // check the TALL Calendar size
            // this means, everything is displayed in a column so the photo is
            // at the top of the widget
            widgetLayout = WIDGET_LAYOUT.TALL;

            RemoteViews tallViews = new RemoteViews(context.getPackageName(), R.layout.photocalendar_tall);
            dayTextSize = MAX_TEXT_SIZE;
            paint.setTextSize(dayTextSize);
            // One week per row, so seven cells of "MM" width; the ruler spans the cells plus
            // padding on both sides.
            maxWidthForCalendarSection = 7f * paint.measureText("MM") * fontScale;
            calendarSectionHeaderRulerWidth = maxWidthForCalendarSection + 2*CALENDAR_PADDING;
            // Starts at 20 and steps down by 1. Width overflow forces a smaller size down to 1, the
            // smallest one; height overflow does so only while the size is above the minimum.
            do {
                paint.setTextSize(dayTextSize);
                monthPaint.setTextSize(dayTextSize * MONTH_SIZE_FACTOR);

                maxHeightForCalendarSection = calcHeightFor7d(paint, monthPaint, fontScale, false);

                // if the height / width does not fit, reduce the
                // TextSize and re-render it
                if ((dayTextSize > 1 && maxWidthForCalendarSection > minWidth - CALENDAR_PADDING)
                        || (dayTextSize > MIN_TEXT_SIZE * fontScale && maxHeightForCalendarSection > minHeight
                                * MIN_CAL_RATIO_TALL)) {
                    dayTextSize--;
                    paint.setTextSize(dayTextSize);
                    maxWidthForCalendarSection = 7f * paint.measureText("MM") * fontScale;
                    calendarSectionHeaderRulerWidth = maxWidthForCalendarSection + 2*CALENDAR_PADDING;
                } else {
                    break;
                }
            } while (true);
            monthPaint.setTextSize(dayTextSize * MONTH_SIZE_FACTOR);
            // If the six-week calendar at the chosen size needs less than half the minimum height,
            // e.g. under 150 for a height of 300, TALL is kept; otherwise the flat layout search
            // runs instead.
            int requiredHeightForCalendar = (int) monthPaint.getFontSpacing() + 8 // for the month header
                    + (int) paint.getFontSpacing() + 2 // for the weekday headers
                    + (int) paint.getFontSpacing() * 6; // the six weeks of the month
            if (requiredHeightForCalendar < minHeight * MIN_CAL_RATIO_TALL) {
                widgetLayout = WIDGET_LAYOUT.TALL;
                tallViews = new RemoteViews(context.getPackageName(), R.layout.photocalendar_tall);
            } else {
                tallViews = useFlatLayout(minWidth, minHeight, paint, monthPaint, fontScale);
            }
            views = tallViews;
        } else {
            // /////////////////////////////////////////////////////////////////////////////
            // this is the REGULAR Calendar which is used
            dayTextSize = MAX_TEXT_SIZE;
            paint.setTextSize(dayTextSize);
            // Two weeks per row; here only the width is checked, and the size drops by one until
            // fourteen cells fit in the width minus padding.
            maxWidthForCalendarSection = 14f * paint.measureText("MM") * fontScale;
            calendarSectionHeaderRulerWidth = maxWidthForCalendarSection + CALENDAR_PADDING*2;
            while (maxWidthForCalendarSection > minWidth - CALENDAR_PADDING) {
                dayTextSize--;

                paint.setTextSize(dayTextSize);

                maxWidthForCalendarSection = 14f * paint.measureText("MM") * fontScale;
                calendarSectionHeaderRulerWidth = maxWidthForCalendarSection + CALENDAR_PADDING*2;
            }
            monthPaint.setTextSize(dayTextSize * MONTH_SIZE_FACTOR);
            // Only three of the six weeks must fit: with a minimum height of 250, the header rows
            // plus three weeks must stay under 0.42 * 250 = 105, or the flat layout is used.
            int requiredHeightForCalendar = (int) monthPaint.getFontSpacing() + 8 // for the month header
                    + (int) paint.getFontSpacing() + 2 // for the weekday headers
                    + (int) paint.getFontSpacing() * 3; // try to fit at least 3/6 of the calendar
            if (requiredHeightForCalendar < minHeight * MIN_CAL_RATIO_REGULAR) {
                widgetLayout = WIDGET_LAYOUT.REGULAR;
                views = new RemoteViews(context.getPackageName(), R.layout.photocalendar);
            } else {
                views = useFlatLayout(minWidth, minHeight, paint, monthPaint, fontScale);
            }
            
        }

        // Minimum width of each day and header cell: the width of "MM" at the final size, scaled
        // by scaledDensity.
        dayTextMinWidth = (int) (paint.measureText("MM") * scaledDensity);

        return views;
    }

    /**
     * Starts again at the largest size. Height overflow shrinks down to 1, the smallest size; width
     * overflow of half the widget shrinks only while above the minimum size.
     */
    private RemoteViews useFlatLayout(int minWidth, int minHeight, TextPaint paint, TextPaint monthPaint,
            float fontScale) {
        // Overwrites any size the caller found; the caller's paint and monthPaint end at the final
        // size, which getRemoteView then uses for dayTextMinWidth.
        widgetLayout = WIDGET_LAYOUT.FLAT;
        RemoteViews resultViews = new RemoteViews(context.getPackageName(), R.layout.photocalendar_flat);
        dayTextSize = MAX_TEXT_SIZE;
        int maxWidthForCalendarSection;
        // this layout consists of two columns, so the calendar only has half
        // the width available
        int maxHeightForCalendarSection;
        do {
            paint.setTextSize(dayTextSize);
            monthPaint.setTextSize(dayTextSize * MONTH_SIZE_FACTOR);

            maxHeightForCalendarSection = calcHeightFor7d(paint, monthPaint, fontScale, true);

            // 7 days per row plus padding on both sides
            maxWidthForCalendarSection = (int) (paint.measureText("MM")
                    * 7f * fontScale + CALENDAR_PADDING*2);
            calendarSectionHeaderRulerWidth = maxWidthForCalendarSection + CALENDAR_PADDING*2;
            // if either height or width does not fit, reduce the
            // TextSize and re-render it
            if ((dayTextSize > 1 && maxHeightForCalendarSection > minHeight)
                    || (dayTextSize > MIN_TEXT_SIZE * fontScale && maxWidthForCalendarSection > minWidth / 2)) {
                dayTextSize--;
            } else {
                break;
            }
        } while (true);

        return resultViews;
    }

    /**
     * Height of a one-week-per-row calendar: month line plus 8, weekday row plus 2, six week rows
     * and 8 of padding, with 8 more on top in the flat layout. Font spacing is truncated before
     * being multiplied by six, and the month paint is resized from the day paint first. With month
     * spacing 23 and day spacing 13: 23 + 8 + 13 + 2 + 78 + 8 = 132, or 140 when flat.
     */
    private int calcHeightFor7d(TextPaint paint, TextPaint monthPaint, float fontScale, boolean isFlat) {
        monthPaint.setTextSize(paint.getTextSize() * MONTH_SIZE_FACTOR);
        return (isFlat ? 8 : 0) + // the upper margin in the flat layout
                (int) monthPaint.getFontSpacing() + 8
                + // for the month header
                (int) paint.getFontSpacing() + 2 + // for the weekday headers
                (int) paint.getFontSpacing() * 6 + // the six weeks of the month
                8; // the padding for days and weekday listing
    }

    /**
     * Reads the widget's stored sizes (in dp) by id and hands them to the full
     * configureSingleWidget.
     */
    public void configureSingleWidget(int appWidgetId, AppWidgetManager appWidgetManager, Context context) {
        CalendarOpenHelper calendarOpenHelper = new CalendarOpenHelper(context);
        SQLiteDatabase readableDatabase = calendarOpenHelper.getReadableDatabase();

        int minWidth = 0;
        int maxWidth = 0;
        int minHeight = 0;
        int maxHeight = 0;
        // Without a matching row all four sizes stay 0, which leads to the provider info fallback
        // below.
        Cursor cursor = readableDatabase.query("widget",
                new String[] { "min_width", "max_width", "min_height", "max_height" }, "_id = ?",
                new String[] { appWidgetId + "" }, null, null, null, null);
        if (cursor.moveToFirst()) {
            minWidth = cursor.getInt(0);
            maxWidth = cursor.getInt(1);
            minHeight = cursor.getInt(2);
            maxHeight = cursor.getInt(3);
        }
        cursor.close();
        readableDatabase.close();

        // fall back to the provider info, if no valid size was stored
        if (maxWidth == 0 || maxHeight == 0) {
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            // If the provider info is missing too, the zeros are passed on unchanged.
            if (appWidgetInfo != null) {
                // convert width and height from pixels to dp
                float density = context.getResources().getDisplayMetrics().density;
                minWidth = (int) (appWidgetInfo.minWidth / density);
                maxWidth = (int) (appWidgetInfo.minWidth / density);
                minHeight = (int) (appWidgetInfo.minHeight / density);
                maxHeight = (int) (appWidgetInfo.minHeight / density);
            }
        }
        configureSingleWidget(appWidgetId, appWidgetManager, context, minWidth, maxWidth, minHeight, maxHeight);
    }

    /**
     * Renders one widget. Nothing is drawn unless the widget's row has configured set to 1; then
     * the settings are read, the theme resolved and the views built and pushed.
     */
    public void configureSingleWidget(int appWidgetId, AppWidgetManager appWidgetManager, Context context,
            int minWidth, int maxWidth, int minHeight, int maxHeight) {
        widgetId = appWidgetId;
        this.context = context;
        Log.d(Constants.TAG, "onUpdate... widget " + appWidgetId);
        CalendarOpenHelper calendarOpenHelper = new CalendarOpenHelper(context);
        SQLiteDatabase readableDatabase = calendarOpenHelper.getReadableDatabase();
        Cursor cursor = readableDatabase.query("widget", new String[] { "configured" }, "_id = " + appWidgetId, null,
                null, null, null);
        if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
            Locale androidLocale = Locale.getDefault();
            cursor.close();
            // Country plus optional region and town for holidays, the booking code naming the
            // photo directory, the theme index and the stored transparency.
            cursor = readableDatabase.query("widget", new String[] { "holiday_country", "holiday_region",
                    "holiday_town", "booking_code", "theme", "transparency" }, "_id = ?",
                    new String[] { appWidgetId + "" }, null, null, null);
            List<String> countryInfoList = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                holidayCountry = cursor.getString(0);
                String region = cursor.getString(1);
                String town = cursor.getString(2);
                // Null or empty region and town are left out, so the region list has zero, one or
                // two entries.
                if (region != null && !"".equals(region)) {
                    countryInfoList.add(region);
                }
                if (town != null && !"".equals(town)) {
                    countryInfoList.add(town);
                }

                bookingCode = cursor.getString(3);
                theme = themes[cursor.getInt(4)];
                // The stored fraction is inverted into an alpha: 0 gives 255, fully opaque, and
                // 0.2 gives 255 * 0.8 = 204.
                transparency = (int) (255*(1-cursor.getFloat(5)));
            } else {
                // Without a settings row, holidays follow the device locale's country code,
                // lowercased, e.g. "de" for Germany.
                holidayCountry = androidLocale.getCountry().toLowerCase(androidLocale);
            }
            cursor.close();
            holidayRegion = countryInfoList.toArray(new String[0]);
            readableDatabase.close();
            
            // Must come before cleanAndPrepareView, which reads the colors, background drawable
            // and ruler level set here.
            readTheme(context);

            double shrinkBy = 1;
            boolean picWasTooLarge;
            // Each pass starts with a fresh RemoteViews from getRemoteView, so nothing from a
            // failed attempt, such as its photo bitmap, is carried into the next one.
            do {
                picWasTooLarge = false;
                views = getRemoteView(minWidth, maxWidth, minHeight, maxHeight);
                cleanAndPrepareView();

                today = new DateTime();
                MutableDateTime dayInCurrentMonth = today.toMutableDateTime();

                // If the country is empty, unknown to jollyday or its lookup throws, the manager
                // stays null and only weekends get the weekend color.
                HolidayManager holidayManager = null;
                if (holidayCountry != null && !"".equals(holidayCountry)) {
                    try {
                        holidayManager = HolidayManager.getInstance(holidayCountry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                setMonthInView(androidLocale);

                // Order matters: setAllDaysInCurrentMonth moves dayInCurrentMonth to the 1st and
                // on by 31 days before resetWeekdayHeaders reuses it, and addCalendarIntent needs
                // today, set above.
                int currentMonthOfYear = setAllDaysInCurrentMonth(dayInCurrentMonth, androidLocale, holidayManager);
                addCalendarIntent(context);
                resetWeekdayHeaders(androidLocale, dayInCurrentMonth);
                try {
                    // The photo is sized from the widget's minimum width and height.
                    updatePhoto(currentMonthOfYear, minWidth, minHeight, shrinkBy);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (IllegalArgumentException iae) {
                    // Each failure divides the photo size by a further 1.2: 1, 1.2, 1.44, 1.728. A
                    // photo shrunk below 1dp cannot be drawn, so the retries end there.
                    shrinkBy = shrinkBy * 1.2;
                    picWasTooLarge = minWidth / shrinkBy >= 1 && minHeight / shrinkBy >= 1;
                    Log.d(Constants.TAG, "Updating the widget failed, trying with a smaller photo, new shrink factor is "+shrinkBy+" \n" + iae.getMessage());
                }
            } while (picWasTooLarge);

            Log.i(Constants.TAG, "onUpdate... widget initialized");
        } else {
            cursor.close();
            readableDatabase.close();
            Log.d(Constants.TAG, "Widget + "+appWidgetId+" was not properly configured yet.");
        }
    }

    /**
     * Makes a tap on the month title send the show-layer broadcast built by createNavIntent.
     */
    @SuppressWarnings("unused")
    private void addNavLayerIntent(int appWidgetId) {
        views.setOnClickPendingIntent(R.id.textViewMonth, createNavIntent(appWidgetId, true));
    }

    /**
     * Builds a broadcast to CalendarWidgetProvider carrying the widget id and whether the
     * navigation layer should show. Show and hide intents differ only in extras, which
     * PendingIntent matching ignores, so both share one identity; FLAG_CANCEL_CURRENT replaces the
     * existing one so the newest extra value is delivered.
     */
    private PendingIntent createNavIntent(int appWidgetId, boolean showLayer) {
        Intent showLayerIntent = new Intent();
        showLayerIntent.setAction(CalendarWidgetProvider.SHOW_TEST_LAYER_INTENT);
        showLayerIntent.setClassName(context, CalendarWidgetProvider.class.getName());
        showLayerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        showLayerIntent.putExtra(CalendarWidgetProvider.EXTRA_NAV_LAYER_VISIBILE, showLayer);
        PendingIntent pendingShowLayerIntent = PendingIntent.getBroadcast(context, 0, showLayerIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingShowLayerIntent;
    }

    /**
     * Shows or hides the navigation layer from the SHOW_NAV option, which reads false when absent;
     * showing also schedules the hide broadcast.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("unused")
    private void showNavigationLayer(int appWidgetId, AppWidgetManager appWidgetManager) {
        Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        boolean shouldShowNavLayer = appWidgetOptions.getBoolean("SHOW_NAV");
        Log.d(Constants.TAG, "Widget Options: " + appWidgetOptions.toString());
        Log.d(Constants.TAG, "Showing nav layer for widget " + appWidgetId + ": " + shouldShowNavLayer);
        if (shouldShowNavLayer) {
            views.setViewVisibility(R.id.navigationLayer, View.VISIBLE);
            // hide the layer again after 5 seconds
            PendingIntent showLayerIntent = createNavIntent(appWidgetId, false);
            AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long fiveSecondsFromNow = SystemClock.elapsedRealtime() + 5000;
            // ELAPSED_REALTIME counts from boot and does not wake the device, so on a sleeping
            // device the hide arrives only after it wakes.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, fiveSecondsFromNow, showLayerIntent);
        } else {
            views.setViewVisibility(R.id.navigationLayer, View.GONE);
        }
    }

    /**
     * Resolves colors, background drawable and ruler level from the chosen theme style; a missing
     * color or level gives 0. The TypedArray is recycled at the end.
     */
    private void readTheme(Context context) {
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(theme, R.styleable.PhotoCalendarWidgetTheme);
        weekendTextColor = typedArray.getColor(R.styleable.PhotoCalendarWidgetTheme_weekendColor, 0);
        weekdayTextColor = typedArray.getColor(R.styleable.PhotoCalendarWidgetTheme_weekdayColor, 0);
        photoBorderColor = typedArray.getColor(R.styleable.PhotoCalendarWidgetTheme_photoBorderColor, 0);
        // The background is taken as a resource id rather than a color, since cleanAndPrepareView
        // passes it to setImageResource.
        typedArray.getValue(R.styleable.PhotoCalendarWidgetTheme_widgetBackground, typedValue);
        widgetBackgroundDrawableID = typedValue.resourceId;
        hightlightColor = typedArray.getColor(R.styleable.PhotoCalendarWidgetTheme_highlightColor, 0);
        level = typedArray.getInt(R.styleable.PhotoCalendarWidgetTheme_rulerLevel, 0);
        typedArray.recycle();
    }

    /**
     * Tapping the calendar area opens the calendar app: on API 15 and later at today's date, on
     * older versions through the generic calendar app category.
     */
    private void addCalendarIntent(Context context) {
        Intent launchCalendar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            launchCalendar = makeLaunchCalendarIntent();
        } else {
            launchCalendar = new Intent(Intent.ACTION_MAIN);
            launchCalendar.addCategory(Intent.CATEGORY_APP_CALENDAR);
        }
        PendingIntent pendingOpenCalendarIntent = PendingIntent.getActivity(context, 0, launchCalendar, 0);
        views.setOnClickPendingIntent(R.id.calendarMonth, pendingOpenCalendarIntent);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Intent makeLaunchCalendarIntent() {
        // Builds the calendar provider's "time/<millis>" URI; viewing it opens the calendar at
        // that moment, here today.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, today.getMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        return intent;
    }
}
