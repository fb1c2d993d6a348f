/*
 * Lists the user's saved economy publications, filtered by one of three types chosen with buttons,
 * or all at once through a checkbox. The type field and the checkbox state decide which list is
 * loaded from FavoritosDAO and which button is highlighted. Every load ends in enableType, which
 * redraws the buttons. A row can expand to show its description, or be removed from favorites,
 * after which the same view reloads. It can also be opened as a PDF: DownloadPDF runs behind a
 * progress dialog and signals handlerDownloadPDF, which closes the dialog and opens the file.
 */
package br.com.elnoza.integrador.economy.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.economy.database.FavoritosDAO;
import br.com.elnoza.integrador.economy.obj.Favoritos;
import br.com.elnoza.integrador.ui.ViewAnimation;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Constants;
import br.com.elnoza.integrador.utils.Device;
import br.com.elnoza.integrador.utils.DownloadPDF;
import br.com.elnoza.integrador.utils.PDFOpen;

import java.text.SimpleDateFormat;
import java.util.List;

public class EconomyFavoritesActivity extends AppCompatActivity {

    /**
     * Serves as the context for DAOs, toasts, dialogs and row inflation, including inside the
     * anonymous listeners.
     */
    Activity activity;
    LinearLayout llTypes;
    ListView lvPublicacoes;
    Button btBoletins, btConjuntura, btDestaqueExpresso;
    CheckBox cbShowAll;
    DownloadPDF downloadPDF;
    /**
     * Holds only the latest per-type result; loadFavoritesAll uses its own local list and leaves
     * this field unchanged.
     */
    List<Favoritos> listFavoritos = null;
    ProgressDialog progressDialog;
    /**
     * The last type passed to loadFavorites. It is kept while the checkbox shows all favorites, so
     * unchecking the box can return to it.
     */
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_economy_favorites);
        activity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_economy_in_day);
        }

        // Tapping anywhere on the toolbar acts like the back key, in addition to the home arrow
        // handled in onOptionsItemSelected.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Analytics.trackScreen("Economina_Em_Dia","Favoritos");

        instantiateObjects();
    }

    /**
     * Finds the views and wires the listeners before the first load, because loadFavorites reads
     * cbShowAll and enableType styles all three buttons.
     */
    public void instantiateObjects(){
        cbShowAll = (CheckBox) findViewById(R.id.cbShowAll);
        llTypes = (LinearLayout) findViewById(R.id.llTypes);
        btBoletins = (Button) findViewById(R.id.btBoletins);
        btConjuntura = (Button) findViewById(R.id.btConjuntura);
        btDestaqueExpresso = (Button) findViewById(R.id.btDestaqueExpresso);
        lvPublicacoes = (ListView) findViewById(R.id.lvPublicacoes);

        btBoletins.setOnClickListener(onClickListener);
        btConjuntura.setOnClickListener(onClickListener);
        btDestaqueExpresso.setOnClickListener(onClickListener);

        cbShowAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    loadFavoritesAll();
                }else{
                    // Unchecking reloads the list for the remembered type; any other type value
                    // leaves the list as it was.
                    if(type == Constants.WS_ECONOMIA_TYPE_OBTERBOLETIM){
                        verifyButtonClicked(btBoletins);
                    }else if(type == Constants.WS_ECONOMIA_TYPE_OBTERCONJUNTURA){
                        verifyButtonClicked(btConjuntura);
                    }else if(type == Constants.WS_ECONOMIA_TYPE_OBTERDESTAQUEEXPRESSO){
                        verifyButtonClicked(btDestaqueExpresso);
                    }
                }
            }
        });

        // The screen opens with the bulletins selected.
        loadFavorites(Constants.WS_ECONOMIA_TYPE_OBTERBOLETIM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The home arrow closes the screen, and other items get the default handling.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            verifyButtonClicked(v);
        }
    };

    /**
     * A tapped button loads its own type. A null view reloads the current selection instead: all
     * favorites when type is Constants.WS_ECONOMIA_TYPE_TODOS, otherwise that type.
     */
    private void verifyButtonClicked(View v){
        if(v != null){
            if(v.getId() == btBoletins.getId()){
                loadFavorites(Constants.WS_ECONOMIA_TYPE_OBTERBOLETIM);
            }else if(v.getId() == btConjuntura.getId()){
                loadFavorites(Constants.WS_ECONOMIA_TYPE_OBTERCONJUNTURA);
            }else if(v.getId() == btDestaqueExpresso.getId()){
                loadFavorites(Constants.WS_ECONOMIA_TYPE_OBTERDESTAQUEEXPRESSO);
            }
        }else{
            if(type == Constants.WS_ECONOMIA_TYPE_TODOS){
                loadFavoritesAll();
            }else{
                loadFavorites(type);
            }
        }
    }

    /**
     * Uses a fresh FavoritosDAO on each call and leaves type untouched, so the last button choice
     * is still known. A null or empty result clears the list and shows a toast rather than leaving
     * old rows on screen.
     */
    private void loadFavoritesAll(){
        FavoritosDAO favoritosDAO = new FavoritosDAO(activity);
        List<Favoritos> listFavoritos = favoritosDAO.getAll();

        if(listFavoritos != null && listFavoritos.size() > 0){
            lvPublicacoes.setAdapter(new Adapter(listFavoritos));
        }else{
            lvPublicacoes.setAdapter(null);
            Toast.makeText(activity, getString(R.string.error_favorites_not_exists), Toast.LENGTH_LONG).show();
        }

        enableType();
    }

    /**
     * Unchecking the box here fires the checkbox listener while this.type still holds the previous
     * type, so that type's list is loaded first. The lines below then set and load the requested
     * type, and that list is what stays on screen. For example, with the box checked and bulletins
     * remembered, tapping btConjuntura loads bulletins and then the btConjuntura list.
     */
    private void loadFavorites(int type){
        if(cbShowAll.isChecked()){
            cbShowAll.setChecked(false);
        }

        this.type = type;

        FavoritosDAO favoritosDAO = new FavoritosDAO(activity);
        listFavoritos = favoritosDAO.getByTipo(type);

        if(listFavoritos != null && listFavoritos.size() > 0){
            lvPublicacoes.setAdapter(new Adapter(listFavoritos));
        }else{
            lvPublicacoes.setAdapter(null);
            Toast.makeText(activity, getString(R.string.error_favorites_not_exists), Toast.LENGTH_LONG).show();
        }

        enableType();
    }

    /**
     * With the checkbox on, no button is highlighted. Otherwise only the button matching type gets
     * the selected background and the full grey text. "#33666666" is the same grey with alpha
     * 0x33, so unselected labels look faded.
     */
    private void enableType(){
        if(!cbShowAll.isChecked()){
            btBoletins.setBackgroundResource(type == Constants.WS_ECONOMIA_TYPE_OBTERBOLETIM ? R.drawable.button_selected : R.drawable.button_unselected);
            btConjuntura.setBackgroundResource(type == Constants.WS_ECONOMIA_TYPE_OBTERCONJUNTURA ? R.drawable.button_selected : R.drawable.button_unselected);
            btDestaqueExpresso.setBackgroundResource(type == Constants.WS_ECONOMIA_TYPE_OBTERDESTAQUEEXPRESSO ? R.drawable.button_selected : R.drawable.button_unselected);

            btBoletins.setTextColor(type == Constants.WS_ECONOMIA_TYPE_OBTERBOLETIM ? Color.parseColor("#666666") : Color.parseColor("#33666666"));
            btConjuntura.setTextColor(type == Constants.WS_ECONOMIA_TYPE_OBTERCONJUNTURA ? Color.parseColor("#666666") : Color.parseColor("#33666666"));
            btDestaqueExpresso.setTextColor(type == Constants.WS_ECONOMIA_TYPE_OBTERDESTAQUEEXPRESSO ? Color.parseColor("#666666") : Color.parseColor("#33666666"));
        }else{
            btBoletins.setBackgroundResource(R.drawable.button_unselected);
            btConjuntura.setBackgroundResource(R.drawable.button_unselected);
            btDestaqueExpresso.setBackgroundResource(R.drawable.button_unselected);

            btBoletins.setTextColor(Color.parseColor("#33666666"));
            btConjuntura.setTextColor(Color.parseColor("#33666666"));
            btDestaqueExpresso.setTextColor(Color.parseColor("#33666666"));
        }
    }

    /**
     * The progress dialog is shown before the task starts, so progressDialog is already set when
     * the handler calls exibirPDF. Without an SD card nothing is downloaded and a toast explains
     * why.
     */
    public void downloadPDF(Favoritos favorito, boolean hasSDCard){
        if(hasSDCard){
            showProgress("Carregando o arquivo...");
            downloadPDF = new DownloadPDF(favorito.getArquivo(), handlerDownloadPDF, activity);
            downloadPDF.execute(new Object());
        }else{
            Toast.makeText(activity, getString(R.string.error_pdf_download), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the file on any message it receives. It is created while the activity is constructed
     * on the main thread, so exibirPDF runs there.
     */
    private Handler handlerDownloadPDF = new Handler(){
        @Override
        public void handleMessage(Message msg){
            exibirPDF();
        }
    };

    /**
     * Depends on downloadPDF still pointing to the task that sent the message, because that task's
     * file path is the one opened.
     */
    private void exibirPDF(){
        progressDialog.cancel();

        PDFOpen.getInstance(activity, downloadPDF.getFilePath()).open();
    }

    protected void showProgress(String message){
        progressDialog = ProgressDialog.show(activity, null, message);
        progressDialog.show();
    }

    /**
     * Supplies one row per favorite from the list it was given; each load sets a new Adapter.
     */
    class Adapter extends BaseAdapter{

        List<Favoritos> listFavoritos;

        public Adapter(List<Favoritos> listFavoritos){
            this.listFavoritos = listFavoritos;
        }

        @Override
        public int getCount() {
            return listFavoritos.size();
        }

        @Override
        public Favoritos getItem(int position) {
            return listFavoritos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so each row
            // starts collapsed with its own listeners.
            View view = View.inflate(activity, R.layout.adapter_notice, null);

            final TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
            final ImageView ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
            final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            final LinearLayout llNotice = (LinearLayout) view.findViewById(R.id.llNotice);
            TextView tvNotice = (TextView) view.findViewById(R.id.tvNotice);
            ImageView ivFavorite = (ImageView) view.findViewById(R.id.ivFavorite);
            TextView tvFavorite = (TextView) view.findViewById(R.id.tvFavorite);
            LinearLayout llAddFavorites = (LinearLayout) view.findViewById(R.id.llAddFavorites);
            LinearLayout llVisualizar = (LinearLayout) view.findViewById(R.id.llVisualizar);

            try{
                // Turns a "yyyy-MM-dd" value into "dd/MM/yyyy"; if parsing fails, the raw text is
                // shown unchanged.
                tvDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(getItem(position).getData())));
            }catch(Exception e){
                tvDate.setText(getItem(position).getData());
            }

            tvTitle.setText(getItem(position).getTitulo());
            tvNotice.setText(getItem(position).getDescricao());

            llVisualizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks for an SD card when the row is tapped, not when it was built.
                    downloadPDF(getItem(position), Device.getInstance(activity).hasSDCard());
                }
            });

            llAddFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removerFavorito(getItem(position));
                }
            });

            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // isShown decides the state, so the toggle follows what the description panel
                    // shows right now. A collapsed row expands with black text and a light
                    // background; an expanded one collapses back to grey text and a transparent
                    // background.
                    if(!llNotice.isShown()){
                        ViewAnimation.expand(llNotice);
                        tvDate.setTextColor(Color.parseColor("#000000"));
                        tvTitle.setTextColor(Color.parseColor("#000000"));
                        ivArrow.setImageResource(R.mipmap.ic_less);
                        v.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    }else{
                        ViewAnimation.collapse(llNotice);
                        tvDate.setTextColor(Color.parseColor("#666666"));
                        tvTitle.setTextColor(Color.parseColor("#666666"));
                        ivArrow.setImageResource(R.mipmap.ic_plus);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            };

            view.setOnClickListener(onClickListener);

            // Every row here is already a favorite, so the icon is always the checked one and
            // tapping the action, labelled "Remover", removes the entry.
            ivFavorite.setImageResource(R.mipmap.ic_favorite_check);
            tvFavorite.setText("Remover");

            return view;
        }
    }

    /**
     * Deletes by id, then reloads whichever view is active so the removed row disappears: all
     * favorites when the box is checked, otherwise the current type.
     */
    private void removerFavorito(Favoritos favorito){
        FavoritosDAO favoritosDAO = new FavoritosDAO(activity);
        favoritosDAO.remover(favorito.getId());

        if(cbShowAll.isChecked()){
            loadFavoritesAll();
        }else{
            loadFavorites(type);
        }
    }
}
