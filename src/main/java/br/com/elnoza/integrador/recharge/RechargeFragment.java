/*
 * Recharge screen with three parts: a collapsible text block rendered from a raw HTML resource,
 * three buttons that each dial a fixed star code, and an intro dialog. The dialog's checkbox is
 * saved to a private SharedPreferences file, and while the saved value is false the dialog opens
 * each time the view is built. Calls go through call, which needs the CALL_PHONE runtime
 * permission.
 */
package br.com.elnoza.integrador.recharge;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.ui.ViewAnimation;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.InputStreamUtil;

import java.io.InputStream;

public class RechargeFragment extends FragmentBase<MainActivity> {

    /**
     * Built once when the class loads, from the application context, so IntegradorApplication must
     * already have a context at that point; it prefixes the preferences file name.
     */
    private static final String INIT = IntegradorApplication.getContext().getResources().getString(R.string.app_name_id) + "_";

    View view;

    LinearLayout llBgMoreInfo;
    LinearLayout llMoreInfos;
    TextView tvRecharge;
    TextView tvMoreInfo;
    ImageView ivMoreInfo;

    Button btVivo;
    Button btTim;
    Button btClaro;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(activity, R.layout.fragment_recharge, null);

        llBgMoreInfo = (LinearLayout)view.findViewById(R.id.llBgMoreInfo);
        llMoreInfos = (LinearLayout)view.findViewById(R.id.llMoreInfos);
        tvMoreInfo = (TextView)view.findViewById(R.id.tvMoreInfo);
        ivMoreInfo = (ImageView)view.findViewById(R.id.ivMoreInfo);
        tvRecharge = (TextView)view.findViewById(R.id.tvRecharge);

        btVivo = (Button)view.findViewById(R.id.btVivo);
        btTim = (Button)view.findViewById(R.id.btTim);
        btClaro = (Button)view.findViewById(R.id.btClaro);

        llMoreInfos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is true only when the text and all its ancestors are visible, so it
                // stands for the expanded state. A shown text collapses to a white background and
                // plus icon, and a hidden one expands to a light grey background and the ic_less
                // icon.
                if (tvRecharge.isShown()) {
                    ViewAnimation.collapse(tvRecharge);
                    llBgMoreInfo.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ivMoreInfo.setImageResource(R.mipmap.ic_plus);
                    tvMoreInfo.setText("Mais informações");
                }
                else {
                    ViewAnimation.expand(tvRecharge);
                    llBgMoreInfo.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    ivMoreInfo.setImageResource(R.mipmap.ic_less);
                    tvMoreInfo.setText("Fechar informações");
                }
            }
        });

        // Reads the whole raw resource and renders it with Html.fromHtml; on any failure the trace
        // is printed and the text keeps its layout value.
        try {
            InputStream is = IntegradorApplication.getInstance().getResources().openRawResource(R.raw.recharge_text);
            String data = InputStreamUtil.getString(is);
            tvRecharge.setText(Html.fromHtml(data));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each button passes a fixed tel: URI to call, with none of the prefixing or formatting
        // that UsefulPhonesWebClient applies.
        btVivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:*7000");
            }
        });

        btTim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:*237");
            }
        });

        btClaro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call("tel:*237");
            }
        });

        // The dialog shows on every view creation until true is saved; the default false makes it
        // appear on the first visit.
        if(!notDisplayDialog()) {
            // This view is local to the block, so the return at the end still yields the fragment
            // layout held in the field.
            final View view = View.inflate(activity, R.layout.dialog_recharge, null);
            final CheckBox cbShowAgain = (CheckBox)view.findViewById(R.id.cbShowAgain);

            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
            customAlertDialog.setView(view);
            customAlertDialog.setTitle("Recarga no celular");
            customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Saves the checkbox as it stands, so confirming with it unchecked stores
                    // false and the dialog shows again next time.
                    saveDisplayDialog(cbShowAgain.isChecked());
                    dialog.dismiss();
                }
            });

            customAlertDialog.show();
        }

        return view;
    }

    /**
     * Without the permission it only requests it, so the tapped call is not placed and the user
     * must tap again. The request code, PERMISSIONS_REQUEST_RETURN, matches the one used by
     * UsefulPhonesWebClient.
     */
    private void call(String phone) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intentCall = new Intent(Intent.ACTION_CALL);
            intentCall.setData(Uri.parse(phone));
            startActivity(intentCall);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, ActivityBase.PERMISSIONS_REQUEST_RETURN);
        }
    }

    private void saveDisplayDialog(boolean isChecked) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("NOT_DISPLAY", isChecked);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    /**
     * Reads the same key that saveDisplayDialog writes, from the same file.
     */
    private boolean notDisplayDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences();

        return sharedPreferences.getBoolean("NOT_DISPLAY", false);
    }

    private SharedPreferences getSharedPreferences() {

        // Class.toString adds a "class " prefix, e.g. "app_" + "class
        // br.com.elnoza.integrador.recharge.RechargeFragment". Renaming or moving the class
        // changes the file and resets the saved choice.
        return activity.getSharedPreferences(INIT + RechargeFragment.class.toString(), Context.MODE_PRIVATE);
    }

    @Override
    public Screen getCode() {
        return Screen.RECHARGE_IN_MOBILE;
    }
}
