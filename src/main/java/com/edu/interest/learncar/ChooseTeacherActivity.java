/*
 * Lets a logged-in user page through coaches and pick one. getData runs the HTTP request on a
 * worker thread, parses the JSON and posts the result to mHandler, which updates TeacherAdapter
 * and the paging state on the main thread. Tapping a row stores the chosen coach in item and asks
 * for confirmation. chooseTeacher then posts the selection, and mHandler saves the coach id in
 * default SharedPreferences and closes the screen. currPage and item are shared between the worker
 * threads, the click listeners and the handler.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseTeacherActivity extends BaseActivity {
	
	private static final int CHOOSE_TEACHER_SUCCESS = 1;
	private static final int CHOOSE_TEACHER_FAILED = 2;
	private static final int GET_DATA_SUCCESS = 3;
	private static final int GET_DATA_FAILED = 4;
	private PullToRefreshListView lv_tc_order ;
	/**
	 * Page number sent to the server. Pull-down resets it to 1, and pull-up increments it before
	 * fetching. The handler steps it back when a later page fails or comes back empty.
	 */
	private int currPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_teacher);
		TextView tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_title.setText("选择教练");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//实例化PullToRefreshListView
		lv_tc_order = (PullToRefreshListView) findViewById(R.id.lv_tc_order);
		// BOTH enables both gestures, which the listener below maps to reload-from-first-page and
		// load-next-page.
		lv_tc_order.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLayout = lv_tc_order.getLoadingLayoutProxy(true,false);//加载头布局
		startLayout.setPullLabel("正在下拉刷新...");//下拉刷新
		startLayout.setRefreshingLabel("正在玩命加载中...");//正在刷新
		startLayout.setReleaseLabel("放开以刷新");//刷新松开
		//加载底布局
		ILoadingLayout endLayout = lv_tc_order.getLoadingLayoutProxy(false, true);
		endLayout.setPullLabel("正在上拉刷新...");
		endLayout.setRefreshingLabel("正在玩命加载中...");
		endLayout.setReleaseLabel("放开以刷新");
		
		lv_tc_order.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {//刷新方式
			
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currPage = 1;
				getData();
			}
			
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				currPage ++;
				getData();
			}
		});
		//设置listView条目选择事件
		lv_tc_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one because the pull-to-refresh list counts its leading header row in
				// the position, so the first coach arrives as position 1.
				item = adapter.getItem(position - 1);
				MessageDialog.build(ChooseTeacherActivity.this)
				.setTitle("提示")
				.setContent("确定选择["+item.name+"]教练吗？")
				.setCancel("取消", null)
				.setConfirm("确定", new MessageDialog.OnConfirmLister() {
					public void onConfirm() {
						SharedPreferences psp = PreferenceManager.getDefaultSharedPreferences(ChooseTeacherActivity.this);
						// Current user id. It is an empty string if nothing was saved under "id".
						String id = psp.getString("id", "");
						chooseTeacher(id, item.id);
					}
				}).show();
			}
		});
		
		//设置适配器
		adapter = new TeacherAdapter();
		lv_tc_order .setAdapter(adapter);
		currPage = 1;
		getData();//获取服务器端的数据
	}
	
	/**
	 * Fetches page currPage of coaches off the main thread. Only a code of "00" counts as success.
	 * A parse error or a missing key goes to the same failure message as a non-"00" code.
	 */
	private void getData()
	{
		new Thread(new Runnable() {
				public void run() {
					List<Teacher> teachers = new ArrayList<Teacher>();
					String url = "http://app.learncar.example:8080/drive-api/api/WebUser?currentPage="+currPage+"&type=1";
					String result = HttpUtils.get(url);
					try {
						JSONObject obj = new JSONObject(result);
						String code = obj.getString("code");
						if("00".equals(code))
						{
							teachers.clear();//清空数据
							JSONArray data = obj.getJSONArray("data");//找到data这个节点
							for(int i = 0;i<data.length();i++){//遍历data节点的列表
								JSONObject item = data.getJSONObject(i);
								Teacher t = new Teacher();
								t.id = item.getString("id");
								t.name = item.getString("nickname");
								t.imageUrl = item.getString("imgurl");
								t.mobile = item.getString("mobile");
								t.starCount = item.getString("starCount");
								teachers.add(t);
							}
							// The parsed list travels as msg.obj so the adapter is touched only on
							// the handler's thread.
							mHandler.obtainMessage(GET_DATA_SUCCESS, teachers).sendToTarget();
						}else{
							mHandler.sendEmptyMessage(GET_DATA_FAILED);
						}
					} catch (Exception e) {
						mHandler.sendEmptyMessage(GET_DATA_FAILED);
					}
				}
			}).start();
	}
	
	/**
	 * Created during construction on the main thread, so every message from the worker threads is
	 * handled there and may touch views.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHOOSE_TEACHER_SUCCESS:
				dismissProgress();
				// A success message carries no obj, so the default success text is shown.
				HitUtils.toast(ChooseTeacherActivity.this, msg.obj == null?"选择教练成功！":msg.obj.toString());
				// item still holds the row the user confirmed, so its id is saved as the user's
				// coach before the screen closes.
				if(item != null)
				{
					SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(ChooseTeacherActivity.this);
					dsp.edit().putString("teacherid", item.id).commit();
				}
				finish();
				break;
			case CHOOSE_TEACHER_FAILED:
				dismissProgress();
				HitUtils.toast(ChooseTeacherActivity.this, msg.obj == null?"选择教练失败！":msg.obj.toString());
				break;	
			case GET_DATA_SUCCESS:
				List<Teacher> teachers = (List<Teacher>) msg.obj;
				// Page 1 replaces the list. Later pages append, and an empty later page undoes the
				// increment: after a pull-up to page 3 returns nothing, currPage goes back to 2,
				// so the next pull-up asks for page 3 again.
				if(currPage == 1)
				{
					adapter.resetData(teachers);
				}
				else
				{
					if(teachers.size() == 0)
					{
						currPage -- ;
					}else{
						adapter.addData(teachers);
					}
				}
				// Stops the refresh spinner whether or not rows were added.
				lv_tc_order.onRefreshComplete();
				break;
				
			case GET_DATA_FAILED:
				// Undoes the pull-up increment so the failed page is requested again. Page 1 stays
				// at 1.
				if(currPage != 1)
				{
					currPage -- ;
				}
				lv_tc_order.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Coach from the last clicked row. It is read by the confirm callback and by the success
	 * branch of the handler.
	 */
	private Teacher item;
	/**
	 * Posts the selection of teacherId for user uid on a worker thread, with a progress indicator
	 * shown until the handler dismisses it.
	 */
	private void chooseTeacher(String uid, String teacherId) {
		showProgress();
		new Thread(new Runnable() {
			public void run() {
				String url = "http://app.learncar.example:8080/drive-api/api/WebUser/Select?teaId="+teacherId+"&uid="+uid;
				String result = HttpUtils.post(url);
				try {
					JSONObject data = new JSONObject(result);
					String code = data.getString("code");
					if("00".equals(code)){
						Message.obtain(mHandler, CHOOSE_TEACHER_SUCCESS).sendToTarget();
					}else{
						// A non-empty server message is passed along and shown instead of the
						// default failure text.
						String msg = data.getString("msg");
						if(TextUtils.isEmpty(msg))
						{
							Message.obtain(mHandler, CHOOSE_TEACHER_FAILED).sendToTarget();
						}else
						{
							Message.obtain(mHandler, CHOOSE_TEACHER_FAILED,msg).sendToTarget();
						}

					}
				} catch (Exception e) {
					Message.obtain(mHandler, CHOOSE_TEACHER_FAILED).sendToTarget();
				}
			}
		}).start();
	}
	
	private TeacherAdapter adapter;
	
	/**
	 * One coach row as parsed from the server JSON. starCount stays a string and is parsed only
	 * for drawing the stars.
	 */
	private class Teacher{
		private String id;
		private String imageUrl;
		private String name;
		private String mobile;
		protected String starCount;
	}
	
	private class TeacherAdapter extends BaseAdapter{
		
		private List<Teacher> data = new ArrayList<Teacher>();
		
		/**
		 * A null list leaves the current rows untouched. Otherwise the rows are replaced and the
		 * list is redrawn.
		 */
		public void resetData(List<Teacher> teachers) {
			if(teachers != null)
			{
				this.data .clear();
				this.data.addAll(teachers);
				notifyDataSetChanged();
			}
		}
		
		public void addData(List<Teacher> teachers) {
			if(teachers != null)
			{
				this.data.addAll(teachers);
				notifyDataSetChanged();
			}
		}
		
		public int getCount() {
			return data.size();
		}

		public Teacher getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled row views through the ViewHolder stored as their tag, so the
		 * findViewById lookups run only when a new row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final Teacher item = getItem(position);
			ViewHolder viewHolder;
			if(convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(ChooseTeacherActivity.this).inflate(R.layout.item_choose_teacher, null);
				convertView.setTag(viewHolder);
				viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tv_evaluate = (TextView) convertView.findViewById(R.id.tv_evaluate);
				viewHolder.iv_star1 = (ImageView) convertView.findViewById(R.id.iv_star1);
				viewHolder.iv_star2 = (ImageView) convertView.findViewById(R.id.iv_star2);
				viewHolder.iv_star3 = (ImageView) convertView.findViewById(R.id.iv_star3);
				viewHolder.iv_star4 = (ImageView) convertView.findViewById(R.id.iv_star4);
				viewHolder.iv_star5 = (ImageView) convertView.findViewById(R.id.iv_star5);
				viewHolder.tv_star = (TextView) convertView.findViewById(R.id.tv_star);
				viewHolder.tv_evaluate = (TextView) convertView.findViewById(R.id.tv_evaluate);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if(!TextUtils.isEmpty(item.imageUrl)){
				// imageUrl is a path relative to the storage root. Picasso shows the placeholder
				// while loading and a different drawable if loading fails.
				String url = "http://app.learncar.example:8080/storage/"+item.imageUrl;
				Picasso.with(ChooseTeacherActivity.this)
					.load(url)
					.placeholder(R.drawable.teacherhead)
					.error(R.drawable.userhead)
					.into(viewHolder.iv_head,null);
			}else{
				viewHolder.iv_head.setImageResource(R.drawable.teacherhead);
			}
			// When there is no nickname, a fallback label followed by the coach id is shown.
			viewHolder.tv_name.setText(TextUtils.isEmpty(item.name)?"测试用户"+item.id : item.name);
			viewHolder.tv_star.setText(item.starCount);
			float starCount = 0;
			// A missing or non-numeric rating leaves starCount at 0, so all stars are drawn
			// hollow.
			try {
				starCount = Float.parseFloat(item.starCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setStar(viewHolder,Math.round(starCount));
			// The listener is rebound on every call because a recycled view may have belonged to
			// another coach. The captured item is always the row being drawn.
			viewHolder.tv_evaluate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ChooseTeacherActivity.this,  EvaluateListActivity.class);//跳转到评价列表界面
					intent.putExtra("techId", item.id);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		/**
		 * Resets all five stars to hollow, then fills from the top case downward. For example, a
		 * rating of "3.6" rounds to 4, enters at case 4 and falls through, filling stars 4, 3, 2
		 * and 1. A value of 0, a negative value or anything above 5 matches no case and leaves all
		 * stars hollow.
		 */
		private void setStar(ViewHolder viewHolder, int starCount) {
			viewHolder.iv_star1.setImageResource(R.drawable.star_hollow);
			viewHolder.iv_star2.setImageResource(R.drawable.star_hollow);
			viewHolder.iv_star3.setImageResource(R.drawable.star_hollow);
			viewHolder.iv_star4.setImageResource(R.drawable.star_hollow);
			viewHolder.iv_star5.setImageResource(R.drawable.star_hollow);
			switch (starCount) {
			case 5:
				viewHolder.iv_star5.setImageResource(R.drawable.star_solid);
			case 4:
				viewHolder.iv_star4.setImageResource(R.drawable.star_solid);
			case 3:
				viewHolder.iv_star3.setImageResource(R.drawable.star_solid);
			case 2:
				viewHolder.iv_star2.setImageResource(R.drawable.star_solid);
			case 1:
				viewHolder.iv_star1.setImageResource(R.drawable.star_solid);
			default:
				break;
			}
		}

		private class ViewHolder{
			public ImageView iv_head;
			public TextView tv_name;
			public TextView tv_evaluate;
			public ImageView iv_star1;
			public ImageView iv_star2;
			public ImageView iv_star3;
			public ImageView iv_star4;
			public ImageView iv_star5;
			public TextView tv_star;
		}
		
	}
	
	/**
	 * Reloads the current user's profile and overwrites the matching SharedPreferences keys. A
	 * non-"00" code or an exception leaves the stored values unchanged.
	 */
	private void refreshUserInfo() {
		showProgress();
		new Thread(new Runnable() {
			public void run() {
				
				SharedPreferences sdp = PreferenceManager.getDefaultSharedPreferences(ChooseTeacherActivity.this);
				String uid = sdp.getString("id", "");
				String url = "http://app.learncar.example:8080/drive-api/api/WebUser/?uid="+uid;
				String result = HttpUtils.get(url);
				try {
					JSONObject data = new JSONObject(result);
					String code = data.getString("code");
					if("00".equals(code)){
						JSONObject userInfo = data.getJSONObject("data");
						String id = userInfo.getString("id");
						String mobile = userInfo.getString("mobile");
						String name = userInfo.getString("name");
						String nickname = userInfo.getString("nickname");
						String imgurl = userInfo.getString("imgurl");
						String idcard = userInfo.getString("idcard");
						String sex = userInfo.getString("sex");
						String type = userInfo.getString("type");
						String teacherid = userInfo.getString("teacherid");
						String status = userInfo.getString("status");
						
						SharedPreferences.Editor edit = sdp.edit();
						edit.putString("id", id);
						edit.putString("mobile", mobile);
						edit.putString("name", name);
						edit.putString("nickname", nickname);
						edit.putString("imgurl", imgurl);
						edit.putString("idcard", idcard);
						edit.putString("sex", sex);
						edit.putString("type", type);
						edit.putString("teacherid", teacherid);
						edit.putString("status", status);
						// Writes all keys together and synchronously, on the worker thread.
						edit.commit();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

}
