/*
 * Side menu for the signed-in user. On create it shows the saved nickname and posts the saved cid
 * to ConstantUrl.MEDATA, only logging the reply. On every resume it sends a GET for user info; a
 * success reply updates the name label and the "nickname" preference. The four menu rows and the
 * avatar open HomeWebViewActivity pages. The quit label clears WebView cookies, asks the server to
 * drop the session, resets cid to "-1" and restarts HomeActivity.
 */
package com.tortemex.hospital.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.hospital.R;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.ui.activity.HomeActivity;
import com.tortemex.hospital.ui.activity.HomeWebViewActivity;
import com.tortemex.hospital.ui.view.RoundImageView2;
import com.tortemex.sdk.action.ActionCommon;
import com.tortemex.sdk.util.MULog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Calendar;

import org.json.JSONObject;

public class MenuFragment extends Fragment {
	
	@ViewInject(R.id.rl_send_orders)
	private RelativeLayout rlSendOrders;
	@ViewInject(R.id.rl_receive_orders)
	private RelativeLayout rlReceiveOrders;
	@ViewInject(R.id.rl_my_orders)
	private RelativeLayout rlMyOrders;
	@ViewInject(R.id.rl_fund)
	private RelativeLayout rlFund;
	@ViewInject(R.id.tv_quite)
	private TextView tvQuit;
	@ViewInject(R.id.tv_name)
	private TextView tvName;
	@ViewInject(R.id.rv_slide_head)
	private RoundImageView2 rvHead;
	private String pageName;
	private String nickname;
	/**
	 * Set only by the onResume reply, then parsed at once.
	 */
	private String responseString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.test_fragment_menu,null);
		ViewUtils.inject(this,view);
		rlSendOrders.setOnClickListener(new MenuClickListener());
		rlReceiveOrders.setOnClickListener(new MenuClickListener());
		rlMyOrders.setOnClickListener(new MenuClickListener());
		rlFund.setOnClickListener(new MenuClickListener());
		tvQuit.setOnClickListener(new MenuClickListener());
		// Shows "-1" until a nickname has been saved.
		nickname = ActionCommon.readPreference(getActivity(),"nickname","-1");
		MULog.d("nicknameeeee", nickname);
		tvName.setText(nickname);
		getMyData();
		
		
		rvHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),HomeWebViewActivity.class);
				intent.putExtra("pageName", ConstantUrl.MYDATA);
				startActivity(intent);
				// The avatar also closes the host activity, so going back from the profile page
				// does not return to this menu.
				getActivity().finish();
			}
		});
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MULog.d("lalalalalalalalaattach", "laaaaaaaaaaaaonattach");
		// When no user is signed in, cid is "-1" and that value is still sent.
		final String cid = ActionCommon.readPreference(getActivity(), "cid", "-1");
		// The reply may come after the screen has closed, when getActivity() is null.
		final Context context = getActivity().getApplicationContext();
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// The current time in milliseconds is added as "time", so every request address differs.
		// cid is appended directly after ConstantUrl.INFO.
		Calendar cal = Calendar.getInstance();
		long mills = cal.getTimeInMillis();
		http.send(HttpRequest.HttpMethod.GET, ConstantUrl.BASE
				+ ConstantUrl.INFO + cid + "&time=" + mills, params,
				new RequestCallBack<String>() {
					
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, error + ":" + msg, Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						responseString = responseInfo.result;
						MULog.d("lalalalalalalalaattach", responseString);
						try {
							JSONObject jsonObject = new JSONObject(responseString);
							MULog.d("responseString", responseString);
							// A "result" of "0" means failure, and the server's "message" is
							// shown. Any other value is read as success and data.NickName is
							// taken. A missing key or a body that is not JSON throws, and the
							// catch below only prints the stack trace.
							String code = jsonObject.getString("result");
							MULog.d("codeeeeeeeee", code);
							if(code.equals("0")){
								Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
								
							}else{
								String newNickname = jsonObject.getJSONObject("data").getString("NickName");
								tvName.setText(newNickname);
								// Saved so the next onCreateView shows the new name before the
								// network replies.
								ActionCommon.writePreference(context, "nickname", newNickname);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	
	}
	

	private void getMyData() {
		String PATH = ConstantUrl.MEDATA;
		final String CID = ActionCommon.readPreference(getActivity(), "cid", "-1");
		HttpUtils http = new HttpUtils();
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("CID", CID);
		
		// 1000 × 10 = 10 000 ms, so cached replies last ten seconds.
		http.configCurrentHttpCacheExpiry(1000 * 10);
		
		// PATH is ConstantUrl.MEDATA used as it is, with no ConstantUrl.BASE in front, unlike the
		// other requests here.
		http.send(HttpRequest.HttpMethod.POST, PATH, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				MULog.d("个人信息","失败");		
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				MULog.d("个人信息", "成功");
				String result = responseInfo.result;
				MULog.d("result", result);
				MULog.d("CID", CID);
			}
		});
	}

	/**
	 * One class handles all five menu views and picks the action by view id.
	 */
	class MenuClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.rl_send_orders:
				//派单
				Intent intent1 = new Intent(getActivity(),HomeWebViewActivity.class);
				intent1.putExtra("pageName",ConstantUrl.SLIDEMENU_1);
				startActivity(intent1);
				
				break;
			case R.id.rl_receive_orders:
				//接单
				Intent intent2 = new Intent(getActivity(),HomeWebViewActivity.class);
				intent2.putExtra("pageName", ConstantUrl.SLIDEMENU_2);
				startActivity(intent2);
				break;
			case R.id.rl_my_orders:
				//我的订单
				Intent intent3 = new Intent(getActivity(),HomeWebViewActivity.class);
				intent3.putExtra("pageName", ConstantUrl.SLIDEMENU_3);
				startActivity(intent3);
				break;
			case R.id.rl_fund:
				//我的小金库
				Intent intent4 = new Intent(getActivity(),HomeWebViewActivity.class);
				intent4.putExtra("pageName",ConstantUrl.SLIDEMENU_4);
				startActivity(intent4);
				break;
			case R.id.tv_quite:
				//退出登录
				HttpUtils http = new HttpUtils();
				RequestParams params = new RequestParams();
				// CookieSyncManager must exist before CookieManager is used on older Android
				// versions. removeAllCookie clears the WebView cookies for the session.
				CookieSyncManager.createInstance(getActivity());
				CookieManager.getInstance().removeAllCookie();
				String cid = ActionCommon.readPreference(getActivity(),"cid","-1");
				// The reply comes after this activity has finished, when getActivity() is null.
				final Context context = getActivity().getApplicationContext();
				MULog.d("delcidddd,",cid);
				// cid is read into the request before the preference is reset below, so the server
				// is told which session to drop.
				params.addBodyParameter("cid",cid);
				http.send(HttpRequest.HttpMethod.POST, ConstantUrl.BASE + ConstantUrl.DELCOOKIE, params, new RequestCallBack<String>(){

					@Override
					public void onFailure(HttpException exception,
							String msg) {
						MULog.d("onfail",exception.getExceptionCode() + ":" + exception.getMessage());
						Toast.makeText(context,"请求服务器失败",Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						MULog.d("onsuccess", "清除cookie成功");
					}
				});
				// Reset at once, without waiting for the server's reply, so the user is signed out
				// locally even if the request fails.
				ActionCommon.writePreference(getActivity(),"cid","-1");
				Intent intent = new Intent(getActivity(),HomeActivity.class);
				getActivity().finish();
				startActivity(intent);
				break;
			}
		}
	}
	public static final int SET_NEWNICKNAME = 0;
	

}
