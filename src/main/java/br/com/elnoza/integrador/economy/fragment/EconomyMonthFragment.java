/*
 * Shows the articles of a Notice, passed in as JSON, that were published in one chosen month, as
 * an expandable list where each row can be marked as a favourite or opened as a PDF. The month
 * lives in btMonth's text as "monthName/year", and getMonthYear parses that text back into a month
 * index and year. So the button text must be set before formatListMonth runs. Picking a date in
 * the dialog rewrites that text and rebuilds the list. A PDF is downloaded by DownloadPDF, and
 * handlerDownloadPDF receives its message, closes the progress dialog and opens the file.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.economy.activity.EconomyFavoritesActivity;
import br.com.elnoza.integrador.economy.activity.EconomyWhoWeAreActivity;
import br.com.elnoza.integrador.economy.database.FavoritosDAO;
import br.com.elnoza.integrador.economy.obj.Arquivo;
import br.com.elnoza.integrador.economy.obj.Artigo;
import br.com.elnoza.integrador.economy.obj.Favoritos;
import br.com.elnoza.integrador.economy.obj.Notice;
import br.com.elnoza.integrador.ui.CustomDatePicker;
import br.com.elnoza.integrador.ui.ViewAnimation;
import br.com.elnoza.integrador.utils.Device;
import br.com.elnoza.integrador.utils.DownloadPDF;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.PDFOpen;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EconomyMonthFragment extends FragmentBase<MainActivity> {

    /**
     * The fragment's own root view, inflated once in onCreateView.
     */
    View view;
    ListView lvPublicacoes;
    /**
     * Source data parsed from the arguments; formatListMonth skips the scan when this is null.
     */
    Notice notice;
    /**
     * The filtered, date-sorted articles for the current month, reused and cleared on each
     * refilter and read directly by Adapter.
     */
    List<Artigo> artigos;
    Button btMonth;
    /**
     * Last "monthName/year" label applied; may be null or lack "/" when no month was passed in.
     */
    String monthYear;
    /**
     * Category value read from the arguments, defaulting to 0, and stored with every favourite
     * inserted by definirFavorito.
     */
    int type;
    /**
     * Month names indexed 0 to 11, the same numbering as Calendar.MONTH, so an index found here
     * can be passed straight to Calendar.
     */
    String[] months;
    /**
     * Holds the most recent download task; exibirPDF reads its file path once the handler fires.
     */
    DownloadPDF downloadPDF;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        months = getResources().getStringArray(R.array.months);
        // Arguments are keyed by class toString strings, so the screen opening this fragment must
        // use the same keys.
        type = getArguments().getInt(EconomyInDayFragment.class.toString(), 0);
        monthYear = getArguments().getString(EconomyMonthFragment.class.toString());
        Gson gson = new Gson();
        notice = gson.fromJson(getArguments().getString(Notice.class.toString(), ""), Notice.class);

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied.
        view = View.inflate(activity, R.layout.fragment_economy_month, null);
        lvPublicacoes = (ListView) view.findViewById(R.id.lvPublicacoes);
        btMonth = (Button) view.findViewById(R.id.btMonth);
        btMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A label with "/" already holds a month, so the picker opens on day 1 of that
                // month; otherwise it opens on today.
                if (btMonth.getText().toString().contains("/")) {
                    int[] arraymonthYear = getMonthYear();
                    Calendar calendar = Calendar.getInstance();
                    // arraymonthYear is {month, year}, so the index order is swapped for
                    // Calendar.set(year, month, day).
                    calendar.set(arraymonthYear[1], arraymonthYear[0], 1);
                    Date date = new Date(calendar.getTimeInMillis());
                    createDialogWithoutDateField(date).show();
                } else {
                    createDialogWithoutDateField().show();
                }
            }
        });
        // The text is set before filtering because formatListMonth reads the month from the button
        // through getMonthYear, not from its argument.
        btMonth.setText(monthYear);
        if (monthYear != null && monthYear.contains("/")) {
            formatListMonth(btMonth.getText().toString());
        }
        return view;
    }

    /**
     * The month to keep comes from btMonth's text via getMonthYear, so the button and the argument
     * must agree. For example, with "X/2019" where X is months[4], only articles dated 2019-05-xx
     * stay.
     */
    private void formatListMonth(String monthYear) {
        this.monthYear = monthYear;
        if (artigos == null) artigos = new ArrayList<>();
        else artigos.clear();
        if (notice != null) {
            for (Arquivo arquivo : notice.getArquivos()) {
                for (Artigo artigo : arquivo.getArtigos()) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        // Publication dates are expected as yyyy-MM-dd. An article whose date
                        // fails to parse is logged and left out of the list.
                        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(artigo.getDataPublicacao()));
                        int[] arraymonthYear = getMonthYear();
                        if (calendar.get(Calendar.MONTH) == arraymonthYear[0] && calendar.get(Calendar.YEAR) == arraymonthYear[1]) {
                            artigos.add(artigo);
                        }
                    } catch (Exception e) {
                        Log.d(EconomyMonthFragment.class.toString(), "Error in parse date");
                    }
                }
            }
        }
        // Sorts by publication date, oldest first. If either date fails to parse, the pair
        // compares as equal.
        Collections.sort(artigos, new Comparator<Artigo>() {
            @Override
            public int compare(Artigo lhs, Artigo rhs) {
                int i = 0;
                try {
                    Date dateL = new SimpleDateFormat("yyyy-MM-dd").parse(lhs.getDataPublicacao());
                    Date dateR = new SimpleDateFormat("yyyy-MM-dd").parse(rhs.getDataPublicacao());
                    i = dateL.compareTo(dateR);
                } catch (Exception e) {
                }
                return i;
            }
        });
        // A new adapter is set on every refilter, so the list shows the fresh contents of artigos.
        lvPublicacoes.setAdapter(new Adapter());
    }

    /**
     * Splits the button text on "/" and returns {monthIndex, year}. The text must contain "/" and
     * a numeric year, or the split or parseInt throws. A month name matching no entry of months,
     * compared ignoring case, leaves the index at 0.
     */
    private int[] getMonthYear() {
        String[] value = btMonth.getText().toString().split("/");
        int month = 0, year = Integer.parseInt(value[1]);
        for (int i = 0; i < months.length; i++) {
            if (months[i].equalsIgnoreCase(value[0])) {
                month = i;
                break;
            }
        }
        return new int[]{month, year};
    }


    @Override
    public Screen getCode() {
        // Identifies this screen to FragmentBase.
        return Screen.ECONOMY_MONTH;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the in-day screen's menu, which provides the favorites and about items handled
        // below.
        inflater.inflate(R.menu.economy_in_day, menu);
    }

    //Opções de menu: favoritos e sobre
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Itens favoritos
        if (item.getItemId() == R.id.favorites) {
            Intent intent = new Intent(activity, EconomyFavoritesActivity.class);
            activity.startActivity(intent);
            return true;
        }
        //Sobre a economy
        else if (item.getItemId() == R.id.about) {
            Intent intent = new Intent(activity, EconomyWhoWeAreActivity.class);
            activity.startActivity(intent);
            return true;
        } else {
            // Unknown items go to the superclass so other menu handlers still get them.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds artigos to rows; getCount and getItem read the shared list, so it must not be null
     * once the adapter is set.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return artigos.size();
        }

        @Override
        public Artigo getItem(int position) {
            return artigos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row is inflated once and its child views cached in a ViewHolder tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.adapter_notice, null);
                viewHolder = new ViewHolder();
                viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                viewHolder.ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                viewHolder.llNotice = (LinearLayout) convertView.findViewById(R.id.llNotice);
                viewHolder.tvNotice = (TextView) convertView.findViewById(R.id.tvNotice);
                viewHolder.ivFavorite = (ImageView) convertView.findViewById(R.id.ivFavorite);
                viewHolder.tvFavorite = (TextView) convertView.findViewById(R.id.tvFavorite);
                viewHolder.llAddFavorites = (LinearLayout) convertView.findViewById(R.id.llAddFavorites);
                viewHolder.llVisualizar = (LinearLayout) convertView.findViewById(R.id.llVisualizar);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final View newView = convertView;

            try {
                // Reformats yyyy-MM-dd to dd/MM/yyyy, e.g. 2019-05-03 becomes 03/05/2019;
                // unparseable text is shown unchanged.
                viewHolder.tvDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(getItem(position).getDataPublicacao())));
            } catch (Exception e) {
                viewHolder.tvDate.setText(getItem(position).getDataPublicacao());
            }
            viewHolder.tvTitle.setText(getItem(position).getNome());
            viewHolder.tvNotice.setText(getItem(position).getDetalhe());
            // Every bind resets the row to collapsed, grey and transparent, because a recycled
            // view may still be in the expanded state from another position.
            viewHolder.llNotice.setVisibility(View.GONE);
            viewHolder.tvDate.setTextColor(Color.parseColor("#666666"));
            viewHolder.tvTitle.setTextColor(Color.parseColor("#666666"));
            viewHolder.ivArrow.setImageResource(R.mipmap.ic_plus);
            convertView.setBackgroundColor(Color.TRANSPARENT);

            // Listeners are set again on each bind so they capture the current position instead of
            // the one the recycled view last showed.
            viewHolder.llVisualizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadPDF(getItem(position), Device.getInstance(activity).hasSDCard());
                }
            });

            //Ao clicar no ícone adicionar aos favoritos
            viewHolder.llAddFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder viewHolder = (ViewHolder) newView.getTag();
                    definirFavorito(getItem(position), viewHolder.ivFavorite, viewHolder.tvFavorite);
                }
            });

            // Toggles the detail panel, using whether llNotice is currently shown as the expanded
            // state.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder viewHolder = (ViewHolder) newView.getTag();
                    if (!viewHolder.llNotice.isShown()) {
                        ViewAnimation.expand(viewHolder.llNotice);
                        viewHolder.tvDate.setTextColor(Color.parseColor("#000000"));
                        viewHolder.tvTitle.setTextColor(Color.parseColor("#000000"));
                        viewHolder.ivArrow.setImageResource(R.mipmap.ic_less);
                        v.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    } else {
                        ViewAnimation.collapse(viewHolder.llNotice);
                        viewHolder.tvDate.setTextColor(Color.parseColor("#666666"));
                        viewHolder.tvTitle.setTextColor(Color.parseColor("#666666"));
                        viewHolder.ivArrow.setImageResource(R.mipmap.ic_plus);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            };

            convertView.setOnClickListener(onClickListener);

            FavoritosDAO favoritosDAO = new FavoritosDAO(activity);
            // Favourites are looked up by the file of the article's first associated entry, and an
            // id above 0 means a stored record exists.
            Favoritos favoritosDB = favoritosDAO.getByNome(getItem(position).getAssociados().get(0).getArquivo());
            if (favoritosDB.getId() > 0) {
                viewHolder.ivFavorite.setImageResource(R.mipmap.ic_favorite_check);
                viewHolder.tvFavorite.setText("Remover");
            } else {
                viewHolder.ivFavorite.setImageResource(R.mipmap.ic_favorite);
                viewHolder.tvFavorite.setText("Adicionar");
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls.
     */
    static class ViewHolder {
        TextView tvDate, tvTitle, tvNotice, tvFavorite;
        ImageView ivArrow, ivFavorite;
        LinearLayout llNotice, llAddFavorites, llVisualizar;
    }

    //Ação do botão adicionar/remover como favorito
    private void definirFavorito(Artigo artigo, ImageView ivFavorite, TextView tvFavorite) {
        // Toggles the favourite: inserts a new record tagged with type when none exists for the
        // first associated file, else removes the stored one. The icon and label are updated in
        // place without rebuilding the list.
        Favoritos favoritos = new Favoritos(artigo);
        FavoritosDAO favoritosDAO = new FavoritosDAO(activity);
        Favoritos favoritosDB = favoritosDAO.getByNome(artigo.getAssociados().get(0).getArquivo());
        if (favoritosDB.getId() <= 0) {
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
     * canDownload comes from Device's SD card check. When false, only a toast is shown and no
     * download starts.
     */
    public void downloadPDF(Artigo artigo, boolean canDownload) {
        if (canDownload) {
            // The dialog is created before the task starts so progressDialog is set by the time
            // the handler calls exibirPDF.
            showProgress("Carregando o arquivo...");
            downloadPDF = new DownloadPDF(artigo.getAssociados().get(0).getArquivo(), handlerDownloadPDF, activity);
            downloadPDF.execute(new Object());
        } else {
            Toast.makeText(activity, "Errou ao fazer download", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any message reaching this handler is treated as a finished download.
     */
    private Handler handlerDownloadPDF = new Handler() {
        public void handleMessage(Message msg) { //Abre o artigo após o download
            exibirPDF();
        }
    };

    private void exibirPDF() {
        // Relies on showProgress having run for this download, since progressDialog is only
        // assigned there.
        progressDialog.cancel();
        PDFOpen.getInstance(activity, downloadPDF.getFilePath()).open();
    }

    protected void showProgress(String mensagem) {
        progressDialog = ProgressDialog.show(activity, null, mensagem);
        progressDialog.show();
    }

    /**
     * Opens the picker on today's date.
     */
    private DatePickerDialog createDialogWithoutDateField() {
        return createDialogWithoutDateField(null);
    }

    private DatePickerDialog createDialogWithoutDateField(Date date) {
        Calendar calendar = Calendar.getInstance();
        // A null date means today.
        calendar.setTime(date == null ? new Date() : date);
        CustomDatePicker datePickerDialog = new CustomDatePicker(activity, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Writes the label in the same "monthName/year" form that getMonthYear parses,
                // then refilters.
                btMonth.setText(months[monthOfYear] + "/" + year);
                formatListMonth(btMonth.getText().toString());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);

        // Caps the picker at today so months in the future cannot be chosen.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        return datePickerDialog;
    }
}
