package com.ixnelin.muse.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixnelin.muse.R;
import com.ixnelin.muse.adapters.IntroScreenViewPagerAdapter;
import com.ixnelin.muse.holders.fragments.IntroRetainedFragment;
import com.ixnelin.muse.models.IntroScreenImageModel;
import com.ixnelin.muse.views.ViewPagerContainer;

import java.util.ArrayList;
import java.util.List;

/**
 *This Activity is covered the 'Walkthrough' Process of new user
 *Here,all views layout element are initialized and updated.
 */
public class IntroActivity extends Activity {
	/**
	 * Tag under which the fragment holding the indicator position is found again after recreation.
	 */
	private static String TAG_INTRO_ACTIVITY ="intro_activity"; 
	private IntroRetainedFragment dataFragment;

	private PagerAdapter introScreenViewPagerAdapter = null;
	private List<IntroScreenImageModel> introScreenImageList = null;
	
	public RadioButton[] pageIndicatorRadioButton = null;
	
	/**
	 * Each fading scroll step lowers alpha while it is above 0.5: 1.0 drops to 0.92, 0.84 and so
	 * on to about 0.44 after 7 steps.
	 */
	private double alphaChannelInterval = 0.08;  // alpha change of the bottom layout per scroll step
	private float prevPositionOffset = 0f;
	/**
	 * -1 means no remembered page; otherwise the value comes from dataFragment.
	 */
	int pageIndicatorCheckedPosition = -1;

	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_introscreen_layout);
		super.onCreate(savedInstanceState);
		checkAndAddRetainedFragment(); 
	}
	
	private void checkAndAddRetainedFragment(){
		 FragmentManager fm = getFragmentManager();
		 // Finding the fragment by tag means the activity was recreated, so its stored position is
		 // read back.
		 dataFragment = (IntroRetainedFragment) fm.findFragmentByTag(TAG_INTRO_ACTIVITY);

		    // create the fragment and data the first time
		    if (dataFragment == null) {
		        // add the fragment
		        dataFragment = new IntroRetainedFragment();
		        fm.beginTransaction().add(dataFragment, TAG_INTRO_ACTIVITY).commit();

		    } else {
		    	//collect instance variables of the fragment, if any
		    	pageIndicatorCheckedPosition = dataFragment.getPageIndicatorCheckedPosition();
		    }
		    // Runs after the position is read, so the pager and indicators open on the remembered
		    // page.
		    initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back ends the walkthrough instead of going to the previous page.
		skipIntro();
	}

	/**
	 * Initialize views.
	 */
	private void initViews() {
		setIntroScreenImageList();
		setPageIndicators();
		initializeListeners();
	}

	/**
	 * Create the page indicators under the ViewPage
	 * so that the user can know how many pages are available
	 */
	private void setPageIndicators(){
		
		final RadioGroup pageIndicatorViewRadioGroup = (RadioGroup) findViewById(R.id.intro_page_indicator_radiogroup);
		// Sized for every page but the loop fills one less; the trailing empty page gets no
		// button, so with 4 pages index 3 stays null.
		pageIndicatorRadioButton = new RadioButton[introScreenImageList.size()];
		final ViewPager pager = ((ViewPagerContainer)findViewById(R.id.introscreen_image_pager_container)).getViewPager();

		pageIndicatorViewRadioGroup.removeAllViews();
		
		for(int iteration = 0; iteration < introScreenImageList.size() - 1; iteration++){

			pageIndicatorRadioButton[iteration] = (RadioButton)LayoutInflater.from(this).inflate(R.layout.introscreen_pager_radiobutton, pageIndicatorViewRadioGroup,false);
			pageIndicatorViewRadioGroup.addView(pageIndicatorRadioButton[iteration]);

			if(iteration == 0)
				pageIndicatorRadioButton[iteration].setChecked(true);
			
			// Copied into a final local so each click listener keeps its own page index.
			final int index = iteration;
			
			pageIndicatorRadioButton[iteration].setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(index);
				}
			});
		}
		
		if(pageIndicatorCheckedPosition >= 0)
			pageIndicatorRadioButton[pageIndicatorCheckedPosition].setChecked(true);
	}
	
	/**
	 * Attach OnPageChangeListener to the ViewPager
	 * Check Intro Screen iteration edge conditions after swipe through actions
	 * and take corresponding actions.
	 */
	private void initializeListeners() {

		((ViewPagerContainer) findViewById(R.id.introscreen_image_pager_container)).getViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				pageIndicatorCheckedPosition = position ;
				
				// Reaching the last, empty page ends the walkthrough; the length check keeps
				// earlier positions inside the button array.
				if (position>=introScreenViewPagerAdapter.getCount() - 1) 
					skipIntro();
				else if(pageIndicatorRadioButton!= null && position < pageIndicatorRadioButton.length)
					pageIndicatorRadioButton[position].setChecked(true);
				
				((LinearLayout)findViewById(R.id.bottom_layout)).setAlpha(1);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
				// Fades only while scrolling from page 2 toward the empty page; a growing offset
				// compared with the previous callback fades out, a shrinking one fades back in.
				if(position >= 2 && positionOffset > 0f ){
					float currentAlphaChannel = ((LinearLayout)findViewById(R.id.bottom_layout)).getAlpha();
					if(prevPositionOffset < positionOffset) {
						if(currentAlphaChannel > 0.5)
							((LinearLayout)findViewById(R.id.bottom_layout)).setAlpha(currentAlphaChannel - (float)alphaChannelInterval);
					}
					else {
						if(currentAlphaChannel < 1)
							((LinearLayout)findViewById(R.id.bottom_layout)).setAlpha((float)alphaChannelInterval + currentAlphaChannel);
					}
				}
				else
					((LinearLayout)findViewById(R.id.bottom_layout)).setAlpha(1);
				
				prevPositionOffset = positionOffset;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Set the walkthrough images list of the slider.
	 */
	private void setIntroScreenImageList() {
		
		final ViewPager pager = ((ViewPagerContainer)findViewById(R.id.introscreen_image_pager_container)).getViewPager(); 
		
		introScreenViewPagerAdapter = new IntroScreenViewPagerAdapter(getApplicationContext(),getIntroScreenImagesList());
		pager.setAdapter(introScreenViewPagerAdapter);
		pager.setOffscreenPageLimit(1);
		// Lets pages draw beyond the pager's bounds.
		pager.setClipChildren(false);
		// Reopens on the remembered page, or the first page when none is stored.
		if(pageIndicatorCheckedPosition != -1)
			pager.setCurrentItem(pageIndicatorCheckedPosition);
		else
			pager.setCurrentItem(0);
	}

	/**
	 * @return List<IntroScreenImageModel> describing the walkthrough pages,
	 * ending with an empty page
	 */
	private List<IntroScreenImageModel> getIntroScreenImagesList() {

		introScreenImageList = new ArrayList<IntroScreenImageModel>();
		
		introScreenImageList.add(getIntroScreenImageModel(0,R.drawable.intro1,getResources().getString(R.string.intro_text_1),getResources().getString(R.string.intro_subtext_1),""));
		introScreenImageList.add(getIntroScreenImageModel(1,R.drawable.intro2,getResources().getString(R.string.intro_text_2),getResources().getString(R.string.intro_subtext_2),""));
		introScreenImageList.add(getIntroScreenImageModel(2,R.drawable.intro3,"","",getResources().getString(R.string.intro_middle_text_3)));
		// Trailing empty page with no drawable (-1) and no text; selecting it finishes the intro.
		introScreenImageList.add(getIntroScreenImageModel(3,-1,null,null,null));

		return introScreenImageList;
	}


	/**
	 * @return IntroScreenImageModel which has a set of images,texts & subtexts
	 * defining a intro screen page.
	 */
	private IntroScreenImageModel getIntroScreenImageModel(int index,int introScreenPageDrawable,String introScreenText, String introScreenSubText,String introScreenMiddleText) {

		IntroScreenImageModel introScreenImageModel = new IntroScreenImageModel();

		introScreenImageModel.setIndex(index);
		introScreenImageModel.setIntroScreenPage(introScreenPageDrawable);
		introScreenImageModel.setIntroScreenText(introScreenText);
		introScreenImageModel.setIntroScreenSubText(introScreenSubText);
		introScreenImageModel.setIntroScreenMiddleText(introScreenMiddleText);

		return introScreenImageModel;
	}

	/**
	 * Invoked when the user reaches the last intro page or presses back.
	 * Ends the walkthrough by finishing the activity.
	 */
	protected void skipIntro() {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// store the data in the fragment
		dataFragment.setPageIndicatorCheckedPosition(pageIndicatorCheckedPosition);
	}
	
}
