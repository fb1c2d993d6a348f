/*
 * Builds the settings screen: it shows the app version and a stored carrier code, wires a yes/no
 * notification toggle, and shows the fingerprint section only when the device has a fingerprint
 * reader and either token profiles or stored accounts exist. One listener routes both toggle
 * buttons and the llConfig row into verifyNotification. For a toggle button, it saves the new
 * choice through AppSettings and, when IntegradorApplication.endomarketingStatus is set, reports
 * it to BradescoTracking with the accounts loaded in onCreateView. The carrier code typed by the
 * user is saved back through AppSettings in onDestroy.
 */
package br.com.elnoza.integrador.settings.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.fingerprint.Pass;
import br.com.elnoza.integrador.settings.AppSettings;
import br.com.elnoza.integrador.settings.activity.LoginDigitalActivity;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.BradescoEndomarketingUtil;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Device;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.tracking.BradescoTracking;
import br.com.elnoza.tracking.model.AccountInfo;
import br.com.quatelio.token.GerenciadorConfig;

import java.sql.SQLException;
import java.util.List;

public class SettingsFragment extends FragmentBase<MainActivity> {

    TextView tvVersion;
    /**
     * Tracks which toggle button is currently selected. It starts true, so the initial
     * verifyNotification call in onCreateView changes state only when the stored setting is false.
     */
    boolean btnYesSelected = true;
    EditText etCarrier;
    Button btYesNotification;
    Button btNoNotification;
    View view;
    private BradescoTracking mBradescoTracking;
    private List<AccountInfo> accountRegistred;

    /**
     * Shared by btYesNotification, btNoNotification and the llConfig row; verifyNotification tells
     * them apart by view identity and id.
     */
    View.OnClickListener onClickListenerNotification = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            verifyNotification(v);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.trackScreen("Ajustes", "Home");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout params are not applied from any
        // container.
        view = View.inflate(activity, R.layout.fragment_settings, null);

        tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        etCarrier = (EditText) view.findViewById(R.id.etCarrier);
        btYesNotification = (Button) view.findViewById(R.id.btYesNotification);
        btNoNotification = (Button) view.findViewById(R.id.btNoNotification);

        // Hides the soft keyboard once the carrier field loses focus.
        etCarrier.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    FragmentBase.closeKeyboard(getActivity(), view.getWindowToken());
                }
            }
        });

        Device device = Device.getInstance(activity);
        tvVersion.setText(device.getVersionApplication());

        etCarrier.setText(AppSettings.getCode(activity));

        btYesNotification.setOnClickListener(onClickListenerNotification);
        btNoNotification.setOnClickListener(onClickListenerNotification);
        view.findViewById(R.id.llConfig).setOnClickListener(onClickListenerNotification);

        // Restores the saved state through the same path a tap takes. If the stored value is true,
        // the yes button is passed while btnYesSelected is already true, so nothing happens. If it
        // is false, the no branch runs: it restyles the buttons, saves false again and, with
        // endomarketing on, reports it.
        verifyNotification(AppSettings.getNotification(activity) ? btYesNotification : btNoNotification);


        // Only the device's fingerprint capability is read here; no listener is passed to Pass.
        boolean hasFinger = new Pass(getActivity(), null).deviceHasFinger();

        List<?> accounts = null;
        boolean hasAccount = false;
        // Any failure while opening or querying the database is swallowed and leaves hasAccount
        // false. The helper is closed in the finally block before the result is checked, so it is
        // released even when the query throws.
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
            try {
                accounts = new AccountDAO(databaseHelper.getConnectionSource()).queryForAll();
            } finally {
                databaseHelper.close();
            }
            if (accounts.size() > 0) {
                hasAccount = true;
            } else {
                hasAccount = false;
            }
        } catch (Exception ex) {

        }


        // The section is hidden whenever the device has no fingerprint reader. It is also hidden
        // when there are no token profiles and no stored accounts. For example, a device with a
        // reader, 0 profiles and 1 account shows it, while the same device with 0 profiles and 0
        // accounts hides it.
        if ((GerenciadorConfig.current().getPerfis().length <= 0 && !hasAccount) || !hasFinger) {
            view.findViewById(R.id.ll_has_fingerprint).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.ll_has_fingerprint).setVisibility(View.VISIBLE);

        }

        // On an SQLException, accountRegistred stays null, and that null is what later tracking
        // calls receive.
        try {
            accountRegistred = BradescoEndomarketingUtil.getAllAccs(getActivity());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * The llConfig row opens LoginDigitalActivity. A toggle button acts only when it differs from
     * the current selection, so tapping the already selected button does nothing. Each real switch
     * swaps the two buttons' colours, saves the flag under the "NOTIFICATION" name and, if
     * endomarketing is on, reports the new choice.
     */
    private void verifyNotification(View view) {
        if (view.getId() == R.id.llConfig) {
            Intent intent = new Intent(activity, LoginDigitalActivity.class);
            activity.startActivity(intent);
        } else {
            if (view == btNoNotification && btnYesSelected) {
                btnYesSelected = false;
                btNoNotification.setBackgroundResource(R.color.action_bar);
                btNoNotification.setTextColor(getResources().getColor(R.color.white));
                btYesNotification.setBackgroundColor(Color.parseColor("#ECECED"));
                btYesNotification.setTextColor(Color.parseColor("#666666"));
                AppSettings.saveNotificationName(activity, false, "NOTIFICATION");
                if (IntegradorApplication.endomarketingStatus) {
                    // The tracker is created on the first report and reused for later toggles
                    // while this fragment lives.
                    if (mBradescoTracking == null) {
                        mBradescoTracking = new BradescoTracking(getActivity());
                    }
                    mBradescoTracking.acceptedPushNotification(false, accountRegistred);
                }
            } else {
                if (view == btYesNotification && !btnYesSelected) {
                    btnYesSelected = true;
                    btYesNotification.setBackgroundResource(R.color.action_bar);
                    btYesNotification.setTextColor(getResources().getColor(R.color.white));
                    btNoNotification.setBackgroundColor(Color.parseColor("#ECECED"));
                    btNoNotification.setTextColor(Color.parseColor("#666666"));
                    AppSettings.saveNotificationName(activity, true, "NOTIFICATION");
                    if (IntegradorApplication.endomarketingStatus) {
                        if (mBradescoTracking == null) {
                            mBradescoTracking = new BradescoTracking(getActivity());
                        }
                        mBradescoTracking.acceptedPushNotification(true, accountRegistred);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView ran, when no carrier
        // field exists to read.
        if (etCarrier != null) AppSettings.saveCode(activity, etCarrier.getText().toString());
    }

    /**
     * Identifies this fragment to FragmentBase as the settings screen.
     */
    @Override
    public Screen getCode() {
        return Screen.SETTINGS;
    }
}
