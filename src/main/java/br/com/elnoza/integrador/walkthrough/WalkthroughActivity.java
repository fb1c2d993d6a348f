/*
 * Shows a swipeable series of full-screen tutorial images. The FL_TRANSACIONAL intent extra picks
 * the transactional set of six or the institutional set of four. A FragmentPagerAdapter makes one
 * WalkFragment per image and passes the drawable id in its arguments, and a CirclePageIndicator
 * follows the pager. A close link shows on every page but the last, where a start button replaces
 * it; both finish the activity. On destruction the activity records which walkthrough was seen,
 * which the static haveAccessed methods read back.
 */
package br.com.elnoza.integrador.walkthrough;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.CirclePageIndicator;
import br.com.elnoza.integrador.utils.ActivityBase;

public class WalkthroughActivity extends ActivityBase {

    /**
     * If the extra is absent, the institutional images are used.
     */
    public static String FL_TRANSACIONAL = "TRANSACIONAL";

    /**
     * Both keys live in one preference file named by WalkthroughActivity.class.toString(), that is
     * "class " followed by the qualified class name.
     */
    private static String ACCESSED_INST = "ACCESSED_INST";
    private static String ACCESSED_TRANS = "ACCESSED_TRANS";

    private ViewPager vpWalk;
    private CirclePageIndicator cpiWalk;
    private LinearLayout llClose;
    private Button btComece;

    private boolean transacional;

    private Integer[] imagesInstitucional = new Integer[] {
            R.mipmap.walk_inst_1, R.mipmap.walk_inst_2, R.mipmap.walk_inst_3, R.mipmap.walk_inst_4};

    private Integer[] imagesTransacional = new Integer[] {
            R.mipmap.walk_trans_1, R.mipmap.walk_trans_2, R.mipmap.walk_trans_3, R.mipmap.walk_trans_4,
            R.mipmap.walk_trans_5, R.mipmap.walk_trans_6};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_inst);
        IntegradorApplication.getInstance().setWalkthroughTrans(true);

        // Must be read before the adapter is attached, because getCount and getItem depend on it.
        transacional = getIntent().getBooleanExtra(FL_TRANSACIONAL, false);

        vpWalk = (ViewPager) findViewById(R.id.vpWalk);
        cpiWalk = (CirclePageIndicator) findViewById(R.id.cpiWalk);
        llClose = (LinearLayout) findViewById(R.id.llClose);
        btComece = (Button) findViewById(R.id.btComece);

        vpWalk.setAdapter(new Adapter(getSupportFragmentManager()));
        cpiWalk.setViewPager(vpWalk);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        llClose.setOnClickListener(onClickListener);
        btComece.setOnClickListener(onClickListener);

        vpWalk.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost page on screen, so with four images the close link
                // shows on positions 0–2. The start button replaces it once page 3 is fully in
                // place.
                llClose.setVisibility(position != vpWalk.getAdapter().getCount() - 1 ? View.VISIBLE : View.GONE);
                btComece.setVisibility(position != vpWalk.getAdapter().getCount() - 1 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy also runs when the activity is recreated, as on rotation, so the seen flag is
        // saved then too, not only when the user leaves.
        if (transacional) {
            saveAccessedTrans(this);
        } else {
            saveAccessedInst(this);
        }
    }

    /**
     * Returns false until saveAccessedInst has run once. Unlike haveAccessedTrans, exceptions
     * propagate to the caller.
     */
    public static boolean haveAccessedInst(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(WalkthroughActivity.class.toString(), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(ACCESSED_INST, false);
    }

    public static void saveAccessedInst(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(WalkthroughActivity.class.toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ACCESSED_INST, true);
        editor.apply();
    }

    /**
     * Any exception while reading is treated as "not yet seen".
     */
    public static boolean haveAccessedTrans(Context context) {
        try {
            SharedPreferences sharedPreferences = context
                    .getSharedPreferences(WalkthroughActivity.class.toString(), Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(ACCESSED_TRANS, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void saveAccessedTrans(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(WalkthroughActivity.class.toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ACCESSED_TRANS, true);
        editor.apply();
    }

    /**
     * An inner class, so it reads the activity's transacional flag and image arrays directly.
     * FragmentPagerAdapter calls getItem only for positions whose fragment is not already held by
     * the FragmentManager.
     */
    class Adapter extends FragmentPagerAdapter {

        public Adapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new WalkFragment();
            Bundle bundle = new Bundle();
            // The argument key is WalkFragment.class.toString(), and whatever reads this bundle
            // has to use the same key.
            bundle.putInt(WalkFragment.class.toString(), transacional ?
                    imagesTransacional[position] :
                    imagesInstitucional[position]);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Counts the same array that getItem indexes, so positions stay within 0–5 or 0–3.
            return (transacional ? imagesTransacional : imagesInstitucional).length;
        }
    }
}
