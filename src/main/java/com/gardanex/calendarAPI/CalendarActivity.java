/*
 * Shows a month grid of attendance states and the check-in, check-out and status details of a
 * selected past day. Months change by the previous and next buttons, a horizontal fling or the
 * "today" menu item. Each change builds a new CalendarAdapter for the month offset, and
 * addTextToTopTextView then loads that month's states into it. Data comes from the web service
 * through two AsyncTasks or from the local database, and web results are written back to the
 * database on plain worker threads. After a day is tapped, a floating row with that day's week is
 * shown or hidden by the scroll layout's callbacks.
 */
package com.gardanex.calendarAPI;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardanex.db.DateBaseService;
import com.gardanex.faceCloudAPI.BaseActivity;
import com.gardanex.faceCloudAPI.R;
import com.gardanex.faceUtils.HWFaceCommonUtil;
import com.gardanex.faceUtils.HttpUtil;
import com.gardanex.view.FloatCurrnetWeekAdapter;
import com.gardanex.view.MyScrollLinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class CalendarActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnClickListener,
        MyScrollLinearLayout.FloatViewListener
{
    
    /**
     * Fed touch events from both the activity and the grid; of the listener methods below, only
     * onFling acts on a gesture.
     */
    private GestureDetector gestureDetector = null;
    
    //日历gridView
    private CalendarAdapter adapter = null;
    
    //当前悬浮显示的周的日历 adapter
    private FloatCurrnetWeekAdapter floatAdapter;
    
    //当前悬浮显示的周的日历 GridView
    private GridView floatGridCurrentWeekView;
    
    //日历 gridView
    private GridView gridView = null;
    
    //顶部年月，上一个月，下一个月按钮
    private TextView topText = null;

    /**
     * Month offset from today's month that is passed to every new CalendarAdapter. Next adds 1 and
     * previous subtracts 1, so two taps on next from today give 2; the "today" menu item resets it
     * to 0.
     */
    private int jumpMonth = 0; 
    
    /**
     * Passed to the adapter together with jumpMonth; it is set only to 0 here.
     */
    private int jumpYear = 0;
    //切换年份 value
    private String flip_year;

    /**
     * Year and month of the shown month as strings, read from the adapter and parsed to ints for
     * the month-state request.
     */
    private String flip_month;
    
    /**
     * Today's year, month and day, set in the constructor; isFutureDay and the three-month cache
     * window compare against them.
     */
    private int year_c = 0;

    private int month_c = 0;

    private int day_c = 0;

    /**
     * Date at construction as yyyy-MM-dd; it is used for the first detail request and again by the
     * "today" menu item.
     */
    private String currentDate = "";
    
    /**
     * Cleared on every month change and by the "today" item, so the float week is not shown over a
     * month it does not belong to.
     */
    private boolean isCurrentMonth;
    
    TextView tv_detail_dates;//考勤记录中显示时间
    
    TextView tvCheckIn;//签入打卡时间
    
    TextView tvCheckOut;//签出打卡时间
    
    TextView tvStatus;//打卡状态时间
    
    private ProgressBar progres_getmsg;//加载进度条

    /**
     * 当前悬浮日历中显示的，默认为当前需要显示考勤信息日期的所在周
     */
    private String[] currentWeekDates;

    /**
     * 保存当前被点击日历一周中日期的View控件
     */
    private View currentClickedItemView;
    
    /**
     * Captures today's date once, when the activity object is built. Splitting the yyyy-MM-dd
     * string on "-" gives year, month and day in that order, and Integer.parseInt turns a part
     * such as "07" into 7.
     */
    public CalendarActivity()
    {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        currentDate = sdf.format(date);
        year_c = Integer.parseInt(currentDate.split("-")[0]);
        month_c = Integer.parseInt(currentDate.split("-")[1]);
        day_c = Integer.parseInt(currentDate.split("-")[2]);
    }

    
    /**
     * Order matters: the adapter must exist before addTextToTopTextView, which reads the shown
     * month from it and starts the month-state load. The grid gets its listeners before the
     * adapter is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        
         TextView tvHeaderView = (TextView) findViewById(R.id.tv_title);
         tvHeaderView.setText(R.string.calendar_title_tip);
        
        findViewById(R.id.btn_prev_month).setOnClickListener(this);
        findViewById(R.id.btn_next_month).setOnClickListener(this);
        topText = (TextView)findViewById(R.id.tv_month);
        View btn_back = findViewById(R.id.btn_back_icon);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        
        tv_detail_dates = (TextView)findViewById(R.id.tv_detail_dates);
        tvCheckIn = (TextView)findViewById(R.id.tv_item_checkin_value);//签入打卡时间
        tvCheckOut = (TextView)findViewById(R.id.tv_item_checkout_value);//签出打卡时间
        tvStatus = (TextView)findViewById(R.id.tv_item_status_value);//打卡状态时间
        progres_getmsg = (ProgressBar)findViewById(R.id.progres_getmsg);
        
        gestureDetector = new GestureDetector(this);
        // Offsets 0 and 0 make the adapter show today's month.
        adapter = new CalendarAdapter(this, getResources(), jumpMonth, jumpYear, year_c, month_c, day_c);
        addTextToTopTextView(topText);
        
        // Gives 0 for Sunday through 6 for Saturday, as initAttendDetails maps it.
        int weekday = SpecialCalendar.getWeekdayofDay(year_c, month_c, day_c);
        initAttendDetails(year_c, month_c, day_c, weekday);
        
        //获取当日考勤详细签到签出数据
        getAttendMsgJudge(currentDate);
        
        addGridView();
        gridView.setAdapter(adapter);
    }

    
    /**
     * Hands the tapped day cell and the scroll view to the custom layout, with this activity as
     * the listener for onFloatViewShow and onFloatViewHide.
     */
    private void initFloatView()
    {
        MyScrollLinearLayout myScrollLinearLayout = (MyScrollLinearLayout)findViewById(R.id.ll_myscroll);
        myScrollLinearLayout.setFloatView(currentClickedItemView, (ScrollView)findViewById(R.id.scroll_calendar), this);
    }
    
    /**
     * 请求当月考勤状态数据
     * @param year 目标年份
     * @param month 目标月份
     */
    private void getAttendStateMethod(int year, int month)
    {
    	// Insertion order keeps the entries as arg0, arg1, arg2 in the request map.
    	Map<String, Object> param = new LinkedHashMap<String, Object>();
    	param.put("arg0", sharedpref.getString(sharedpref.HWFACE_LOGIN_TOKEN));
    	// First day of the month as yyyyMMdd. The month is zero-padded, so month 3 gives "03" and
    	// the string ends in "0301".
    	param.put("arg1", new StringBuilder().append(year).append(String.format("%02d", month))
    			.append("01").toString());
    	
    	// Picks the last day of the month for arg2: 31, 30, or 28 or 29 in February. A month
    	// outside 1 to 12 leaves arg2 unset.
    	switch (month)
    	{
		case 1:
		case 3:
		case 5:
		case 7:
		case 8: 
		case 10:
		case 12:
			param.put("arg2", new StringBuilder().append(year)
					.append(String.format("%02d", month)).append("31").toString());
			break;
	
		case 2: // 是否为闰年
			if(SpecialCalendar.isLeapYear(year)){
				param.put("arg2", new StringBuilder().append(year).append(String.format("%02d", month))
						.append("29").toString());
			}else{
				param.put("arg2", new StringBuilder().append(year).append(String.format("%02d", month))
						.append("28").toString());
			}
			break;
			
		case 4:
        case 6:
        case 9:
        case 11:
        	param.put("arg2", new StringBuilder().append(year).append(String.format("%02d", month)).append("30").toString());
        	break;
    	}
    	
    	
    	// Only today's month with a service connection goes straight to the server; any other
    	// month reads the local cache first.
    	if(year == year_c && month_c == month && isServiceConnect)//只有当月请求后台数据
    	{
    		new GetAttendStateThread().execute(param);
    	}
    	else
    	{
    		//从数据库中获取数据
    		DateBaseService dBaseService = DateBaseService.getDBInstance(getApplicationContext());
    		String mMonth = new StringBuilder().append(year).append(String.format("%02d", month)).toString();
    		String userId = sharedpref.getString(sharedpref.HWFACE_LOGIN_ID);
    		// States are stored as bytes and converted to an int array before the adapter gets
    		// them.
    		byte[] monthState = dBaseService.getMonthStateByMonthAndUserId(mMonth,userId);
    		if(monthState != null && monthState.length > 0)
    		{
        		adapter.setAttendState(HWFaceCommonUtil.byteArray2intArray(monthState));
        		adapter.notifyDataSetChanged();
    		}
    		else
    		{
    			//如果本地数据库中没有该月考勤数据，当前日期在三个月内，则请求后台获取数据
    			int monthsAgo = (year_c - year) * 12 + month_c - month;
    			if(monthsAgo >= 0 && monthsAgo <= 3 && isServiceConnect)
    			{
            		new GetAttendStateThread().execute(param);
    			}
    		}
    		
    	}
    	
    }
    
    
    /**
     * 隐藏悬浮日历 清空考勤信息显示
     */
    private void clearFloatCalendarAndMsg()
    {
        isCurrentMonth = false;
        if(floatGridCurrentWeekView != null)
        {
            floatGridCurrentWeekView.setVisibility(View.GONE);
        }
        tv_detail_dates.setText("暂无考勤数据");
        clearAttendDetailMsgs();
    }
    
    /**
     * 清除详细考勤数据
     */
    private void clearAttendDetailMsgs()
    {
        tvCheckIn.setText("");
        tvCheckOut.setText("");
        tvStatus.setText("");
    }
    
    /**
     * 获取下一个月的考勤
     */
    private void getNextMonth()
    {
        // Reattaches the listeners to the same grid; each set call replaces the earlier listener.
        addGridView();
        
        jumpMonth = jumpMonth + 1;
        // The new adapter must be assigned before addTextToTopTextView, because that call loads
        // the month states into whatever adapter the field then holds.
        adapter = new CalendarAdapter(this, getResources(), jumpMonth, jumpYear, year_c, month_c, day_c);
        gridView.setAdapter(adapter);
        addTextToTopTextView(topText);
        clearFloatCalendarAndMsg();
    }

    /**
     * 获取前一个月的考勤
     */
    private void getPreMonth()
    {
        addGridView();
        
        jumpMonth = jumpMonth - 1;
        adapter = new CalendarAdapter(this, getResources(), jumpMonth, jumpYear, year_c, month_c, day_c);
        gridView.setAdapter(adapter);
        addTextToTopTextView(topText);
        clearFloatCalendarAndMsg();
    }

    /**
     * A horizontal drag of more than 120 pixels changes the month. Start x 400 and end x 250 give
     * 150, which moves to the next month; a drag of -150 moves to the previous one. Returns true
     * only when the month changed.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        int gvFlag = 0;
        if (e1.getX() - e2.getX() > 120)
        {
            getNextMonth();
            ++gvFlag;

        }
        else if (e1.getX() - e2.getX() < -120)
        {
            getPreMonth();
            ++gvFlag;
        }
        return gvFlag != 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // One "today" item whose id is Menu.FIRST, which onMenuItemSelected checks for.
        menu.add(Menu.NONE, Menu.FIRST, 1, "今天");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds today's month, then shows and requests today's details. Unlike
     * clearFloatCalendarAndMsg, it leaves the detail line showing today's date.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case Menu.FIRST:
                jumpMonth = 0;
                jumpYear = 0;
                addGridView();
                
                // currentDate is fixed at construction, so this re-parse gives the same values the
                // constructor set.
                year_c = Integer.parseInt(currentDate.split("-")[0]);
                month_c = Integer.parseInt(currentDate.split("-")[1]);
                day_c = Integer.parseInt(currentDate.split("-")[2]);
                adapter = new CalendarAdapter(this, getResources(), jumpMonth, jumpYear, year_c, month_c, day_c);
                gridView.setAdapter(adapter);
                addTextToTopTextView(topText);
                
                int weekday = SpecialCalendar.getWeekdayofDay(year_c, month_c, day_c);
                initAttendDetails(year_c, month_c, day_c, weekday);
                getAttendMsgJudge(currentDate);
                
                //隐藏悬浮日历
                isCurrentMonth = false;
                if(floatGridCurrentWeekView != null)
                {
                    floatGridCurrentWeekView.setVisibility(View.GONE);
                }

                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Touches outside the grid also reach the detector, so a fling anywhere on the screen can
     * switch the month.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    /**
     * 添加头部的年月信息
     */
    public void addTextToTopTextView(TextView view)
    {
        StringBuffer textDate = new StringBuffer();
        flip_year = adapter.getShowYear();
        flip_month = adapter.getShowMonth();
        textDate.append(flip_year).append("年").append(flip_month).append("月").append("\t");
        
        
        view.setText(textDate);
        view.setTextColor(Color.WHITE);
        view.setTypeface(Typeface.DEFAULT_BOLD);
      //添加上个月下个月切换后的出勤信息
        getAttendStateMethod(Integer.parseInt(flip_year), Integer.parseInt(flip_month));
    }

    /**
     * 判断日期是否在当前日期之后，是返回true，否则返回false
     * @param date 日期格式为: yyyy-MM-dd
     * @return
     */
    public boolean isFutureDay(String date)
    {
        String[] clickDate= date.split("-");
        int clickYear = Integer.parseInt(clickDate[0]);
        int clickMonth = Integer.parseInt(clickDate[1]);
        int clickDay = Integer.parseInt(clickDate[2]);
        
        if(clickYear > year_c)
            return true;
        else if(clickYear < year_c)
            return false;
        else if(clickMonth > month_c)
            return true;
        else if(clickMonth < month_c)
            return false;
        else if(clickDay > day_c)
            return true;
        else  
            return false;
    }
    
    /**
     * 初始化考勤对应日期的详细信息
     * @param clickyear  点击日期的年
     * @param clickmonth 点击日期的月
     * @param clickday   点击日期的日
     * @param weekday   点击日期的周
     */
    private void initAttendDetails(int clickyear, int clickmonth, int clickday, int weekday)
    {
        String wkday = "";
        switch (weekday)
        {
            case 0:
                wkday = "周日";
                break;

            case 1:
                wkday = "周一";
                break;
                
            case 2:
                wkday = "周二";
                break;
                
            case 3:
                wkday = "周三";
                break;
                
            case 4:
                wkday = "周四";
                break;
                
            case 5:
                wkday = "周五";
                break;
                
            case 6:
                wkday = "周六";
                break;

            default:
                break;
        }
        String  dates = String.format("%4d年%2d月%2d日  ", clickyear, clickmonth, clickday) + wkday;
        tv_detail_dates.setVisibility(View.VISIBLE);
        tv_detail_dates.setText(dates);
        // Blanks the earlier day's values so they do not show while a new request is running.
        tvCheckIn.setText("");
        tvCheckOut.setText("");
        tvStatus.setText("");
    }
    
    /**
     * 添加GridView，并设置触摸手势和Item点击事件
     */
    private void addGridView()
    {
        gridView = (GridView)findViewById(R.id.gridview);
        
        gridView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A cell the adapter left without a tag shows a prompt to switch month instead of
                // details.
                if(view.getTag() == null)
                {
                    tv_detail_dates.setText("请切换月份查看");
                    clearAttendDetailMsgs();
                    return;
                }
                
                
                // The tag is the cell's date as yyyy-MM-dd, the format isFutureDay and
                // getAttendMsgJudge expect.
                String monthDay = String.valueOf(view.getTag());
                
                if(!isFutureDay(monthDay))
                {
                    currentClickedItemView = view;
                    // isCurrentMonth gates onFloatViewShow and onFloatViewHide. It is only true
                    // after floatGridCurrentWeekView has been assigned below, so those callbacks
                    // never act on a null view.
                    isCurrentMonth = true;
                    initFloatView();      //为悬浮日历设定数据
                    
                    String[] dates = monthDay.split("-");
                    int clickyear = Integer.parseInt(dates[0]);
                    int clickmonth = Integer.parseInt(dates[1]);
                    int clickday = Integer.parseInt(dates[2]);
                    
                    int weekday = SpecialCalendar.getWeekdayofDay(clickyear, clickmonth, clickday);
                    // The adapter works out the seven dates of the tapped day's week from its
                    // weekday and its grid position.
                    currentWeekDates = adapter.getCurrentWeekDates(weekday,position);
                    floatGridCurrentWeekView = (GridView)findViewById(R.id.gv_float_week);
                    // mContext and displayStr come from the base activity, as do sharedpref and
                    // isServiceConnect.
                    floatAdapter = new FloatCurrnetWeekAdapter(mContext, currentWeekDates);
                    floatGridCurrentWeekView.setAdapter(floatAdapter);
                    
                    //添加当天详情
                    initAttendDetails(clickyear, clickmonth, clickday, weekday);
                    
                    //获取当前选中日期的签到签出数据
                    getAttendMsgJudge(monthDay);
                    
                    //将被点击item设为背景色
                    for (int i = 0; i < gridView.getChildCount(); i++)
                    {
                        // getChildCount covers only the cell views that currently exist, and all
                        // of them are reset before the tapped cell is highlighted.
                        gridView.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.bg_calendar_new));
                    }
                    view.setBackgroundColor(getResources().getColor(R.color.bg_normal_btn));
                }
                else
                {
                    // Future days get a message and empty details, and no request is made.
                    tv_detail_dates.setText("此日尚未来临，暂无考勤数据");
                    clearAttendDetailMsgs();
                }
            }
        });
    }
    
    /**
     * 判断数据源属于后台获取还是SQL中，并获取数据
     */
    private void getAttendMsgJudge(String monthDay)
    {
        //webservice:识别日期格式为yyyyMMdd
        String date = monthDay.replace("-", "");
        // The online path does not check the cache first, so each tap makes a new request.
        if(isServiceConnect)
        {
        	Map<String, Object> param = new LinkedHashMap<String, Object>();
        	param.put("arg0", sharedpref.getString(sharedpref.HWFACE_LOGIN_TOKEN));
        	param.put("arg1", date);
        	param.put("arg2", date);
        	new GetDataMsgThread().execute(param);
        }
        else
        {
            DateBaseService dBaseService = DateBaseService.getDBInstance(getApplicationContext());
            String userId = sharedpref.getString(sharedpref.HWFACE_LOGIN_ID);
            Cursor cursor = dBaseService.getAttendMsgByDateAndUserId(monthDay, userId);
            
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    tvStatus.setText(cursor.getString(1));
                    tvCheckIn.setText(cursor.getString(2));
                    tvCheckOut.setText(cursor.getString(3));
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_prev_month:
            getPreMonth();
            break;
            
        case R.id.btn_next_month:
            getNextMonth();
            break;
            
        case R.id.btn_back_icon:
           finish();
           break;

        default:
            break;
        }
    }
    
    /**
     * 保存考勤状态数据到sql数据库
     * @param month yyyyMM
     * @param values
     */
    private void saveMonthState(String month, byte[] values)
    {
        // month is the yyyyMM key that getAttendStateMethod later looks up; this runs on a worker
        // thread started by GetAttendStateThread.
        DateBaseService dbService = DateBaseService.getDBInstance(getApplicationContext());
        ContentValues cv = new ContentValues();
        cv.put(DateBaseService.DB_USER_ID, sharedpref.getString(sharedpref.HWFACE_LOGIN_ID));
        cv.put(DateBaseService.DB_MONTH, month);
        cv.put(DateBaseService.DB_MONTHSTATE_VALUE, values);
        dbService.insertMonthStateValue(cv);
    }
    
    private void saveAttendMsg2Sql(String date, String name, String inTime, String outTime, String intro)
    {
        // Runs on a worker thread. inTime and outTime stay null when the response had no card
        // times.
        DateBaseService dbService = DateBaseService.getDBInstance(getApplicationContext());
        ContentValues cv = new ContentValues();
        cv.put(DateBaseService.DB_USER_ID, sharedpref.getString(sharedpref.HWFACE_LOGIN_ID));
        cv.put(DateBaseService.DB_ATTEND_DATE, date);
        cv.put(DateBaseService.DB_USER_NAME, name);
        cv.put(DateBaseService.DB_ATTEND_TIME, inTime);
        cv.put(DateBaseService.DB_QUIT_TIME, outTime);
        cv.put(DateBaseService.DB_ATTEND_STATE, intro);
        dbService.insertAttendMsg(cv);
    }

    @Override
    public void onFloatViewShow()
    {
        // Called by the scroll layout when the float week should appear.
        if(isCurrentMonth)
            floatGridCurrentWeekView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFloatViewHide()
    {
        if(isCurrentMonth)
            floatGridCurrentWeekView.setVisibility(View.GONE);
    }

    AdapterView.OnItemClickListener floatWeekCalenderClicklistener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        }
        
    };

    /**
     * 获取详细考勤信息异步任务
     *
     */
    class GetDataMsgThread extends AsyncTask<Map<String, Object>, Void, SoapObject>
    {
        /**
         * Parsed values are kept as fields so the database thread started in onPostExecute can
         * read them.
         */
        private String inTime;
        
        private String outTime;
        
        private String comment;
        
        private String date;
        
        private String name;
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progres_getmsg.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected SoapObject doInBackground(Map<String, Object>... params)
        {
            // Runs off the UI thread; params[0] is the map built by getAttendMsgJudge.
            return HttpUtil.webServiceRequest("getDayAttendList", params[0]);
        }
        
        @Override
        protected void onPostExecute(SoapObject result)
        {
            super.onPostExecute(result);
            // A null result counts as a failure, shown in the check-in field. The progress bar is
            // hidden at the end on every path.
            if (result == null)
            {
                tvCheckIn.setText("数据获取失败，请稍后重试");
            }
            else
            {
                Object objCode = result.getProperty("code");
                // Code 0 means success; any other code shows the failure text.
                if (Integer.parseInt(objCode.toString()) == 0)
                {
                    SoapObject resultObj = (SoapObject) result.getPropertySafely("result");
                    SoapObject mobiEmployDayAttendTpms = (SoapObject) resultObj.getPropertySafely("mobiEmployDayAttendTpms");
                    
                    //获取当日打卡日期及状态
                    String day = mobiEmployDayAttendTpms.getPropertySafelyAsString("day");
                    name = mobiEmployDayAttendTpms.getPropertySafelyAsString("employName");
                    comment = mobiEmployDayAttendTpms.getPropertySafelyAsString("comment");
                    // An empty comment arrives as the text anyType{}, which is blanked instead of
                    // being shown.
                    if("anyType{}".equals(comment))
                    	comment = "";
                    	
                    // Keeps the part of day before the first "T" as the date that is stored.
                    date = day.substring(0, day.indexOf("T"));
                    tvStatus.setText(comment);
                    
                    //获取签入签出打卡时间
                    SoapObject periodAttendList = (SoapObject) mobiEmployDayAttendTpms.getPropertySafely("periodAttendList");
                    
                    if(periodAttendList != null)
                    {
                    	String timeIn = periodAttendList.getPropertySafelyAsString("beginCard");
                    	String timeOut = periodAttendList.getPropertySafelyAsString("endCard");
                    	if(timeIn != null && timeIn.length() > 0)
                    	{
                    		// Keeps the text between "T" and "+", so a value ending in
                    		// "T08:30:00+08:00" gives "08:30:00".
                    		inTime = timeIn.substring(timeIn.indexOf("T") + 1, timeIn.indexOf("+"));
                    		tvCheckIn.setText(inTime);
                    	}
                    	
                    	if(timeOut != null && timeOut.length() > 0)
                    	{
                    		outTime = timeOut.substring(timeOut.indexOf("T") + 1, timeOut.indexOf("+"));
                    		tvCheckOut.setText(outTime);
                    	}
                    	
                    }
                    
                    //将数据写入数据库
                    new Thread(new Runnable()
                    {

						@Override
						public void run() {
							saveAttendMsg2Sql(date, name, inTime, outTime, comment);
						}
                    	
                    }).start();
                    
                    
                }
                else
                {
                	tvCheckIn.setText("数据获取失败，请稍后重试");
                }
            }
            progres_getmsg.setVisibility(View.GONE);
        }
    }
    
    /**
     * 获取考勤状态数据异步任务
     *
     */
    class GetAttendStateThread extends AsyncTask<Map<String, Object>, Void, SoapObject>
    {
    	/**
    	 * The yyyyMM key for the cache, set in doInBackground before the request.
    	 */
    	private String monthValue;
    	// 请求时所显示月份的adapter，结果只填入该月
    	private final CalendarAdapter monthAdapter = adapter;
    	
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progres_getmsg.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected SoapObject doInBackground(Map<String, Object>... params)
        {
        	// The first six characters of arg1 are year and month, so an arg1 ending in "0301"
        	// gives the year followed by "03".
        	monthValue = String.valueOf(params[0].get("arg1")).substring(0, 6);
            return HttpUtil.webServiceRequest("getDayAttendStatusList", params[0]);
        }
        
        @Override
        protected void onPostExecute(SoapObject result)
        {
            super.onPostExecute(result);
            progres_getmsg.setVisibility(View.GONE);
            if (result == null)
            {
                displayStr("数据获取失败，请稍后重试");
            }
            else
            {
            	
                // Code 0 means success; otherwise the failure text is shown.
                if (Integer.parseInt(result.getPropertyAsString("code")) == 0)
                {
                	
                	final List<Integer> statusCodes = new LinkedList<Integer>();
                	SoapObject obj = (SoapObject)result.getPropertySafely("result");
                	if(statusCodes != null && statusCodes.size() > 0)
                	{
                		statusCodes.clear();
                	}
                	// Each property of the result is one status code, kept in order and parsed as
                	// an int.
                	for(int i = 0; i< obj.getPropertyCount(); i++)
                	{
                		statusCodes.add(Integer.parseInt(obj.getPropertyAsString(i)));
                	}
                	
                	// The task holds the adapter that was current when it was created, so results
                	// fill that month even if the user has since switched months.
                	monthAdapter.setAttendState(HWFaceCommonUtil.integers2intArray(statusCodes));
                	monthAdapter.notifyDataSetChanged();
                	
                	//新开线程，将月份等数据写入sql数据库，待下次获取
                	new Thread(new Runnable()
                	{
                		
                		@Override
                		public void run() {
                			saveMonthState(monthValue, HWFaceCommonUtil.integers2byteArray(statusCodes));
                		}
                	}).start();
                	
                	
                }
                else
                {
                    displayStr("数据获取失败，请稍后重试");
                }
            }
        }
    }
}
