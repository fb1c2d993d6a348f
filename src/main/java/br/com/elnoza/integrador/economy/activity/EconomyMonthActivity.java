/*
 * Shows the articles of one month, taken from a notice passed in as JSON, and lets the user pick
 * another month, toggle favorites, and download and open an article's PDF. The month button's
 * text, in the form "label/year", is the shared state: getMonthYear parses it back,
 * formatListMonth filters and sorts the matching articles into artigos and installs a fresh
 * Adapter, and the picker callback rewrites the text and filters again. A download runs through
 * DownloadPDF, and its completion message reaches handlerDownloadPDF, which opens the saved file.
 */
package br.com.elnoza.integrador.economy.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.economy.database.FavoritosDAO;
import br.com.elnoza.integrador.economy.fragment.EconomyInDayFragment;
import br.com.elnoza.integrador.economy.obj.Arquivo;
import br.com.elnoza.integrador.economy.obj.Artigo;
import br.com.elnoza.integrador.economy.obj.Favoritos;
import br.com.elnoza.integrador.economy.obj.Notice;
import br.com.elnoza.integrador.ui.CustomDatePicker;
import br.com.elnoza.integrador.ui.ViewAnimation;
import br.com.elnoza.integrador.utils.Device;
import br.com.elnoza.integrador.utils.DownloadPDF;
import br.com.elnoza.integrador.utils.PDFOpen;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EconomyMonthActivity extends AppCompatActivity {

    Activity activity;
    String monthYear;
    Button btMonth;
    ListView lvPublicacoes;
    Notice notice;
    /**
     * List object created once and then cleared and refilled by formatListMonth; the Adapter reads
     * it directly.
     */
    List<Artigo> artigos;
    /**
     * Month labels from resources; a label's index equals the zero-based Calendar.MONTH value,
     * both when the button text is built and when it is parsed.
     */
    String[] months;
    /**
     * Stored on every favorite inserted by definirFavorito.
     */
    int type;
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread; the message content is ignored and any message counts as a finished download.
     */
    private Handler handlerDownloadPDF = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            exibirPDF();
        }
    };
    ProgressDialog progressDialog;
    /**
     * Kept so exibirPDF can read the file path of the latest download; starting another download
     * replaces it.
     */
    DownloadPDF downloadPDF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_economy_month);

        activity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_economy_in_day);
        }
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must run before the button can be used, because it loads months, which getMonthYear and
        // the picker callback index into.
        extractFromBundle();

        lvPublicacoes = (ListView) findViewById(R.id.lvPublicacoes);
        btMonth = (Button) findViewById(R.id.btMonth);
        btMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a "label/year" text the picker opens on day 1 of that month (mes[0] is
                // already zero-based, as Calendar.set expects); otherwise it opens on today.
                if (btMonth.getText().toString().contains("/")) {
                    int mes[] = getMonthYear();
                    Calendar calendario = Calendar.getInstance();
                    calendario.set(mes[1], mes[0], 1);
                    createDialogWithoutDateField(new Date(calendario.getTimeInMillis())).show();
                } else
                    createDialogWithoutDateField().show();
            }
        });

        btMonth.setText(monthYear);
        // Without a slash in the passed-in text no adapter is set, and the list stays empty until
        // a month is picked.
        if (monthYear != null && monthYear.contains("/")) {
            formatListMonth(btMonth.getText().toString());
        }
    }

    private void extractFromBundle() {
        Bundle bundle = getIntent().getExtras();
        months = getResources().getStringArray(R.array.months);
        // Extras are keyed by the classes' toString() values; a missing type defaults to 0.
        type = bundle.getInt(EconomyInDayFragment.class.toString(), 0);
        monthYear = bundle.getString(EconomyMonthActivity.class.toString());
        // If this yields no Notice, formatListMonth adds no articles.
        notice = new Gson().fromJson(bundle.getString(Notice.class.toString(), ""), Notice.class);
    }

    private void formatListMonth(String monthYear) {
        // Each article's publication date must fall in the button's month and year. For example,
        // if the button reads "L/2017" and L is months[4], an article dated 2017-05-10 is kept,
        // because its Calendar.MONTH is 4. An article whose date fails to parse is logged and
        // skipped.
        this.monthYear = monthYear;
        if (artigos == null)
            artigos = new ArrayList<>();
        else
            artigos.clear();

        if (notice != null) {
            for (Arquivo arquivo : notice.getArquivos()) {
                for (Artigo artigo : arquivo.getArtigos()) {
                    try {
                        Calendar c = Calendar.getInstance();
                        c.setTime((new SimpleDateFormat("yyyy-MM-dd")).parse(artigo.getDataPublicacao()));
                        // The button text is read again for every article; it does not change
                        // during the loop, so every article is compared with the same pair.
                        int[] value = getMonthYear();
                        if (c.get(Calendar.MONTH) == value[0] && c.get(Calendar.YEAR) == value[1])
                            artigos.add(artigo);
                    } catch (Exception ex) {
                        Log.d(EconomyMonthActivity.class.toString(), "Error in parse date");
                    }
                }
            }
        }

        // Ordenar a lista por data
        Collections.sort(artigos, new Comparator<Artigo>() {
            // Sorts ascending by date; if either date fails to parse, the pair compares as equal
            // (0).
            public int compare(Artigo f1, Artigo f2) {
                int i = 0;
                try {
                    Date d1 = (new SimpleDateFormat("yyyy-MM-dd")).parse(f1.getDataPublicacao());
                    Date d2 = (new SimpleDateFormat("yyyy-MM-dd")).parse(f2.getDataPublicacao());
                    i = d1.compareTo(d2);
                } catch (Exception ex) {
                }

                return i;
            }
        });

        // A new adapter on every call makes the ListView rebind all rows from the new contents of
        // artigos.
        lvPublicacoes.setAdapter(new Adapter());
    }

    /**
     * Expects text of the form "label/integer year"; without a slash or with a non-numeric year,
     * this throws. A label not found in months gives month 0. For example, "L/2016" with L at
     * index 4 returns {4, 2016}.
     */
    private int[] getMonthYear() {
        String[] value = btMonth.getText().toString().split("/");
        int year = Integer.parseInt(value[1]);
        int month = 0;

        for (int i = 0; i < months.length; i++) {
            if (months[i].equalsIgnoreCase(value[0])) {
                month = i;
                break;
            }
        }
        return new int[]{month, year};
    }

    /**
     * Views of one row, looked up once when the row is inflated and stored as its tag.
     */
    static class ViewHolder {
        TextView tvDate;
        TextView tvTitle;
        TextView tvNotice;
        LinearLayout llNotice;
        ImageView ivArrow;
        ImageView ivFavorite;
        TextView tvFavorite;
        LinearLayout llAddFavorites;
        LinearLayout llVisualizar;
    }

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
            final ViewHolder viewHolder;
            final View newView;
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

                newView = convertView;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                newView = convertView;
            }

            try {
                // Converts yyyy-MM-dd to dd/MM/yyyy, for example 2017-05-10 to 10/05/2017; a date
                // that fails to parse is shown as received.
                viewHolder.tvDate.setText((new SimpleDateFormat("dd/MM/yyyy")).format((new SimpleDateFormat("yyyy-MM-dd")).parse(getItem(position).getDataPublicacao())));
            } catch (Exception ex) {
                viewHolder.tvDate.setText(getItem(position).getDataPublicacao());
            }
            viewHolder.tvTitle.setText(getItem(position).getNome());
            viewHolder.tvNotice.setText(getItem(position).getDetalhe());
            // A recycled row may still be expanded, so every bind starts collapsed.
            viewHolder.llNotice.setVisibility(View.GONE);
            viewHolder.tvDate.setTextColor(Color.parseColor("#666666"));
            viewHolder.tvTitle.setTextColor(Color.parseColor("#666666"));
            viewHolder.ivArrow.setImageResource(R.mipmap.ic_plus);
            convertView.setBackgroundColor(Color.TRANSPARENT);
            // Listeners are replaced on each bind so that they capture this position, not the one
            // the recycled row was first built for.
            viewHolder.llVisualizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadPDF(getItem(position), Device.getInstance(activity).hasSDCard());
                }
            });
            viewHolder.llAddFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) newView.getTag();
                    definirFavorito(getItem(position), holder.ivFavorite, holder.tvFavorite);
                }
            });

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) newView.getTag();
                    // The toggle goes by the detail panel's current visibility; the collapsed
                    // colours and icon match those set on every bind.
                    if (!holder.llNotice.isShown()) {
                        ViewAnimation.expand(holder.llNotice);
                        holder.tvDate.setTextColor(Color.parseColor("#000000"));
                        holder.tvTitle.setTextColor(Color.parseColor("#000000"));
                        holder.ivArrow.setImageResource(R.mipmap.ic_less);
                        v.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    } else {
                        ViewAnimation.collapse(holder.llNotice);
                        holder.tvDate.setTextColor(Color.parseColor("#666666"));
                        holder.tvTitle.setTextColor(Color.parseColor("#666666"));
                        holder.ivArrow.setImageResource(R.mipmap.ic_plus);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            };
            convertView.setOnClickListener(onClickListener);

            FavoritosDAO favoritosDAO = new FavoritosDAO(activity);
            // Favorite state is read from the database on each bind, keyed by the first associated
            // file name, so the article needs at least one associated entry; an id above 0 means a
            // stored record.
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
     * Toggles using the same key as the bind: inserts a new Favoritos built from the article and
     * tagged with type, or removes the stored record by id, then updates only the given views,
     * without rebinding the list.
     */
    private void definirFavorito(Artigo artigo, ImageView ivFavorite, TextView tvFavorite) {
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

    public void downloadPDF(Artigo artigo, boolean hasSDCard) {
        // Without an SD card only a toast is shown. With one, the progress dialog opens first;
        // exibirPDF cancels it when the task's message arrives.
        if (hasSDCard) {
            showProgress("Carregando o arquivo...");

            downloadPDF = new DownloadPDF(artigo.getAssociados().get(0).getArquivo(), handlerDownloadPDF, activity);
            downloadPDF.execute(new Object());
        } else
            Toast.makeText(activity, "Errou ao fazer download", Toast.LENGTH_LONG).show();
    }

    private void exibirPDF() {
        // Depends on downloadPDF and progressDialog, both set by downloadPDF before the task was
        // started.
        progressDialog.cancel();
        PDFOpen pdfOpen = PDFOpen.getInstance(activity, downloadPDF.getFilePath());
        pdfOpen.open();
    }

    protected void showProgress(String message) {
        progressDialog = ProgressDialog.show(activity, null, message);
        progressDialog.show();
    }

    private DatePickerDialog createDialogWithoutDateField() {
        return createDialogWithoutDateField(null);
    }

    /**
     * A null date opens the picker on today. The max date is now, so months after the current one
     * cannot be chosen.
     */
    private DatePickerDialog createDialogWithoutDateField(Date data) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(data != null ? data : new Date());

        CustomDatePicker dpd = new CustomDatePicker(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Builds the exact "label/year" form that getMonthYear parses back, then filters
                // the list for it.
                btMonth.setText(months[monthOfYear] + "/" + year);
                formatListMonth(btMonth.getText().toString());
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), true);

        dpd.getDatePicker().setMaxDate(new Date().getTime());
        return dpd;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow closes the activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }
}
