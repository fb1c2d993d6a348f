/*
 * Shows the most recent publication for one of three economy categories, lets the user save it as
 * a favorite, open its PDF, or jump to a month view. Tapping a category button highlights it and
 * calls carregarDados, which fetches JSON through Request. On success exibirMaisRecente parses it
 * with Gson, shows the first article and enables the controls; any parsing failure resets the view
 * and disables them. Favorite state is kept in FavoritosDAO, keyed by the article's first
 * associated file. Picking a month hands the raw JSON, the month label and the current category to
 * EconomyMonthFragment.
 */
package br.com.elnoza.integrador.economy.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.economy.activity.EconomyFavoritesActivity;
import br.com.elnoza.integrador.economy.activity.EconomyWhoWeAreActivity;
import br.com.elnoza.integrador.economy.database.FavoritosDAO;
import br.com.elnoza.integrador.economy.obj.Artigo;
import br.com.elnoza.integrador.economy.obj.Favoritos;
import br.com.elnoza.integrador.economy.obj.Notice;
import br.com.elnoza.integrador.network.soap.Request;
import br.com.elnoza.integrador.network.soap.utils.OnRequest;
import br.com.elnoza.integrador.ui.CustomDatePicker;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Constants;
import br.com.elnoza.integrador.utils.Device;
import br.com.elnoza.integrador.utils.DownloadPDF;
import br.com.elnoza.integrador.utils.FormatDate;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.PDFOpen;
import br.com.elnoza.integrador.utils.Util;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

public class EconomyInDayFragment extends  FragmentBase<MainActivity>  {
	
	private View view;
	/**
	 * Raw JSON of the last successful response, forwarded unchanged to the month fragment.
	 */
	private String result;
	/**
	 * Category of the most recent request. It is set before the response arrives and is used both
	 * when saving favorites and when opening the month view.
	 */
	private int type;
	/**
	 * Kept in a field so the date-set listener can ask the same dialog whether isBack() is true.
	 */
	CustomDatePicker datePickerDialog;
	/**
	 * Month names indexed from 0 like Calendar months, used both to build the "Name/Year" label
	 * and to parse it back.
	 */
	private String[] months;
	private Button btMonth;
	private Button btBoletins;
	private Button btConjuntura;
	private Button btDestaqueExpresso;
	private TextView tvTitlePublication;
	private TextView tvDescPublication;
	private TextView tvDateLastPublication;
	private ImageView ivFavorite;
	private TextView tvFavorite;
	private DownloadPDF downloadPDF;
	private LinearLayout llAddFavorites;
	private LinearLayout llVisualizar;
	private ProgressDialog dialog;

