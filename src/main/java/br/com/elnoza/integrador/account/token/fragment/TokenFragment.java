/*
 * Shows the one-time password of one token profile, refreshes it on a timer and offers to link
 * fingerprint unlock to that profile. newInstance or onCreate supplies the profile, its OTP and
 * the config, and onCreateView binds the views. Each onResume either closes the activity or starts
 * the timer, computes a code and offers fingerprint use. The isPaused and clickView flags and the
 * static MySecurityKeyFragment.NOT_DISPLAY_DIALOG decide what a resume does. Fingerprint state
 * lives in a StatusSecurityKey row found by the profile's serial number, which the static helpers
 * and the returned Handler read and write through ORMLite.
 */
package br.com.elnoza.integrador.account.token.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.StatusMTokenTransparent;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.account.token.DigitalValidationActivity;
import br.com.elnoza.integrador.account.token.TokenActivity;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.account.token.previous.dispositivos.OTPTimer;
import br.com.elnoza.integrador.fingerprint.Pass;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.SharedPreferencesUtil;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.commons.DispositivoTimer;
import br.com.quatelio.token.dispositivo.OTP;
import br.com.quatelio.token.exception.TokenException;

import com.github.ajalt.reprint.core.Reprint;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

/**
 * Fragment hosted by TokenActivity that implements the DispositivoTimer callback, so progress from
 * the running timer reaches progresso.
 */
