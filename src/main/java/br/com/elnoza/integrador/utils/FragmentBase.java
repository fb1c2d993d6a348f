/*
 * Base for app fragments bound to an AppCompatActivity subtype T. onCreate captures the activity
 * and enables the options menu. Every onResume sets the action bar title from the fragment's
 * Screen entry and registers the fragment with MainActivity or TokenActivity. Titles pass through
 * setTitle(String), which applies a custom asset font and then has Util.speak read the bar's title
 * aloud. Subclasses supply getCode and may override onBack.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.inputmethod.InputMethodManager;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.TokenActivity;
import br.com.elnoza.integrador.ui.CustomTypefaceSpan;

public abstract class FragmentBase<T extends AppCompatActivity> extends Fragment implements FragmentCycleLife{

    protected final String TAG = getClass().getSimpleName();
    /**
     * Set in onCreate by an unchecked cast of getActivity(), so it is null before then, and the
     * title methods need onCreate to have run.
     */
    protected T activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (T) getActivity();
    }



    @Override
    public boolean onBack() {
        return true;
    }

    @Override
    public abstract FragmentBase.Screen getCode();

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so returning to this fragment restores its title and
        // speaks it again. The fragment then registers itself with its host activity.
        setTitle();
        if (activity instanceof MainActivity) {
            ((MainActivity) getActivity()).setFragmentBase(this);
        } else if (activity instanceof TokenActivity) {
            ((TokenActivity) getActivity()).setFragmentBase(this);
        }
    }

    /**
     * Resolves the title from this fragment's Screen entry. Like setTitle(int), it checks the
     * action bar first and then routes through setTitle(String).
     */
    public void setTitle(){
        if(activity.getSupportActionBar() != null) {
            setTitle(getResources().getString(getCode().getTitleId()));
        }
    }

    public void setTitle(int idTitle){
        if(activity.getSupportActionBar() != null) {
            setTitle(getResources().getString(idTitle));
        }
    }

    public void setTitle(String text) {

        if(activity.getSupportActionBar() != null) {

            try {
                // The font file name comes from the newjunemedium string resource, under the
                // assets fonts folder. On API 19 and up the title is wrapped in a span that
                // applies the font; below that, plain text is set.
                Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + getContext().getString(R.string.newjunemedium));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SpannableString s = new SpannableString(text);
                    s.setSpan(new CustomTypefaceSpan("", customFont), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    activity.getSupportActionBar().setTitle(s);
                } else {
                    activity.getSupportActionBar().setTitle(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs even if the font step threw. In that case the bar still shows its previous title,
        // and that is what gets spoken.
        readTitle();
    }

    private void readTitle() {

        if(activity.getSupportActionBar() != null) {
            CharSequence text = activity.getSupportActionBar().getTitle();
            if (text != null) {
                Util.speak(text.toString());
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that owns the given token.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Identifies each screen and holds the string resource id of its action bar title. Several
     * screens share one title; for example, all the security key screens use chave_title.
     */
    public enum Screen {

        // Fragments Main menu
        HOME(R.string.app_title),

        ACCOUNTS(R.string.title_access_account),
        ACCOUNT_ACCESS(R.string.title_access_account),
        ACCOUNT_ACCESS_LEGACY(R.string.title_access_account),
        NEW_ACCOUNT(R.string.title_access_account),

        ECONOMY_IN_DAY(R.string.title_economy_in_day),
        ECONOMY_MONTH(R.string.title_economy_in_day),

        FAVORITES(R.string.title_economy_in_day),
        WHO_WE_ARE(R.string.title_economy_in_day),

        SERVICE_NETWORK_SEARCH(R.string.title_service_network),

        MOBILE_SERVICES(R.string.title_mobile_services),
        INDEX(R.string.title_index),
        USEFUL_PHONES(R.string.title_useful_phones),
        TERMS_OF_USE(R.string.title_terms_of_use),
        RECHARGE_IN_MOBILE(R.string.title_recharge_in_mobile),

        SETTINGS(R.string.title_settings),
        SETTINGS_LOGIN_DIGITAL(R.string.title_settings_login_digital),

        // Fragments KeyScreen
        MY_SECURITY_KEYS(R.string.chave_title),
        TOKEN_ATIVACAO(R.string.chave_title),
        CONFIGURAR_PIN(R.string.chave_title),
        SENHA_PIN(R.string.chave_title),
        TOKEN(R.string.chave_title),
        RENOMEAR(R.string.chave_title),
        VALIDACAO_DIGITAL(R.string.chave_title),

        // Fragments EasyPhone
        EASY_PHONE(R.string.title_easy_phone),

        // Fragments Withdrawal
        WITHDRAWAL(R.string.title_withdrawal),
        WITHDRAWALEDIT(R.string.title_withdrawal),

        // Fragments Check
        DEPOSIT_CHECK(R.string.titulo_cheques),

        // Fragment Video Atendimento
        VIDEO_ATENDIMENTO_CHAMADAS(R.string.title_chamadas),

        // Register
        REGISTER_LIST_ACCOUNT(R.string.title_register_access_account),
        REGISTER_ATHENTICATE(R.string.title_register),
        REGISTER_TOKEN(R.string.title_register),
        REGISTER_LIST_DOCUMENT(R.string.title_register),
        REGISTER_CROP(R.string.title_register),
        REGISTER_RESULT(R.string.title_register)
        ;

        private int titleId;

        Screen(int titleId){
            this.titleId = titleId;
        }

        public int getTitleId(){
            return this.titleId;
        }
    }
}
