/*
 * Charts, for one month chosen in a year-and-month picker, how many records the local database
 * holds for each day and the device address stored in its config. onCreateView draws a flat
 * 31-point line. A picker change then sets startDateText to "yyyy-MM", and reStart schedules
 * generateLineData 400 ms later. That method reloads the device address, counts records for days
 * 01 to 31, and animates each point to its day's count. If no device config is stored, the points
 * keep their current values.
 */
package com.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenvelix.R;
import com.zenvelix.database.DataBaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

public class HistoryFragment extends Fragment {
	private static final String TAG = HistoryFragment.class.getSimpleName();
	/**
	 * Axis labels for the 31 chart points; point i is labelled days[i], which is day i + 1.
	 */
	public static final String days[] = { "01", "02", "03", "04", "05", "06",
			"07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17",
			"18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28",
			"29", "30", "31" };
	private DataBaseManager DBmanager;
	private LineChartView chartTop;
	private LineChartData lineData;
	private String mDeviceAddress;
	private SimpleAdapter mHistoryAdapter;
	private ListView mHistoryList;
	private ArrayList<Map<String, String>> mHistoryDataList;
	/**
	 * Unused by the shown code.
	 */
	private int count = 0;
	/**
	 * Time of the last picker change that triggered a reload, used to ignore changes less than 400
	 * ms apart.
	 */
	private long lastTime = 0;
	/**
	 * Overwritten by changeDate before any reload; generateLineData only uses its first seven
	 * characters.
	 */
	private String startDateText = "2015-11-01 00:00";