public class TokenFragment extends FragmentBase<TokenActivity> implements
    DispositivoTimer.Callback {

  private TextView otpField;
  private TextView otpRefValue;
  private OTPTimer otpProgressbar;
  private View view;
  private PopupHelper popupHelper;
  private OTP otp;
  private GerenciadorConfig gerenciadorConfig;
  private LinearLayout otpViewer;
  private Perfil perfil;
  private LinearLayout llValidacaoDigital, llValidacaoDigitalParent, llToast;
  private DispositivoTimer dispositivoTimer;
  private DatabaseHelper dh;
  private ImageView ivClose;
  private TextView tvTextoTransacao;
  /**
   * String resource id of the transaction text, chosen from the app name in onCreateView.
   */
  private int mTransacoesValidacao;
  private String mVersaoApp = null;

  /**
   * Set by onPause and onStop, read by onResume to tell a first start from a return to the screen.
   */
  boolean isPaused = false;
  /**
   * Set when a menu action moves to another fragment, so the next resume starts the token instead
   * of closing the activity.
   */
  boolean clickView = false;

  /**
   * Fields are set directly on the new instance. The profile's position is also kept in the
   * arguments so an instance recreated by the system can find the profile again.
   */
  public static FragmentBase newInstance(Perfil perfil) {
    TokenFragment tokenFragment = new TokenFragment();
    tokenFragment.perfil = perfil;
    tokenFragment.otp = new OTP(perfil);
    tokenFragment.gerenciadorConfig = GerenciadorConfig.current();
    Bundle args = new Bundle();
    // getPositionProfile gives -1 when the profile is not in the current list, and onCreate's
    // range check then ignores it.
    args.putInt("posicao_perfil", getPositionProfile(perfil));
    tokenFragment.setArguments(args);
    return tokenFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fields are only unset when the system rebuilt the fragment without newInstance, so the
    // profile is looked up again by its saved position; the range check rejects -1 and positions
    // past the end of a shorter list.
    if (perfil == null && getArguments() != null) {
      int posicao = getArguments().getInt("posicao_perfil", -1);
      Perfil[] perfis = GerenciadorConfig.current().getPerfis();
      if (posicao >= 0 && posicao < perfis.length) {
        perfil = perfis[posicao];
        otp = new OTP(perfil);
        gerenciadorConfig = GerenciadorConfig.current();
      }
    }
    // The timer is only created here; onResume starts it and onPause and onStop stop it.
    popupHelper = new PopupHelper(activity);
    dispositivoTimer = new DispositivoTimer(this);
    dh = new DatabaseHelper(getActivity());
    Analytics.trackScreen("Token", "Chave_de_Seguranca");
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = View.inflate(activity, R.layout.fragment_token, null);
    ivClose = (ImageView) view.findViewById(R.id.ivClose);
    llToast = (LinearLayout) view.findViewById(R.id.llToast);
    otpViewer = (LinearLayout) view.findViewById(R.id.otpviewer);
    otpField = (TextView) view.findViewById(R.id.otp_field);
    otpRefValue = (TextView) view.findViewById(R.id.otp_ref_value);
    otpProgressbar = (OTPTimer) view.findViewById(R.id.otp_progressbar);
    llValidacaoDigitalParent = (LinearLayout) view.findViewById(R.id.llValidacaoDigitalParent);
    llValidacaoDigital = (LinearLayout) view.findViewById(R.id.llValidacaoDigital);
    tvTextoTransacao = (TextView) view.findViewById(R.id.tvTextoTransacao);

    closeKeyboard(getActivity(), view.getWindowToken());
    // The profile's serial number is shown as the reference value.
    otpRefValue.setText(String.valueOf(perfil.getConfiguracao().getNumSerie()));
    llValidacaoDigital.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Digital validation opens only when both camera and storage permissions are already
        // granted; otherwise an explanatory alert is shown.
        if (CheckRequiredPermissions()) {
          startActivity(new Intent(activity, DigitalValidationActivity.class));
        }
      }
    });

    // Without a 2D code the toast and the validation entry are hidden with INVISIBLE, so they
    // still take their layout space.
    if (!perfil.getConfiguracao().hasCodigo2D()) {
      llToast.setVisibility(View.INVISIBLE);
      llValidacaoDigitalParent.setVisibility(View.INVISIBLE);
    }
    mVersaoApp = getString(R.string.app_name);

    // Picks the text by app name, for example "Prime" gives transacoes_validacaoPrime; any name
    // not listed gets the same text as "Varejo".
    switch (mVersaoApp) {
      case "Exclusive":
        mTransacoesValidacao = R.string.transacoes_validacaoExclusive;
        break;
      case "Varejo":
        mTransacoesValidacao = R.string.transacoes_validacao;
        break;
      case "Prime":
        mTransacoesValidacao = R.string.transacoes_validacaoPrime;
        break;

      default:
        mTransacoesValidacao = R.string.transacoes_validacao;
        break;
    }

    tvTextoTransacao.setText(getString(mTransacoesValidacao));
    ivClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // GONE, unlike INVISIBLE above, also frees the toast's space.
        llToast.setVisibility(View.GONE);
      }
    });
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Returning after a pause closes the activity unless a menu action caused the pause or the
    // shared flag is set. For example, coming back from the home screen gives isPaused true,
    // clickView false, flag false, so finish; coming back from RenameFragment has clickView true,
    // so startToken runs.
    if(((isPaused && !clickView && !MySecurityKeyFragment.NOT_DISPLAY_DIALOG))) {
      activity.finish();
      isPaused = false;
    }else{
      startToken();
    }
    // Cleared on every resume, so a menu navigation excuses only one return.
    clickView = false;
  }

  private void startToken(){
    // The code is computed at once rather than waiting for the timer, then the fingerprint offer
    // runs with a handler that stores the outcome.
    dispositivoTimer.start();

    atualiza();
    showOfferFingerPrint(activity, perfil, getHandler(activity, perfil));

  }

  @Override
  public void onStop() {
    super.onStop();
    isPaused= true;
    // Stopping in both onPause and onStop means the timer may be stopped twice when both are
    // called.
    dispositivoTimer.stop();
  }

  @Override
  public void onPause() {
    super.onPause();
    isPaused = true;
    dispositivoTimer.stop();
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.chave_seguranca, menu);

    // Items are read by index, so the chave_seguranca menu must hold at least three items in the
    // order configure, rename, delete, or getItem throws.
    MenuItem itemConfigure = menu.getItem(0);
    SpannableString spannableConfigure = new SpannableString(itemConfigure.getTitle());
    spannableConfigure.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.menu_button)),
        0, spannableConfigure.length(), 0);
    itemConfigure.setTitle(spannableConfigure);

    MenuItem itemRename = menu.getItem(1);
    SpannableString spannableRename = new SpannableString(itemRename.getTitle());
    spannableRename.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.menu_button)),
        0, spannableRename.length(), 0);
    itemRename.setTitle(spannableRename);

    MenuItem itemDelete = menu.getItem(2);
    SpannableString spannableDelete = new SpannableString(itemDelete.getTitle());
    // The delete item gets the title color, while the other two use menu_button.
    spannableDelete.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.title)),
        0, spannableDelete.length(), 0);
    itemDelete.setTitle(spannableDelete);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == android.R.id.home) {
      // Setting the shared static flag means a later onResume with it set calls startToken instead
      // of finishing.
      MySecurityKeyFragment.NOT_DISPLAY_DIALOG = true;
      activity.finish();
    } else if (item.getItemId() == R.id.action_configurar_pin) {
      activity.switchFragment(ConfigurePinFragment.newInstance(GerenciadorConfig.current(), perfil, true));
      // Marks the pause caused by switching fragments, so the return to this screen does not close
      // the activity.
      clickView = true;
    } else if (item.getItemId() == R.id.action_renomear_chave) {
      activity.switchFragment(RenameFragment.newInstance(GerenciadorConfig.current(), perfil));
      clickView = true;
    } else if (item.getItemId() == R.id.action_excluir) {
      excluirChave();
    }
    // The result comes from the superclass even when one of the cases above handled the item.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Asks for confirmation first; only "SIM" deletes, and its second dialog's OK closes the
   * activity.
   */
  private void excluirChave() {
    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
    View view = View.inflate(activity, R.layout.dialog_confirm_delete, null);
    customAlertDialog.setView(view);
    customAlertDialog.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Logs out before removing the profile, then removes the transparent token record keyed by
        // the serial number as a string.
        gerenciadorConfig.logout();
        gerenciadorConfig.excluiPerfil(perfil);
        if (perfil != null && perfil.getConfiguracao() != null) {
          StatusMTokenTransparent.excluirMTokenTransparent(activity,
              perfil.getConfiguracao().getNumSerie() + "");
        }
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setMessage("Chave exclu\u00edda");
        customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            Analytics.trackScreen("Token", "Excluir_Chave");
            dialog.dismiss();
            activity.finish();
          }
        });
        customAlertDialog.show();
      }
    });
    customAlertDialog.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    customAlertDialog.show();
  }

  @Override
  public void atualiza() {
    try {

      // On a TokenException with getJanela() at zero or above the error is rethrown unchecked; a
      // negative value shows the date error and puts "ERRO" in the field.
      String novoOtp = otp.calculate();
      otpField.setText(novoOtp);

    } catch (TokenException e) {
      e.printStackTrace();
      if (e.getJanela() >= 0) {
        throw new RuntimeException(e);
      } else {
        // The popup appears only when the field does not yet read "ERRO", so repeated failing
        // refreshes do not stack popups.
        if (!otpField.getText().toString().equals("ERRO")) {
          popupHelper.erro(R.string.erro_data, null);
        }
        otpField.setText("ERRO");
      }

    } catch (Exception e) {
      // Any other failure is only logged, and the field keeps its last code.
      e.printStackTrace();
    }

    // Speaks whatever the field holds, whether a new code, an old one or "ERRO".
    Util.speak(otpField.getText().toString());
  }

  /**
   * Runs only when the device has a fingerprint sensor with at least one fingerprint enrolled; it
   * shows the dialog only when no status row exists or its status is null.
   */
  public static void showOfferFingerPrint(final Activity activity, final Perfil perfil, final Handler handler) {
    final Pass pass = new Pass(activity, null);
    final StatusSecurityKey sck = getStatusSecurityKey(activity, perfil);
    if (pass.deviceHasFinger() && Reprint.hasFingerprintRegistered()) {

      // A new token skips the offer once and clears the flag, so the next call can offer.
      if (pass.isNewToken()) {
        pass.setNewToken(false);
        return;
      }

      if (pass.deviceHasFinger()
          && (sck == null
          || sck.getStatus() == null)) {
        // dialog simples
        CustomAlertDialog builder = new CustomAlertDialog(activity);
        builder.setMessage(R.string.finger_dialog_text_key_security);
        builder.setPositiveButton(R.string.finger_dialog_positive,
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int id) {
                try {
                  // Records the choice, decrypts the stored password with the BRAD_KEY_STORE alias
                  // and parses it as an integer for offerToSecurityKey; any exception is logged
                  // and the dialog still closes.
                  SharedPreferencesUtil.saveUserHasUsedFingerprint(activity);
                  Integer password =
                      Integer.parseInt(KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT)
                          .decrypt("BRAD_KEY_STORE", sck.getPassword()));
                  pass.offerToSecurityKey(handler, getPositionProfile(perfil), password);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                dialog.dismiss();
              }
            });
        builder.setNegativeButton(R.string.finger_dialog_negative,
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int id) {
                try {
                  SharedPreferencesUtil.saveUserHasNotUsedFingerprint(activity);
                  // Refusing reloads the row by serial number, refreshes its name and clears its
                  // status, so the offer can appear again on a later resume.
                  StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(
                      new DatabaseHelper(activity).getConnectionSource());
                  QueryBuilder<StatusSecurityKey, Long> qb = sckDAO.queryBuilder();
                  Where<StatusSecurityKey, Long> where = qb.where();
                  where.eq(StatusSecurityKey.REF, "" + perfil.getConfiguracao().getNumSerie());
                  PreparedQuery<StatusSecurityKey> preparedQuery = qb.prepare();
                  StatusSecurityKey sck = sckDAO.queryForFirst(preparedQuery);
                  sck.setName(perfil.getNome());
                  sck.setStatus(null);
                  sckDAO.update(sck);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
        // Cancelling writes the same row change as refusing but saves no fingerprint preference.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            try {
              StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(
                  new DatabaseHelper(activity).getConnectionSource());
              QueryBuilder<StatusSecurityKey, Long> qb = sckDAO.queryBuilder();
              Where<StatusSecurityKey, Long> where = qb.where();
              where.eq(StatusSecurityKey.REF, "" + perfil.getConfiguracao().getNumSerie());
              PreparedQuery<StatusSecurityKey> preparedQuery = qb.prepare();
              StatusSecurityKey sck = sckDAO.queryForFirst(preparedQuery);
              sck.setName(perfil.getNome());
              sck.setStatus(null);
              sckDAO.update(sck);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
        builder.show();
      }
    }
  }

  /**
   * Linear search by equals over the current profiles; with three profiles and a match at index 1
   * it returns 1, and with no match the loop ends at 3, equal to the length, so it returns -1.
   */
  private static int getPositionProfile(Perfil perfil) {
    GerenciadorConfig gerenciadorConfig = GerenciadorConfig.current();
    int position;
    for (position = 0; position < gerenciadorConfig.getPerfis().length; position++) {
      if (perfil.equals(gerenciadorConfig.getPerfis()[position])) {
        break;
      }
    }

    return position == gerenciadorConfig.getPerfis().length ? -1 : position;
  }

  /**
   * Message 0 clears the status of an existing row and does nothing when no row exists; message 1
   * sets status 1, updating the row or creating one with the serial number and profile name. Other
   * message codes are ignored.
   */
  public static Handler getHandler(final Activity activity, final Perfil perfil) {
    return new Handler() {
      @Override public void handleMessage(Message msg) {
        super.handleMessage(msg);
        StatusSecurityKey sck = null;
        switch (msg.what) {
          case 0:
            sck = getStatusSecurityKey(activity, perfil);
            if (sck != null) {
              sck.setStatus(null);
              try {
                // remove status from sck table
                StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(
                    new DatabaseHelper(activity).getConnectionSource());
                sckDAO.update(sck);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            break;
          case 1:
            sck = getStatusSecurityKey(activity, perfil);

            try {
              if (sck != null) {
                sck.setStatus(1);
                StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(
                    new DatabaseHelper(activity).getConnectionSource());
                sckDAO.update(sck);
              } else {
                sck = new StatusSecurityKey();
                sck.setStatus(1);
                sck.setRef(Long.toString(perfil.getConfiguracao().getNumSerie()));
                sck.setName(perfil.getNome());
                StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(
                    new DatabaseHelper(activity).getConnectionSource());
                sckDAO.create(sck);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
        }
      }
    };
  }

  /**
   * Returns the first row whose REF equals the serial number as a string. It returns null both
   * when no row matches and when any exception occurs, and callers treat null as no status.
   */
  private static StatusSecurityKey getStatusSecurityKey(final Activity activity,
      final Perfil perfil) {
    StatusSecurityKey key = null;
    try {
      // get status security key by ref
      StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(
          new DatabaseHelper(activity).getConnectionSource());
      QueryBuilder<StatusSecurityKey, Long> qb = sckDAO.queryBuilder();
      Where<StatusSecurityKey, Long> where = qb.where();
      where.eq(StatusSecurityKey.REF, "" + perfil.getConfiguracao().getNumSerie());
      PreparedQuery<StatusSecurityKey> preparedQuery = qb.prepare();
      key = sckDAO.queryForFirst(preparedQuery);
    } catch (Exception e) {

    }
    return key;
  }

  @Override
  public void progresso(int progress) {
    // Scales the timer progress to a fraction for the bar, for example 5000 becomes 0.5f.
    otpProgressbar.setPorcentagem(progress / 10000.0f);
  }

  @Override
  public Perfil getPerfil() {
    return perfil;
  }

  @Override
  public Screen getCode() {
    return Screen.TOKEN;
  }

  /**
   * Only checks and never requests permissions. When both are missing one combined message is
   * shown, otherwise the message for the missing one, and it returns true only when camera and
   * storage are both granted.
   */
  private boolean CheckRequiredPermissions() {
    boolean blnAccess = false;
    int intHasCameraAccess = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
    int intHasStorageAccess = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if ((intHasCameraAccess != PackageManager.PERMISSION_GRANTED)
        && (intHasStorageAccess != PackageManager.PERMISSION_GRANTED)) {
      showCustomAlert(getResources().getString(R.string.camera_memoria_mensagem));
    } else {

      if (intHasCameraAccess != PackageManager.PERMISSION_GRANTED) {
        showCustomAlert(getResources().getString(R.string.camera_mensagem));
      } else if (intHasStorageAccess != PackageManager.PERMISSION_GRANTED) {
        showCustomAlert(getResources().getString(R.string.memoria_mensagem));
      } else {
        blnAccess = true;
      }
    }
    return blnAccess;
  }

  /**
   * Shows a titled alert whose only button dismisses it.
   */
  private void showCustomAlert(String strMsg) {
    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext());
    customAlertDialog.setTitle(R.string.atencao);
    customAlertDialog.setMessage(strMsg);
    customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    customAlertDialog.show();
  }

}
