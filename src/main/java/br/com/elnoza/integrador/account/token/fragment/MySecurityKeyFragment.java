/*
 * Lists the stored token profiles, keeps a status table in step with them, and reacts to the login
 * and PIN callbacks. After a successful login or a new PIN, ativarC2D decides whether to report
 * the profile's 2D-code status first. That report runs in ReportaCodigo2DAsync with a freshly
 * computed OTP while a wait dialog is shown, and it always ends in entrar, which opens
 * TokenActivity. State shared across calls includes the static NOT_DISPLAY_DIALOG flag, the
 * last-attempt timestamp in the activity's preferences, and c2dWaitDialog, which showCodigo2dWait
 * sets and onPostExecute dismisses. With no profiles, a notice sends the user to TokenActivity,
 * and this screen is popped if none exist afterwards.
 */
package br.com.elnoza.integrador.account.token.fragment;

import br.com.elnoza.integrador.utils.Servidor;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.account.token.TokenActivity;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.account.token.previous.ativacao.AtivacaoCallback;
import br.com.elnoza.integrador.account.token.previous.config.PINCallback;
import br.com.elnoza.integrador.account.token.previous.login.PINLoginDialog;
import br.com.elnoza.integrador.account.token.previous.menu.Launcher;
import br.com.elnoza.integrador.account.token.previous.menu.LauncherBuilder;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.ui.floating.AddFloatingActionButton;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Device;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.quatelio.android.camera.CameraManager;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.ativacao.codigo2d.AtivarCodigo2DException;
import br.com.quatelio.token.ativacao.codigo2d.AtivarCodigo2DHttps;
import br.com.quatelio.token.dispositivo.OTP;
import br.com.quatelio.token.exception.TokenException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MySecurityKeyFragment extends FragmentBase<MainActivity>  implements PINCallback, AtivacaoCallback{

    private View view;
    private GerenciadorConfig gerenciadorConfig;
	private ListView listView;
	private List<br.com.quatelio.token.Perfil> listaPerfil;
    private DatabaseHelper dh;

    /**
     * Quando true, o proximo onResume nao abre automaticamente o dialogo de
     * login do perfil; o valor volta a ser false em seguida.
     */
    public static boolean NOT_DISPLAY_DIALOG = false;

    private PopupHelper popupHelper;

    private AddFloatingActionButton fbAdicionar;
    private TextView vazioText;

    /**
     * Passed to the HTTPS client's setTimeout for each status report.
     */
    private static final int TIMEOUT_C2D = 20000;

    /**
     * Preferences key holding the time of the last report attempt, in milliseconds since the
     * epoch; 0 means no attempt is stored.
     */
    private static final String PREF_C2DLASTCONN = "C2DLASTCONN";
    /**
     * Minimum gap between report attempts; 120000 ms is two minutes, checked in ativarC2D.
     */
    private static final long WAIT_RETRYC2D = 120000; // 2min

    /**
     * Endpoint handed to the task as params[0].
     */
    public static final String addr = Servidor.url("https://cel.token.example/sd/bt2c");
    /**
     * Set by showCodigo2dWait and dismissed in onPostExecute when the fragment is still added.
     */
    private ProgressDialog c2dWaitDialog;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(activity.getSupportActionBar() != null){
            activity.getSupportActionBar().setTitle(R.string.menu_security_key);
        }
        dh = new DatabaseHelper(getActivity());
        // The config is read once here; every later profile lookup in this fragment except
        // onActivityResult and onPostExecute uses this instance.
        gerenciadorConfig = GerenciadorConfig.current();
    }

	@Override
    @Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(activity, R.layout.token_perfil_selecao, null);

        listView = (ListView)view.findViewById(R.id.listview_perfis);
        vazioText = (TextView)view.findViewById(R.id.listview_vazio_label);
        fbAdicionar = (AddFloatingActionButton)view.findViewById(R.id.fbAdicionar);

        popupHelper = new PopupHelper(getActivity());
        fbAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button shows the same notice as the empty-list case, and its Advance
                // button leads to TokenActivity.
                showDialog(String.format(getString(R.string.avisoChave), getString(R.string.app_title)));
            }
        });

        // fill must run before the check below, because that check reads listaPerfil.
        fill();

        // The notice appears at once when either the config or the copied list has no profiles.
        if(  gerenciadorConfig.getPerfis().length == 0 || listaPerfil.size()==0 ) {
            Analytics.trackScreen("Token","Chave_de_Seguranca_nao_Cadastrada");
            showDialog(String.format(getString(R.string.avisoChave), getString(R.string.app_title)));
        }

        return view;
	}

    /**
     * Advance starts TokenActivity for a result, which is handled in onActivityResult. Cancelling
     * the dialog leaves this screen only while no profile exists.
     */
    private void showDialog(String text){
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);

        customAlertDialog.setMessage(text);
        customAlertDialog.setPositiveButton(R.string.avancar, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final Intent intent = new Intent(activity, TokenActivity.class);
                startActivityForResult(intent, TokenActivity.REQUEST);
            }
        });

        customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                if (gerenciadorConfig.getPerfis().length == 0) {
                    activity.getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });

        customAlertDialog.show();
    }

	@Override
	public void onResume() {
		super.onResume();

        // The flag suppresses exactly one automatic login dialog and is then reset, so the next
        // resume behaves normally.
        if(NOT_DISPLAY_DIALOG) {
            NOT_DISPLAY_DIALOG = false;
        } else {
            // The login dialog opens by itself only when exactly one profile exists; with several,
            // the user picks a row.
            if (gerenciadorConfig.getPerfis().length == 1) {
                new PINLoginDialog(activity, gerenciadorConfig.getPerfis()[0], this).init();
            }
        }

        // The list is rebuilt on each resume, so profiles added or removed in TokenActivity
        // appear.
        fill();
	}

	protected void fill() {
		// Copies the config's profile array into a new list, which the adapter then holds.
		listaPerfil = new ArrayList<Perfil>(new LinkedList<Perfil>(Arrays.asList(gerenciadorConfig.getPerfis())));

        // The status table is brought in line with the profiles before the list is shown.
        sincronizeKeys();

		if(listaPerfil.size()==0) {
            vazioText.setVisibility(View.VISIBLE);
        } else {
            vazioText.setVisibility(View.GONE);
        }

        listView.setAdapter(new PerfilAdapter(listaPerfil));
	}

    /**
     * Makes the table mirror the profiles, matching the serial number as text, ignoring case. Rows
     * without a profile are deleted, and profiles without a row get a new row with null status.
     * If the rows can't be read, nothing is synced. Other SQL errors are only printed, and the loop
     * continues.
     */
    private void sincronizeKeys(){

        List<StatusSecurityKey> myKeys = null;
        try {
            myKeys = new StatusSecurityKeyDAO(dh.getConnectionSource()).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        // remover da lista as que não são válidas
        for(StatusSecurityKey sc: myKeys){
            boolean achou = false;
            for(Perfil p: listaPerfil){
                // A row belongs to a profile when the serial number, turned into text, equals the
                // row's ref ignoring case; serial 12345 matches ref "12345".
                if((p.getConfiguracao().getNumSerie()+"").equalsIgnoreCase(sc.getRef())){
                    achou = true;
                    break;
                }
            }

            if(!achou){
                try {
                    // Deleting here does not change myKeys, which was read earlier, so the insert
                    // loop below still compares against every row that was read.
                    new StatusSecurityKeyDAO(dh.getConnectionSource()).delete(sc);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        // inserir os itens que não estiverem no banco
        for(Perfil p: listaPerfil){
            boolean achou = false;

            for(StatusSecurityKey sc: myKeys){
                if((p.getConfiguracao().getNumSerie()+"").equalsIgnoreCase(sc.getRef())){
                    achou = true;
                    break;
                }
            }

            if(!achou){
                StatusSecurityKey s = new StatusSecurityKey();
                s.setRef(p.getConfiguracao().getNumSerie()+"");
                s.setName(p.getNome());
                // New rows start with a null status and carry the profile's name.
                s.setStatus(null);
                try {
                    new StatusSecurityKeyDAO(dh.getConnectionSource()).create(s);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Builds one row per profile in the list it was given. A tap on a row opens the PIN login
	 * dialog, whose callbacks return to this fragment.
	 */
	class PerfilAdapter extends BaseAdapter {
		
		private List<Perfil> listaPerfil;
		
		public PerfilAdapter(List<Perfil> listaPerfil) {
			this.listaPerfil = listaPerfil;
		}

		@Override
		public int getCount() {
			return listaPerfil.size();
		}

		@Override
		public Perfil getItem(int position) {
			// Positions outside the list give null instead of throwing.
			if (position >= 0 && position < listaPerfil.size()) {
				return listaPerfil.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Perfil p = null;
			if (position < listaPerfil.size()) {
				p = listaPerfil.get(position);
			}
			
			PerfilViewHolder holder;
			
			// A recycled row is reused only when its tag is a PerfilViewHolder; otherwise a new
			// row is inflated and its holder stored as the tag.
			if (convertView != null && convertView.getTag() instanceof PerfilViewHolder) {
				holder = (PerfilViewHolder)convertView.getTag();
			} else {
				convertView = View.inflate(activity, R.layout.token_perfil_row, null);
				holder = new PerfilViewHolder();
				holder.nome = (TextView)convertView.findViewById(R.id.perfil_nome);
				holder.ref = (TextView)convertView.findViewById(R.id.perfil_refvalue);
				convertView.setTag(holder);
			}
				
			// Name and serial are filled in only for a loaded profile.
			if ((p != null) && p.isCarregado()) {
                String ref = String.valueOf(p.getConfiguracao().getNumSerie());
				holder.nome.setText(p.getNome());
				holder.ref.setText(ref);

                // An activated profile gets the opacity pair 0.5 to 1, any other profile 1 to 0.5.
                float alphaFrom;
                if(p.isAtivado()) alphaFrom = 0.5f;
                else alphaFrom = 1f;

                float alphaTo;
                if(p.isAtivado()) alphaTo = 1f;
                else alphaTo = 0.5f;

                AlphaAnimation anim = new AlphaAnimation(alphaFrom, alphaTo);

                anim.setDuration(0);
                anim.setFillAfter(true);
                anim.startNow();
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The profile is looked up by position when the tap happens, not when the row
					// is bound.
					new PINLoginDialog(activity, getItem(position), MySecurityKeyFragment.this).init();
				}
			});
			
			return convertView;
		}
	}
	
	static class PerfilViewHolder {
		TextView nome;
		TextView ref;
	}

	@Override
	public void ativado(Dialog ativador, Perfil perfil) {
        fill();
        new PopupHelper(activity).popup(null, R.string.pinconfig_help, null);
	}

	@Override
	public void cancelado() {
        // Cancelling activation pops this fragment off the back stack.
        activity.getSupportFragmentManager().popBackStackImmediate();
	}

	@Override
	public void loginSucesso(Perfil perfil) {
        // The attempt time is saved before the task starts, so another login within two minutes
        // enters directly. A login passes false for mostraPinInicial, while pinSetado passes true.
        if(ativarC2D(perfil)) {
            setLastC2DRequest(new Date());
            startC2DTask(false, perfil);
        } else {
            entrar(perfil);
        }
	}

	@Override
	public void loginCancelado(Perfil perfil) {
	}

	@Override
	public void loginEstouro(Perfil perfil) {
		// Refreshes the list after the login dialog reports estouro.
		fill();
	}

	@Override
	public void pinSetado(Perfil perfil) {

        if(ativarC2D(perfil)) {
            setLastC2DRequest(new Date());
            startC2DTask(true, perfil);
        } else {
            entrar(perfil);
        }
	}

    /**
     * Builds the task, computes the OTP, and runs the task with the endpoint and OTP as its two
     * parameters.
     */
    private void startC2DTask(boolean mostraPinInicial, Perfil perfil) {

        reportaCodigo2DAsync = new ReportaCodigo2DAsync(activity, perfil, mostraPinInicial);

        OTP otp = new OTP(perfil);

        try {
            // params[0] is the endpoint and params[1] the OTP. If OTP generation throws, the task
            // is never executed and the profile is entered at once, as after a failed report.
            String otpVal = otp.calculateWithDelay(3700);
            String[] param = {addr, otpVal};
            reportaCodigo2DAsync.execute(param);
        } catch (TokenException e) {
            Log.e("C2DATV", "Erro gerando token");
            entrar(perfil);
            return;
        }

        // Mostrar a caixa de espera processamento C2D
        showCodigo2dWait();
    }

	@Override
	public FragmentBase.Screen getCode() {
		return FragmentBase.Screen.MY_SECURITY_KEYS;
	}

    /**
     * The launcher list is built and then dropped here. TokenActivity receives the profile's
     * persistence id as text, under the key given by Perfil.class.toString().
     */
    private void entrar(Perfil perfil) {
        //Cria menu inicial
        List<Launcher> dispositivos = new ArrayList<>();
        LauncherBuilder.dispositivos(dispositivos, perfil, activity);

        final Intent intent = new Intent(activity, TokenActivity.class);
        intent.putExtra(Perfil.class.toString(), String.valueOf(perfil.getIdPersistencia()));
        // The activity starts in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private ReportaCodigo2DAsync reportaCodigo2DAsync;

    /**
     * Sends the profile's 2D-code status in the background. When the send succeeds, the profile is
     * marked in the current config, and it then enters the profile either way.
     */
    public class ReportaCodigo2DAsync extends AsyncTask<String, Void, Boolean> {

        private Context context;
        private Perfil perfil;
        private String error;
        private boolean mostraPinInicial;

        public ReportaCodigo2DAsync(Context context, Perfil perfil, boolean mostraPinInicial) {
            this.context = context;
            this.perfil = perfil;
            this.mostraPinInicial = mostraPinInicial;
        }

        /**
         * Returns true only when sendC2DStatus returns true. A 2D-activation, IO or number-format
         * exception is logged and gives false.
         */
        protected Boolean doInBackground(String... params) {
            error = null;
            try {
                AtivarCodigo2DHttps http = new AtivarCodigo2DHttps(this.context, params[0]);
                http.setTimeout(TIMEOUT_C2D);
                if(!http.sendC2DStatus( perfil , true, params[1] )) {
                    return false;
                } else {
                    return true;
                }
            } catch (AtivarCodigo2DException e){
                Log.e("C2DATV", "Erro enviado ativacao.");
            } catch (IOException e) {
                Log.e("C2DATV", "Erro enviado ativacao. IO");
            } catch (NumberFormatException e) {
                Log.e("C2DATV", "Erro enviado ativacao number");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Only a successful report marks the profile's 2D code. Either way the wait dialog is
            // closed and TokenActivity opened, so a failed report does not block entry. A fragment
            // that a rotation has detached leaves both to the new screen.
            if(result){
                GerenciadorConfig.current().atualizaCodigo2D(perfil, true );
            }
            if (!isAdded()) {
                return;
            }
            c2dWaitDialog.dismiss();


            entrar(perfil);
        }
    }

    /**
     * Returns false when the profile already has a 2D code, when the device is offline, when the
     * camera reports no autofocus, or when the last attempt is at most two minutes old. A camera
     * exception is only logged, and the time check still runs. Example: with an attempt at t, a
     * call at t+90000 gives false and one at t+130000 gives true.
     */
    public boolean ativarC2D(Perfil perfil) {

        if( perfil.getConfiguracao().hasCodigo2D() )
            return false;

        boolean internet = Device.getInstance(activity).isOnline();

        if ( !internet ) {
            return false;
        }

        try {
            // Inicia a camera
            if (CameraManager.get() == null) {
                // The camera manager is initialised on first use so that autofocus can be queried.
                CameraManager.init(activity);
            }

            // Verifica autofoco eletrônico
            boolean autofoco = CameraManager.get().temAutofoco() == CameraManager.AUTOFOCO_SIM;
            if(!autofoco)
            {
                return false;
            }
        } catch (Exception e) {
            Log.e("C2D", "Camera get autofoco");
        }

        Date now;

        // Verifica frequencia chamada C2D
        long lastConn = getLastC2DRequest();
        // A stored value of 0 means no earlier attempt, so the time check is skipped.
        if(lastConn != 0) {
            now = new Date();
            if ((now.getTime() - lastConn) <= WAIT_RETRYC2D) {
                return false;
            }
        }

        return true;
    }

    public long getLastC2DRequest() {
        // Activity-level preferences, so the timestamp is shared by every instance of this
        // fragment on the same activity.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        return prefs.getLong(PREF_C2DLASTCONN, 0);
    }

    public void setLastC2DRequest(Date last) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_C2DLASTCONN, last.getTime());
        // apply writes the value in the background, and reads from this preferences instance see
        // it at once.
        editor.apply();
    }

    /**
     * Mostra caixa de dialogo aguardado processamento C2D
     */
    public void showCodigo2dWait() {
        // Indeterminate progress dialog, kept in the field so onPostExecute can close it.
        c2dWaitDialog =
                ProgressDialog.show(activity, getResources().getString(R.string.c2d_wait_dialog_title),
                        getResources().getString(R.string.c2d_wait_dialog_body), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from TokenActivity, if no profile exists, this screen is popped; resultCode is
        // not checked.
        if (requestCode == TokenActivity.REQUEST) {
            if (GerenciadorConfig.current().getPerfis().length == 0) {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

}
