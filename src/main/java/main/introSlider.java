/*
 * Runs a four-page intro in a ViewPager with a row of dots and previous/next buttons. The page
 * change listener updates the dots and button labels, and the buttons move the pager. A "justShow"
 * intent extra decides how the intro ends: when true it only closes; when false it stores the
 * "introSlider" flag and opens Splash.
 */
package main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.farahang.sorna.R;

public class introSlider extends AppCompatActivity {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private int[] slideLayouts;
    private Button previousButton, nextButton;
    /**
     * Read from the intent in onCreate before any page change, then unboxed by the listeners.
     */
    private Boolean justShow;


    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // updating the dots and the buttons for the selected page
            updateDots(position);
            // The middle pages show previous and label next as "next". The last page only relabels
            // next, so previous keeps the visibility that the page before it set.
            if (position == 0) {
                previousButton.setVisibility(View.GONE);
            } else {
                if (position == slideLayouts.length - 1) {
                    // last page: the next button ends the intro
                    if (justShow)
                        nextButton.setText(R.string.ok);
                    else
                        nextButton.setText(R.string.enter);
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                    // still pages are left
                    nextButton.setText(R.string.next);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_welcome);
        Intent intent = getIntent();
        justShow = intent.getBooleanExtra("justShow",false);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        previousButton = findViewById(R.id.btn_previews);
        nextButton = findViewById(R.id.btn_next);
        // Must be assigned before updateDots and the adapter run, because both read its length.
        slideLayouts = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide3,
                R.layout.welcome_slide4};
        updateDots(0);
        makeStatusBarTransparent();
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving back fires onPageSelected, which updates the dots and labels for the new
                // page.
                viewPager.setCurrentItem(getRelativeItem(-1));
                if (viewPager.getCurrentItem() == 0) {
                    previousButton.setVisibility(View.GONE);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // past the last page the intro is closed
                int current = getRelativeItem(+1);
                if (current < slideLayouts.length) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    if (justShow)
                        finish();
                    else
                        openMain();
                }
            }
        });
    }

    /**
     * Rebuilds the indicator on every call: it clears the layout, adds one dot TextView per slide
     * in the normal colour, then colours the current page's dot.
     */
    private void updateDots(int currentPage) {
        TextView[] dots = new TextView[slideLayouts.length];
        dotsLayout.removeAllViews();
        for (int ix = 0; ix < dots.length; ix++) {
            dots[ix] = new TextView(this);
            dots[ix].setText(Html.fromHtml("&#8226;"));
            dots[ix].setTextSize(55);
            dots[ix].setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.myMusicTexts));
            dotsLayout.addView(dots[ix]);
        }
        // currentPage must lie between 0 and slideLayouts.length - 1.
        if (dots.length > 0) {
            dots[currentPage].setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appMainColor));
        }
    }

    /**
     * Adds the offset to the current page with no bounds check; callers compare the result against
     * slideLayouts.length.
     */
    private int getRelativeItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * The flag is stored before Splash starts, and finish removes the intro from the back stack.
     */
    private void openMain() {
        new SettingsStore(this).setBoolean("introSlider", true);
        startActivity(new Intent(this, Splash.class));
        finish();
    }

    /**
     * Together with the fullscreen layout flags set in onCreate, this lets slide content draw
     * behind a transparent status bar.
     */
    private void makeStatusBarTransparent() {
        // making notification bar transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }


    /**
     * Supplies one page per layout id: pages are inflated on demand and removed when the pager
     * destroys them.
     */
    public class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public SlidePagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched again on each call.
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(slideLayouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the inflated view itself, so identity is enough to match a
            // page to its view.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
