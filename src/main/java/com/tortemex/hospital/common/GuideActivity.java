/*
 * Shows a swipeable guide of full-screen images with a row of indicator dots, then moves on to the
 * home or login screen. onCreate reads the "setting" extra into fromSetting, injects the views and
 * calls initView. initView builds one dot per image and hands the images to GuidePagerAdapter. The
 * adapter builds each page according to fromSetting and forwards clicks on a page's login button
 * through OnGuideViewClickListener to startMainActivity. Page changes recolour the dots and show
 * or hide the activity's own button, which goes to HomeActivity instead.
 */
package com.tortemex.hospital.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.R;
import com.tortemex.hospital.ui.activity.HomeActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 引导页
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private final static int INDEX_IMG_NORMAL = R.color.grey;
	private final static int INDEX_IMG_SELECTED = R.color.grey_light;

	/**
	 * True when the activity was opened with the "setting" extra; then startMainActivity only
	 * finishes, and the last page hides its login button.
	 */
	private boolean fromSetting = false;

	@ViewInject(R.id.vp_guide)
	private ViewPager vpGuide;
	@ViewInject(R.id.index_container)
	private LinearLayout indexContainer;
	@ViewInject(R.id.act_login_btn_login)
	private Button button;

	private ImageView[] indexImages;// 轮播图片的指示position容器

	private int[] IMG_RES = new int[] { R.drawable.we_bg };

	private GuidePagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fromSetting = getIntent().getBooleanExtra("setting", false);
		setContentView(R.layout.activity_guide);
		ViewUtils.inject(this);
		initView();

		// This button comes from activity_guide, not from the inflated pages; it opens
		// HomeActivity, while page buttons reach LoginActivity through the adapter listener.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GetFocus4Edit.jump2Act(GuideActivity.this, HomeActivity.class);
				GuideActivity.this.finish();
			}
		});

	}

	private void initView() {

		// One dot per image, so dot i tracks page i.
		indexImages = new ImageView[IMG_RES.length];// 实例化轮播图片的position实例容器

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);// 指示position容器布局参数
		params.leftMargin = 5;// 设置圆点间隙
		params.gravity = Gravity.CENTER;
		for (int i = 0; i < IMG_RES.length; i++) {
			indexImages[i] = new ImageView(this);
			indexContainer.addView(indexImages[i], params);
		}

		// Highlights the first dot to match the page the pager opens on.
		setSelectedIndexImage(0);

		vpGuide.setOnPageChangeListener(this);
		pagerAdapter = new GuidePagerAdapter(this, IMG_RES, fromSetting, new OnGuideViewClickListener() {
			@Override
			public void onGuideViewClick(View view) {
				if (view.getId() == R.id.act_login_btn_login) {
					// 启动主界面
					startMainActivity();
				}
			}
		});
		vpGuide.setAdapter(pagerAdapter);
	}

	/**
	 * Colours every dot grey except the one at position, e.g. position 1 of three dots gives grey,
	 * grey_light, grey; a position outside the range leaves all dots grey.
	 */
	private void setSelectedIndexImage(int position) {
		for (int i = 0; i < indexImages.length; i++) {
			indexImages[i].setBackgroundResource(i == position ? INDEX_IMG_SELECTED : INDEX_IMG_NORMAL);
		}
	}

	/**
	 * 启动主界面
	 */
	private void startMainActivity() {
		// When opened from settings the guide only closes; otherwise LoginActivity is started
		// before closing.
		if (!fromSetting) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int currentPage) {
		setSelectedIndexImage(currentPage);
		// The activity's button appears only while the page at index 3 is selected and is hidden
		// on every other page.
		if (currentPage == 3) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	class GuidePagerAdapter extends PagerAdapter implements View.OnClickListener {

		private Context appContext;
		private int[] IMG_RES;
		private int pageCount;
		private boolean fromSettingFlag;
		private OnGuideViewClickListener listener;

		public GuidePagerAdapter(Context c, int[] imgRes, boolean fromSetting, OnGuideViewClickListener listener) {
			this.appContext = c;
			this.IMG_RES = imgRes;
			this.pageCount = IMG_RES.length;
			this.fromSettingFlag = fromSetting;
			this.listener = listener;
		}

		public void release() {
			listener = null;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		public Object instantiateItem(ViewGroup container, int position) {
			View pager = generatePagerView(position);
			container.addView(pager);
			return pager;
		}

		/**
		 * On a first-run guide every page is the inflated layout with its image and a wired login
		 * button. From settings, every page but the last is a bare ImageView, and the last is the
		 * inflated layout with the button's parent hidden and no image set.
		 */
		private View generatePagerView(int position) {
			View view = null;
			if (!fromSettingFlag) {
				View lastView = LayoutInflater.from(appContext).inflate(R.layout.act_guide_pagerview, null);
				ImageView iv = (ImageView) lastView.findViewById(R.id.iv);
				iv.setBackgroundResource(IMG_RES[position]);
				lastView.findViewById(R.id.act_login_btn_login).setOnClickListener(this);
				view = lastView;
			} else if (position < pageCount - 1) {
				ImageView imgView = new ImageView(appContext);
				imgView.setBackgroundResource(IMG_RES[position]);
				view = imgView;
			} else {
				View lastView = LayoutInflater.from(appContext).inflate(R.layout.act_guide_pagerview, null);
				Button btnLogin = (Button) lastView.findViewById(R.id.act_login_btn_login);
				((View) btnLogin.getParent()).setVisibility(View.GONE);
				view = lastView;
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			// release() clears the listener, so clicks after that are ignored.
			if (listener != null) {
				listener.onGuideViewClick(v);
			}
		}

	}

	interface OnGuideViewClickListener {
		public void onGuideViewClick(View view);
	}
}
