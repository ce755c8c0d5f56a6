/*
 * Shows a driving-practice course list with pull-down refresh and pull-up paging, plus a header
 * for the related coach. Learners book a course from it, and coaches (type "1") delete courses or
 * view who booked. onCreateView builds the view once, wires the listeners and requests page 1.
 * onResume rereads role, user id, coach id and status from the default SharedPreferences each time
 * the fragment shows, and picks which panel is visible. Each network call runs on a new thread and
 * posts one result message to mHandler, which updates the adapter, toasts and progress dialog;
 * currPage is shared by the refresh listeners, the loading thread and the handler.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.interest.learncar.bean.Cource;
import com.edu.interest.learncar.bean.User;
import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.DeviceUtil;
import com.edu.interest.learncar.utils.HitUtils;
import com.edu.interest.learncar.widget.MessageDialog;
import com.edu.interest.learncar.widget.ProgressDialog;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PracticeFragment extends Fragment {
	/**
	 * Message codes that the worker threads post to mHandler, one success and one failure code for
	 * each of booking, loading and deleting.
	 */
	private static final int SIGN_UP_SUCCESS = 1;
	private static final int SIGN_UP_FAILED = 2;
	private static final int GET_DATA_SUCCESS = 3;
	private static final int GET_DATA_FAILED = 4;
	private static final int DELETE_COURSE_SUCCESS = 5;
	private static final int DELETE_COURSE_FAILED = 6;
	/**
	 * One-based page of the course list. Pull-up increments it before the request, and the handler
	 * decrements it again when that page fails or comes back empty, so it stays on the last page
	 * actually loaded.
	 */
	private int currPage = 1;
	private View content;
	private RelativeLayout rl_teach_info;
	private ImageView iv_head;
	private TextView tv_name, tv_evaluate,tv_report,tv_show_evaluate;
	private LinearLayout ll_star, ll_no_teacher;
	private ImageView iv_star1, iv_star2, iv_star3, iv_star4, iv_star5;
	private TextView tv_star,tv_message;
	private Button btn_submit;
	private ImageView iv_send;

	private PullToRefreshListView lv_pratice;

	private CourceAdapter adapter;
	private SharedPreferences sdp;
	/**
	 * All but teach_id are filled from SharedPreferences; type "1" is treated as a coach
	 * throughout, and teach_id is the coach id passed to the report and evaluation screens.
	 */
	private String type, teacherid, id,status,teach_id;
	private ProgressDialog mProgressDialog;

	/**
	 * Created with no looper argument, so messages are handled on the thread that created the
	 * fragment, letting the worker threads' results touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // 已离开界面
			switch (msg.what) {
			case SIGN_UP_SUCCESS:
				dismissProgress();
				Toast.makeText(getActivity(), "约车成功！", Toast.LENGTH_SHORT)
						.show();
				// selectItem was set in the confirm dialog just before baoMing, so it is the
				// booked course; the current user is appended locally so the seats update without
				// reloading.
				adapter.addStudentCount(selectItem.getId());
				break;
			case SIGN_UP_FAILED:
				dismissProgress();
				Toast.makeText(getActivity(), "约车失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			case GET_DATA_SUCCESS:
				List<Cource> cources = (List<Cource>) msg.obj;
				// Page 1 replaces the list and refreshes the coach header from the first course;
				// later pages only append.
				if(currPage==1){
					if(cources.size()!=0){
						Cource c = cources.get(0);
						String nickname = c.getNickname();
						String imgurl = c.getImgurl();
						if (!TextUtils.isEmpty(imgurl)) {
							Picasso.with(getActivity())
									.load("http://app.learncar.example:8080/storage/" + imgurl)
									.placeholder(R.drawable.userhead)
									.error(R.drawable.userhead).into(iv_head, null);
						}
						tv_name.setText(TextUtils.isEmpty(nickname) ? "测试用户"
								+ c.getId() : nickname);
						// Report and evaluation links use this uid from the first course as the
						// coach id.
						teach_id = c.getUid();
						tv_star.setText(c.getStarCount());
						// star stays 0 when the text is not a number; for example "3.6" parses to
						// 3.6, rounds to 4, and fills four stars.
						float star = 0;
						try {
							star = Float.parseFloat(c.getStarCount());
						} catch (Exception e) {
							e.printStackTrace();
						}
						setStar(Math.round(star));
						rl_teach_info.setVisibility(View.VISIBLE);
						// INVISIBLE rather than GONE, so for coaches the evaluate link is hidden
						// but keeps its space.
						tv_evaluate.setVisibility("1".equals(type)?View.INVISIBLE:View.VISIBLE);
					}else{
						rl_teach_info.setVisibility(View.GONE);
					}
					adapter.resetData(cources);
				}else{
					// An empty later page means no more data, so the increment is undone and the
					// next pull-up asks for the same page again.
					if(cources.size()==0){
						currPage--;
					}else{
						adapter.addData(cources);
					}
				}
				// Ends the pull indicator started by either refresh direction.
				lv_pratice.onRefreshComplete();
				break;
			case GET_DATA_FAILED:
				// A failed later page rolls back the pull-up increment; a failed first page keeps
				// currPage at 1.
				if(currPage!=1){
					currPage--;
				}
				lv_pratice.onRefreshComplete();
				break;
			case DELETE_COURSE_SUCCESS:
				dismissProgress();
				Toast.makeText(getActivity(), "删除课程成功！", Toast.LENGTH_SHORT)
						.show();
				// deleteCourse passes the deleted course id as obj so the row is removed without
				// reloading.
				if(msg.obj!=null){
					adapter.removeById(msg.obj.toString());
				}
				break;
			case DELETE_COURSE_FAILED:
				dismissProgress();
				Toast.makeText(getActivity(), "删除课程失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Resets all five stars to hollow, then the cases fall through on purpose: 3 fills stars 3, 2
	 * and 1. Zero and any value outside 1 to 5 leave every star hollow.
	 */
	private void setStar(int star) {
		iv_star1.setImageResource(R.drawable.star_hollow);
		iv_star2.setImageResource(R.drawable.star_hollow);
		iv_star3.setImageResource(R.drawable.star_hollow);
		iv_star4.setImageResource(R.drawable.star_hollow);
		iv_star5.setImageResource(R.drawable.star_hollow);
		switch (star) {
		case 0:
			break;
		case 5:
			iv_star5.setImageResource(R.drawable.star_solid);
		case 4:
			iv_star4.setImageResource(R.drawable.star_solid);
		case 3:
			iv_star3.setImageResource(R.drawable.star_solid);
		case 2:
			iv_star2.setImageResource(R.drawable.star_solid);
		case 1:
			iv_star1.setImageResource(R.drawable.star_solid);
			break;
		default:
			break;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// content is cached, so when the fragment's view is recreated the same tree is returned
		// and listeners and the first load are not repeated.
		if (content == null) {
			content = inflater.inflate(R.layout.fragment_practice, null);
			iv_send = (ImageView) content.findViewById(R.id.iv_send);
			rl_teach_info = (RelativeLayout) content.findViewById(R.id.rl_teach_info);
			tv_name = (TextView) content.findViewById(R.id.tv_name);
			tv_report = (TextView) content.findViewById(R.id.tv_report);
			tv_show_evaluate = (TextView) content.findViewById(R.id.tv_show_evaluate);
			tv_evaluate = (TextView) content.findViewById(R.id.tv_evaluate);
			iv_head = (ImageView) content.findViewById(R.id.iv_head);
			ll_star = (LinearLayout) content.findViewById(R.id.ll_star);
			tv_star = (TextView) content.findViewById(R.id.tv_star);
			iv_star1 = (ImageView) content.findViewById(R.id.iv_star1);
			iv_star2 = (ImageView) content.findViewById(R.id.iv_star2);
			iv_star3 = (ImageView) content.findViewById(R.id.iv_star3);
			iv_star4 = (ImageView) content.findViewById(R.id.iv_star4);
			iv_star5 = (ImageView) content.findViewById(R.id.iv_star5);
			ll_no_teacher = (LinearLayout) content
					.findViewById(R.id.ll_no_teacher); 
			btn_submit = (Button)content.findViewById(R.id.btn_submit);
			tv_message = (TextView)content.findViewById(R.id.tv_message);

			sdp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Read here as well because the getData call at the end of this block runs before the
			// first onResume.
			id =sdp.getString("id", "");
			
			btn_submit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// status "1" opens the coach chooser, any other status the sign-up screen,
					// matching the button labels set in onResume.
					if("1".equals(status)){
						getActivity().startActivity(new Intent(getActivity(),ChooseTeacherActivity.class));	
					}else{
						getActivity().startActivity(new Intent(getActivity(),TcOrderActivity.class));
					}	
				}
			});
			tv_report.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),ReportActivity.class);
					intent.putExtra("techId", teach_id);
					getActivity().startActivity(intent);
				}
			});
			tv_evaluate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),EvaluateActivity.class);
					intent.putExtra("techId", teach_id);
					getActivity().startActivity(intent);
				}
			});
			tv_show_evaluate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),EvaluateListActivity.class);
					intent.putExtra("techId", teach_id);
					getActivity().startActivity(intent);
				}
			});

			iv_send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().startActivity(
							new Intent(getActivity(),
									CourseCreateActivity.class));
				}
			});

			lv_pratice = (PullToRefreshListView) content
					.findViewById(R.id.lv_pratice);
			// BOTH enables pull-down refresh at the top and pull-up loading of the next page at
			// the bottom.
			lv_pratice.setMode(PullToRefreshBase.Mode.BOTH);
			// 下拉加载显示的文字设置
			ILoadingLayout startLabels = lv_pratice.getLoadingLayoutProxy(true,
					false);
			startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
			startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
			startLabels.setReleaseLabel("放开以刷新");// 下拉达到一定距离时，显示的提示
			// 加载更多显示的文字设置
			ILoadingLayout endLabels = lv_pratice.getLoadingLayoutProxy(false,
					true);
			endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
			endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
			endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示
			// 下拉刷新监听
			lv_pratice
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Restarting at page 1 makes the handler replace the adapter content
							// instead of appending.
							currPage = 1;
							getData();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							currPage++;
							getData();
						}
					});
			lv_pratice.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Learner path: the list reports positions one past the adapter index, so
					// position - 1 picks the tapped course.
					if(!"1".equals(type)){
						final Cource item = adapter.getItem(position-1);
						final String uid = sdp.getString("id", "");
						// 检查是否已经报名过
						List<User> users =  item.getUsers();
						// Refuses a second booking when the current user's uid is already among
						// the course's users.
						for(User user:users){
							if(user.getUid().equals(uid)){
								HitUtils.toast(getActivity(), "您已经约过该课程了！");
								return;
							}
						}
						// 如果没有，则弹出对话框
						MessageDialog.build(getActivity()).setTitle("提示")
						.setContent("确定要约车吗？").setCancel("取消", null)
						.setConfirm("确定", new MessageDialog.OnConfirmLister() {
							@Override
							public void onConfirm() {
								// Stored before the request so the success handler knows which
								// course to update.
								selectItem = item;
								baoMing(item.getId(), uid);
							}
						}).show();
					}else{// 教练版
						// Coach path: opens the student screen with the users who booked this
						// course.
						Cource item = adapter.getItem(position - 1);
						ArrayList<User> users = item.getUsers();
						Intent intent = new Intent(getActivity(),StudentActivity.class);
						intent.putParcelableArrayListExtra("users", users);
						startActivity(intent);
					}
				}
			});
			// Set on the inner ListView; returning true for coaches consumes the long press so it
			// does not also act as a click, while learners get false and normal handling.
			lv_pratice.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					if("1".equals(type)){
						Cource item = adapter.getItem(position-1);
						final String courseId = item.getId();
						MessageDialog
							.build(getActivity())
							.setTitle("提示")
							.setContent("确定要删除课程吗？")
							.setCancel("取消", null)
							.setConfirm("确定",new MessageDialog.OnConfirmLister() {
								@Override
								public void onConfirm() {
									deleteCourse(courseId);
								}
							}).show();
						return true;
					}
					return false;
				}
			});
			// The adapter is attached before the first load so the handler always has one to fill.
			adapter = new CourceAdapter();
			lv_pratice.setAdapter(adapter);
			currPage = 1;
			getData();
		}
		return content;
	}

	/**
	 * Course confirmed in the booking dialog, read by the handler on SIGN_UP_SUCCESS.
	 */
	private Cource selectItem; 
	/**
	 * Sends the course id and user id as query parameters. Only a JSON reply whose code is "00"
	 * counts as success; any other code or any exception while parsing posts SIGN_UP_FAILED. The
	 * progress dialog shown here is dismissed by the handler in both cases.
	 */
	private void baoMing(final String courceId, final String uid) {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpUtils.post("http://app.learncar.example:8080/drive-api/api/CourseUser?courseId="
						+ courceId + "&uid=" + uid);
				System.out.println(result);
				try {
					JSONObject json = new JSONObject(result);
					String code = json.getString("code");
					if ("00".equals(code)) {
						mHandler.sendEmptyMessage(SIGN_UP_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(SIGN_UP_FAILED);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(SIGN_UP_FAILED);
				}
			}
		}).start();
	}
	
	/**
	 * Same pattern as baoMing with a DELETE request; the success message carries courseId so the
	 * handler can drop that row from the adapter.
	 */
	private void deleteCourse(final String courseId) {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpUtils.delete("http://app.learncar.example:8080/drive-api/api/Course?id="
						+ courseId );
				System.out.println(result);
				try {
					JSONObject json = new JSONObject(result);
					String code = json.getString("code");
					if ("00".equals(code)) {
						Message.obtain(mHandler, DELETE_COURSE_SUCCESS,courseId).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(DELETE_COURSE_FAILED);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(DELETE_COURSE_FAILED);
				}
			}
		}).start();
	}

	/**
	 * 需要分页
	 */
	private void getData() {
		// currPage and id are read when the thread runs, not when getData is called. Each element
		// of the "data" array becomes a Cource, and the list goes to the handler as the message
		// object; a non-"00" code or any exception posts GET_DATA_FAILED.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Cource> cources = new ArrayList<Cource>();
				String result = HttpUtils.get("http://app.learncar.example:8080/drive-api/api/Course"
						+ "?currentPage=" + currPage + "&uid=" + id);
				System.out.println(result);
				try {
					JSONObject json = new JSONObject(result);
					String code = json.getString("code");
					if ("00".equals(code)) {
						cources.clear();
						JSONArray dataArray = json.getJSONArray("data");
						for (int i = 0; i < dataArray.length(); i++) {
							Cource cource = Cource.createByJson(dataArray
									.getJSONObject(i));
							cources.add(cource);
						}
						mHandler.obtainMessage(GET_DATA_SUCCESS, cources).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(GET_DATA_FAILED);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(GET_DATA_FAILED);
				}
			}
		}).start();
	}

	/**
	 * Holds the loaded courses in list order; every change calls notifyDataSetChanged so the list
	 * redraws.
	 */
	private class CourceAdapter extends BaseAdapter {
		/**
		 * Seats drawn per row in fillSeat.
		 */
		private static final int LINE_COUNT = 8;
		private List<Cource> data = new ArrayList<Cource>();
		
		/**
		 * Builds a User from the stored profile (id, nickname, mobile, image) and appends it to
		 * the first course with a matching id; with no match only the redraw happens.
		 */
		public void addStudentCount(String id) {
			for (Cource cource : data) {
				if (cource.getId().equals(id)) {
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					User user = new User();
					user.setUid(sp.getString("id", ""));
					user.setNickname(sp.getString("nickname", ""));
					user.setMobile(sp.getString("mobile", ""));
					user.setImgurl(sp.getString("imgurl", ""));
					cource.getUsers().add(user);
					break;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Removes the first course with the id and breaks at once, so the for-each does not keep
		 * iterating a list it just changed.
		 */
		public void removeById(String id) {
			for (Cource cource : data) {
				if (cource.getId().equals(id)) {
					data.remove(cource);
					break;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * A null list leaves the current data untouched.
		 */
		public void resetData(List<Cource> data) {
			if (data != null) {
				this.data.clear();
				this.data.addAll(data);
				this.notifyDataSetChanged();
			}
		}

		public void addData(List<Cource> data) {
			if (data != null) {
				this.data.addAll(data);
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Cource getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			ViewHolder holder;
			Cource item = getItem(position);
			// Inflates and caches child views in a ViewHolder only for new rows; recycled rows
			// reuse the holder from the tag.
			if (cv == null) {
				cv = LayoutInflater.from(getActivity()).inflate(
						R.layout.items_cource, null);
				holder = new ViewHolder();

				holder.tv_address = (TextView) cv
						.findViewById(R.id.tv_address);
				holder.tv_day = (TextView) cv.findViewById(R.id.tv_day);
				holder.tv_time = (TextView) cv.findViewById(R.id.tv_time);
				holder.tv_seat = (TextView) cv.findViewById(R.id.tv_seat);
				holder.tv_action = (TextView) cv.findViewById(R.id.tv_action);
				holder.ll_seat = (LinearLayout) cv.findViewById(R.id.ll_seat);
				cv.setTag(holder);
			} else {
				holder = (ViewHolder) cv.getTag();
			}
			holder.tv_address.setText("地址： "+item.getAddress());
			holder.tv_day.setText(item.getDay());
			holder.tv_time.setText(item.getTime());
			// Booked count is the size of the users list; totalNum stays 0 when the total text is
			// not a number.
			int studentNum = item.getUsers().size();
			int totalNum = 0;
			try{
				totalNum = Integer.parseInt(item.getTotalCount());
			}catch(Exception e){
				e.printStackTrace();
			}
			fillSeat(holder.ll_seat, studentNum, totalNum);
			holder.tv_seat.setText(studentNum + "/" + totalNum);
			// Coaches always see the view-students label; learners see the disabled full label
			// only when the booked count equals the total.
			if("1".equals(type)){	
				holder.tv_action.setText("查看约课学员");
				holder.tv_action.setBackgroundResource(R.drawable.bg_practice);
			}else{
				if(studentNum==totalNum){
					holder.tv_action.setText("报名人员已满");
					holder.tv_action.setBackgroundResource(R.drawable.bg_practice_disable);
				}else{
					holder.tv_action.setText("我要约这节课");
					holder.tv_action.setBackgroundResource(R.drawable.bg_practice);
				}	
			}
			return cv;
		}

		/**
		 * Rebuilds the seat grid in rows of LINE_COUNT, filling the first studentNum seats. For
		 * example total 10 and studentNum 3 gives a row of 8 with seats 0 to 2 filled and a second
		 * row of 2 empty seats; a total of 0 leaves no rows.
		 */
		private void fillSeat(LinearLayout ll_seat, int studentNum, int total) {
			ll_seat.removeAllViews();
			int lr_padding = DeviceUtil.dp2px(getActivity(), 6);
			int tb_padding = DeviceUtil.dp2px(getActivity(), 2);
			int lineCount = 0;
			LinearLayout ll_row;
			ImageView iv_seat;
			for (int i = 0; i < total; i += LINE_COUNT) {
				ll_row = new LinearLayout(getActivity());
				ll_row.setOrientation(LinearLayout.HORIZONTAL);
				lineCount = 0;
				for (int j = i; lineCount < LINE_COUNT && j < total; j++) {
					iv_seat = new ImageView(getActivity());
					iv_seat.setPadding(lr_padding, tb_padding, lr_padding,
							tb_padding);
					if (j < studentNum) {
						iv_seat.setImageResource(R.drawable.seat);
					} else {
						iv_seat.setImageResource(R.drawable.seat_empty);
					}
					ll_row.addView(iv_seat);
					lineCount++;
				}
				ll_seat.addView(ll_row);
			}
		}

		private class ViewHolder {
			public TextView tv_address;
			public TextView tv_day;
			public TextView tv_time;
			public TextView tv_seat;
			public TextView tv_action;
			public LinearLayout ll_seat;
		}
	}

	/**
	 * Creates one dialog lazily and reuses it; the back key dismisses it.
	 */
	public void showProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
		}
		mProgressDialog.show(new ProgressDialog.OnBackKeyListener() {
			@Override
			public void onBackKey() {
				dismissProgress();
			}
		});
	}

	public void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Rereads the stored role and ids each time the fragment shows, so changes made on other
	 * screens take effect. Coaches get a header built from their own profile, with teach_id set to
	 * their own id.
	 */
	@Override
	public void onResume() {
		id =sdp.getString("id", "");
		type = sdp.getString("type", "");
		teacherid = sdp.getString("teacherid", "");
		status = sdp.getString("status", "");
		
		iv_send.setVisibility("1".equals(type) ? View.VISIBLE : View.GONE);
		if ("1".equals(type)) {
			String nickname = sdp.getString("nickname", "");
			String imgurl = sdp.getString("imgurl", "");
			if (!TextUtils.isEmpty(imgurl)) {
				Picasso.with(getActivity())
						.load("http://app.learncar.example:8080/storage/" + imgurl)
						.placeholder(R.drawable.userhead)
						.error(R.drawable.userhead).into(iv_head, null);
			}
			tv_name.setText(TextUtils.isEmpty(nickname) ? "测试用户" : nickname);
			teach_id = id;
			rl_teach_info.setVisibility(View.VISIBLE);
			lv_pratice.setVisibility(View.VISIBLE);
			ll_no_teacher.setVisibility(View.GONE);
		} else {
			// A learner with a positive coach id sees the header and list, and that id becomes
			// teach_id.
			if(!TextUtils.isEmpty(teacherid)&&Integer.parseInt(teacherid)>0){
				rl_teach_info.setVisibility(View.VISIBLE);
				lv_pratice.setVisibility(View.VISIBLE);
				ll_no_teacher.setVisibility(View.GONE);
				teach_id = teacherid;
			}else{
				// Without a coach, status "1" prompts choosing a coach, status "2" still shows the
				// list with teach_id set to teacherid, and any other status prompts signing up.
				if("1".equals(status)){
					rl_teach_info.setVisibility(View.GONE);
					lv_pratice.setVisibility(View.GONE);
					ll_no_teacher.setVisibility(View.VISIBLE);
					tv_message.setText("您还没有专属教练，立即选择教练吧！");
					btn_submit.setText("选择教练");
				}else if("2".equals(status)){
					rl_teach_info.setVisibility(View.VISIBLE);
					lv_pratice.setVisibility(View.VISIBLE);
					ll_no_teacher.setVisibility(View.GONE);
					teach_id = teacherid;
				}else{
					rl_teach_info.setVisibility(View.GONE);
					lv_pratice.setVisibility(View.GONE);
					ll_no_teacher.setVisibility(View.VISIBLE);
					tv_message.setText("您还没有专属教练，立即报名吧！");
					btn_submit.setText("立即报名");
				}	
			}
		}
		super.onResume();
	}
}
