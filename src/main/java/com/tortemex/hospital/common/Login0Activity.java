/*
 * Entry screen offering login and registration buttons, with a press-back-twice guard before
 * exiting.
 */
package com.tortemex.hospital.common;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.R;
import com.tortemex.sdk.widget.MU_Toast;

public class Login0Activity extends BaseActivity {

	/**按过后退键时间*/
	private long exitTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login0);

	}
	/**
	 * Login replaces this screen with LoginActivity; register opens RegActivity on top of it, so
	 * backing out of registration returns here.
	 */
	public void OCL(View v) {
		switch (v.getId()) {
		case R.id.act_login_btn_login:
			GetFocus4Edit.jump2Act(this, LoginActivity.class);
			this.finish();
			break;
		case R.id.act_login_btn_reg:
			GetFocus4Edit.jump2Act(this, RegActivity.class);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A back press more than 2000 ms after the last one only shows a toast and restarts
			// the window, e.g. presses at 10000 and then 11500 ms exit the process.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				MU_Toast.showDefaultToast(this, "再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
