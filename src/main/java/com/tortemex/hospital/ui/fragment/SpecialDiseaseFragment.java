/*
 * The cover flow adapter and the click listener share one position index: the adapter draws
 * images[position] and the listener sends PAGES[position] as the pageName extra, so both arrays
 * must keep the same length and order. The fragment also hides its root view whenever it is not
 * the tab on show.
 */
package com.tortemex.hospital.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.tortemex.hospital.R;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.ui.activity.HomeWebViewActivity;

/**
 * Shows a cover flow of three special-disease images. Tapping one opens HomeWebViewActivity with
 * the page for that position.
 */
public class SpecialDiseaseFragment extends Fragment {

	/**
	 * One page for each image in ViewGroupExampleAdapter, in the same order.
	 */
	private static final String[] PAGES = { ConstantUrl.TANGNIAOBING, ConstantUrl.GAOXUEYA, ConstantUrl.XINZANGBING };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_special_disease, null);
		FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) view.findViewById(R.id.fancyCoverFlow);
		fancyCoverFlow.setAdapter(new ViewGroupExampleAdapter());
		fancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Intent intent = new Intent(getActivity(), HomeWebViewActivity.class);
				// Position 1, for example, sends GAOXUEYA; a position past the last array entry
				// would throw.
				intent.putExtra("pageName", PAGES[position]);
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Hidden whenever it is not the tab on show.
		if (this.getView() != null) {
			// Reached only while a view exists, since getView is null before onCreateView has run
			// and after the view is destroyed.
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Static, so it holds no reference to the fragment.
	 */
	private static class ViewGroupExampleAdapter extends FancyCoverFlowAdapter {

		/**
		 * Three drawables in the same order as PAGES.
		 */
		private int[] images = { R.drawable.zb_01, R.drawable.zb_02, R.drawable.zb_03 };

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
			// The id is the position itself, so the listener's id argument equals its position.
			return i;
		}

		@Override
		public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
			// reuseableView is null or an ImageView made by this adapter earlier, so the cast
			// holds.
			ImageView imageView = (ImageView) reuseableView;
			if (imageView == null) {
				imageView = new ImageView(viewGroup.getContext());
				// Size and scale are set only on creation; reused views keep them.
				imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(300, 600));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			// Set on every call, since a reused view may still show another position's image.
			imageView.setImageResource(getItem(i));
			return imageView;
		}
	}
}
