/*
 * Shows the current user's friend-circle posts in a pull-to-refresh list and lets them page
 * through posts, reply, like and delete. Each network action starts a new thread that calls
 * HttpUtils, treats a JSON "code" of "00" as success and posts one result message to mHandler,
 * which updates the adapter and views on the main thread. Click listeners bound in getView fill
 * the shared reply target fields (replyId, replyUid, circleId) that send() later reads. currPage
 * is shared by the refresh listeners, getData and the handler, which rolls it back when a later
 * page fails or comes back empty.
 */
package com.edu.interest.learncar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFriendCircelActivity extends BaseActivity {
	/**
	 * Message codes handled by mHandler; each request thread posts one success or failure code,
	 * and RESET_POSITION is posted only by resetEditPosition.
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
	private PullToRefreshListView lv_friend_circle;
	private FriendCircleAdapter adapter;
	private List<FriendCircle> friendCircles = new ArrayList<FriendCircle>();
	private LinearLayout ll_reply;
	private TextView tv_reply;
	private EditText et_reply;
	private RelativeLayout rl_root;
	/**
	 * Page index starting at 1. Pull-up raises it before the request, so the handler lowers it
	 * again when that page fails or is empty; e.g. at page 3 a pull-up asks for 4, and an empty
	 * answer sets it back to 3.
	 */
	private int currPage = 1;
	private int deviceHeight;
	/**
	 * Reply parsed from the send response; it reaches the SEND_SUCCESS case through this field
	 * rather than through msg.obj.
	 */
	private FriendCircle sendCircle;
	/**
	 * Target of the next reply, set by the reply-icon or reply-line click listeners in getView and
	 * read when send() builds its query.
	 */
	private String replyId;
	private String replyUid;
	private String circleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_circle);
		((TextView) findViewById(R.id.tv_top_title)).setText("我的考友圈");
		lv_friend_circle = (PullToRefreshListView) findViewById(R.id.lv_friend_circle);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which asks for the next page.
		lv_friend_circle.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLayout = lv_friend_circle.getLoadingLayoutProxy(
				true, false);
		startLayout.setPullLabel("正在下拉刷新...");
		startLayout.setRefreshingLabel("正在玩命加载中...");
		startLayout.setReleaseLabel("放开以刷新");

		ILoadingLayout endLayout = lv_friend_circle.getLoadingLayoutProxy(
				false, true);
		endLayout.setPullLabel("正在上拉刷新...");
		endLayout.setRefreshingLabel("正在玩命加载中...");
		endLayout.setReleaseLabel("放开以刷新");
		lv_friend_circle
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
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
		lv_friend_circle.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll-state change hides the reply bar, so it closes as soon as the user
				// starts scrolling the list.
				ll_reply.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rl_root = (RelativeLayout) findViewById(R.id.rl_root);
		ll_reply = (LinearLayout) findViewById(R.id.ll_reply);
		tv_reply = (TextView) findViewById(R.id.tv_reply);
		et_reply = (EditText) findViewById(R.id.et_reply);
		tv_reply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = et_reply.getText().toString();
				// The sender is the id stored under "id" in the default preferences, or an empty
				// string if none is stored.
				String uid = PreferenceManager.getDefaultSharedPreferences(
						MyFriendCircelActivity.this).getString("id", "");
				send(uid, content);
			}
		});
		adapter = new FriendCircleAdapter();
		lv_friend_circle.setAdapter(adapter);
		deviceHeight = DeviceUtil.deviceHeight(this);
		getData();
		// The reply bar starts hidden and is shown only when a reply icon or reply line is tapped.
		ll_reply.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posts the typed text as a reply, using the reply target fields as they are when the thread
	 * builds the query. Any exception, including a response that is not JSON, ends in SEND_FAILED,
	 * and the handler dismisses the progress shown here in both outcomes.
	 */
	private void send(final String uid, final String content) {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Only content is URL-encoded; the id values go into the query as they are.
					String sendData = HttpUtils
							.post("http://app.backend.example:8080/drive-api/api/FriendCircle?"
									+ "uid="
									+ uid
									+ "&content="
									+ URLEncoder.encode(content, "utf8")
									+ "&replyid="
									+ replyId
									+ "&replyuid="
									+ replyUid
									+ "&circleId="
									+ circleId);
					JSONObject obj = new JSONObject(sendData);
					String code = obj.getString("code");
					if ("00".equals(code)) {
						sendCircle = FriendCircle.createByJson(obj
								.getJSONObject("data"));
						System.out.println(sendCircle);
						Message.obtain(mHandler, SEND_SUCCESS)
								.sendToTarget();
					} else {
						Message.obtain(mHandler, SEND_FAILED)
						.sendToTarget();
					}
				} catch (Exception e) {
					Message.obtain(mHandler, SEND_FAILED)
					.sendToTarget();
				}

			}
		}).start();
	}

	/**
	 * Sends an HTTP DELETE for one post id. On success the id travels as msg.obj so the handler
	 * can drop the matching row without reloading.
	 */
	private void deleteCircle(final String id) {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String delData = HttpUtils
						.delete("http://app.backend.example:8080/drive-api/api/FriendCircle?"
								+ "id=" + id);
				System.out.println(delData);
				// A response that is not JSON or has no "code" key ends up in the catch and is
				// reported as DELETE_FAILED.
				try {
					JSONObject obj = new JSONObject(delData);
					String code = obj.getString("code");
					if ("00".equals(code)) {
						Message.obtain(mHandler, DELETE_SUCCESS, id)
						.sendToTarget();
					} else {
						Message.obtain(mHandler, DELETE_FAILED)
						.sendToTarget();
					}
				} catch (Exception e) {
					Message.obtain(mHandler, DELETE_FAILED)
					.sendToTarget();
				}
			}
		}).start();
	}

	// Keeps the reply bar above the visible window area (soft keyboard); re-runs every 100 ms
	private void resetEditPosition() {
		Rect r = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll_reply
				.getLayoutParams();
		// The margin is the gap between the root's bottom and the visible frame's bottom. For
		// example, root bottom 1920 and visible bottom 1100 with the keyboard open give 820, which
		// lifts the bar just above the keyboard; with the keyboard closed the gap is 0.
		params.bottomMargin = rl_root.getBottom() - r.bottom;
		ll_reply.setLayoutParams(params);
		// Removing any pending message first keeps a single repositioning loop queued, even when
		// several taps call this method.
		mHandler.removeMessages(RESET_POSITION);
		mHandler.sendEmptyMessageDelayed(RESET_POSITION, 100);
	}

	@Override
	protected void onDestroy() {
		// Passing null clears every pending message, which stops the RESET_POSITION loop and drops
		// results posted by request threads that are still running.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Loads page currPage for the stored user id. currPage is read on the request thread when the
	 * URL is built, and the parsed list is handed to the handler.
	 */
	private void getData() {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String uid = PreferenceManager.getDefaultSharedPreferences(
						MyFriendCircelActivity.this).getString("id", "");
				String fcData = HttpUtils
						.get("http://app.backend.example:8080/drive-api/api/FriendCircle?"
								+ "currentPage="
								+ currPage
								+ "&uid="
								+ uid);
				System.out.println(fcData);
				try {
					JSONObject obj = new JSONObject(fcData);
					String code = obj.getString("code");
					if ("00".equals(code)) {
						// Each response builds its own list and passes it through msg.obj; the
						// adapter copies its entries into its own list.
						List<FriendCircle> friendCircles = new ArrayList<FriendCircle>();
						JSONArray jsonArray = obj.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							FriendCircle friendCircle = FriendCircle
									.createByJson(jsonArray.getJSONObject(i));
							friendCircles.add(friendCircle);
						}
						System.out.println(friendCircles);
						mHandler.obtainMessage(GET_DATA_SUCCESS, friendCircles).sendToTarget();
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
	 * Toggles the like on one post. On success circleId is passed back so the adapter can flip the
	 * like state and count locally instead of reloading.
	 */
	private void zan(final String uid, final String circleId) {
		showProgress();
		ll_reply.setVisibility(View.INVISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String zanData = HttpUtils
							.post("http://app.backend.example:8080/drive-api/api/FriendCircle/Zan?"
									+ "uid="
									+ uid
									+ "&circleId="
									+ circleId);
					JSONObject obj = new JSONObject(zanData);
					String code = obj.getString("code");
					if ("00".equals(code)) {
						Message.obtain(mHandler, ZAN_SUCCESS, circleId)
						.sendToTarget();
					} else {
						Message.obtain(mHandler, ZAN_FAILED)
						.sendToTarget();
					}
				} catch (Exception e) {
					Message.obtain(mHandler, ZAN_FAILED)
					.sendToTarget();
				}
				
			}
		}).start();
	}

	/**
	 * Created during activity construction on the main thread, so every message it handles runs
	 * there and may touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_SUCCESS:
				dismissProgress();
				ll_reply.setVisibility(View.INVISIBLE);
				Toast.makeText(MyFriendCircelActivity.this, "发布成功！",
						Toast.LENGTH_SHORT).show();
				hideSoftInputFromWindow(MyFriendCircelActivity.this,
						et_reply);
				// The new reply is attached under the post whose id equals the reply's circleId.
				adapter.addReply(sendCircle);
				break;
			case SEND_FAILED:
				dismissProgress();
				ll_reply.setVisibility(View.INVISIBLE);
				Toast.makeText(MyFriendCircelActivity.this, "发布失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case GET_DATA_SUCCESS:
				dismissProgress();
				List<FriendCircle> friendCircles = (List<FriendCircle>) msg.obj;
				// Page 1 replaces the rows and later pages append. An empty later page means there
				// is no more data, so the counter steps back and the next pull-up asks for the
				// same page again.
				if(currPage==1){
					adapter.resetData(friendCircles);
				}else{
					if(friendCircles.size()==0){
						currPage--;
					}else{
						adapter.addData(friendCircles);
					}
				}
				// Ends the pull header or footer animation; the failure case below does the same.
				lv_friend_circle.onRefreshComplete();
				break;
			case GET_DATA_FAILED:
				dismissProgress();
				// A failure on page 1 keeps the counter at 1; on any later page it undoes the
				// increment made by pull-up.
				if(currPage!=1){
					currPage--;
				}
				lv_friend_circle.onRefreshComplete();
				break;
			case DELETE_SUCCESS:
				dismissProgress();
				Toast.makeText(MyFriendCircelActivity.this, "删除成功！",
						Toast.LENGTH_SHORT).show();
				String id = (String) msg.obj;
				adapter.removeItem(id);
				break;
			case DELETE_FAILED:
				dismissProgress();
				Toast.makeText(MyFriendCircelActivity.this, "删除失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case RESET_POSITION:
				resetEditPosition();
				break;
			case ZAN_FAILED:
				dismissProgress();
				Toast.makeText(MyFriendCircelActivity.this, "点赞失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case ZAN_SUCCESS:
				dismissProgress();
				// msg.obj is the String id passed by zan.
				String circleId = msg.obj.toString();
				adapter.refreshZan(circleId);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Holds its own copy of the rows. resetData, addData, removeItem, refreshZan and addReply
	 * change that copy and then notify the list.
	 */
	private class FriendCircleAdapter extends BaseAdapter {
		private List<FriendCircle> data = new ArrayList<FriendCircle>();

		public void resetData(List<FriendCircle> data) {
			if (data != null) {
				this.data.clear();
				this.data.addAll(data);
				notifyDataSetChanged();
			}
		}

		/**
		 * Removes only the first post whose id matches. The break is required because removing
		 * during a for-each and then continuing to iterate throws ConcurrentModificationException.
		 * When nothing matches, the list is unchanged but is still refreshed.
		 */
		public void removeItem(String id) {
			for (FriendCircle fc : data) {
				if (fc.getId().equals(id)) {
					data.remove(fc);
					break;
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Like state and count are stored as strings. "false" becomes "true" with count plus one,
		 * and any other value becomes "false" with count minus one; e.g. "false" and "4" become
		 * "true" and "5".
		 */
		public void refreshZan(String circleId) {
			for (FriendCircle fc : data) {
				if(!fc.getId().equals(circleId)){
					continue;
				}
				String isZan = fc.getIsZan();
				if("false".equals(isZan)){
					fc.setIsZan("true");
					int zanCount = Integer.parseInt(fc.getZanCount());
					fc.setZanCount(Integer.toString(++zanCount));
				}else{
					fc.setIsZan("false");
					int zanCount = Integer.parseInt(fc.getZanCount());
					fc.setZanCount(Integer.toString(--zanCount));
				}
				break;
			}
			notifyDataSetChanged();
		}
		
		/**
		 * A null reply list is replaced with a new one and stored back on the post. When no post
		 * matches the reply's circleId, nothing changes and nothing is refreshed.
		 */
		public void addReply(FriendCircle reply) {
			if (data != null) {
				for (FriendCircle circle : data) {
					if (circle.getId().equals(reply.getCircleId())) {
						List<FriendCircle> fc = circle.getFriendCircles();
						if (fc == null) {
							fc = new ArrayList<FriendCircle>();
						}
						fc.add(reply);
						circle.setFriendCircles(fc);
						notifyDataSetChanged();
						break;
					}
				}
			}
		}

		public void addData(List<FriendCircle> data) {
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
		public FriendCircle getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FriendCircle item = getItem(position);
			ViewHolder viewHolder;
			// A new row is inflated only when no recycled view is offered; its child views are
			// looked up once and cached in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						MyFriendCircelActivity.this).inflate(
						R.layout.items_friend_circle, null);
				viewHolder = new ViewHolder();
				viewHolder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_head);
				viewHolder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				viewHolder.iv_img = (ImageView) convertView
						.findViewById(R.id.iv_img);
				viewHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				viewHolder.tv_delete = (TextView) convertView
						.findViewById(R.id.tv_delete);
				viewHolder.iv_reply = (ImageView) convertView
						.findViewById(R.id.iv_reply);
				viewHolder.ll_reply = (LinearLayout) convertView
						.findViewById(R.id.ll_reply);
				viewHolder.ll_zan = (LinearLayout) convertView
						.findViewById(R.id.ll_zan);
				viewHolder.iv_zan = (ImageView) convertView.findViewById(R.id.iv_zan);
				viewHolder.tv_zan = (TextView) convertView.findViewById(R.id.tv_zan);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// An empty name is shown as a fixed label followed by the uid.
			viewHolder.tv_name.setText(TextUtils.isEmpty(item.getName())?"测试用户"+item.getUid():item.getName());
			viewHolder.tv_time.setText(item.getCreatetime());
			viewHolder.tv_content.setText(item.getContent());
			String uid = PreferenceManager.getDefaultSharedPreferences(
					MyFriendCircelActivity.this).getString("id", "");
			// Delete is visible only on posts whose uid equals the stored id. Both branches set
			// visibility because recycled rows keep whatever state they had before.
			if (item.getUid().equals(uid)) {
				viewHolder.tv_delete.setVisibility(View.VISIBLE);
			} else {
				viewHolder.tv_delete.setVisibility(View.GONE);
			}
			// Image paths are appended to the storage base address. The avatar uses the userhead
			// drawable both while loading and on error.
			Picasso.with(MyFriendCircelActivity.this)
					.load("http://app.backend.example:8080/storage/"
							+ item.getImgurl()).into(viewHolder.iv_img, null);
			Picasso.with(MyFriendCircelActivity.this)
					.load("http://app.backend.example:8080/storage/"
							+ item.getUserImgurl())
					.placeholder(R.drawable.userhead)
					.error(R.drawable.userhead).into(viewHolder.iv_head, null);
			viewHolder.tv_zan.setText(item.getZanCount());
			// Only an isZan of exactly "false" gets the normal style; every other value gets the
			// liked colour and icon.
			if("false".equals(item.getIsZan())){
				viewHolder.tv_zan.setTextColor(getResources().getColor(R.color.text_content));
				viewHolder.iv_zan.setImageResource(R.drawable.icon_zan);
			}else{
				viewHolder.tv_zan.setTextColor(getResources().getColor(R.color.text_amount));
				viewHolder.iv_zan.setImageResource(R.drawable.icon_zan_disable);
			}
			// Listeners are set again on each bind so they capture the item now shown, not the one
			// the recycled row first held.
			viewHolder.ll_zan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String uid = PreferenceManager.getDefaultSharedPreferences(
							MyFriendCircelActivity.this).getString(
							"id", "");
					circleId = item.getId();
					zan(uid, circleId);
				}
			});
			viewHolder.iv_reply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Replying from the post's own icon makes the post both the reply target and
					// the owning circle, and clears any hint left by an earlier reply-to-reply.
					replyId = item.getId();
					replyUid = item.getUid();
					circleId = item.getId();
					ll_reply.setVisibility(View.VISIBLE);
					showSoftInputFromWindow(MyFriendCircelActivity.this,
							et_reply);
					et_reply.setHint("");
					et_reply.setText("");
					resetEditPosition();
				}
			});
			viewHolder.tv_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MessageDialog
							.build(MyFriendCircelActivity.this)
							.setTitle("提示")
							.setContent("确定删除吗？")
							.setCancel("取消", null)
							.setConfirm("确定",
									new MessageDialog.OnConfirmLister() {

										@Override
										public void onConfirm() {
											deleteCircle(item.getId());
										}
									}).show();
				}
			});
			// removeAllViews clears reply lines left over from the item the recycled row showed
			// before.
			final List<FriendCircle> friendCircles = item.getFriendCircles();
			if (friendCircles == null||friendCircles.size()==0) {
				viewHolder.ll_reply.setVisibility(View.GONE);
			} else {
				viewHolder.ll_reply.setVisibility(View.VISIBLE);
				viewHolder.ll_reply.removeAllViews();
				for (final FriendCircle circle : friendCircles) {
					TextView tv = createTextView();
					// Names and content are HTML-escaped before the font tags wrap them, so
					// Html.fromHtml shows user text as written while the names appear in colour.
					String html = "<font color='#7DC533'>"
							+ TextUtils.htmlEncode(TextUtils.isEmpty(circle.getName())?"测试用户"+circle.getUid():circle.getName())
							+ "</font>回复<font color='#7DC533'>"+ TextUtils.htmlEncode(TextUtils.isEmpty(circle.getReplyName())?"测试用户"+circle.getReplyuid():circle.getReplyName())
							+ "</font>:"
							+ TextUtils.htmlEncode(String.valueOf(circle.getContent()));
					tv.setText(Html.fromHtml(html));
					viewHolder.ll_reply.addView(tv);
					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Replying to a reply targets that reply and its author, while
							// circleId stays on the parent post so addReply files the result under
							// the same post.
							replyId = circle.getId();
							replyUid = circle.getUid();
							circleId = circle.getCircleId();
							ll_reply.setVisibility(View.VISIBLE);
							et_reply.setHint("回复" + circle.getName() + ":");
							et_reply.setText("");
							showSoftInputFromWindow(MyFriendCircelActivity.this,
									et_reply);
							resetEditPosition();
						}
					});
				}
			}
			return convertView;
		}

		private class ViewHolder {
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

		/**
		 * Builds one reply line with 14dp text and 5dp padding on each side, converted to pixels
		 * by DeviceUtil.dp2px.
		 */
		private TextView createTextView() {
			TextView tv = new TextView(MyFriendCircelActivity.this);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tv.setPadding(DeviceUtil.dp2px(MyFriendCircelActivity.this, 5),
					DeviceUtil.dp2px(MyFriendCircelActivity.this, 5),
					DeviceUtil.dp2px(MyFriendCircelActivity.this, 5),
					DeviceUtil.dp2px(MyFriendCircelActivity.this, 5));
			tv.setTextColor(getResources().getColor(R.color.text_black));
			return tv;
		}
	}

	/**
	 * The EditText is made focusable and given focus before showSoftInput, which opens the
	 * keyboard for the focused view.
	 */
	public void showSoftInputFromWindow(Activity activity, EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	/**
	 * Closes the keyboard for the window that holds editText, using that view's window token.
	 */
	public void hideSoftInputFromWindow(Activity activity, EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