	View mView;
	ArrayList<Map<String, String>> mdataList;
	private DatePicker datePicker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_history, container, false);
		DBmanager = new DataBaseManager(getActivity());
		datePicker = (DatePicker) mView.findViewById(R.id.datePicker);
		// Needs datePicker, so it runs after the lookup; it only hooks the listener and does not
		// load any data.
		changeDate();
		chartTop = (LineChartView) mView.findViewById(R.id.chart_top);
		generateInitialLineData();

		// Created after the chart; it is first filled by getNeedData, which runs only from the
		// delayed reStart task.
		mdataList = new ArrayList<Map<String, String>>();
		return mView;
	}

	private void changeDate() {
		// 隐藏第三个选择框，只选年月
		ViewGroup rootView = (ViewGroup) datePicker.getChildAt(0);
		ViewGroup childView = (ViewGroup) rootView.getChildAt(0);
		// Depends on the picker's internal child order, where index 2 of the inner layout is the
		// day spinner.
		childView.getChildAt(2).setVisibility(View.GONE);
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		// Builds "yyyy-MM" with the month zero-padded, so month 3 becomes "-03" and month 11
		// becomes "-11".
		startDateText = year + (month <= 9 ? "-0" : "-") + month;
		// 禁止软件盘弹出
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		datePicker.init(year, month, 0, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// The listener's month is zero-based, hence the + 1 before padding.
				if (monthOfYear + 1 <= 9) {
					startDateText = year + "-0" + (monthOfYear + 1);
				} else {
					startDateText = year + "-" + (monthOfYear + 1);
				}
				// Changes within 400 ms of the last accepted one still update startDateText. The
				// pending task reads startDateText when it runs, so a change landing before that
				// task runs is still picked up.
				if (System.currentTimeMillis() - lastTime >= 400) {
					lastTime = System.currentTimeMillis();
					reStart();
				}
			}
		});
	}

	public void reStart() {
		Runnable LoadData = new Runnable() {
			public void run() {
				generateLineData(ChartUtils.COLOR_ORANGE, 1);
			}
		};
		// Runs on the main looper after 400 ms, so the database queries and chart update happen on
		// the UI thread.
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(LoadData, 400);
	}

	/**
	 * Expects "yyyy-MM". Returns false without querying when no device config exists, leaving
	 * mdataList empty.
	 */
	private boolean getNeedData(String strMonth) {
		boolean bNeed = false;
		mdataList.clear();
		String monthPrefix = strMonth + "-";
		String dayStart = " 00:00:00";
		String dayEnd = " 23:59:59";
		int x;

		bNeed = ReLoadConfig();
		if (bNeed) {
			// Always builds 31 entries, one per chart point, whatever the month's real length.
			for (int i = 1; i < 32; i++) {
				Map<String, String> map = new HashMap<String, String>();
				// Days below 10 get a leading zero, so for day 5 the range runs from "<prefix>05
				// 00:00:00" to "<prefix>05 23:59:59".
				if (i <= 9) {
					x = DBmanager.getDataTimesList(monthPrefix + "0" + i + dayStart, monthPrefix
							+ "0" + i + dayEnd, mDeviceAddress);
					map.put("date", monthPrefix + "0" + i);
					map.put("times", "" + x);
				} else {
					x = DBmanager.getDataTimesList(monthPrefix + i + dayStart, monthPrefix + i + dayEnd,
							mDeviceAddress);
					map.put("date", monthPrefix + i);
					map.put("times", "" + x);
				}
				mdataList.add(map);
			}
		}
		return bNeed;
	}

	/**
	 * Returns true only when GetDeviceConfig gives a non-empty map. Any exception is logged and
	 * counts as false, and mDeviceAddress then keeps its previous value.
	 */
	private boolean ReLoadConfig() {
		boolean bNeed = false;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map = DBmanager.GetDeviceConfig();
			if (!map.isEmpty()) {
				mDeviceAddress = (String) map.get("DAddress");
				bNeed = true;
			} else
				bNeed = false;
		} catch (Exception e) {
			Log.e(TAG, "ReLoadConfig fail" + e.toString());
			bNeed = false;
		}
		return bNeed;
	}

	/**
	 * Builds a single line with one zero point per day, x = 0 to 30, which generateLineData later
	 * animates in place.
	 */
	private void generateInitialLineData() {
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<PointValue> values = new ArrayList<PointValue>();
		for (int i = 0; i < days.length; i++) {
			values.add(new PointValue(i, 0));
			axisValues.add(new AxisValue(i).setLabel(days[i]));
		}

		Line line = new Line(values);
		line.setHasLines(true);
		line.setFilled(true);
		line.setAreaTransparency(30);
		line.setPointRadius(4);
		line.setStrokeWidth(2);
		line.setColor(ChartUtils.COLOR_ORANGE).setCubic(false);
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);

		lineData = new LineChartData(lines);
		Axis axisX = new Axis(axisValues);
		Axis axisY = new Axis().setHasLines(true);
		axisX.setName("日 期");
		axisY.setName("尿尿次数");
		lineData.setAxisXBottom(axisX.setHasLines(false));
		lineData.setAxisYLeft(axisY.setMaxLabelChars(2));
		lineData.setAxisXTop(new Axis().setMaxLabelChars(30));
		chartTop.setLineChartData(lineData);
		// With automatic viewport calculation off, the fixed viewport below sets the visible
		// range.
		chartTop.setViewportCalculationEnabled(false);
		// Left 0, top 20, right 30, bottom 0: the y range stays 0 to 20 however large the counts
		// get.
		Viewport v = new Viewport(0, 20, days.length - 1, 0);
		chartTop.setMaximumViewport(v);
		chartTop.setCurrentViewport(v);
		chartTop.setBackgroundColor(Color.rgb(250, 250, 250));
		chartTop.setValueSelectionEnabled(true);
		chartTop.setZoomType(ZoomType.HORIZONTAL);
		// Zoom level 5 anchored at (0, 0) shows about a fifth of the x range, roughly the first
		// week, and the user can pan horizontally.
		chartTop.setZoomLevel(0, 0, 5);
	}

	/**
	 * The range argument is unused.
	 */
	private void generateLineData(int color, float range) {
		chartTop.cancelDataAnimation();
		Line line = lineData.getLines().get(0);
		line.setColor(color);
		// The point list and mdataList both hold 31 entries, so index i maps day i + 1 to point i;
		// a "times" value that is not an integer would throw here.
		if (getNeedData(startDateText.substring(0, 7))) {
			for (int i = 0; i < mdataList.size(); ++i) {
				line.getValues()
						.get(i)
						.setTarget(i,
								Integer.parseInt(mdataList.get(i).get("times")));
			}
		}
		// Starts the animation even when no data was loaded, so the points stay where they were
		// and only the colour changes.
		chartTop.startDataAnimation(800);
	}
}
