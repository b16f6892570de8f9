/*
 * Bridges a WebView page to the app: JavaScript calls these methods to store login values in
 * preferences, move between activities, read device details, and check for, download and install
 * an app update. Login data passes through the preference keys "usename", "password", "cid" and
 * "nickname", which later calls read back along with "clientid". Download progress, the
 * notification builder and the flags isPause, isCustom and indeterminate are shared between the
 * download callbacks, the notification helpers and DownloadThread. initNotify must run before a
 * download reports progress, because mBuilder is null until then. Errors are queued and shown as
 * toasts by a delayed runnable.
 */
package com.tortemex.hospital.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.R;
import com.tortemex.hospital.common.GetFocus4Edit;
import com.tortemex.hospital.common.LoginActivity;
import com.tortemex.hospital.constant.ConstantHospital;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.ui.activity.HomeActivity;
import com.tortemex.sdk.action.ActionCommon;
import com.tortemex.sdk.util.MULog;
import com.tortemex.sdk.widget.MU_Toast;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class MYJavascriptInterface {
	private static final int DOWN_UPDATE = 1;
	/**
	 * Message code that mHandler answers by starting installApk.
	 */
	private static final int DOWN_OVER = 2;
	private static final String savePath = ConstantHospital.FILE_PATH;
	/**
	 * The download writes to this path and installApk reads from it, so both always point at the
	 * same file.
	 */
	private static final String saveFileName = savePath + "QY.apk";
	private Context context;
	private WebView wv;
	DownloadThread downloadThread;
	 /**
	  * While true, progress reports neither update progress nor refresh the notification.
	  */
	 public boolean isPause = false;
	   int progress = 0;
		/**
		 * When true, the standard notification gets its "downloading" title but no progress bar.
		 */
		public Boolean indeterminate = false;
		/**
		 * Null until initNotify runs. Before that, progress and completion callbacks throw here,
		 * and the catch blocks report the error through ShowErrInfo.
		 */
		NotificationCompat.Builder mBuilder;
		 /**
		  * Every notify call uses this one id, so each update replaces the previous notification
		  * instead of adding a new one.
		  */
		 int notifyId = 102;  
		 /**
		  * Chooses the RemoteViews layout in showCustomProgressNotify over the builder's standard
		  * progress notification.
		  */
		 public boolean isCustom = false;
		private BaseActivity _activity;
		private HttpHandler httpHandler;

	/**
	 * Leaves wv null, so goBakPage works only on instances built with the three-argument
	 * constructor.
	 */
	public MYJavascriptInterface(Context context,BaseActivity activity) {
		this.context = context;
		_activity = activity;
	}



	public MYJavascriptInterface(Context context,BaseActivity activity, WebView wv) {
		this.context = context;
		_activity = activity;
		this.wv = wv;
	}
	
	/**
	 * Created along with the instance, so it runs on the Looper of the thread that constructed
	 * this object. It handles only DOWN_OVER and ignores every other code.
	 */
	private Handler mHandler = new Handler(){
	        public void handleMessage(Message msg){
	                switch(msg.what){
	                case DOWN_OVER:
	                       installApk();
	                       break;
	                }
	        }
	};
	  protected Handler errorHandler = new Handler();
	/**
	 * Queues the message and schedules a drain 100 ms later. Several calls made before the drain
	 * runs are all shown by that one run, and later runs find the queue empty. Any exception here
	 * is swallowed, so reporting an error never throws.
	 */
	protected void ShowErrInfo(String strerrinfo){
		try {
			_queueerrinfo.offer(strerrinfo);
			errorHandler.postDelayed(runnable_ShowErrinfo, 100);
		} catch (Exception e) {
		}
	}
	
	protected Queue<String> _queueerrinfo = new LinkedList<String>();
	protected Runnable runnable_ShowErrinfo = new Runnable() {
		@Override
		public void run() {
			try {
				// Polls until the queue is empty, showing one long toast per message.
				String errinfo = _queueerrinfo.poll();
				while(errinfo!=null){
					Toast.makeText(context, errinfo, Toast.LENGTH_LONG).show();
					errinfo = _queueerrinfo.poll();
				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Reads the stored values, using "-1" for any that are missing, and returns them as a
	 * single-quoted object string. With nothing stored it returns
	 * {'userName':'-1','password':'-1','cid':'-1'}. It also posts a jump to HomeActivity. If
	 * anything throws, it reports the error and returns "".
	 */
	@JavascriptInterface
	public String jsCallWebView() {
	String json = "";
	try {
		final String cid = ActionCommon.readPreference(context, "cid", "-1");
		final String userName = ActionCommon.readPreference(context,
				"usename", "-1");
		String password = ActionCommon.readPreference(context,
				"password", "-1");
		 json = "{'userName':'"+userName+"','password':'"+password+"','cid':'" + cid
				+ "'}";
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				System.out.println("000000000");
				GetFocus4Edit.jump2Act(context, HomeActivity.class);
			}
		});
	} catch (Exception ex) {
		ShowErrInfo("jsCallWebView.error:" + ex.getMessage());
		json = "";
	}
		return json;
	}

	/**
	 * Preferences are written inside the posted runnable, before the jump, so HomeActivity starts
	 * with the new values already stored. Then the host activity is finished.
	 */
	@JavascriptInterface
	public void jsCallWebView(final String userName,final String pwd,final String CID) {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				ActionCommon.writePreference(context, "usename", userName);
				ActionCommon.writePreference(context, "password", pwd);
				ActionCommon.writePreference(context, "cid", CID);
				System.out.println("000000000");
				GetFocus4Edit.jump2Act(context, HomeActivity.class);
				_activity.finish();
			}
		});
	}

	/**
	 * Stores the same values plus the nickname. Instead of jumping home directly, it calls
	 * registerClientAndGoHome, so HomeActivity opens only after the server accepts the
	 * registration. The inner catch covers errors inside the runnable; the outer catch covers
	 * creating and posting it.
	 */
	@JavascriptInterface
	public void jsCallWebView(final String userName,final String pwd,final String CID ,final String nickName) {
		try {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				try {
				ActionCommon.writePreference(context, "usename", userName);
				ActionCommon.writePreference(context, "password", pwd);
				ActionCommon.writePreference(context, "cid", CID);
				ActionCommon.writePreference(context, "nickname", nickName);
				System.out.println("000000000");
				registerClientAndGoHome();
			} catch (Exception exx) {
				ShowErrInfo("jsCallWebView.mHandler.error:" + exx.getMessage());
			}
			}
		});
	} catch (Exception ex) {
		ShowErrInfo("jsCallWebView.error:" + ex.getMessage());
	}
	}
	
	/**
	 * Opens LoginActivity and finishes the host activity, from a posted runnable.
	 */
	@JavascriptInterface
	public void returnHome() {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(context,
						LoginActivity.class);
				context.startActivity(intent);
				_activity.finish();
			}
		});
	}
	
	/**
	 * Unlike the other setters, it writes cid on the calling thread without posting. It then
	 * registers the client without any navigation.
	 */
	@JavascriptInterface
	public void jsCallWebView2(final String CID) {
		try {
		ActionCommon.writePreference(context, "cid", CID);
		MULog.d("cid", CID);
		registerClient();
	} catch (Exception ex) {
		ShowErrInfo("jsCallWebView2.error:" + ex.getMessage());
	}
	}
	
	/**
	 * Returns a single-quoted object string. Width and height are the current display metrics in
	 * pixels, and OS and BrowserVer are fixed values. Values are concatenated as they are, with no
	 * escaping.
	 */
	@JavascriptInterface
	public String getPlatformInfo() {
	    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    String osVersion = Build.VERSION.RELEASE;
	    String screenWidth = dm.widthPixels + "";
	    String screenHeight = dm.heightPixels + "";
	    String deviceId = telephonyManager.getDeviceId();
	    String deviceType = Build.MODEL;
	    String browserVersion = "chrome";
	    String os = "android";
	    String platformJson = "{'ScreenWidth':'"+screenWidth+"','ScreenHeight':'"+screenHeight+"','OSVer':'"+osVersion+"','DevID':'"+deviceId+"','OS':'"+os+"','DevType':'"+deviceType+"','BrowserVer':'"+browserVersion+"'}";
	    return platformJson;
	}
	 
	 
	
	
	/**
	 * Stores only the nickname, then opens HomeActivity from the host activity and finishes that
	 * activity.
	 */
	@JavascriptInterface
	public void jsCallWebView(final String nickName) {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				ActionCommon.writePreference(context, "nickname", nickName);
				GetFocus4Edit.jump2Act(_activity, HomeActivity.class);
			
				_activity.finish();
			}
		});
	}
	
	/**
	 * Every key read here must be present: getString throws JSONException on a missing key, which
	 * is caught and printed, so no toast or dialog appears. Versions are compared as plain
	 * strings. For example, an installed "1.2" against "1.3" shows the dialog, while "1.3" against
	 * "1.3.0" also counts as different. An empty versionName is treated as current.
	 */
	@JavascriptInterface
	public void updateVersion(String jsonStr) {
		MULog.d("getDataJson", jsonStr);
		try {
			JSONObject versionInfo = new JSONObject(jsonStr.trim());
			final String versionName = versionInfo.getString("versionName");
			final String download_url = versionInfo.getString("download_url");
			// The value is discarded; the call only makes a missing "description" key abort the
			// check.
			versionInfo.getString("description");
			final String isforce = versionInfo.getString("isforce");
			if (versionName.equals("") || versionName.equals(getAppVersion())) {
				
				MU_Toast.showDefaultToast(context, "已经是最新版了");
				
			} else {
				String message = "发现新版本：" + versionName + "  \n\n\n" + "\n" + "是否立即更新？";
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("版本升级").setMessage(message)
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								downLoadApk(download_url);
							}
						})
						.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining closes the host activity only for a forced update,
								// when isforce is exactly "1"; otherwise the dialog just closes.
								if (isforce.equals("1")) {
									_activity.finish();
								}
								
							}
						}).create();
				builder.show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Must be called before downLoadApk, because the download callbacks read mBuilder.
	 * setOngoing(false) lets the user dismiss the notification.
	 */
	public void initNotify() {
		  mBuilder = new NotificationCompat.Builder(context);
		  
	      mBuilder.setWhen(System.currentTimeMillis())
	      .setContentIntent(_activity.getDefaultIntent(0))
	      .setPriority(Notification.PRIORITY_DEFAULT)
	      .setOngoing(false)
	      .setSmallIcon(R.drawable.ic_launcher);
	}
	private void installApk() {  
        File apkfile = new File(saveFileName);  
        if (!apkfile.exists()) {  
                return;  
        }  
        if (!isSignedAsThisApp(apkfile)) {
                return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);  
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),  
                        "application/vnd.android.package-archive");  
        context.startActivity(i);  
	} 
	/**
	 * Returns true only when the archive parses, carries at least one signature, declares this
	 * app's own package name, and its signature array equals the installed app's element by
	 * element in the same order. Any exception gives false.
	 */
	private boolean isSignedAsThisApp(File apkfile) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Resumes into an existing partial file, as the library's resume flag allows, and keeps the
	 * fixed file name. The handle is stored in httpHandler.
	 */
	private void downLoadApk(final String download_url) {
		HttpUtils http = new HttpUtils();
		httpHandler = http.download(download_url, saveFileName,  
				true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。  
				false, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。  
				new RequestCallBack<File>() {  

		@Override  
		public void onStart() {
			
		}  

		@Override  
		public void onLoading(long total, long current, boolean isUploading) {  
		Log.d("百分比",current+"/"+total);  
		try {  
			// Integer percent. For example, 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
			// A total of 0 throws ArithmeticException, which is reported through ShowErrInfo.
			int now_progress= (int) (current*100/total);  
			if(!isPause) {
				progress = now_progress;
				if(!isCustom) {
					mBuilder.setContentTitle("下载中");
					if(!indeterminate) setNotify(progress);
				} else {
						showCustomProgressNotify("下载中");
					}
			}
		} catch (Exception ex) {
			ShowErrInfo("onLoading.error:" + ex.getMessage());
		}
		}  

		@Override  
		public void onSuccess(ResponseInfo<File> responseInfo) {  
			Log.d("downloaded:", responseInfo.result.getPath());  
			try {
			
					 // Queues DOWN_OVER, so installApk runs on mHandler's thread after the
					 // completion notification below has been posted in this callback.
					 Message msg = mHandler.obtainMessage();  
					  msg.what=DOWN_OVER;  
		              mHandler.sendMessage(msg);  
					  if(!isCustom) {
					      // A progress of (0, 0) removes the bar, leaving only the completion
					      // text.
					      mBuilder.setContentText("下载完成").setProgress(0, 0, false);
					      _activity.mNotificationManager.notify(notifyId, mBuilder.build());
				} else {
						showCustomProgressNotify("下载完成");
					}

		
			} catch (Exception ex) {
				ShowErrInfo("onSuccess.error:" + ex.getMessage());
			}
			} 
		
		@Override  
		public void onFailure(HttpException error, String msg) {  
		// A failure is only logged; the notification keeps its last progress.
		Log.d("msg",msg);  
		}  
		});  

}



	/**
	 * The maximum is 100, so progress is a percentage.
	 */
	public void setNotify(int progress) {
		   mBuilder.setProgress(100, progress, false);
		   _activity.mNotificationManager.notify(notifyId, mBuilder.build());
}

	 /**
	  * Builds a fresh layout on each call using the shared progress field. Below 100 it shows the
	  * bar at that value; at 100 or more it hides the bar.
	  */
	 private void showCustomProgressNotify(String status) {
		    RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.view_custom_progress);
		    mRemoteViews.setImageViewResource(R.id.custom_progress_icon,R.drawable.ic_launcher);
		    mRemoteViews.setTextViewText(R.id.tv_custom_progress_title,"Q医");
		    mRemoteViews.setTextViewText(R.id.tv_custom_progress_status,status);
		    if(progress<100) {
		      mRemoteViews.setProgressBar(R.id.custom_progressbar, 100,progress,false);
		      mRemoteViews.setViewVisibility(R.id.custom_progressbar, View.VISIBLE);
		    } else {
		    	  mRemoteViews.setProgressBar(R.id.custom_progressbar, 0,0,false);
		    	mRemoteViews.setViewVisibility(R.id.custom_progressbar, View.GONE);
		    }
		    mBuilder.setContent(mRemoteViews)
		        .setContentIntent(_activity.getDefaultIntent(0))
		        .setTicker("Q医更新");
		    Notification notification = mBuilder.build();
		    notification.contentView = mRemoteViews;
		    _activity.mNotificationManager.notify(notifyId, notification);
		}
	
	/**
	 * Starts HomeActivity without clearing flags and finishes the host activity.
	 */
	@JavascriptInterface
	public void gotoHome() {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(context,
						HomeActivity.class);
				context.startActivity(intent);
				_activity.finish();
			}
		});
	}
	
	/**
	 * Posted to the WebView, so canGoBack and goBack run on the view's thread. When there is no
	 * page history, the host activity is finished instead.
	 */
	@JavascriptInterface
	public void goBakPage() {
		wv.post(new Runnable() {
			@Override
			public void run() {
				if(wv.canGoBack()) {
					wv.goBack();
				} else {
					_activity.finish();
				}
			}
		});
	}
	
	/**
	 * Fakes progress without network I/O. It steps through 0, 10, … 100, eleven steps of one
	 * second each, and while paused it keeps sleeping without advancing. Setting downloadThread to
	 * null ends the loop early and skips the completion notification.
	 */
	class DownloadThread extends Thread {
		@Override
		public void run() {
			int now_progress = 0;
			while (now_progress<=100&&downloadThread!=null) {

					
					if(!isPause) {
						progress = now_progress;
						if(!isCustom) {
							mBuilder.setContentTitle("下载中");
							if(!indeterminate) setNotify(progress);
						} else   {
							showCustomProgressNotify("下载中");
						}
						now_progress += 10;
					}
					try {
						Thread.sleep(1000); // 模拟下载速度
					} catch (InterruptedException e) {}
			}
			
			if(downloadThread!=null)  {
				if(!isCustom) {
				     mBuilder.setContentText("下载完成").setProgress(0, 0, false);
				     _activity.mNotificationManager.notify(notifyId, mBuilder.build());
				} else {
					showCustomProgressNotify("下载完成");
				}
	       }
		}
	}
	
	/**
	 * True only when an active network exists and reports itself available.
	 */
	public boolean isNetworkConnected() {
		 ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		        if (mNetworkInfo != null)
		            return mNetworkInfo.isAvailable();
		        return false;
		    
	}
	/**
	 * Posts userId (the stored cid) and clientId to the registration URL. If either is still the
	 * "-1" default, no request is sent and the method does nothing. HomeActivity opens with
	 * CLEAR_TOP only when the reply's "result" equals "00000000". Any other reply, a parse error
	 * or a failure only logs.
	 */
	private void registerClientAndGoHome() {
		try {
		HttpUtils http = new HttpUtils();
		String PATH = ConstantUrl.BASE + ConstantUrl.GETUICLIENT;
		String userID = ActionCommon.readPreference(context, "cid", "-1");
		String client_id = ActionCommon.readPreference(context,
				"clientid", "-1");
		
		RequestParams params = new RequestParams(); 
		params.addBodyParameter("userId", userID);
		params.addBodyParameter("clientId", client_id);
		MULog.d("client_iddddddddddd", client_id);
		if (client_id.equals("-1") || userID.equals("-1")) { 
			 
		} else {
			http.send(HttpRequest.HttpMethod.POST, PATH, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							MULog.d("actLogin", "个推请求服务器失败，请重试！");

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							MULog.d("actLogin", "个推请求服务器成功");
							String result = responseInfo.result;

							JSONObject jsondata;
							try {
								jsondata = new JSONObject(result);

								String isSuccess = jsondata
										.getString("result");
								
								if (isSuccess.equals("00000000")) {
									Handler mHandler = new Handler();
									mHandler.post(new Runnable() {
										public void run() {
											try {
											Intent intent = new Intent(context,
													HomeActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											context.startActivity(intent);
										} catch (Exception exx) {
											ShowErrInfo("loadData.mHandler.error:" + exx.getMessage());
										}
										}
									});
								
								} 
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
			}
		
		} catch (Exception ex) {
			ShowErrInfo("loadData.error:" + ex.getMessage());
		}
	}
	
	/**
	 * Sends the same request as registerClientAndGoHome, with the same "-1" guard. It reads
	 * "result" only so a malformed reply is printed, and takes no further action.
	 */
	private void registerClient() {
		try {
		HttpUtils http = new HttpUtils();
		String PATH = ConstantUrl.BASE + ConstantUrl.GETUICLIENT;
		String userID = ActionCommon.readPreference(context, "cid", "-1");
		String client_id = ActionCommon.readPreference(context,
				"clientid", "-1");
		
		RequestParams params = new RequestParams(); 
		params.addBodyParameter("userId", userID);
		params.addBodyParameter("clientId", client_id);
		MULog.d("client_iddddddddddd", client_id);
		if (client_id.equals("-1") || userID.equals("-1")) { 
			 
		} else {
			http.send(HttpRequest.HttpMethod.POST, PATH, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							MULog.d("actLogin", "个推请求服务器失败，请重试！");

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							MULog.d("actLogin", "个推请求服务器成功");
							String result = responseInfo.result;

							JSONObject jsondata;
							try {
								jsondata = new JSONObject(result);

								jsondata.getString("result");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
			}
		
		} catch (Exception ex) {
			ShowErrInfo("loadData.error:" + ex.getMessage());
		}
	}
	
	/**
	 * Falls back to "1.0" when the version name is empty or the lookup throws. In that case
	 * updateVersion treats a server version of "1.0" as current.
	 */
	public String getAppVersion() {
		String versionName = "1.0";
		try {
			PackageManager pm = _activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(_activity.getPackageName(), 0);
			if (pi.versionName != null && pi.versionName.length() > 0) {
				versionName = pi.versionName;
			} else {
				versionName = "1.0";
			}
		} catch (Exception e) {

		}
		return versionName;
		
	}
}
