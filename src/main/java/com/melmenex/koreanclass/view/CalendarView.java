/*
 * Shows a scrollable month-style grid of day cells built from a caller-supplied list of dates.
 * setCalendarCells pads the list into a 49-slot grid whose first column is Sunday, splits it into
 * seven-cell rows and hands them to CalendarAdapter. The adapter binds each row into seven
 * CellHolders kept by a RowHolder. In edit mode a cell click toggles its mark, limited by
 * mMaxSelect and mirrored in mSelectedCalendar; outside edit mode the click goes to the
 * OnCalendarCellClickListener. Only setCalendarCells fills the grid; the mode, limit and selection
 * setters just refresh the rows already there.
 */
package com.melmenex.koreanclass.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.adapter.BaseDataAdapter;
import com.mellatec.common.lib.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class CalendarView extends FrameLayout {

    /**
     * The adapter always reports MAX_ROW rows, and each row must hold exactly MAX_ROW_CELL cells.
     * Together they match the literal 49 slots and 7 columns that setCalendarCells builds.
     */
    private static final int MAX_ROW = 7;
    private static final int MAX_ROW_CELL = 7;

    /**
     * 86,400,000 ms. setCalendarCells moves to the next grid slot by adding this to the previous
     * slot's time.
     */
    private static final long MILLS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * This view checks only NONE, which turns off all clicks; SINGLE, MULTI and RANGE behave the
     * same here.
     */
    public enum ChooseModel {
        NONE, SINGLE, MULTI, RANGE;
    }

    /**
     * One grid slot. Blank cells pad the days before the first date and show no text. Disabled
     * cells can't be marked in edit mode and get the disable colour there.
     */
    public static class CalendarCell implements Comparable<CalendarCell> {
        private boolean mEnable = true;
        private boolean mMarked = false;
        private boolean mIsBlank = false;
        private Calendar mCalendar = Calendar.getInstance();// 日期
        private String mDesc;
        private Object mTag;

        /**
         * Blank padding cells are built with time 0; that time is never displayed because blank
         * cells show no text.
         */
        public CalendarCell(long millseconds, String description, boolean isMarked, boolean isEnable, boolean isBlank, Object tag) {
            this.mCalendar.setTimeInMillis(millseconds);

            this.mDesc = description;
            this.mEnable = isEnable;
            this.mMarked = isMarked;
            this.mIsBlank = isBlank;
            this.mTag = tag;
        }

        public Calendar getCalendar() {
            return this.mCalendar;
        }

        public Object getTag() {
            return this.mTag;
        }

        public void setTag(Object tag) {
            this.mTag = tag;
        }

        public String getDesc() {
            return mDesc;
        }

        public boolean isEnable() {
            return mEnable;
        }

        public boolean isMarked() {
            return mMarked;
        }

        public void setCalendar(Calendar calendar) {
            this.mCalendar = calendar;
        }

        public void setDesc(String desc) {
            this.mDesc = desc;
        }

        public void setEnable(boolean enable) {
            this.mEnable = enable;
        }

        public void setMarked(boolean marked) {
            this.mMarked = marked;
        }

        public boolean isBlank() {
            return this.mIsBlank;
        }

        public void setBlank(boolean isBlank) {
            this.mIsBlank = isBlank;
        }

        /**
         * Orders cells by calendar day only and ignores the time of day: year difference first,
         * then month, then day of month. For example, cells in month 3 and month 2 of the same
         * year give 1 whatever their days are, and two times on the same day give 0.
         */
        @Override
        public int compareTo(CalendarCell another) {
            int year = this.mCalendar.get(Calendar.YEAR) - another.getCalendar().get(Calendar.YEAR);
            if (year == 0) {
                int month = this.mCalendar.get(Calendar.MONTH) - another.getCalendar().get(Calendar.MONTH);
                if (month == 0) {
                    return this.mCalendar.get(Calendar.DAY_OF_MONTH) - another.getCalendar().get(Calendar.DAY_OF_MONTH);
                }
                return month;
            }
            return year;
        }

        /**
         * Makes the same field-by-field comparison as compareTo, but on two millisecond times and
         * signed as des minus src. 0 means both fall on the same local day.
         */
        public static int compareSameDay(long srcMills, long desMills) {
            Calendar srcCal = Calendar.getInstance();
            srcCal.setTimeInMillis(srcMills);
            Calendar desCal = Calendar.getInstance();
            desCal.setTimeInMillis(desMills);

            int year = desCal.get(Calendar.YEAR) - srcCal.get(Calendar.YEAR);
            if (year == 0) {
                int month = desCal.get(Calendar.MONTH) - srcCal.get(Calendar.MONTH);
                if (month == 0) {
                    return desCal.get(Calendar.DAY_OF_MONTH) - srcCal.get(Calendar.DAY_OF_MONTH);
                }
                return month;
            }
            return year;
        }
    }

    public static interface OnCalendarCellClickListener {
        void onCalendarCellClick(CalendarCell cell);
    }

    /**
     * The flattened grid, including blank padding cells; each setCalendarCells call rebuilds it.
     */
    private List<CalendarCell> mCalendarCells = new ArrayList<CalendarView.CalendarCell>();
    /**
     * Selected days keyed by the cell's millisecond time, with the same number stored as key and
     * value, in insertion order. getSelectedCalendar returns this map itself, so changes a caller
     * makes affect the limit check on clicks.
     */
    private LinkedHashMap<Long, Long> mSelectedCalendar = new LinkedHashMap<Long, Long>();
    private OnCalendarCellClickListener mOnCalendarCellClickListener;
    /**
     * Integer.MAX_VALUE means no limit until setMaxSelect supplies a positive value.
     */
    private int mMaxSelect = Integer.MAX_VALUE;
    private ChooseModel mChooseModel = ChooseModel.MULTI;
    /**
     * ARGB colours: an opaque grey for disabled cells in edit mode, a translucent tint for marked
     * cells, and 0, which is fully transparent, for all other cells.
     */
    private int mDisableColor = 0xFFDEDEDE;
    private int mMarkedColor = 0x2F33B5E5;
    private int mNormalColor = 0;

    private boolean mIsEditModel = false;
    // 控件
    private ListView mListView;
    private CalendarAdapter mCalendarAdapter;

    public CalendarView(Context context) {
        this(context, null);
    }

    /**
     * Only a real change triggers a redraw. Edit mode hides descriptions, turns on disabled
     * colouring and makes clicks toggle marks.
     */
    public void setIsEditModel(boolean isEdit) {
        if (mIsEditModel != isEdit) {
            this.mIsEditModel = isEdit;
            mCalendarAdapter.notifyDataSetChanged();
        }
    }

    public void setChooseModel(ChooseModel chooseModel) {
        mChooseModel = chooseModel;
    }

    /**
     * Zero or negative values are ignored. Lowering the limit doesn't unmark days already
     * selected; it only blocks new marks until the map has fewer entries than the limit.
     */
    public void setMaxSelect(int maxSelect) {
        if (maxSelect > 0) {
            this.mMaxSelect = maxSelect;
        }
        notifyDataSetChanged();
    }

    /**
     * Clears only the map and leaves each cell's marked flag as it was, so those cells still draw
     * with the marked colour and a click on one unmarks it.
     */
    public void clearSelect() {
        this.mSelectedCalendar.clear();
        notifyDataSetChanged();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The list layout is inflated into this FrameLayout itself, so calendar_list_view is found
        // as a child of it.
        LayoutInflater.from(context).inflate(R.layout.calendar_list_layout, this, true);

        mListView = (ListView) this.findViewById(R.id.calendar_list_view);

        View header = LayoutInflater.from(context).inflate(R.layout.calendar_header_layout, null, false);
        // The header is added before setAdapter, which is the order older ListView versions
        // require for header views.
        mListView.addHeaderView(header);

        mCalendarAdapter = new CalendarAdapter(context);
        mListView.setAdapter(mCalendarAdapter);
    }

    public void setOnCalendarCellClickListener(OnCalendarCellClickListener listener) {
        this.mOnCalendarCellClickListener = listener;
    }

    public void notifyDataSetChanged() {
        mCalendarAdapter.notifyDataSetChanged();
    }

    public LinkedHashMap<Long, Long> getSelectedCalendar() {
        return mSelectedCalendar;
    }

    public int getMaxSelect() {
        return this.mMaxSelect;
    }

    /**
     * Holds the seven cell views of one row layout. Indices 0 to 6 match cell_1 to cell_7 and the
     * columns Sunday through Saturday.
     */
    class RowHolder {
        private CellHolder[] mCellHolders;

        public RowHolder(View parent) {
            mCellHolders = new CellHolder[] {
                new CellHolder(parent.findViewById(R.id.cell_1)), new CellHolder(parent.findViewById(R.id.cell_2)), new CellHolder(parent.findViewById(R.id.cell_3)),
                new CellHolder(parent.findViewById(R.id.cell_4)), new CellHolder(parent.findViewById(R.id.cell_5)), new CellHolder(parent.findViewById(R.id.cell_6)), new CellHolder(parent.findViewById(R.id.cell_7)), };
        }
    }

    class CellHolder {
        private View mRoot;
        private TextView mTitle;
        private TextView mSubtitle;

        public CellHolder(View parent) {
            mRoot = parent;
            mTitle = (TextView) parent.findViewById(R.id.ca_title);
            mSubtitle = (TextView) parent.findViewById(R.id.ca_subtitle);
        }
    }

    /**
     * Null or empty input leaves the current grid unchanged. The passed list is consumed: cells
     * are removed from it as they are placed, and today may be inserted at its front.
     */
    public void setCalendarCells(List<CalendarCell> calendarCells) {
        if (calendarCells == null || calendarCells.isEmpty()) {
            return;
        }
        mCalendarCells.clear();

        /* 日期补齐 */
        CalendarCell firstCell = calendarCells.get(0);
        // 今天早于第一个日期时，在最前面补上今天
        final Calendar curCalendar = Calendar.getInstance();
        // Today counts as earlier when its year is smaller, or when the years match and its day of
        // year is smaller. The inserted today cell is disabled and unmarked.
        if (curCalendar.get(Calendar.YEAR) < firstCell.getCalendar().get(Calendar.YEAR)
            || (curCalendar.get(Calendar.YEAR) == firstCell.getCalendar().get(Calendar.YEAR) && curCalendar.get(Calendar.DAY_OF_YEAR) < firstCell.getCalendar().get(Calendar.DAY_OF_YEAR))) {
            calendarCells.add(0, new CalendarCell(curCalendar.getTimeInMillis(), null, false, false, false, null));
        }

        // Syncs the selection map with the incoming marks: marked cells are added and unmarked
        // ones removed. Keys for days outside this list stay in the map.
        for (CalendarCell cell : calendarCells) {
            if (cell.isMarked()) {
                long key = cell.getCalendar().getTimeInMillis();
                mSelectedCalendar.put(key, key);
            } else {
                mSelectedCalendar.remove(cell.getCalendar().getTimeInMillis());
            }
        }

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). A first day falling on a Wednesday (4)
        // therefore gets three blank cells before it and lands in the fourth column.
        firstCell = calendarCells.remove(0);
        int dayOfWeek = firstCell.getCalendar().get(Calendar.DAY_OF_WEEK);
        for (int idx = 0; idx < dayOfWeek - 1; idx++) {
            mCalendarCells.add(new CalendarCell(0, null, false, true, true, null));
        }
        mCalendarCells.add(firstCell);
        long curMills = firstCell.getCalendar().getTimeInMillis();
        // Fills each remaining slot up to 49, one day at a time. The next supplied cell is used
        // when its day matches the slot's day; otherwise an enabled, unmarked filler day is added.
        // Supplied days that don't fit in the 49 slots are not shown.
        for (int idx = mCalendarCells.size(); idx < 49; idx++) {
            curMills += MILLS_PER_DAY;
            if (calendarCells.size() > 0) {
                CalendarCell curCell = calendarCells.get(0);
                boolean isSameDay = CalendarCell.compareSameDay(curMills, curCell.getCalendar().getTimeInMillis()) == 0;
                if (isSameDay) {
                    mCalendarCells.add(curCell);
                    calendarCells.remove(0);
                } else {
                    mCalendarCells.add(new CalendarCell(curMills, null, false, true, false, null));
                }
            } else {
                mCalendarCells.add(new CalendarCell(curMills, null, false, true, false, null));
            }
        }
        // Splits the 49 cells into rows of seven. The index modulo 7, held in row, is the column.
        // A full array is pushed when the next row starts, and the last one is pushed after the
        // loop, giving seven arrays.
        List<CalendarCell[]> cellSource = new ArrayList<CalendarCell[]>();
        int count = mCalendarCells.size();
        CalendarCell[] rowData = null;
        for (int idx = 0; idx < count; idx++) {
            int row = idx % 7;
            if (row == 0) {
                if (rowData != null) {
                    cellSource.add(rowData);
                }
                rowData = new CalendarCell[7];
            }
            if (rowData != null) {
                rowData[row] = mCalendarCells.get(idx);
            }
        }
        if (rowData != null) {
            cellSource.add(rowData);
        }
        mCalendarAdapter.setDatas(cellSource);
    }

    /**
     * Reports MAX_ROW rows whatever its data size. Each item is one seven-cell array from
     * setCalendarCells.
     */
    class CalendarAdapter extends BaseDataAdapter<CalendarCell[]> {

        public CalendarAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return MAX_ROW;
        }

        @Override
        protected View onNewItemView(LayoutInflater inflater, ViewGroup parent) {
            View row = inflater.inflate(R.layout.calendar_list_row_layout, null, false);
            row.setTag(new RowHolder(row));
            return row;
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected void onBindItemView(View viewItem, final CalendarCell[] calendarCells, int position, ViewGroup parent) {
            RowHolder rowHolder = (RowHolder) viewItem.getTag();
            // A row that is null or not seven cells long keeps whatever the recycled view already
            // showed.
            if (calendarCells != null && calendarCells.length == MAX_ROW_CELL) {
                for (int idx = 0; idx < MAX_ROW_CELL; idx++) {
                    CellHolder cellHolder = rowHolder.mCellHolders[idx];
                    final CalendarCell calendarCell = calendarCells[idx];
                    if (calendarCell.isBlank()) {
                        cellHolder.mRoot.setBackgroundColor(mNormalColor);
                        cellHolder.mTitle.setText("");
                        cellHolder.mSubtitle.setText("");
                    } else {
                        // The first day of a month shows its month number with the 月 suffix (MONTH
                        // is 0-based, so 0 becomes 1); other days show the day of month.
                        // Descriptions appear only outside edit mode.
                        cellHolder.mTitle.setText(calendarCell.mCalendar.get(Calendar.DAY_OF_MONTH) == 1 ? String.format("%d月", calendarCell.mCalendar.get(Calendar.MONTH) + 1) : String.format("%d",
                            calendarCell.mCalendar.get(Calendar.DAY_OF_MONTH)));
                        cellHolder.mSubtitle.setText(!TextUtils.isEmpty(calendarCell.getDesc()) && !mIsEditModel ? calendarCell.getDesc() : "");
                        // Disabled colouring takes priority over marking only in edit mode.
                        // Outside edit mode, a disabled cell that is marked still shows the marked
                        // colour.
                        if (!calendarCell.isEnable() && mIsEditModel) {
                            cellHolder.mRoot.setBackgroundColor(mDisableColor);
                        } else if (calendarCell.isMarked()) {
                            cellHolder.mRoot.setBackgroundColor(mMarkedColor);
                        } else {
                            cellHolder.mRoot.setBackgroundColor(mNormalColor);
                        }
                    }
                    // A new listener is set on each bind, so a recycled cell view always acts on
                    // the cell it currently shows.
                    cellHolder.mRoot.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mChooseModel != ChooseModel.NONE) {
                                if (mIsEditModel) {
                                    // Unmarking needs no enable or limit check. Marking requires
                                    // an enabled, non-blank cell and room under mMaxSelect.
                                    if (calendarCell.isMarked()) {
                                        // 标记变解除
                                        calendarCell.setMarked(false);
                                        mSelectedCalendar.remove(calendarCell.getCalendar().getTimeInMillis());
                                        notifyDataSetChanged();
                                    } else {
                                        // 检查是否符合条件
                                        if (calendarCell.isEnable() && !calendarCell.isBlank()) {
                                            // The size is checked before adding. With a limit of
                                            // 3, a fourth mark is refused while three days are
                                            // selected, and a toast reports the limit.
                                            if (mSelectedCalendar.size() < mMaxSelect) {
                                                calendarCell.setMarked(true);
                                                long mills = calendarCell.getCalendar().getTimeInMillis();
                                                mSelectedCalendar.put(mills, mills);
                                                notifyDataSetChanged();
                                            } else {
                                                ToastUtils.show(String.format("最多只能选%d天", mMaxSelect));
                                            }
                                        }
                                    }
                                } else {
                                    // Outside edit mode nothing is marked; an enabled, non-blank
                                    // cell is passed to the listener if one is set.
                                    if (calendarCell.isEnable() && !calendarCell.isBlank() && mOnCalendarCellClickListener != null) {
                                        mOnCalendarCellClickListener.onCalendarCellClick(calendarCell);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

    }

}
