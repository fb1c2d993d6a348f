/*
 * Plays a full-screen, transparent tutorial overlay as a chain of animations, and remembers in
 * SharedPreferences whether it should appear again. bind hides every element and fades in the
 * title. Each onAnimationEnd reads animCurrent, the id of the view last animated, to start the
 * next step: subtitle, arrow, then the sweeping finger. On the finger's second repeat the menu
 * slides in, and the popup with the OK button appears after that. The static save, showAgain and
 * clearShowAgain manage a permanent opt-out flag and a once-per-session flag in one preference
 * file.
 */
package br.com.elnoza.integrador.walkthrough;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;

public class WalkMenu extends DialogFragment implements Animation.AnimationListener {

    private static String TAG = "WALK_MENU";
    /**
     * The file name is built when the class loads, so the application context must already be
     * available by then. Adding the app_name_id string keeps each build's flags apart.
     */
    private static String SHARED_CONFIG = "WalkMenu_" + IntegradorApplication.getContext().getString(R.string.app_name_id);
    private static String SHARED_PARAM = "WalkMenuShow";
    private static String SHARED_PARAM_SESSION = "WalkMenuShowSession";

    private TextView walk_title, walk_subtitle;
    private ImageView walk_arrow, walk_finger, walk_menu;
    private LinearLayout walk_popup;
    private CheckBox checkBoxNo;
    private Button btnOk;

    /**
     * animCurrent is the id of the view whose animation step is running. animRepeat counts the
     * finger translation's repeats and is reset when the menu step starts.
     */
    private int animCurrent, animRepeat;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This empty root only backs the dialog until DialogFragment installs the view returned by
        // onCreateView as its content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Set after setContentView so the window fills the screen. The transparent background lets
        // the screen underneath show through the overlay.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_walkmenu, container, false);
        bind(view);
        return view;
    }

    private void bind(View view) {
        walk_title = (TextView) view.findViewById(R.id.walk_title);
        walk_subtitle = (TextView) view.findViewById(R.id.walk_subtitle);
        walk_arrow = (ImageView) view.findViewById(R.id.walk_arrow);
        walk_finger = (ImageView) view.findViewById(R.id.walk_finger);
        walk_menu = (ImageView) view.findViewById(R.id.walk_menu);
        walk_popup = (LinearLayout) view.findViewById(R.id.walk_popup);
        checkBoxNo = (CheckBox) view.findViewById(R.id.checkbox_no);
        btnOk = (Button) view.findViewById(R.id.btn_ok);

        // Every element starts hidden, so each one shows up only when its own step starts.
        walk_title.setVisibility(View.GONE);
        walk_subtitle.setVisibility(View.GONE);
        walk_arrow.setVisibility(View.GONE);
        walk_finger.setVisibility(View.GONE);
        walk_menu.setVisibility(View.GONE);
        walk_popup.setVisibility(View.GONE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox means "don't show again". When it is checked, false is stored under
                // SHARED_PARAM and showAgain returns false from then on.
                save(!checkBoxNo.isChecked(), SHARED_PARAM);
                close();
            }
        });

        fadeIn(walk_title);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Each step only sets a view visible and starts its animation. The id stored in
        // animCurrent then picks the following step when that animation ends.
        switch (animCurrent) {
            case R.id.walk_title:
                fadeIn(walk_subtitle);
                break;

            case R.id.walk_subtitle:
                fadeIn(walk_arrow);
                break;

            case R.id.walk_arrow:
                moveHand(walk_finger);
                break;

            // moveMenu's translation has no listener. This case is reached when the finger
            // translation, still registered here, finishes its last pass after moveMenu has
            // switched animCurrent.
            case R.id.walk_menu:
                walk_popup.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Only the finger translation repeats. With repeatCount 2 this method is called twice, and
        // the second call starts the menu slide.
        if (animCurrent == R.id.walk_finger) {
            animRepeat++;
            if (animRepeat == 2) {
                moveMenu(walk_menu);
            }
        }
    }

    private void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);

        AlphaAnimation ani = new AlphaAnimation(0.0f, 1.0f);
        ani.setDuration(1000);
        ani.setAnimationListener(this);
        view.startAnimation(ani);

        // startAnimation only schedules the animation, and its callbacks arrive on later frames,
        // so setting animCurrent here is still in time.
        animCurrent = view.getId();
    }

    private void moveHand(View view) {
        animCurrent = view.getId();

        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Moves right by 70% of the screen width, computed in integers, e.g. 1080 × 70 / 100 = 756
        // px.
        TranslateAnimation translate = new TranslateAnimation(
                0f,
                getScreen().widthPixels * 70 / 100,
                0f,
                0f);
        // Three passes in all. Only this translation carries the listener, so the alpha's repeats
        // are not counted.
        translate.setRepeatCount(2);
        translate.setAnimationListener(this);

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setRepeatCount(2);

        AnimationSet play = new AnimationSet(getContext(), null);
        play.addAnimation(translate);
        play.addAnimation(alpha);
        // The set's duration is pushed down to both children, so each pass lasts 1000 ms.
        play.setDuration(1000);

        view.setVisibility(View.VISIBLE);
        view.startAnimation(play);
    }

    private void moveMenu(View view) {
        animCurrent = view.getId();
        animRepeat = 0;

        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Starts the view (width − 200) px to the left of its place, e.g. −880 px on a 1080 px
        // screen, and slides it back over 1150 ms.
        TranslateAnimation translate = new TranslateAnimation(
                (getScreen().widthPixels - 200) * -1,
                0f,
                0f,
                0f);
        translate.setDuration(1150);

        view.setVisibility(View.VISIBLE);
        view.startAnimation(translate);
    }

    private DisplayMetrics getScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        // getActivity() is only non-null while the fragment is attached, so this works only during
        // the animation steps on screen.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public void close() {
        this.dismiss();
    }

    /**
     * apply writes asynchronously. Any exception is logged and the flag is simply not saved.
     */
    public static void save(boolean show, String key) {
        try {
            SharedPreferences sharedPreferences = IntegradorApplication.getContext().getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, show);
            editor.apply();

        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Both flags default to true when absent. A true result also stores false for the session
     * flag, so a second call returns false until clearShowAgain runs. Any exception yields false.
     */
    public static boolean showAgain() {
        try {
            SharedPreferences sharedPreferences = IntegradorApplication.getContext().getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE);

            // mostra o walkmenu quando o proprio não informou que não é mais para mostrar
            if (sharedPreferences.getBoolean(SHARED_PARAM, true)) {

                // mostra o walkmenu só uma vez por sessão do app
                if (sharedPreferences.getBoolean(SHARED_PARAM_SESSION, true)) {
                    save(false, SHARED_PARAM_SESSION);
                    return true;
                }
            }
        } catch (Exception e) { }

        return false;
    }

    /**
     * Re-arms the once-per-session flag and leaves the user's permanent opt-out untouched.
     */
    public static void clearShowAgain() {
        save(true, SHARED_PARAM_SESSION);
    }

}