	/**
	 * DownloadPDF reports completion through this handler; any message, whatever its content,
	 * opens the downloaded file.
	 */
	private Handler handlerDownloadPDF = new Handler(){
		public void handleMessage(Message msg) {
			exibirPDF();
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		months = getResources().getStringArray(R.array.months);
        Analytics.trackScreen("Economina_Em_Dia", "Home");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		view = View.inflate(activity, R.layout.fragment_economy_in_day, null);
		
		btBoletins = (Button) view.findViewById(R.id.btBoletins);		
		btConjuntura = (Button) view.findViewById(R.id.btConjuntura); 		
		btDestaqueExpresso = (Button) view.findViewById(R.id.btDestaqueExpresso);		
		tvTitlePublication = (TextView) view.findViewById(R.id.tvTitlePublication);
		tvDescPublication = (TextView) view.findViewById(R.id.tvDescPublication);
		ivFavorite = (ImageView) view.findViewById(R.id.ivFavorite);
		tvFavorite = (TextView) view.findViewById(R.id.tvFavorite);
		llAddFavorites = (LinearLayout) view.findViewById(R.id.llAddFavorites);
		llVisualizar = (LinearLayout) view.findViewById(R.id.llVisualizar);
		tvDateLastPublication = (TextView) view.findViewById(R.id.tvDateLastPublication);
		btMonth = (Button) view.findViewById(R.id.btMonth);
		// A label containing "/" was written by onDateSet, so it is parsed back to preselect that
		// month. For a label whose first part equals months[2], with "2015" after the slash, the
		// picker opens on day 1 of month index 2 in 2015. A name matching no entry leaves the
		// month at index 0.
		btMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (btMonth.getText().toString().contains("/")){
					String[] monthYear = btMonth.getText().toString().split("/");
					int month = 0;
					int year = Integer.parseInt(monthYear[1]);
					for (int i = 0; i < months.length; i++) {
						if (months[i].equalsIgnoreCase(monthYear[0])){
							month = i;
							break;
						}
					}
					Calendar calendar = Calendar.getInstance();
					calendar.set(year, month, 1);
					createDialogWithoutDateField(new Date(calendar.getTimeInMillis())).show();
				} else {
					// With no month chosen yet, the picker opens on today.
					createDialogWithoutDateField().show();
				}
			}
		});
		btBoletins.setOnClickListener(onClickListener);
		btConjuntura.setOnClickListener(onClickListener);
		btDestaqueExpresso.setOnClickListener(onClickListener);
		
		// The controls stay disabled until a load succeeds, so they never act on an article that
		// has not been shown.
		btMonth.setAlpha(0.5f);
		btMonth.setEnabled(false);
		llVisualizar.setEnabled(false);
		llAddFavorites.setEnabled(false);
		
		// The first load uses the daily bulletin category, matching the button highlighted by
		// default.
		carregarDados(Constants.WS_ECONOMIA_TYPE_OBTERBOLETIM, "Boletim diário matinal");
		return view;
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			verifyButtonClicked(v);
		}
	};

	/**
	 * Shows a progress dialog and clears it on both success and error. Each tap starts a new
	 * request, and the last stored type is the one used later.
	 */
	private void carregarDados(final int type, final String msgTitle){
		activity.showProgressDialog(true);
		this.type = type;
		Request.getInstance(activity).getEconomia(new OnRequest() {
			@Override
			public void onSuccess(String result) {
				exibirMaisRecente(result, msgTitle);
				activity.hideProgressDialog();
			}	
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, "Erro ao carregar dados", Toast.LENGTH_LONG).show();
				activity.hideProgressDialog();
			}
		}, type);
	}

	/**
	 * Only the first article of the first file is displayed. A null Notice, an empty list or a
	 * missing associate throws, and the catch block then blanks the texts and disables the
	 * controls.
	 */
	private void exibirMaisRecente(String result, String msgTitle) {
		try {
			this.result = result;
			Gson gson = new Gson();
			Notice notice = gson.fromJson(result, Notice.class);
			final Artigo artigo = notice.getArquivos().get(0).getArtigos().get(0);

			tvTitlePublication.setText(artigo.getNome());
			tvDateLastPublication.setText(FormatDate.formatEconomy(activity, artigo.getDataPublicacao(), msgTitle));
			tvDescPublication.setText(artigo.getDetalhe());
			// These listeners capture this article, and each successful load replaces them.
			llVisualizar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadPDF(artigo, Device.getInstance(activity).hasSDCard());
				}
			});
			llAddFavorites.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					definirFavorito(artigo);
				}
			});

			FavoritosDAO favoritosDAO = new FavoritosDAO(activity, activity);
			Favoritos favoritosDB = favoritosDAO.getByNome(artigo.getAssociados().get(0).getArquivo());
			// A stored row has a positive id. The empty object returned when nothing matches fails
			// this test, so the item shows as not favorited.
			if (favoritosDB.getId() > 0) {
				ivFavorite.setImageResource(R.mipmap.ic_favorite_check);
				tvFavorite.setText("Remover");
			} else {
				ivFavorite.setImageResource(R.mipmap.ic_favorite);
				tvFavorite.setText("Adicionar");
			}
			
			btMonth.setAlpha(1f);
			btMonth.setEnabled(true);
			llVisualizar.setEnabled(true);
			llAddFavorites.setEnabled(true);
		} catch (Exception e) {
			tvTitlePublication.setText("");
			tvDateLastPublication.setText("");
			tvDescPublication.setText("");
			tvFavorite.setText("Adicionar");
			
			btMonth.setAlpha(0.5f);
			btMonth.setEnabled(false);
			llVisualizar.setEnabled(false);
			llAddFavorites.setEnabled(false);

			ivFavorite.setImageResource(R.mipmap.ic_favorite);
		}

	}

	/**
	 * Toggles favorite state by checking the database again rather than trusting the label. If no
	 * row exists, the article is inserted with the current category; otherwise the stored row is
	 * deleted by its id. Each DAO call closes the database, and the next call reopens it.
	 */
	private void definirFavorito(Artigo artigo){
		Favoritos favoritos = new Favoritos(artigo);
		FavoritosDAO favoritosDAO = new FavoritosDAO(activity, activity);
		Favoritos favoritosDB = favoritosDAO.getByNome(artigo.getAssociados().get(0).getArquivo());
		if (favoritosDB.getId() <= 0){
			favoritos.setType(type);
			favoritosDAO.inserir(favoritos);
			ivFavorite.setImageResource(R.mipmap.ic_favorite_check);
			tvFavorite.setText("Remover");
		} else {
			favoritosDAO.remover(favoritosDB.getId());
			ivFavorite.setImageResource(R.mipmap.ic_favorite);
			tvFavorite.setText("Adicionar");
		}
	}

	/**
	 * canDownload comes from Device.hasSDCard. The progress dialog is shown before the task starts
	 * because exibirPDF cancels it when the handler fires.
	 */
	public void downloadPDF(Artigo artigo, boolean canDownload) {
		if (canDownload) {
			showProgress("Carregando o arquivo...");
			downloadPDF = new DownloadPDF(artigo.getAssociados().get(0).getArquivo(), handlerDownloadPDF, activity);
			downloadPDF.execute(new Object());
		} else {
			Toast.makeText(activity, "Errou ao fazer download", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Depends on showProgress having set dialog and on downloadPDF having set the task, both of
	 * which happen before the handler can run.
	 */
	private void exibirPDF() {
		dialog.cancel();
		PDFOpen.getInstance(activity, downloadPDF.getFilePath()).open();
	}

	protected void showProgress(String message) {
		  dialog = ProgressDialog.show(activity, null, message);
		  // Cancelable, so the user can dismiss it while the download continues.
		  dialog.setCancelable(true);
		  dialog.show();
	}
	
	/**
	 * All three buttons are restyled first so only the tapped one looks selected; then that
	 * button's category is loaded and tracked.
	 */
	private void verifyButtonClicked(View view) {
		verifyView(view.getId(), btBoletins);
		verifyView(view.getId(), btConjuntura);
		verifyView(view.getId(), btDestaqueExpresso);
		
		if (view.getId() == btBoletins.getId()){
			carregarDados(Constants.WS_ECONOMIA_TYPE_OBTERBOLETIM, "Boletim diário matinal");
			Analytics.trackScreen("Economina_Em_Dia", "Boletim_Diario_Matinal");
		} else if (view.getId() == btConjuntura.getId()){
			carregarDados(Constants.WS_ECONOMIA_TYPE_OBTERCONJUNTURA, "Conjuntura");
			Analytics.trackScreen("Economina_Em_Dia", "Conjuntura");
		} else if (view.getId() == btDestaqueExpresso.getId()){
			carregarDados(Constants.WS_ECONOMIA_TYPE_OBTERDESTAQUEEXPRESSO, "Destaque");
			Analytics.trackScreen("Economina_Em_Dia", "Destaque");
		}
	}

	private void verifyView(int id, Button button) {
		button.setBackgroundResource(id == button.getId() ? R.drawable.button_selected : R.drawable.button_unselected);
		// The selected button gets opaque #666666 text; the others get the same gray at alpha
		// 0x33, about 20% opacity.
		button.setTextColor(id == button.getId() ? Color.parseColor("#666666") : Color.parseColor("#33666666"));
	}

	private DatePickerDialog createDialogWithoutDateField() {
		return createDialogWithoutDateField(null);
	}

	/**
	 * A null date opens the picker on today. The maximum date is set to now, so future months
	 * cannot be picked.
	 */
	private DatePickerDialog createDialogWithoutDateField(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date != null ? date : new Date());
		datePickerDialog = new CustomDatePicker(activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The selection is acted on only when isBack() reports false.
				if (!datePickerDialog.isBack()) {
					btMonth.setText(months[monthOfYear] + "/" + year);
					FragmentBase<MainActivity> fragmentBase = new EconomyMonthFragment();
					Bundle bundle = new Bundle();
					// The bundle keys are the class name strings: Notice for the raw JSON,
					// EconomyMonthFragment for the month label, and EconomyInDayFragment for the
					// category.
					bundle.putString(Notice.class.toString(), result);
					bundle.putString(EconomyMonthFragment.class.toString(), btMonth.getText().toString());
					bundle.putInt(EconomyInDayFragment.class.toString(), type);
					fragmentBase.setArguments(bundle);
					activity.switchFragment(fragmentBase);
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
		datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
		return datePickerDialog;
	}

	@Override
	public Screen getCode() {
		return Screen.ECONOMY_IN_DAY;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.economy_in_day, menu);
	}

	/**
	 * Favorites opens directly. About opens only when the device is online and passes the
	 * connection-quality check; otherwise a dialog is shown and the method returns false. Every
	 * other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.favorites) {
			Intent intent = new Intent(activity, EconomyFavoritesActivity.class);
			activity.startActivity(intent);
			handled = true;
		} else if (item.getItemId() == R.id.about) {
			if (!Util.isOnline(activity)) {
				Util.showDialogCustom(activity, null, getString(R.string.home_erro_internet_mensagem));
			} else if (!Util.checksConnectionQuality(activity)) {
				Util.showDialogCustom(activity, getString(R.string.titleConexao), getString(R.string.textConexao));
			} else {
				Intent intent = new Intent(activity, EconomyWhoWeAreActivity.class);
				activity.startActivity(intent);
				handled = true;
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	

}
