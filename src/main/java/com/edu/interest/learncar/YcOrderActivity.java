/*
 * Lists the current user's course bookings from a remote API, with pull-down reload, pull-up
 * paging and cancellation of a booking. getData runs on a worker thread: it fetches one page of
 * bookings for the stored user id, then fetches each booking's course details, and posts the
 * resulting Course list to mHandler. mHandler runs on the main thread; it replaces or appends the
 * adapter's rows depending on currPage, rolls the page number back after an empty or failed load,
 * and ends the refresh animation. A cancel tap goes through a confirm dialog to deleteYc, whose
 * success message removes that row by booking id.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;
import com.edu.interest.learncar.widget.MessageDialog;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YcOrderActivity extends BaseActivity {

	/**
	 * Message codes sent from the worker threads to mHandler.
	 */
	private static final int DELETE_SUCCESS = 1;
	private static final int DELETE_FAILED = 2;
	private static final int GET_DATA_SUCCESS = 3;
	private static final int GET_DATA_FAILED = 4;

	private CourseAdapter adapter;
	/**
	 * 1-based page to request. Pull-down sets it to 1 and pull-up increments it before the
	 * request; an empty or failed later page rolls it back, e.g. page 3 becomes 4, an empty reply
	 * returns it to 3, and the next pull-up asks for 4 again.
	 */
	private int currPage = 1;
	private PullToRefreshListView lv_yc_order;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_DATA_SUCCESS:
				// Stores the page just received in the courses field.
				courses = (List<Course>) msg.obj;
				// Page 1 replaces the whole list; any later page is appended.
				if (currPage == 1) {
					adapter.resetData(courses);
				} else {
					if (courses.size() == 0) {
						currPage -= 1;
					} else {
						adapter.addData(courses);
					}
				}
				lv_yc_order.onRefreshComplete();
				break;
			case GET_DATA_FAILED:
				// A failed first page leaves currPage at 1.
				if (currPage != 1) {
					currPage -= 1;
				}
				lv_yc_order.onRefreshComplete();
				HitUtils.toast(YcOrderActivity.this, "数据获取失败！");
				break;
			case DELETE_SUCCESS:
				// msg.obj is the booking id that deleteYc sent along.
				adapter.removeById(msg.obj.toString());
				HitUtils.toast(YcOrderActivity.this, "删除成功！");
				break;
			case DELETE_FAILED:
				HitUtils.toast(YcOrderActivity.this, "删除失败！");
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_yc);
		((TextView) findViewById(R.id.tv_top_title)).setText("约课订单");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv_yc_order = (PullToRefreshListView) findViewById(R.id.lv_yc_order);
		// BOTH enables both gestures, which arrive at the two listener methods below.
		lv_yc_order.setMode(PullToRefreshBase.Mode.BOTH);//刷新形式设置为双方都刷新
		
		//设置下拉刷新的文字显示
		ILoadingLayout startLayout = lv_yc_order.getLoadingLayoutProxy(true,false);
		startLayout.setPullLabel("正在下拉刷新..."); //下拉时提示文
		startLayout.setRefreshingLabel( "正在玩命加载中..."); //加载时提示文
		startLayout.setReleaseLabel( "放开以刷新"); //释放时提示文
		
		//设置上拉刷新文字
		ILoadingLayout endLayout = lv_yc_order.getLoadingLayoutProxy(false,true);
		endLayout.setPullLabel("正在上拉刷新..."); //上拉时提示文
		endLayout.setRefreshingLabel( "正在玩命加载中..."); //加载时提示文
		endLayout.setReleaseLabel( "放开以刷新"); //释放时提示文
		
		lv_yc_order
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						//下拉刷新
						currPage = 1;
						getData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						//上拉刷新
						currPage++;
						getData();
					}
				});
		adapter = new CourseAdapter();
		lv_yc_order.setAdapter(adapter);

		// The first load happens on creation, as page 1.
		currPage = 1;
		// 请求网络数据
		getData();
	}

	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences dsp = PreferenceManager
						.getDefaultSharedPreferences(YcOrderActivity.this);
				// The user id is the "id" key of the default SharedPreferences, or empty when it
				// is absent.
				String uid = dsp.getString("id", "");
				String result = HttpUtils
						.get("http://app.drivingschool.example:8080/drive-api/api/CourseUser?currentPage=" + currPage
								+ "&uid=" + uid);
				// Any exception while parsing, including a missing key, ends in GET_DATA_FAILED.
				try {
					JSONObject obj = new JSONObject(result);
					String code = obj.getString("code");
					// Only the code "00" counts as success, for both the list and each course
					// lookup.
					if ("00".equals(code)) {
						List<Course> courses = new ArrayList<Course>();
						JSONArray data = obj.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							String id = item.getString("id");
							String courseId = item.getString("courseId");
							// One more request is made per booking, one after another. A booking
							// whose course lookup returns another code is skipped, but an
							// exception in any lookup fails the whole page.
							String courseData = HttpUtils
									.get("http://app.drivingschool.example:8080/drive-api/api/Course/" + courseId);
							JSONObject courseObj = new JSONObject(courseData);
							String coursecode = courseObj.getString("code");
							if ("00".equals(coursecode)) {
								JSONObject jsonObject = courseObj
										.getJSONObject("data");
								Course course = new Course();
								course.id = jsonObject.getString("id");
								course.address = jsonObject
										.getString("address");
								course.day = jsonObject.getString("day");
								course.imgurl = jsonObject.getString("imgurl");
								course.mobile = jsonObject.getString("mobile");
								course.nickname = jsonObject
										.getString("nickname");
								course.studentCount = jsonObject
										.getString("studentCount");
								course.time = jsonObject.getString("time");
								course.uid = jsonObject.getString("uid");
								// courseUserId keeps the booking id, as distinct from the course
								// id, because cancellation and row removal both use it.
								course.courseUserId = id;
								courses.add(course);
							}
						}
						// The list goes through the handler so the adapter is changed only on the
						// main thread.
						mHandler.obtainMessage(GET_DATA_SUCCESS, courses).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(GET_DATA_FAILED);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(GET_DATA_FAILED);
				}
			}
		}).start();
	}

	private void deleteYc(final String id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The booking id is sent as a query parameter of a DELETE request.
				String result = HttpUtils.delete("http://app.drivingschool.example:8080/drive-api/api/CourseUser?id="
						+ id);
				System.out.println(result);
				try {
					JSONObject obj = new JSONObject(result);
					String code = obj.getString("code");
					if ("00".equals(code)) {
						// The id travels with the message so the handler can remove the right row.
						Message.obtain(mHandler, DELETE_SUCCESS, id)
								.sendToTarget();
					} else {
						Message.obtain(mHandler, DELETE_FAILED).sendToTarget();
					}
				} catch (Exception e) {
					Message.obtain(mHandler, DELETE_FAILED).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Holds only the most recent page received; the adapter keeps its own accumulated copy.
	 */
	private List<Course> courses = new ArrayList<Course>();

	/**
	 * Plain holder filled from a course's detail JSON plus the booking id.
	 */
	private class Course {
		private String id;
		private String address;
		private String day;
		private String imgurl;
		private String mobile;
		private String nickname;
		private String studentCount;
		private String time;
		private String uid;
		private String courseUserId;
	}

	private class CourseAdapter extends BaseAdapter {
		private List<Course> data = new ArrayList<YcOrderActivity.Course>();

		/**
		 * Removes the first row whose booking id matches. The break right after the removal is
		 * needed, because continuing the for-each loop after changing the list would throw
		 * ConcurrentModificationException.
		 */
		public void removeById(String id) {
			if (data.size() == 0)
				return;
			for (Course course : data) {
				if (course.courseUserId.equals(id)) {
					data.remove(course);
					break;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * A null list leaves the current rows untouched; otherwise they are replaced in full.
		 */
		public void resetData(List<Course> data) {
			if (data != null) {
				this.data.clear();
				this.data.addAll(data);
				notifyDataSetChanged();
			}
		}

		public void addData(List<Course> data) {
			if (data != null) {
				this.data.addAll(data);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Course getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Course item = getItem(position);
			ViewHolder viewHolder;
			// A new row is inflated only when no recycled view is offered; recycled rows reuse
			// their ViewHolder from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(YcOrderActivity.this)
						.inflate(R.layout.item_yueche_order, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
				viewHolder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_head);
				viewHolder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				viewHolder.tv_sub = (TextView) convertView
						.findViewById(R.id.tv_sub);
				viewHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				viewHolder.tv_phone = (TextView) convertView
						.findViewById(R.id.tv_phone);
				viewHolder.tv_cancel = (TextView) convertView
						.findViewById(R.id.tv_cancel);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tv_sub.setText(item.address);
			viewHolder.tv_date.setText(item.day);
			viewHolder.tv_time.setText(item.time);
			viewHolder.tv_phone.setText(item.mobile);
			viewHolder.tv_name.setText(item.nickname);

			// A fresh listener is set on every bind so that a recycled row cancels the booking it
			// now shows.
			viewHolder.tv_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MessageDialog.build(YcOrderActivity.this).setTitle("提示")
							.setContent("确定删除吗？").setCancel("取消", null)
							.setConfirm("确定", new MessageDialog.OnConfirmLister() {
								@Override
								public void onConfirm() {
									// The delete request is sent only after the user confirms.
									deleteYc(item.courseUserId);
								}
							}).show();
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public TextView tv_name;
			public ImageView iv_head;
			public TextView tv_date;
			public TextView tv_time;
			public TextView tv_sub;
			public TextView tv_cancel;
			public TextView tv_phone;
		}
	}
}
