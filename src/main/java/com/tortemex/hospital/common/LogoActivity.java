/*
 * Shows the splash screen with the app version, checks a server endpoint for a newer release, then
 * either offers to download and install it or moves on to HomeActivity after a delay. onStart runs
 * a thread that issues the GET request; on success the response goes to updateVersion, and on
 * failure gotoMain is called. updateVersion compares the reported versionName with getAppVersion
 * and shows an update dialog when they differ. downLoadApk saves the package to saveFileName while
 * updating a progress notification through mBuilder. On completion it posts DOWN_OVER to mHandler,
 * whose installApk checks the file's signer before launching the installer.
 */
package com.tortemex.hospital.common;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.R;
import com.tortemex.hospital.constant.ConstantHospital;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.received.PushHospitalReceiver;
import com.tortemex.hospital.ui.activity.HomeActivity;
import com.tortemex.sdk.util.MULog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

/**
 * 欢迎页
 */
public class LogoActivity extends BaseActivity {
	@ViewInject(R.id.tvVersion)
	private TextView tvVersion;
	
	/** 用户账号 */
	private String ACCOUNT;
	/** 用户密码 */
	private String PWD;
	private String CID;
	
	private HttpHandler httpHandler; 
	
	protected Handler handler = new Handler();
	protected Queue<String> _queueerrinfo = new LinkedList<String>();

	/**
	 * Queues the text and schedules a drain on handler 100 ms later; one drain shows everything
	 * queued so far, each as a long toast.
	 */
	protected void ShowErrInfo(String strerrinfo) {
		try {
			_queueerrinfo.offer(strerrinfo);
			handler.postDelayed(runnable_ShowErrinfo, 100);
		} catch (Exception ex) {
		}
	}

	protected Runnable runnable_ShowErrinfo = new Runnable() {
		public void run() {
			try {
				String errinfo = _queueerrinfo.poll();
				while (errinfo != null) {
					Toast.makeText(LogoActivity.this, errinfo, Toast.LENGTH_LONG).show();
					errinfo = _queueerrinfo.poll();
				}
			} catch (Exception ex) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_welcome);
		
		//恢复通知
		PushHospitalReceiver.clearNotifyID(this);
		
		ViewUtils.inject(this);

		try {
			// If the package lookup throws, the label keeps its layout text.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvVersion.setText(versionName);
		} catch (Exception e) {
		}

		// 加载数据 UI
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new worker thread starts on every onStart, so returning to the activity repeats the
		// version check.
		try {
			thrmain = new Thread(runnable_getdata);
			thrmain.start();
		} catch (Exception ex) {
			ShowErrInfo("LogoActivity.onStart.error2:" + ex.getMessage());
		}
	}

