/*
 * Lets the user pick a date and a start and end time, enter an address, a student count and an
 * optional batch count, then checks the form and posts one or more course records to a server.
 * Submitting fills the uploads queue with UpdateItem entries; with a batch count, the time range
 * and the student count are split evenly across that many items. send posts a single item on a
 * background thread and reports the outcome to mHandler, which then sends the next item, so items
 * go out one at a time in queue order. sendFailed records whether any item in the run failed, and
 * one time-picker dialog serves both time fields.
 */
package com.edu.interest.learncar;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;
import com.edu.interest.learncar.widget.CalenderCard;
import com.edu.interest.learncar.widget.CommonDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import wheelview.WheelView;

public class CourseCreateActivity extends BaseActivity implements View.OnClickListener {

	private static final int PUBLISH_SUCCESS = 1;
	private TextView tv_date, tv_start_time, tv_end_time;
	private EditText et_address, et_count, et_pici;
	private CommonDialog timeDialog;
	/**
	 * Set by the start or end time field just before the shared time dialog opens; the dialog's
	 * confirm button reads it to choose which field gets the picked time.
	 */
	private boolean isStartTime;
	private WheelView hour, min;
	/**
	 * Latest hour and minute text reported by the wheel listeners; confirming copies them into the
	 * chosen time label as "HH:mm".
	 */
	private String selectHour, selectMin;
	private int selectHourIndex, selectMinIndex;
	private int startHour = 9, startMin = 1, endHour = 9, endMin = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cource_create);
		((TextView) findViewById(R.id.tv_top_title)).setText("发布课程");
		et_address = (EditText) findViewById(R.id.et_address);
		et_count = (EditText) findViewById(R.id.et_count);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_start_time = (TextView) findViewById(R.id.tv_start_time);
		tv_end_time = (TextView) findViewById(R.id.tv_end_time);
		et_pici = (EditText) findViewById(R.id.et_pici);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		tv_date.setOnClickListener(this);
		tv_start_time.setOnClickListener(this);
		tv_end_time.setOnClickListener(this);

		// The time picker is built once here and reused for both time fields; only the date dialog
		// is rebuilt on each click.
		LayoutInflater inflater = LayoutInflater.from(this);
		timeDialog = new CommonDialog(this);
		View timeView = inflater.inflate(R.layout.pickerview_time, null);
		timeView.findViewById(R.id.btnCancel).setOnClickListener(this);
		timeView.findViewById(R.id.btnSubmit).setOnClickListener(this);
		hour = (WheelView) timeView.findViewById(R.id.hour);
		hour.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int selectedIndex, String item) {
				Log.d("WheelView", "selectedIndex: " + selectedIndex + ", item: " + item);
				selectHour = item;
				selectHourIndex = selectedIndex;
			}
		});
		List<String> hourList = new ArrayList<String>();
		// Each value is zero-padded by prefixing "0" and keeping the last two characters, e.g. 7
		// becomes "07" and then "07", while 15 becomes "015" and then "15".
		for (int i = 0; i < 24; i++) {
			String str = "0" + i;
			hourList.add(str.substring(str.length() - 2));
		}
		// The hour wheel opens on index 9, the entry "09".
		hour.setItems(hourList, 9);
		min = (WheelView) timeView.findViewById(R.id.min);
		min.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int selectedIndex, String item) {
				Log.d("WheelView", "selectedIndex: " + selectedIndex + ", item: " + item);
				selectMin = item;
				selectMinIndex = selectedIndex;
			}
		});
		List<String> minList = new ArrayList<String>();
		for (int i = 0; i < 60; i++) {
			String str = "0" + i;
			minList.add(str.substring(str.length() - 2));
		}
		min.setItems(minList, 0);
		timeDialog.initView(timeView);
		timeDialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btnCancel:
			timeDialog.dismiss();
			break;
		case R.id.btnSubmit:
			timeDialog.dismiss();
			if (isStartTime) {
				startHour = selectHourIndex;
				startMin = selectMinIndex;
				tv_start_time.setText(selectHour + ":" + selectMin);
			} else {
				endHour = selectHourIndex;
				endMin = selectMinIndex;
				tv_end_time.setText(selectHour + ":" + selectMin);
			}
			break;
		case R.id.tv_date:
			// A fresh calendar dialog is built on every date click; picking a day closes it and
			// writes the date as yyyy-MM-dd.
			final CommonDialog dateDialog = CommonDialog.build(this);
			CalenderCard view = new CalenderCard(this);
			view.setStartDate(new Date(new Date().getTime()));
			view.setOnItemClickListener(new CalenderCard.onCalenderItemClickListener() {

				@Override
				public void onMouthChange(int year, int month) {

				}

				@Override
				public void OnItemClick(Date date) {
					dateDialog.dismiss();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					tv_date.setText(sdf.format(date));
				}
			});
			dateDialog.initView(view);
			dateDialog.getWindow().setGravity(Gravity.BOTTOM);
			dateDialog.show();
			break;
		case R.id.tv_start_time:
			isStartTime = true;
			timeDialog.show();
			break;
		case R.id.tv_end_time:
			isStartTime = false;
			timeDialog.show();
			break;
		case R.id.btn_submit:
			// Clears leftovers from an earlier submit, so neither stale queued items nor an old
			// failure flag affect this run.
			uploads.clear();
			sendFailed = false;
			String date = tv_date.getText().toString();
			String start_time = tv_start_time.getText().toString();
			String end_time = tv_end_time.getText().toString();
			String address = et_address.getText().toString();
			String acount = et_count.getText().toString();
			String pici = et_pici.getText().toString();
			// Checks run in order and stop at the first problem. A count is rejected only when it
			// is empty or exactly "0".
			if (TextUtils.isEmpty(date)) {
				HitUtils.toast(this, "请选择课程日期！");
			} else if (TextUtils.isEmpty(start_time)) {
				HitUtils.toast(this, "请选择课程开始时间！");
			} else if (TextUtils.isEmpty(end_time)) {
				HitUtils.toast(this, "请选择课程结束时间！");
			} else if (TextUtils.isEmpty(address)) {
				HitUtils.toast(this, "请输入地址！");
				et_address.requestFocus();
			} else if (TextUtils.isEmpty(acount) || "0".equals(acount)) {
				HitUtils.toast(this, "请输入学生数量！");
			} else {
				// Time labels have the form "HH:mm", so each converts to minutes since midnight,
				// e.g. "09:30" gives 9 * 60 + 30 = 570.
				String[] starts = start_time.split(":");
				String[] ends = end_time.split(":");
				int startInt = Integer.parseInt(starts[0]) * 60 + Integer.parseInt(starts[1]);
				int endInt = Integer.parseInt(ends[0]) * 60 + Integer.parseInt(ends[1]);
				// The end must be strictly later than the start; returning here sends nothing.
				if (endInt <= startInt) {
					HitUtils.toast(this, "结束时间不能大于起始时间！");
					return;
				}

				// An empty or "0" batch count sends a single item covering the whole range and the
				// full student count.
				if (TextUtils.isEmpty(pici) || "0".equals(pici)) {
					uploads.addLast(new UpdateItem(date, start_time + "-" + end_time, address, acount));
				} else {
					int acountInt = Integer.parseInt(acount);
					int piciInt = Integer.parseInt(pici);
					// Split the time range and the student count evenly into batches
					if (acountInt % piciInt == 0 && (endInt - startInt) % piciInt == 0) {
						// Example: 09:00 to 11:00 (540 to 660) with 40 students in 2 batches gives
						// subTime 60 and subCount 20, queuing 09:00-10:00 and 10:00-11:00 with 20
						// each. With 3 batches, 40 % 3 is not 0, so the submit is rejected.
						int subCount = acountInt / piciInt;
						int subTime = (endInt - startInt) / piciInt;
						for (int i = 0; i < piciInt; i++) {
							int subStartTimeInt = startInt + i * subTime;
							int subEndTimeInt = subStartTimeInt + subTime;
							String subStartTime = getTimeStr(subStartTimeInt / 60) + ":" + getTimeStr(subStartTimeInt % 60);
							String subEndTime = getTimeStr(subEndTimeInt / 60) + ":" + getTimeStr(subEndTimeInt % 60);
							uploads.addLast(new UpdateItem(date, subStartTime + "-" + subEndTime, address,
									Integer.toString(subCount)));
						}
					} else {
						HitUtils.toast(this, "批次、学生数、时间不匹配！");
						return;
					}
				}
				// Only the first item is sent here; mHandler sends each later item once the
				// previous reply arrives.
				if (uploads.size() > 0) {
					UpdateItem item = uploads.removeFirst();
					send(item.date, item.time, item.address, item.acount);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Pads to two digits by keeping the last two characters of "0" + value, e.g. 5 gives "05";
	 * only values 0 to 99 come out intact.
	 */
	private String getTimeStr(int timeInt) {
		String str = "0" + timeInt;
		return str.substring(str.length() - 2);
	}

	/**
	 * One course record waiting to be posted; time holds the range as "HH:mm-HH:mm".
	 */
	class UpdateItem {
		String date;
		String time;
		String address;
		String acount;

		public UpdateItem(String date, String time, String address, String acount) {
			this.date = date;
			this.time = time;
			this.address = address;
			this.acount = acount;
		}
	}

	/**
	 * Filled by the submit click and drained from the front, one item per reply.
	 */
	private LinkedList<UpdateItem> uploads = new LinkedList<UpdateItem>();
	/** Set when any item of the current submit is refused. */
	private boolean sendFailed;
	private static final int PUBLISH_FAILED = 2;
	// Sends the remaining queued batches one after another, then reports the result
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success moves to the next queued item. Only an empty queue with no failed item ends
			// the screen.
			case PUBLISH_SUCCESS:
				if (uploads.size() > 0) {
					UpdateItem item = uploads.removeFirst();
					send(item.date, item.time, item.address, item.acount);
				} else if (sendFailed) {
					dismissProgress();
					HitUtils.toast(CourseCreateActivity.this, "课程发布失败！");
				} else {
					dismissProgress();
					HitUtils.toast(CourseCreateActivity.this, "课程发布成功！");
					finish();
				}
				break;
			// A failure does not stop the chain; the remaining items are still sent. The final
			// toast reports a failure if any item failed.
			case PUBLISH_FAILED:
				sendFailed = true;
				if (uploads.size() > 0) {
					UpdateItem item = uploads.removeFirst();
					send(item.date, item.time, item.address, item.acount);
				} else {
					dismissProgress();
					HitUtils.toast(CourseCreateActivity.this, "课程发布失败！");
				}
				break;
			}
		}

	};

	/**
	 * Shows the progress indicator for every item, then posts on a new thread. A reply whose code
	 * is "00" counts as success. Any other code, or an exception such as unparseable JSON or a
	 * missing code key, counts as failure. Only the address is URL-encoded in the query.
	 */
	private void send(final String date, final String time, final String address, final String acount) {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The user id comes from the default shared preferences under "id", or an empty
				// string if it was never stored.
				String uid = PreferenceManager.getDefaultSharedPreferences(CourseCreateActivity.this).getString("id", "");
				String result = HttpUtils.post("http://course-server.example:8080/drive-api/api/Course?day=" + date
						+ "&time=" + time + "&totalCount=" + acount + "&address=" + Uri.encode(address) + "&uid=" + uid);
				System.out.println(result);
				try {
					JSONObject obj = new JSONObject(result);
					String code = obj.getString("code");
					if ("00".equals(code)) {
						mHandler.sendEmptyMessage(PUBLISH_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(PUBLISH_FAILED);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(PUBLISH_FAILED);
				}
			}
		}).start();

	}
}
