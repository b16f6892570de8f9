/*
 * Home screen that rotates server news and switches among three fragments from a bottom radio
 * group. The "cid" preference decides the layout. With "-1", the screen shows a login link and a
 * menu that cannot be swiped open and whose icon is hidden. Any other value shows the menu icon
 * and an edge-swipe menu. Each onStart refetches the news. A successful response starts
 * runnable_ShowNewsInfo, which shows one item every 5 seconds and stores its QSID for the detail
 * link until onStop cancels it.
 */
package com.tortemex.hospital.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.R;
import com.tortemex.hospital.common.GetFocus4Edit;
import com.tortemex.hospital.common.LoginActivity;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.received.PushHospitalReceiver;
import com.tortemex.hospital.ui.fragment.CommonDiseaseFragment;
import com.tortemex.hospital.ui.fragment.MenuFragment;
import com.tortemex.hospital.ui.fragment.RegistrationFragment;
import com.tortemex.hospital.ui.fragment.SpecialDiseaseFragment;
import com.tortemex.sdk.action.ActionCommon;
import com.tortemex.sdk.widget.MU_Toast;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class HomeActivity extends BaseActivity {

	// 菜单
	private SlidingMenu slidingMenu;

	// ----------------view-------------------
	@ViewInject(R.id.iv_slidemenu)
	// 滑动切换按键
	private ImageView ivSlideMenu;
	@ViewInject(value = R.id.framlayout)
	private ViewGroup framlayout;// 放置fragment的容器

	@ViewInject(R.id.ll_text)
	private LinearLayout llText;

	@ViewInject(R.id.rg_tabs)
	// 底部菜单组容器
	private RadioGroup rgTabs;
	@ViewInject(R.id.rb_menu1)
	private RadioButton rbMenu1;
	@ViewInject(R.id.rb_menu2)
	private RadioButton rbMenu2;
	@ViewInject(R.id.rb_menu3)
	private RadioButton rbMenu3;
	@ViewInject(R.id.tv_title)
	private TextView tvTitle;
	@ViewInject(R.id.tv_content)
	private TextView tvContent;
	@ViewInject(R.id.tv_home_error)
	private TextView tvError;
	@ViewInject(R.id.tv_login)
	private TextView tvLogin;
	@ViewInject(R.id.imgshowbarcode)
	private ImageView imgshowbarcode; //条形码显示那里
	
	/**
	 * Holds the data array from the last successful response. It is null until then, and while it
	 * is null the news runnable shows nothing.
	 */
	JSONArray _janewsdata; //记录从服务器上得到的新闻
	protected Queue<String> _queueerrinfo = new LinkedList<String>();
	
	/**
	 * 显示错误信息
	 * @param strerrinfo
	 */
	protected void ShowErrInfo(String strerrinfo) {
		try {
			//加入队列
			this._queueerrinfo.offer(strerrinfo);
			// handler is an instance field, so it already exists when this runs. The 100 ms delay
			// lets several messages collect so that one run shows them all.
			this.handler.postDelayed(this.runnable_ShowErrinfo,100);
		} catch (Exception ex) {
		}
	}
	
	// -----------------data-------------------

	/**
	 * 底部按键切换
	 */
	@SuppressWarnings("deprecation")
	FragmentStatePagerAdapter fragmentAdapter = new FragmentStatePagerAdapter(
			getSupportFragmentManager()) {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Position 1 gives CommonDiseaseFragment and position 3 gives SpecialDiseaseFragment.
			// Position 2 and any unlisted position, including 0, give RegistrationFragment.
			switch (position) {
			
			case 1:
				fragment = new CommonDiseaseFragment();
				break;
			case 2:
				fragment = new RegistrationFragment();
				break;
			case 3:
				fragment = new SpecialDiseaseFragment();
				break;
			

			default:
				fragment = new RegistrationFragment();
				break;
			}
			return fragment;
		}
	};

	private String CID;
	private String QSID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Opening the home screen resets the push notification counter to 1 and clears the badge.
		PushHospitalReceiver.clearNotifyID(this);
		try {
			// Must run before any injected view field is used below. Until then those fields are
			// null, and the catch would turn the failure into a toast.
			ViewUtils.inject(this); // 注入view和事件
			tvLogin.setVisibility(View.GONE);
			tvError.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			tvContent.setVisibility(View.VISIBLE);
			llText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the detail page only while news is shown instead of the error text. It
					// also needs a QSID, which runnable_ShowNewsInfo sets from the item it showed
					// last.
					if(tvError.getVisibility()==View.GONE && !"".equals(QSID) && QSID != null){
						Intent intent=new Intent(HomeActivity.this,HomeWebViewActivityDetail.class);
						intent.putExtra("pageName", ConstantUrl.DETAIL);
						intent.putExtra("QSID", QSID);
						HomeActivity.this.startActivity(intent);
					}
					
				}
			});
			// 滑动的菜单
			CID = ActionCommon
					.readPreference(HomeActivity.this, "cid", "-1");
			if (CID.equals("-1")) { // 未登录
				ivSlideMenu
						.setBackgroundResource(R.drawable.home_title);
				// The menu leaves the content visible for the screen width times 0.19999999,
				// truncated by the int cast. For example, a 1080-pixel-wide screen leaves 215
				// pixels.
				slidingMenu = new SlidingMenu(HomeActivity.this);
				slidingMenu.setShadowWidth(30);
				slidingMenu.setMode(SlidingMenu.LEFT);
				// 设置菜单宽度
				slidingMenu.setBehindOffset((int) (GetFocus4Edit
						.getScreenWidth(HomeActivity.this) * 0.19999999f));
				slidingMenu.setFadeEnabled(true);
				slidingMenu.setFadeDegree(0.35f);
				// TOUCHMODE_NONE keeps swipes over the content from opening the menu, and the icon
				// that could toggle it is hidden below.
				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				slidingMenu.attachToActivity(HomeActivity.this,
						SlidingMenu.SLIDING_CONTENT);
				slidingMenu.setMenu(R.layout.menu_frame);
				FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction()
						.replace(R.id.menu_frame, new MenuFragment())
						.commitAllowingStateLoss();
				// Checking the middle tab fires the injected OnCheckedChange, which shows
				// RegistrationFragment. The listener fires only when the checked state actually
				// changes.
				rbMenu2.setChecked(true);
				tvLogin.setVisibility(View.VISIBLE);
				ivSlideMenu.setVisibility(View.GONE);
				tvLogin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GetFocus4Edit.jump2Act(HomeActivity.this,
								LoginActivity.class);
						HomeActivity.this.finish();
					}
				});
			} else {
				tvLogin.setVisibility(View.GONE);
				ivSlideMenu.setVisibility(View.VISIBLE);
				initSlidingMenu(); // 已登录时显示滑动菜单
			}
		} catch (Exception ex) {
			ShowErrInfo("HomeActivity.onCreate.error:" + ex.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Refetches the news on every start, which restarts the rotation that onStop
			// cancelled.
			getData();
			// Login state is read again because it may have changed while the activity was
			// stopped. Neither branch rebuilds slidingMenu; the toggle below uses the menu created
			// in onCreate.
			CID = ActionCommon
					.readPreference(HomeActivity.this, "cid", "-1");
			if (CID.equals("-1")) { // 未登录
				ivSlideMenu
						.setBackgroundResource(R.drawable.home_title);
				rbMenu2.setChecked(true);
				tvLogin.setVisibility(View.VISIBLE);
				tvLogin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GetFocus4Edit.jump2Act(HomeActivity.this,
								LoginActivity.class);
						HomeActivity.this.finish();
					}
				});
			} else {
				tvLogin.setVisibility(View.GONE);
				ivSlideMenu.setVisibility(View.VISIBLE);
				ivSlideMenu.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						slidingMenu.toggle();
					}
				});
			}
			imgshowbarcode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(HomeActivity.this,HomeWebViewActivity.class);
					// The random t parameter, for example "?t=483920.17", makes each barcode URL
					// unique.
					intent.putExtra("pageName", ConstantUrl.GHBHBarCode+"?t="+String.valueOf(Math.random()*1000000));
					HomeActivity.this.startActivity(intent);
					HomeActivity.this.finish();
				}
			});
		} catch (Exception ex) {
			ShowErrInfo("HomeActivity.onStart.error:" + ex.getMessage());
		}
	}

	@Override
	protected void onStop() {
		try {
			// Stops the 5-second rotation while the activity is not visible. Error toasts that are
			// already posted stay posted.
			handler.removeCallbacks(runnable_ShowNewsInfo);	
		} catch (Exception ex) {
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 获取首页新闻数据
	 */
	@SuppressWarnings("deprecation")
	private void getData() {
		String PATH=ConstantUrl.BASE+ConstantUrl.HOME;
		HttpUtils http = new HttpUtils();
		// A repeat of the same GET within 10000 ms may be answered from the xUtils cache instead
		// of the network.
		http.configCurrentHttpCacheExpiry(10000); // 设置缓存过期时间为10秒
		http.send(HttpRequest.HttpMethod.GET, PATH, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				tvTitle.setVisibility(View.GONE);
				tvContent.setVisibility(View.GONE);
				tvError.setText("网络错误，请检查网络");
				tvError.setVisibility(View.VISIBLE);
				close();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result; // 服务器返回的数据
				try {
					// 解析为json
					JSONObject jsonObject = new JSONObject(result);
					String resultcode = jsonObject.getString("result");
					String msg = jsonObject.getString("message");
					// Success is decided by the message text, not the result code. A missing
					// result or message key throws JSONException, which is only logged, so close()
					// is skipped and the views stay as they were.
					if (msg.equals("成功")) {
						_janewsdata = jsonObject.getJSONArray("data");
						newsIndex=0;
						//定时显示新闻
						handler.removeCallbacks(runnable_ShowNewsInfo);
						handler.postDelayed(runnable_ShowNewsInfo,100);					
					}else{
						MU_Toast.showDefaultToast(HomeActivity.this, msg);
						tvTitle.setVisibility(View.GONE);
						tvContent.setVisibility(View.GONE);
						tvError.setText("获取失败");
						tvError.setVisibility(View.VISIBLE);
					}
					close();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Index of the next news item to show. It is reset to 0 for each new data array and wraps to 0
	 * when it reaches the length.
	 */
	int newsIndex =0 ;
	protected Handler handler = new Handler();//声明一个handler
	protected Runnable runnable_ShowNewsInfo = new Runnable() {
		@Override
		public void run() {
			// The repost after this try runs on every pass, even with no data or a failing item,
			// so the chain continues until onStop removes it.
			try {			
				// Example with 3 items: the runs show items 0, 1 and 2, newsIndex becomes 3, and
				// the next run wraps it to 0. An item missing Title, Content or QSID throws before
				// newsIndex++, so the same index is tried again 5 seconds later.
				if( (_janewsdata!=null) && (_janewsdata.length()>0)){
					if(newsIndex>=_janewsdata.length())newsIndex=0; 
					JSONObject newsItem=_janewsdata.getJSONObject(newsIndex); //jsonobject对象
					//显示内容
					String title=newsItem.getString("Title");
					tvTitle.setText(title);
					
					String content=newsItem.getString("Content");
					tvContent.setText(content);
					
					QSID= newsItem.getString("QSID");
					
					newsIndex++;
					
					//页面显示
					tvTitle.setVisibility(View.VISIBLE);
					tvContent.setVisibility(View.VISIBLE);
					tvError.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
			//重复执行
			handler.postDelayed(HomeActivity.this.runnable_ShowNewsInfo,5000);
		}
	};
	
	protected Runnable runnable_ShowErrinfo = new Runnable() {

		@Override
		public void run() {
			try {
				String errinfo=HomeActivity.this._queueerrinfo.poll();
				while(errinfo!=null){
					//显示错误信息
					Toast.makeText(HomeActivity.this, errinfo, Toast.LENGTH_LONG).show();
					errinfo=HomeActivity.this._queueerrinfo.poll();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 添加滑动菜单
	 */
	private void initSlidingMenu() {
		ivSlideMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
		// 配置滑动菜单
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setShadowWidth(30);
		slidingMenu.setMode(SlidingMenu.LEFT);// 从左滑出
		// 设置菜单宽度 边缘空出20%
		slidingMenu.setBehindOffset((int) (GetFocus4Edit
				.getScreenWidth(HomeActivity.this) * 0.19999999f));
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.35f);
		// TOUCHMODE_MARGIN lets a swipe from the screen edge open the menu, unlike the logged-out
		// setup in onCreate.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);// 边缘滑动
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.menu_frame);
		// 实例化
		FragmentManager fm = getSupportFragmentManager();

		// 将菜单fragment放入菜单布局
		fm.beginTransaction().replace(R.id.menu_frame, new MenuFragment())
				.commitAllowingStateLoss();

		rbMenu2.setChecked(true);

	};

	/**
	 * 根据选中的菜单切换fragment
	 * 
	 * @param checkedId
	 */
	@OnRadioGroupCheckedChange(value = R.id.rg_tabs)
	public void OnCheckedChange(RadioGroup group, int checkedId) {
		// Maps the tabs to adapter positions 1, 2 and 3. An unlisted id leaves index at 0, which
		// the adapter also turns into RegistrationFragment.
		int index = 0;
		switch (checkedId) {
		case R.id.rb_menu1:
			index = 1;
			break;
		case R.id.rb_menu3:
			index = 3;
			break;
		case R.id.rb_menu2:
			index = 2;
			break;
		}
		// instantiateItem adds the fragment for that position to framlayout in a pending
		// transaction, and finishUpdate commits it. The primary item is always marked with
		// position 0.
		Fragment fragment = (Fragment) fragmentAdapter.instantiateItem(
				framlayout, index);
		fragmentAdapter.setPrimaryItem(framlayout, 0, fragment);
		fragmentAdapter.finishUpdate(framlayout);
	}
}