	protected Thread thrmain;
	private String uploadresult = "";
	protected Runnable runnable_getdata = new Runnable() {
		public void run() {
			try {

				String PATH = ConstantUrl.BASE + ConstantUrl.UPLOAD;

				HttpUtils http = new HttpUtils();
				// Cached responses for this request expire after 10 * 1000 = 10000 ms.
				http.configCurrentHttpCacheExpiry(10 * 1000);
				http.send(HttpRequest.HttpMethod.GET, PATH, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						gotoMain();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						try {
							// The response is stored in a field because the delayed runnable reads
							// it 100 ms later.
							uploadresult = result;
							new Handler().postDelayed(new Runnable() {
								public void run() {

									updateVersion(uploadresult);

								}
							}, 100);

						} catch (Exception e) {
							ShowErrInfo(e.getMessage());
						}
					}
				});

			} catch (Exception e) {
				// A failure to start the request still leads on to the home screen.
				ShowErrInfo(e.getMessage());
				gotoMain();
			}
		}
	};
	
	
	private void initView() {
		initNotify();
	}

	private void Login() {
	}

	/**
	 * Waits 3 seconds on a separate thread, then opens LoginActivity and finishes.
	 */
	private void gotoLogin() {
		Thread x = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					GetFocus4Edit.jump2Act(LogoActivity.this, LoginActivity.class);
					finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		x.start();
	}

	/**
	 * Opens HomeActivity and finishes 3000 ms later, on a handler bound to the calling thread's
	 * looper.
	 */
	private void gotoMain() {
		new Handler().postDelayed(new Runnable() {
			public void run() {

				GetFocus4Edit.jump2Act(LogoActivity.this, HomeActivity.class);
				finish();
			}
		}, 3000);
	}

	@JavascriptInterface
	public void updateVersion(String jsonStr) {
		try {
			MULog.d("getDataJson",jsonStr);
			// Expects a JSON object with the string fields versionName, download_url, description
			// and isforce; a missing field or invalid JSON falls to the catch, which shows the
			// error and goes to the home screen.
			JSONObject versionInfo = new JSONObject(jsonStr.trim());

			String versionName = versionInfo.getString("versionName");
			final String download_url = versionInfo.getString("download_url");
			versionInfo.getString("description");
			final String isforce = versionInfo.getString("isforce");

			String appVersionName = getAppVersion();
			// Only equality is tested: server "1.2" against installed "1.2" goes straight on,
			// while "1.3" or an older "1.1" both open the dialog; an empty server version also
			// goes on.
			if(versionName.equals("")||versionName.equals(appVersionName)){
				//网络无法获取新版本，进入系统
				gotoMain();
			}else{
				String message="发现新版本："+versionName+"  \n\n\n\n是否立即更新？";
				// 弹出活动对话框
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("版本升级").setMessage(message)
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								downLoadApk(download_url);
							}
						}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Declining when isforce is "1" finishes this activity without
								// continuing to the home screen.
								if(isforce.equals("1")){
									finish();
								}else{
									gotoMain();
								}
								
							}
						}).create();
				builder.show();
			}
			
			
		} catch (Exception ex) {
			ShowErrInfo(ex.getMessage());
			gotoMain();
		}
	}

	// 通知部分
	NotificationCompat.Builder mBuilder;

	public void initNotify() {

		mBuilder = new NotificationCompat.Builder(this);
		// The content intent comes from getDefaultIntent(0); every progress update reuses and
		// changes this one builder.
		mBuilder.setWhen(System.currentTimeMillis()).setContentIntent(getDefaultIntent(0))
				.setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(false).setSmallIcon(R.drawable.ic_launcher);

	}

	
    private void installApk() {   
        File apkfile = new File(saveFileName);   
        if (!apkfile.exists()) {   
            return;   
        }
        // A package that fails the signer check is deleted instead of being offered for install.
        if (!hasSameSigner(apkfile)) {
            apkfile.delete();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);   
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");  
        startActivity(i);
    }

    /**
     * Accepts the archive only if it parses, has at least one signature, declares this app's
     * package name, and has a signature array equal in order to the installed one; any exception
     * counts as a mismatch.
     */
    private boolean hasSameSigner(File apkfile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }
	
	  
	private static final int DOWN_UPDATE = 1;   
	private static final int DOWN_OVER = 2;   
	private static final String savePath = ConstantHospital.FILE_PATH; 
	/**
	 * Download target: savePath with QYi.apk appended.
	 */
	private static final String saveFileName = savePath+"QYi.apk";
	/**
	 * Only DOWN_OVER is acted on, by starting the install; other codes are ignored.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			case DOWN_OVER:   
				installApk();   
				break;   
			}  
		};
	};

	/**
	 * 下载新版本
	 */
	private void downLoadApk(String download_url) {
		
		// The version label is reused as the download status line.
		tvVersion.setText("正在下载更新包，请耐心等待...");

		HttpUtils http = new HttpUtils();
		httpHandler = http.download(download_url, saveFileName, true, false,new RequestCallBack<File>() {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				Log.d("百分比",current+"/"+total);
				try{
					// The percentage is current * 100 / total in long arithmetic, e.g. 512 of 2048
					// bytes gives 25; a zero total throws and is reported through ShowErrInfo.
					int now_progress = (int) (current * 100 / total);
					// While isPause is set, progress and the notification stay frozen.
					if(!isPause){
						progress=now_progress;				
						if(!isCustom){//没有使用自定义通知
							mBuilder.setContentTitle("下载中");
							if(!indeterminate){//没有使用不确定状态
								setNotify(progress);
							}
						}else{//自定义提示框
							showCustomProgressNotify("下载中");
						}
					}
				}catch(Exception ex){
					ShowErrInfo("onLoading.error:"+ex.getMessage());
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
					Log.d("downloaded:", responseInfo.result.getPath());
				try{
				// The install is posted to mHandler before the notification switches to its
				// finished state.
				mHandler.sendEmptyMessage(DOWN_OVER);
					if(!isCustom){ //没有使用自定义进度条
						mBuilder.setContentText("下载完成").setProgress(0, 0, false);
						
						mNotificationManager.notify(notifyId, mBuilder.build());
					}else{
						showCustomProgressNotify("下载完成");
					}
				}catch(Exception ex){
					ShowErrInfo("onSuccess.error:"+ex.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.d("msg", msg);
				// A failed download drops the update and continues to the home screen.
				gotoMain();
			}
		});

	}

	//显示进度条
	public boolean isPause = false;
	/**
	 * Setting this to null ends DownloadThread's loop and skips its completion notice.
	 */
	DownloadThread downloadThread;
	int progress=0;
	public Boolean indeterminate = false;
	/**
	 * A fixed id, so each notify call replaces the same notification.
	 */
	int notifyId = 102;
	public boolean isCustom = false;
	
	/**
	 * 显示进度条
	 */
	public void setNotify(int progress){
		// Sets a determinate bar out of 100 and reposts it under notifyId.
		mBuilder.setProgress(100, progress, false);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}
	
	//自定义处理，进度条
	class DownloadThread extends Thread {
		@Override
		public void run() {
			int now_progress = 0;
			// Simulated progress: advances 10 points per second from 0 to 100, eleven updates in
			// all, holding while paused.
			while (now_progress <= 100 && downloadThread != null) {
				if(!isPause){
					progress=now_progress;				
					if(!isCustom){//没有使用自定义通知
						mBuilder.setContentTitle("下载中");
						if(!indeterminate){//没有使用不确定状态
							setNotify(progress);
						}
					}else{//自定义提示框
						showCustomProgressNotify("下载中");
					}				
					now_progress+=10;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}				
			}
			if(downloadThread!=null){
				if(!isCustom){ //没有使用自定义进度条
					mBuilder.setContentText("下载完成").setProgress(0, 0, false);
					mNotificationManager.notify(notifyId, mBuilder.build());
				}else{
					showCustomProgressNotify("下载完成");
				}
			}
		}
	}
	
	/***
	 * 自定义进度条
	 */
	private void showCustomProgressNotify(String status) {	
		RemoteViews mRemoteViews = new RemoteViews(getPackageName(),R.layout.view_custom_progress);
        mRemoteViews.setImageViewResource(R.id.custom_progress_icon, R.drawable.ic_launcher);
        mRemoteViews.setTextViewText(R.id.tv_custom_progress_title, "Q医");
        mRemoteViews.setTextViewText(R.id.tv_custom_progress_status, status);
        // At 100 or more the bar is hidden, e.g. progress 40 shows 40 of 100, while progress 100
        // shows only the status text.
        if (progress < 100) {
            mRemoteViews.setProgressBar(R.id.custom_progressbar, 100, progress, false);
            mRemoteViews.setViewVisibility(R.id.custom_progressbar, View.VISIBLE);
        } else {
        	mRemoteViews.setProgressBar(R.id.custom_progressbar, 0, 0, false);
            mRemoteViews.setViewVisibility(R.id.custom_progressbar, View.GONE);
        }
        mBuilder.setContent(mRemoteViews)
        .setContentIntent(getDefaultIntent(0))
        .setTicker("Q医更新");
		Notification notification = mBuilder.build();
		notification.contentView = mRemoteViews;
		mNotificationManager.notify(notifyId, notification);

	}
	
	
	/**
	 * 获取app版本号
	 */
	public String getAppVersion() {
		// Falls back to "1.0" when the version name is empty or null or the lookup throws, so
		// updateVersion always has a non-null value to compare.
		String versionName = "1.0";
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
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
