/*
 * Robolectric tests that drive CalendarActivity against the service that pointAppAtServer
 * prepares. setUp logs in, stores the token and login id "1002" in preferences and records one
 * card for today, so today's cell carries data. The tests read the grid through cell tags and text
 * views, and wait for the progress view to hide to know a load has finished. Tests also change the
 * static HttpUtil.url and the default time zone.
 */
package com.gardanex.calendarAPI;

import static com.gardanex.faceCloudAPI.AppTestSupport.login;
import static com.gardanex.faceCloudAPI.AppTestSupport.pointAppAtServer;
import static com.gardanex.faceCloudAPI.AppTestSupport.text;
import static com.gardanex.faceCloudAPI.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardanex.db.DateBaseService;
import com.gardanex.faceCloudAPI.R;
import com.gardanex.faceUtils.HWFaceSharedPrefUtil;
import com.gardanex.faceUtils.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	/**
	 * Saved before any test changes it, so that tearDown can restore it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private LocalDate today;

	@Before
	public void setUp() throws Exception {
		// The service keeps its days in UTC+8, as the app's users do.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		// Taken after the zone change, so today matches the service's date.
		today = LocalDate.now();
		// Clearing the singleton makes getDBInstance build a new one for this test.
		ReflectionHelpers.setStaticField(DateBaseService.class, "instance", null);
		// Removes whatever cards holds under "1002", the login id stored below, so cards from
		// earlier tests do not carry over.
		pointAppAtServer().cards.remove("1002");
		String token = login("lisi", "654321");
		HWFaceSharedPrefUtil pref = new HWFaceSharedPrefUtil(RuntimeEnvironment.getApplication());
		// Stored under the same keys that LoginTask writes, so the app acts as logged in.
		pref.put(pref.HWFACE_LOGIN_TOKEN, token);
		pref.put(pref.HWFACE_LOGIN_ID, "1002");
		Map<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("arg0", 0);
		param.put("arg2", "上海");
		param.put("arg4", token);
		// Only arg0, arg2 and arg4 are sent; the card this makes is what the first test sees as
		// today's abnormal state with a check-in time.
		HttpUtil.webServiceRequest("addCardNew", param);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private CalendarActivity open() throws Exception {
		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		// Returns once the progress view is hidden, which the tests take as the first load having
		// finished.
		waitFor(() -> !activity.findViewById(R.id.progres_getmsg).isShown());
		return activity;
	}

	/** Taps the grid cell at position, as the user does. */
	private static View tap(CalendarActivity activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// GridView holds only its visible children, so the adapter position is shifted by the
		// first visible one.
		View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		grid.performItemClick(cell, position, position);
		return cell;
	}

	private static int positionOf(CalendarActivity activity, LocalDate day) {
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Tags are "yyyy-MM-dd", the form LocalDate.toString gives; other-month cells have no
			// tag and never match.
			if (day.toString().equals(grid.getChildAt(i).getTag())) {
				return grid.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError("no cell for " + day);
	}

	@Test
	public void monthStatesAndDayDetailsComeFromTheServiceThenFromSqliteOffline() throws Exception {
		CalendarActivity activity = open();
		assertEquals(today.getYear() + "年" + today.getMonthValue() + "月\t", text(activity, R.id.tv_month));
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// The second wait covers the load that the tap starts.
		View todayCell = tap(activity, positionOf(activity, today));
		waitFor(() -> !activity.findViewById(R.id.progres_getmsg).isShown());
		TextView cellText = (TextView) todayCell.findViewById(R.id.tvtext);
		// State 2 draws the day, a newline and its state text, in the warning color that is
		// checked next.
		assertEquals(today.getDayOfMonth() + "\n异常", cellText.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.text_calendar_warn), cellText.getCurrentTextColor());
		// %2d pads the month and day with a space, not a zero.
		assertTrue(text(activity, R.id.tv_detail_dates).startsWith(String.format("%4d年%2d月%2d日", today.getYear(),
				today.getMonthValue(), today.getDayOfMonth())));
		assertEquals("异常", text(activity, R.id.tv_item_status_value));
		String checkIn = text(activity, R.id.tv_item_checkin_value);
		assertTrue(checkIn.matches("\\d{2}:\\d{2}:\\d{2}"));
		// A single card gives a check-in time but an empty check-out.
		assertEquals("", text(activity, R.id.tv_item_checkout_value));
		DateBaseService db = DateBaseService.getDBInstance(activity);
		// The month key drops the dash, so "yyyy-MM" becomes "yyyyMM".
		waitFor(() -> db.getMonthStateByMonthAndUserId(today.toString().substring(0, 7).replace("-", ""), "1002") != null);
		waitFor(() -> db.getAttendMsgByDateAndUserId(today.toString(), "1002").getCount() > 0);

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and an unreachable url, the new activity sees the offline state
		// at creation and must fall back to the cached rows.
		shadowOf(cm).setActiveNetworkInfo(null);
		HttpUtil.url = "http://127.0.0.1:9/attend/ws";
		CalendarActivity offline = open();
		View offlineCell = tap(offline, positionOf(offline, today));
		assertEquals(today.getDayOfMonth() + "\n异常", ((TextView) offlineCell.findViewById(R.id.tvtext)).getText().toString());
		assertEquals("异常", text(offline, R.id.tv_item_status_value));
		assertEquals(checkIn, text(offline, R.id.tv_item_checkin_value));
		// The offline path shows no failure toast, unlike
		// failedRequestsSayTheDataCouldNotBeFetched.
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void futureDaysAndOtherMonthsCellsHaveNoDetails() throws Exception {
		// This month's states are held on their way until the next month is shown: they stay with
		// this month.
		List<Runnable> held = new ArrayList<Runnable>();
		// Queues each AsyncTask instead of running it, so loads started before the month change
		// finish after it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		// Position 41 is never in the shown month: even with firstWeekday 6 it would be day 36.
		tap(activity, 41);
		assertEquals("请切换月份查看", text(activity, R.id.tv_detail_dates));
		activity.findViewById(R.id.btn_next_month).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Runs the held tasks only now that the next month is on screen.
		held.forEach(Runnable::run);
		waitFor(() -> !activity.findViewById(R.id.progres_getmsg).isShown());
		LocalDate next = today.plusMonths(1);
		View nextCell = tap(activity, positionOf(activity, next));
		// An empty second line shows that the held states were not applied to the next month.
		assertEquals(next.getDayOfMonth() + "\n", ((TextView) nextCell.findViewById(R.id.tvtext)).getText().toString());
		tap(activity, positionOf(activity, next.withDayOfMonth(1)));
		assertEquals("此日尚未来临，暂无考勤数据", text(activity, R.id.tv_detail_dates));
	}

	@Test
	public void buttonsFlingAndTodayMoveTheMonth() throws Exception {
		CalendarActivity activity = open();
		// 13 - month clicks reach January of the next year: from month 5 that is 8 clicks.
		LocalDate january = today.withDayOfMonth(1).plusMonths(13 - today.getMonthValue());
		for (int i = 0; i < 13 - today.getMonthValue(); i++) {
			activity.findViewById(R.id.btn_next_month).performClick();
		}
		assertEquals(january.getYear() + "年1月\t", text(activity, R.id.tv_month));
		activity.findViewById(R.id.btn_prev_month).performClick();
		assertEquals(today.getYear() + "年12月\t", text(activity, R.id.tv_month));

		long now = SystemClock.uptimeMillis();
		// A drag from x=300 to x=100 with a negative x velocity is a leftward fling, which moves
		// one month ahead.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 100, 0);
		assertTrue(activity.onFling(down, up, -2000, 0));
		assertEquals(january.getYear() + "年1月\t", text(activity, R.id.tv_month));
		assertTrue(activity.onFling(up, down, 2000, 0));
		// Two rightward flings step back from January to November.
		activity.onFling(up, down, 2000, 0);
		assertEquals(today.getYear() + "年11月\t", text(activity, R.id.tv_month));

		// Menu.FIRST returns to the current month.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		assertEquals(today.getYear() + "年" + today.getMonthValue() + "月\t", text(activity, R.id.tv_month));
	}

	@Test
	public void theFloatingWeekRowShowsWhileTheTappedRowIsScrolledAway() throws Exception {
		CalendarActivity activity = open();
		activity.findViewById(R.id.btn_prev_month).performClick();
		waitFor(() -> !activity.findViewById(R.id.progres_getmsg).isShown());
		// Position 28 starts the fifth row, so scrolling just past its top hides that row.
		View cell = tap(activity, 28);
		View floatRow = activity.findViewById(R.id.gv_float_week);
		ScrollView scroll = (ScrollView) activity.findViewById(R.id.scroll_calendar);
		View root = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		assertEquals(View.GONE, floatRow.getVisibility());
		// One pixel past the cell's top; each scroll is followed by a full draw before the
		// visibility is checked.
		scroll.scrollTo(0, cell.getTop() + 1);
		root.draw(canvas);
		assertEquals(View.VISIBLE, floatRow.getVisibility());
		// Seven cells, one week.
		assertEquals(7, ((GridView) floatRow).getAdapter().getCount());
		scroll.scrollTo(0, 0);
		root.draw(canvas);
		assertEquals(View.GONE, floatRow.getVisibility());
	}

	@Test
	public void failedRequestsSayTheDataCouldNotBeFetched() throws Exception {
		// Port 9 on the local host is not expected to answer, so each service call fails and
		// returns null.
		HttpUtil.url = "http://127.0.0.1:9/attend/ws";
		CalendarActivity activity = open();
		waitFor(() -> "数据获取失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The failure text also fills the check-in field.
		assertEquals("数据获取失败，请稍后重试", text(activity, R.id.tv_item_checkin_value));
	}
}
