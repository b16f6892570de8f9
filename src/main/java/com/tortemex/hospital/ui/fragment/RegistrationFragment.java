/*
 * Shows seven picture cards in a FancyCoverFlow carousel. Tapping a card opens HomeWebViewActivity
 * with a "pageName" extra chosen from ConstantUrl by the card's position. onStart sets card
 * spacing from the exact screen width in pixels, and setMenuVisibility shows the fragment's view
 * only while it is the current page.
 */
package com.tortemex.hospital.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.tortemex.hospital.R;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.ui.activity.HomeWebViewActivity;
import com.tortemex.sdk.action.ActionCommon;
import com.tortemex.sdk.util.MULog;

public class RegistrationFragment extends Fragment {

	/**
	 * Static, so every instance of this fragment shares it and it keeps the last page chosen. A
	 * position with no case reuses the earlier value.
	 */
	private static String pageName;
	private FancyCoverFlow fancyCoverFlow;
	private String CID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CID = ActionCommon.readPreference(getActivity(), "cid", "-1");
		View view = inflater.inflate(R.layout.fragment_registration, null);
		MULog.d("wowosxiaozuo111111111", "我是小中");
		fancyCoverFlow = (FancyCoverFlow) view.findViewById(R.id.fancyCoverFlow);
		fancyCoverFlow.setAdapter(new ViewGroupExampleAdapter());
		// Starts with the second card (index 1) selected.
		fancyCoverFlow.setSelection(1,true);
		fancyCoverFlow
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						// Positions follow the images array: index 0, jy_01, maps to MINGYI, and
						// index 6, jy_07, maps to QGAUHAO. The switch and the array must change
						// together.
						switch (position) {
						case 0:
							pageName = ConstantUrl.MINGYI;
							break;
						case 1:
							pageName = ConstantUrl.DANGRI;
							break;
						case 2:
							pageName = ConstantUrl.YUYUEGUAHAO;
							break;
						case 3:
							pageName = ConstantUrl.MENTE;
							break;
						case 4:
							pageName = ConstantUrl.HUAKA;
							break;
						case 5:
							pageName = ConstantUrl.PAIDUI;
							break;
						case 6:
							pageName = ConstantUrl.QGAUHAO;
							break;
						}
						Intent intent = new Intent(getActivity(),HomeWebViewActivity.class);
						intent.putExtra("pageName", pageName);
						startActivity(intent);
					}
				});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		MULog.d("widthhhhhhhh11111", Integer.toString(widthPixels));
		// Only these exact widths get tuned spacing; any other width falls to 0. Negative spacing
		// makes neighbouring cards overlap, for example -100 at 540 px.
		if (widthPixels == 480) {
			fancyCoverFlow.setSpacing(-140);
		}else if (widthPixels == 540){
			fancyCoverFlow.setSpacing(-100);
		}else if (widthPixels == 720){
			fancyCoverFlow.setSpacing(-50);
		}else if (widthPixels == 1080){
			fancyCoverFlow.setSpacing(30);
		}else {
			fancyCoverFlow.setSpacing(0);
		}
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// This can be called before the view exists, so the null check avoids a crash. GONE also
		// takes the hidden page out of layout.
		if(this.getView() != null) {
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	private static class ViewGroupExampleAdapter extends FancyCoverFlowAdapter {
		
		private int[] images = {R.drawable.jy_01, R.drawable.jy_02, R.drawable.jy_03, R.drawable.jy_04, R.drawable.jy_05, R.drawable.jy_06, R.drawable.jy_07};

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Integer getItem(int i) {
			return images[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
			CustomViewGroup customViewGroup = null;
			
			// The cast relies on reused views having come from this adapter.
			if (reuseableView != null) {
				customViewGroup = (CustomViewGroup) reuseableView;
			} else {
				customViewGroup = new CustomViewGroup(viewGroup.getContext());
				// 300×600 pixels, set only when a view is first made; reused views keep it.
				customViewGroup
						.setLayoutParams(new FancyCoverFlow.LayoutParams(300, 600));
			}
			customViewGroup.getImageView().setImageResource(getItem(i));

			return customViewGroup;
		}

	}

	private static class CustomViewGroup extends LinearLayout {

		private ImageView imageView;
		

		/**
		 * The image fills the group. CENTER_INSIDE scales a picture down to fit without cropping
		 * and never scales it up.
		 */
		private CustomViewGroup(Context context) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);

			imageView = new ImageView(context);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setAdjustViewBounds(true);
			addView(imageView);
			
		}

		private ImageView getImageView() {
			return imageView;
		}
	}
}
