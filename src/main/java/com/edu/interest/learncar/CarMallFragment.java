/*
 * Shows a paged feed of posts with their likes and nested replies, loaded from a server. The user
 * can pull down to reload, pull up for the next page, like a post, delete their own posts and
 * reply through a bottom reply bar. Each network call runs on a new background thread and reports
 * back through mHandler on the UI thread. The handler then dismisses the progress dialog, shows a
 * toast and updates the adapter. Click listeners store replyId, replyUid and circleId in fields.
 * send reads those fields later, and currPage is shared between the refresh listener, getData and
 * the handler.
 */
package com.edu.interest.learncar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.interest.learncar.bean.FriendCircle;
import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.DeviceUtil;
import com.edu.interest.learncar.widget.MessageDialog;
import com.edu.interest.learncar.widget.MessageDialog.OnConfirmLister;
import com.edu.interest.learncar.widget.ProgressDialog;
import com.edu.interest.learncar.widget.ProgressDialog.OnBackKeyListener;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarMallFragment extends Fragment {

	/**
	 * Message codes for mHandler. Each background task posts exactly one of the first eight codes
	 * per call. RESET_POSITION is the self-repeating timer used by resetEditPosition.
	 */
	private static final int SEND_SUCCESS = 1;
	private static final int SEND_FAILED = 2;
	private static final int GET_DATA_SUCCESS = 3;
	private static final int GET_DATA_FAILED = 4;
	private static final int DELETE_SUCCESS = 5;
	private static final int DELETE_FAILED = 6;
	private static final int RESET_POSITION = 7;
	private static final int ZAN_SUCCESS = 8;
	private static final int ZAN_FAILED = 9;
	private FriendCircleAdapter adapter;
	private View content;
	private EditText et_reply;
	private LinearLayout ll_reply;
	private String replyUid;
	private String replyId;
	private TextView tv_reply;
	private ProgressDialog mProgressDialog;
	private List<FriendCircle> friendCircles = new ArrayList<FriendCircle>();
	private FriendCircle sendCircle;
	private String uid;
	/**
	 * A page index that starts at 1. Pull-down sets it to 1 and pull-up raises it before the
	 * request. The handler lowers it again when a later page fails or comes back empty, so the
	 * next pull-up asks for the same page.
	 */
	private int currPage = 1;
	private PullToRefreshListView lv_friend_circle;
	private int deviceHeight;
	private ImageView iv_head;
	private TextView tv_name;
	/**
	 * The post id that the next reply or like targets. It is written by click listeners and read
	 * later by the worker thread in send.
	 */
	private String circleId;

	/**
	 * Created with the fragment, so handleMessage runs on the main thread, and every adapter
	 * change happens here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A worker can finish after the fragment has been detached. Its result is then
			// dropped, because toasts and resources need the activity.
			if(getActivity() == null) return;
			switch (msg.what) {
			case SEND_SUCCESS:
				dismissProgress();
				Toast.makeText(getActivity(), "发布成功！", Toast.LENGTH_SHORT).show();
				hideSoftInputFromWindow(getActivity(), et_reply);
				// sendCircle is assigned by the send worker just before it posts SEND_SUCCESS.
				adapter.addReply(sendCircle);
				break;
			case SEND_FAILED:
				dismissProgress();
				Toast.makeText(getActivity(), "发布失败！", Toast.LENGTH_SHORT).show();
				break;
			case GET_DATA_SUCCESS:
				dismissProgress();
				List<FriendCircle> friendCircles = (List<FriendCircle>) msg.obj;
				// Page 1 replaces the whole list and later pages append to it. For example, if
				// page 3 returns an empty list, currPage drops back to 2, so the next pull-up
				// requests page 3 again.
				if(currPage == 1) {
					adapter.resetData(friendCircles);
				} else {
					if(friendCircles.size() == 0){
						currPage --;
					} else {
						adapter.addData(friendCircles);
					}
				}
				// Ends the pull-to-refresh animation for both the header and the footer.
				lv_friend_circle.onRefreshComplete();
				break;
			case GET_DATA_FAILED:
				dismissProgress();
				// A failed page 1 stays at 1. For any other page, currPage rolls back so a retry
				// requests the same page.
				if(currPage != 1){
					currPage --;
				}
				lv_friend_circle.onRefreshComplete();
				break;
			case DELETE_SUCCESS:
				dismissProgress();
				Toast.makeText(getActivity(), "删除成功！", Toast.LENGTH_SHORT).show();
				String id = (String) msg.obj;
				adapter.removeItem(id);
				break;
			case DELETE_FAILED:
				dismissProgress();
				Toast.makeText(getActivity(), "删除失败！", Toast.LENGTH_SHORT).show();
				break;
			case RESET_POSITION:
				resetEditPosition();
				break;
			case ZAN_SUCCESS:
				dismissProgress();
				String circleId = msg.obj.toString();
				// Flips the like state locally instead of reloading the page.
				adapter.refreshZan(circleId); 
				break;
			case ZAN_FAILED:
				dismissProgress();
				// obj holds the server's message or the worker's fallback text, and null falls
				// back to the same text.
				Toast.makeText(getActivity(), msg.obj != null ? msg.obj.toString() : "点赞失败！" , Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view tree, listeners and adapter are built only once. Later calls return the same
		// cached content.
		if(content == null){
			SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The user id saved in preferences, or an empty string if none is stored.
			uid = dsp.getString("id", "");
			content = inflater.inflate(R.layout.fragment_circle, null);

			lv_friend_circle = (PullToRefreshListView) content.findViewById(R.id.lv_friend_circle);
			// BOTH enables pull-down and pull-up. Each direction gets its own loading labels
			// below.
			lv_friend_circle.setMode(Mode.BOTH);
			ILoadingLayout startLayout = lv_friend_circle.getLoadingLayoutProxy(true, false);
			startLayout.setPullLabel("正在下拉刷新...");
			startLayout.setRefreshingLabel("正在玩命加载中...");
			startLayout.setReleaseLabel("放开以刷新");

			ILoadingLayout endLayout = lv_friend_circle.getLoadingLayoutProxy(false, true);
			endLayout.setPullLabel("正在上拉刷新...");
			endLayout.setRefreshingLabel("正在玩命加载中...");
			endLayout.setReleaseLabel("放开以刷新");


			lv_friend_circle.setOnRefreshListener(new OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					currPage = 1;
					getData();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Incremented before the request. The handler undoes this on failure or on an
					// empty page.
					currPage ++;
					getData();
				}
			});

			ll_reply = (LinearLayout) content.findViewById(R.id.ll_reply);
			tv_reply = (TextView) content.findViewById(R.id.tv_reply);

			et_reply = (EditText) content.findViewById(R.id.et_reply);

			iv_head = (ImageView) content.findViewById(R.id.iv_head);
			tv_name = (TextView) content.findViewById(R.id.tv_name);

			content.findViewById(R.id.iv_send).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), FriendCircelActivity.class));
				}
			});

			content.findViewById(R.id.tv_my_circle).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), MyFriendCircelActivity.class));
				}
			});

			tv_reply.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// This local content shadows the root-view field. The uid is read fresh from
					// preferences on each tap.
					String content = et_reply.getText().toString();
					SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String uid = dsp.getString("id", "");
					send(uid, content);
				}
			});

			adapter = new FriendCircleAdapter();
			lv_friend_circle.setAdapter(adapter);
			deviceHeight = DeviceUtil.deviceHeight(getActivity());
		}
		return content;
	}

	/**
	 * Posts a reply using the replyId, replyUid and circleId fields set by the last reply click.
	 * It succeeds only when the response code is "00" and a data object can be parsed into
	 * sendCircle.
	 */
	private void send(final String uid, final String content) {
		showProgress();
		// The reply bar is hidden right away, before the result is known.
		ll_reply.setVisibility(View.INVISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Only the content is URL-encoded as UTF-8. The other values are concatenated
					// as they are and read when the thread runs.
					String result = HttpUtils.post("http://app.drivehub.example:8080/drive-api/api/FriendCircle?uid="+uid+"&content=" + URLEncoder.encode(content,"utf8") + "&replyid=" + replyId + "&replyuid=" + replyUid + "&circleId=" + circleId);
					if(result == null) {
						Message.obtain(mHandler, SEND_FAILED).sendToTarget();
					} else {
						JSONObject json = new JSONObject(result);
						if("00".equals(json.getString("code"))) {
							sendCircle = FriendCircle.createByJson(json.getJSONObject("data"));
							System.out.println(sendCircle);
							Message.obtain(mHandler, SEND_SUCCESS).sendToTarget();
						} else {
							Message.obtain(mHandler, SEND_FAILED).sendToTarget();
						}
					}
				} catch (Exception e) {
					Message.obtain(mHandler, SEND_FAILED).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Sends the same request whether the post is currently liked or not. On success, the handler
	 * flips the local state for circleId.
	 */
	private void zan(final String uid, final String circleId) {
		showProgress();
		ll_reply.setVisibility(View.INVISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String result = HttpUtils.post("http://app.drivehub.example:8080/drive-api/api/FriendCircle/Zan?uid="+uid+"&circleId=" + circleId);
					if(result == null) {
						Message.obtain(mHandler, ZAN_FAILED).sendToTarget();
					} else {
						JSONObject json = new JSONObject(result);
						if("00".equals(json.getString("code"))) {
							Message.obtain(mHandler, ZAN_SUCCESS, circleId).sendToTarget();
						} else {
							String msg = json.getString("msg");
							// A non-empty server msg is shown to the user. Otherwise the default
							// text is used.
							Message.obtain(mHandler, ZAN_FAILED, TextUtils.isEmpty(msg) ? "点赞失败！" : msg).sendToTarget();
						}
					}
				} catch (Exception e) {
					Message.obtain(mHandler, ZAN_FAILED, "点赞失败！").sendToTarget();
				}
			}
		}).start();
	}
	
	
	/**
	 * One dialog is created lazily and reused. The back key only dismisses it; the request keeps
	 * running, and its message is still handled.
	 */
	public void showProgress(){
		if(mProgressDialog == null) mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.show(new OnBackKeyListener() {

			@Override
			public void onBackKey() {
				dismissProgress();
			}
		});
	}

	public void dismissProgress(){
		if(mProgressDialog != null) mProgressDialog.dismiss();
	}

	/**
	 * Every resume reloads page 1 and re-reads the avatar, nickname and uid from preferences, so
	 * values saved elsewhere are shown.
	 */
	@Override
	public void onResume() {
		currPage = 1;
		getData();
		ll_reply.setVisibility(View.INVISIBLE);
		SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String imgurl = dsp.getString("imgurl", "");
		String nickname = dsp.getString("nickname", "");
		uid = dsp.getString("id", "");
		
		if(!TextUtils.isEmpty(imgurl)) {
			Picasso.with(getActivity())
			.load("http://app.drivehub.example:8080/storage/" + imgurl)
			.placeholder(R.drawable.userhead)
			.error(R.drawable.userhead)
			.into(iv_head,null);
		}
		// With no nickname, the name falls back to a fixed prefix plus the uid.
		tv_name.setText(TextUtils.isEmpty(nickname) ? "测试用户" + uid : nickname);
		super.onResume();
	}

	/**
	 * Loads page currPage for the uid. Every element of data is parsed into a FriendCircle, and
	 * any parse exception reports GET_DATA_FAILED.
	 */
	private void getData() {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// currPage and uid are read on the worker thread when it runs, not when getData is
				// called.
				String fcData = HttpUtils.get("http://app.drivehub.example:8080/drive-api/api/FriendCircle?currentPage=" + currPage + "&loginUid="+uid);
				try {
					if(fcData == null) {
						mHandler.sendEmptyMessage(GET_DATA_FAILED);
					} else {
						JSONObject obj = new JSONObject(fcData);
						String code = obj.getString("code");
						if("00".equals(code)) {
							List<FriendCircle> friendCircles = new ArrayList<FriendCircle>();
							JSONArray data = obj.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								FriendCircle friendCircle = FriendCircle.createByJson(data.getJSONObject(i));
								friendCircles.add(friendCircle);
							}
							System.out.println(friendCircles);
							mHandler.obtainMessage(GET_DATA_SUCCESS, friendCircles).sendToTarget();
						} else {
							mHandler.sendEmptyMessage(GET_DATA_FAILED);
						}
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(GET_DATA_FAILED);
				}
			}
		}).start();
	}

	/**
	 * Passes the id back in DELETE_SUCCESS so the handler removes exactly that row.
	 */
	private void deleteCircle(final String id) {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String fcData = HttpUtils.delete("http://app.drivehub.example:8080/drive-api/api/FriendCircle?id=" + id);
				try {
					if(fcData == null) {
						Message.obtain(mHandler, DELETE_FAILED).sendToTarget();
					} else {
						JSONObject obj = new JSONObject(fcData);
						String code = obj.getString("code");
						if("00".equals(code)) {
							Message.obtain(mHandler, DELETE_SUCCESS, id).sendToTarget();
						} else {
							Message.obtain(mHandler, DELETE_FAILED).sendToTarget();
						}
					}
				} catch (Exception e) {
					Message.obtain(mHandler, DELETE_FAILED).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Holds its own list, which only handler code changes on the UI thread. Like toggles and new
	 * replies modify FriendCircle objects in place.
	 */
	private class FriendCircleAdapter extends BaseAdapter{

		private List<FriendCircle> data = new ArrayList<FriendCircle>();

		public void resetData(List<FriendCircle> friendCircles) {
			if(friendCircles != null) {
				data.clear();
				data.addAll(friendCircles);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Finds the first post with this id and flips isZan, adjusting the count to match. For
		 * example, "false" with a count of "4" becomes "true" with "5". Any isZan value other than
		 * "false" counts as liked, so it decrements.
		 */
		public void refreshZan(String circleId) {
			for(FriendCircle p : data){
				if(p.getId().equals(circleId)){
					String isZan = p.getIsZan();
					if("false".equals(isZan)) {
						p.setIsZan("true");
						int zanCount = Integer.parseInt(p.getZanCount());
						p.setZanCount(Integer.toString(zanCount + 1));
					} else {
						p.setIsZan("false");
						int zanCount = Integer.parseInt(p.getZanCount());
						p.setZanCount(Integer.toString(zanCount - 1));
					}
					break;
				}
			}
			notifyDataSetChanged();
		}

		public void removeItem(String id) {
			for(FriendCircle p : data){
				if(p.getId().equals(id)){
					// Breaking right after remove stops the for-each from continuing over the
					// changed list, which would throw ConcurrentModificationException.
					data.remove(p);
					break;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * A reply's circleId names its parent post. The reply is appended to that post's list,
		 * which is created if null. If no post matches, nothing changes.
		 */
		public void addReply(FriendCircle circle) {
			if(data != null) {
				for (FriendCircle p : data) {
					if(p.getId().equals(circle.getCircleId())){
						List<FriendCircle> fc = p.getFriendCircles();
						if(fc == null) fc = new ArrayList<FriendCircle>();
						fc.add(circle);
						p.setFriendCircles(fc);
						notifyDataSetChanged();
						break;
					}
				}
			}
		}

		public void addData(List<FriendCircle> friendCircles) {
			if(friendCircles != null) {
				data.addAll(friendCircles);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public FriendCircle getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, so ids are not stable across data changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FriendCircle item = getItem(position);
			ViewHolder viewHolder = null;
			// Rows are recycled. Child views are looked up once and cached in a ViewHolder on the
			// tag.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.items_friend_circle, null);
				viewHolder = new ViewHolder();
				viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
				viewHolder.iv_reply = (ImageView) convertView.findViewById(R.id.iv_reply);
				viewHolder.ll_reply = (LinearLayout) convertView.findViewById(R.id.ll_reply);
				viewHolder.ll_zan = (LinearLayout) convertView.findViewById(R.id.ll_zan);
				viewHolder.iv_zan = (ImageView) convertView.findViewById(R.id.iv_zan);
				viewHolder.tv_zan = (TextView) convertView.findViewById(R.id.tv_zan);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_name.setText(TextUtils.isEmpty(item.getName()) ? "测试用户" + item.getUid() : item.getName());
			viewHolder.tv_time.setText(item.getCreatetime());
			viewHolder.tv_content.setText(item.getContent());
			// The delete link appears only on posts whose uid equals the uid field refreshed in
			// onResume.
			viewHolder.tv_delete.setVisibility(item.getUid().equals(uid) ? View.VISIBLE : View.GONE);
			Picasso.with(getActivity()).load("http://app.drivehub.example:8080/storage/" + item.getImgurl()).into(viewHolder.iv_img,null);
			Picasso.with(getActivity())
			.load("http://app.drivehub.example:8080/storage/" + item.getUserImgurl())
			.placeholder(R.drawable.userhead)
			.error(R.drawable.userhead)
			.into(viewHolder.iv_head,null);
			
			viewHolder.tv_zan.setText(item.getZanCount());
			// "false" shows the un-liked style. Any other value shows the liked style.
			if("false".equals(item.getIsZan())){
				viewHolder.tv_zan.setTextColor(getActivity().getResources().getColor(R.color.text_content));
				viewHolder.iv_zan.setImageResource(R.drawable.icon_zan);
			} else {
				viewHolder.tv_zan.setTextColor(getActivity().getResources().getColor(R.color.text_amount));
				viewHolder.iv_zan.setImageResource(R.drawable.icon_zan_disable);
			}
			
			// Listeners are reattached on every bind because a recycled row would otherwise act on
			// the previous item.
			viewHolder.ll_zan.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String uid = dsp.getString("id", "");
					// The circleId field is overwritten here as well as in the reply listeners.
					circleId = item.getId();
					zan(uid, circleId);
				}
			});

			viewHolder.iv_reply.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A reply to a post uses the post id as both replyId and circleId, with the
					// post author as replyUid.
					replyId = item.getId();
					replyUid = item.getUid();
					circleId = item.getId();
					ll_reply.setVisibility(View.VISIBLE);
					showSoftInputFromWindow(getActivity(), et_reply);
					et_reply.setHint("");
					et_reply.setText("");
					resetEditPosition();
				}
			});

			viewHolder.tv_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MessageDialog.build(getActivity()).setTitle("提示").setContent("确定删除吗？").setCancel("取消", null)
					.setConfirm("确定", new OnConfirmLister() {

						@Override
						public void onConfirm() {
							deleteCircle(item.getId());
						}
					}).show();
				}
			});

			viewHolder.iv_img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), PicActivity.class);
					ArrayList<String> urls = new ArrayList<String>();
					urls.add(item.getImgurl());
					intent.putStringArrayListExtra("urls", urls);
					getActivity().startActivity(intent);
				}
			});

			final List<FriendCircle> friendCircles = item.getFriendCircles();
			if(friendCircles != null && friendCircles.size() != 0) {
				viewHolder.ll_reply.setVisibility(View.VISIBLE);
				// Clears any reply views left in the recycled row by the previous item.
				viewHolder.ll_reply.removeAllViews();
				int i = 0;
				// Shows at most showReplyCount replies. That count is stored on the item, so an
				// expanded list stays expanded when the row is rebound.
				for(; i < friendCircles.size() && i < item.showReplyCount; i++){
					final FriendCircle circle = friendCircles.get(i);
					TextView textView = createTextView();
					textView.setTextColor(getActivity().getResources().getColor(R.color.text_content));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					textView.setLineSpacing(0, 1.3f);
					Spanned spanned = Html.fromHtml(new StringBuilder()
					.append("<font color='#414146'>").append(TextUtils.isEmpty(circle.getName()) ? "测试用户" + circle.getUid() : circle.getName()).append("</font>")
					.append("回复")
					.append("<font color='#414146'>").append(TextUtils.isEmpty(circle.getReplyName()) ? "测试用户" + circle.getReplyuid() : circle.getReplyName()).append("</font>")
					.append("<br>").append(circle.getContent()).toString());
					textView.setText(spanned);
					viewHolder.ll_reply.addView(textView);
					textView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// A reply to a reply targets the reply's id and author, while circleId
							// is still the parent post.
							replyId = circle.getId();
							replyUid = circle.getUid();
							circleId = circle.getCircleId();
							ll_reply.setVisibility(View.VISIBLE);
							et_reply.setHint(new StringBuilder().append("回复").append(circle.getName()).append(":").toString());
							et_reply.setText("");
							showSoftInputFromWindow(getActivity(), et_reply);
							resetEditPosition();
						}
					});
				}
				// more replies than shown: offer a link that expands the full list
				if(friendCircles.size() > item.showReplyCount){
					TextView textView = createTextView();
					textView.setTextColor(getActivity().getResources().getColor(R.color.text_content));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					textView.setText("查看全部" + friendCircles.size() + "条回复");
					viewHolder.ll_reply.addView(textView);
					// This local shadows the fragment's reply bar, so the inner listener uses
					// CarMallFragment.this.ll_reply to reach the bar.
					final LinearLayout ll_reply = viewHolder.ll_reply;
					textView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Set one above the reply count, so later binds show every reply and
							// skip this link. For example, 5 replies set it to 6, and 5 > 6 is
							// false.
							item.showReplyCount = friendCircles.size() + 1;
							ll_reply.setVisibility(View.VISIBLE);
							ll_reply.removeAllViews();
							for(final FriendCircle circle : friendCircles){
								TextView textView = createTextView();
								textView.setTextColor(getActivity().getResources().getColor(R.color.text_content));
								textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
								textView.setLineSpacing(0, 1.3f);
								Spanned spanned = Html.fromHtml(new StringBuilder()
								.append("<font color='#414146'>").append(TextUtils.isEmpty(circle.getName()) ? "测试用户" + circle.getUid() : circle.getName()).append("</font>")
								.append("回复")
								.append("<font color='#414146'>").append(TextUtils.isEmpty(circle.getReplyName()) ? "测试用户" + circle.getReplyuid() : circle.getReplyName()).append("</font>")
								.append("<br>").append(circle.getContent()).toString());
								textView.setText(spanned);
								ll_reply.addView(textView);
								textView.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										replyId = circle.getId();
										replyUid = circle.getUid();
										circleId = circle.getCircleId();
										CarMallFragment.this.ll_reply.setVisibility(View.VISIBLE);
										et_reply.setHint(new StringBuilder().append("回复").append(circle.getName()).append(":").toString());
										et_reply.setText("");
										showSoftInputFromWindow(getActivity(), et_reply);
										resetEditPosition();
									}
								});
							}
						}
					});
				}
			} else {
				viewHolder.ll_reply.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Gives the view 5 dp padding on each side and 14 dip text. Callers override the color.
		 */
		private TextView createTextView() {
			TextView tv = new TextView(getActivity());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tv.setPadding(DeviceUtil.dp2px(getActivity(), 5), DeviceUtil.dp2px(getActivity(), 5),
					DeviceUtil.dp2px(getActivity(), 5), DeviceUtil.dp2px(getActivity(), 5));
			tv.setTextColor(getActivity().getResources().getColor(R.color.text_black));
			return tv;
		}

		private class ViewHolder{
			public ImageView iv_head;
			public TextView tv_name;
			public TextView tv_content;
			public ImageView iv_img;
			public TextView tv_time;
			public TextView tv_delete;
			public ImageView iv_reply;
			public LinearLayout ll_reply;
			public LinearLayout ll_zan;
			public ImageView iv_zan;
			public TextView tv_zan;
		}
	}

	// Keeps the reply bar above the soft keyboard, rechecking every 100 ms.
	private void resetEditPosition() {
		// May run from the handler after the fragment has been detached.
		if(getActivity() == null) return;
		Rect frame = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_reply.getLayoutParams();
		// The bottom margin lifts the bar by the height the keyboard covers. For example, a
		// content bottom of 1920 with a visible frame bottom of 1100 gives 820 px. With the
		// keyboard closed, the margin is about 0.
		layoutParams.bottomMargin = content.getBottom() - frame.bottom;
		ll_reply.setLayoutParams(layoutParams);
		// Removing pending messages before scheduling keeps a single 100 ms loop, even when
		// several click listeners call this.
		mHandler.removeMessages(RESET_POSITION);
		mHandler.sendEmptyMessageDelayed(RESET_POSITION, 100);
	}

	public void showSoftInputFromWindow(Activity activity, EditText editText){
		// The field must be focusable before requestFocus can take focus, which the keyboard needs
		// to attach to it.
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();

		InputMethodManager imm  = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	public void hideSoftInputFromWindow(Activity activity, EditText editText){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the keyboard using the reply field's window token after a successful send.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
