/*
 * Hosts the audio screens: an intent with a pageType extra shows one list fragment in flAudios,
 * and an intent without it shows a tabbed ViewPager whose content depends on the intent's action
 * string. A bottom-player fragment is added at start but kept hidden. The receiver registered in
 * onResume reveals it, for some page types, once the player service broadcasts a playback
 * position. Back presses close the end drawer, then the search box, before the activity finishes.
 */
package main;

import app.adapters.SoundPagerAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import fragments.AudiosListFragment;
import fragments.BottomPlayerFragment;
import fragments.SokhanKetabFragment;

import ir.farahang.sorna.R;

public class mainMF extends FragmentActivity {
    /**
     * Side menu that opens from the end edge when fiSlideMenu is tapped; onBackPressed closes it
     * first.
     */
    private DrawerLayout drawer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_audios);
        // Stays hidden until playerReceiver gets a position broadcast, so the bottom player
        // appears only after playback has started.
        findViewById(R.id.frBottomPlayer).setVisibility(View.GONE);
        // Any exception from this transaction is swallowed, so the rest of the screen is still
        // built.
        try {
            // bottom player
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frBottomPlayer, new BottomPlayerFragment()).commit();
        }
        catch(Exception ex) {
        }

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.EventBg));
        }

        // Either view may be missing from the layout; the tabbed branch below checks both for null
        // before using them.
        TabLayout mSlidingTabLayout = findViewById(R.id.tlSectors);
        ViewPager mViewPager = findViewById(R.id.vpAudios);

        // menu listener
        drawer = findViewById(R.id.drawer_layout);
        findViewById(R.id.fiSlideMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.END);
            }
        });

        //تصمیم گیری نمایش کدام کلاس لود محتویات
        if (getIntent().getStringExtra("pageType") != null) {

            // Single-fragment mode: the flAudios container takes the place of the pager and its
            // tab strip.
            findViewById(R.id.flAudios).setVisibility(View.VISIBLE);
            findViewById(R.id.vpAudios).setVisibility(View.GONE);
            findViewById(R.id.tlSectors).setVisibility(View.GONE);

            // Stays in use when pageType matches no case: a plain AudiosListFragment with an empty
            // argument bundle.
            Fragment audioListFragment = new AudiosListFragment();
            Bundle extras = new Bundle();

            // Each case picks the fragment, its pageType argument and which extra rows show; only
            // yourVoice shows the voice count and send-voice rows.
            switch (getIntent().getStringExtra("pageType")) {
                case "Sheypor":
                    audioListFragment = new AudiosListFragment();
                    extras.putString("pageType", "Sheypor");

                    findViewById(R.id.llVoiceCount).setVisibility(View.GONE);
                    findViewById(R.id.llSendVoice).setVisibility(View.GONE);

                    break;
                case "yourVoice":
                    audioListFragment = new AudiosListFragment();
                    extras.putString("pageType", "yourVoice");

                    findViewById(R.id.llVoiceCount).setVisibility(View.VISIBLE);
                    findViewById(R.id.llSendVoice).setVisibility(View.VISIBLE);

                    break;
                case "sokhanKetab":
                    // Only this case uses SokhanKetabFragment, and it puts nothing in extras, so
                    // that fragment gets an empty bundle and llFullBottom is hidden too.
                    audioListFragment = new SokhanKetabFragment();
                    findViewById(R.id.llVoiceCount).setVisibility(View.GONE);
                    findViewById(R.id.llFullBottom).setVisibility(View.GONE);
                    findViewById(R.id.llSendVoice).setVisibility(View.GONE);
                    findViewById(R.id.flAudios).setVisibility(View.VISIBLE);

                    break;
                case "BaloneKhial":
                    audioListFragment = new AudiosListFragment();
                    extras.putString("pageType", "BaloneKhial");

                    findViewById(R.id.llVoiceCount).setVisibility(View.GONE);
                    findViewById(R.id.llSendVoice).setVisibility(View.GONE);

                    break;
            }

            // setArguments runs before commit so the fragment has its arguments when it is
            // attached. A recreated activity keeps the fragment restored in flAudios.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            audioListFragment.setArguments(extras);
            if (savedInstanceState == null)
                transaction.add(R.id.flAudios, audioListFragment).commit();
        }
        else {
            if(mViewPager != null && mSlidingTabLayout != null) {
                // The action string selects the pager content and the tab mode; none selects the
                // three-tab group.
                String type = getIntent().getAction() == null ? "" : getIntent().getAction();

                findViewById(R.id.flAudios).setVisibility(View.GONE);
                findViewById(R.id.vpAudios).setVisibility(View.VISIBLE);
                findViewById(R.id.tlSectors).setVisibility(View.VISIBLE);

                PagerAdapter adapter = new SoundPagerAdapter(getSupportFragmentManager(), type);
                mViewPager.setAdapter(adapter);
                // Up to four pages on each side stay alive; falgosh lowers this to three and uses
                // fixed tabs, and every other action gets scrollable tabs.
                mViewPager.setOffscreenPageLimit(4);
                if (type.equals("falgosh")) {
                    mViewPager.setOffscreenPageLimit(3);
                    mSlidingTabLayout.setTabMode(TabLayout.MODE_FIXED);
                }
                else
                    mSlidingTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

                // getCount() is one past the last index; ViewPager clamps it to count - 1, so the
                // pager opens on its last page.
                mViewPager.setCurrentItem(adapter.getCount());

                // The listener moves the tab indicator while pages scroll; setupWithViewPager then
                // builds the tabs from the adapter's page titles.
                mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mSlidingTabLayout));
                mSlidingTabLayout.setupWithViewPager(mViewPager);
            }
        }
    }

    /**
     * Each press undoes one layer, in this order: the open drawer, then a visible search box, and
     * only then the activity itself.
     */
    @Override
    public void onBackPressed() {
        // slide menu is open
        if (drawer != null && drawer.isDrawerOpen(Gravity.END))
            drawer.closeDrawer(Gravity.END);
        // if search box is open and pressed back : close search box
        else if (findViewById(R.id.llSearch).getVisibility() == View.VISIBLE) {
            findViewById(R.id.llSearch).setVisibility(View.GONE);
            findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.
                    getColor(getApplicationContext(), R.color.selectedItemBG));
        }
        // finish me
        else
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and removed in onStop; it receives the once-a-second position
        // broadcast that the player service sends while audio plays.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                playerReceiver,
                new IntentFilter("currentPlayerPos(seekBar and time)")
        );
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                playerReceiver
        );
    }

    /**
     * Only ever reveals the bottom player and gives llFullBottom a layout weight of 1.75; nothing
     * here hides them again.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //نمایش یا عدم نمایش پلیر سمت چپ عناصر ناشنیده ی من
            // نمایش | هنگام پخش صدا
            if(getIntent().getStringExtra("pageType") == null || getIntent().getStringExtra("pageType").equals("BaloneKhial") ||  getIntent().getStringExtra("pageType").equals("sokhanKetab")){
                // For the tabbed screen, BaloneKhial and sokhanKetab, the player shows only under
                // the myMusic or falgosh action; e.g. a null pageType with action falgosh shows
                // it, and BaloneKhial with no action does not.
                if (getIntent().getAction() != null && (getIntent().getAction().equals("myMusic") || getIntent().getAction().equals("falgosh"))) {
                    findViewById(R.id.frBottomPlayer).setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.75f);
                    findViewById(R.id.llFullBottom).setLayoutParams(params);
                }
            }
            else {
                // Sheypor, yourVoice and any other pageType always show the player on the first
                // broadcast.
                findViewById(R.id.frBottomPlayer).setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.75f);
                findViewById(R.id.llFullBottom).setLayoutParams(params);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results that carry a data Uri are passed on, to the fragment held in flAudios.
        if(resultCode == Activity.RESULT_OK && data != null && data.getData()!=null)
            getSupportFragmentManager().findFragmentById(R.id.flAudios).onActivityResult(requestCode, resultCode, data);
    }
}
