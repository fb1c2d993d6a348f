/*
 * Shows a team directory fetched from a remote JSON endpoint. onCreate queues a GsonRequest whose
 * Equipe array becomes the list's Adapter, and a failure only shows a toast. Each row shows a team
 * name over a collapsible list of its members, and tapping the header toggles the list through
 * expandView and collapseView, which animate the content height. Each creation of the activity
 * issues a new request, because nothing is cached.
 */
package br.com.elnoza.integrador.economy.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.economy.obj.Equipe;
import br.com.elnoza.integrador.economy.obj.Funcionario;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.network.request.GsonRequest;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Strings;

import com.android.volley.VolleyError;

import org.apache.commons.lang3.text.WordUtils;

public class EconomyWhoWeAreActivity extends AppCompatActivity {

    Activity activity;

    private ListView lvQuemSomos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_economy_who_we_are);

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

        // Records a screen view under these two labels.
        Analytics.trackScreen("Economina_Em_Dia", "Quem_Somos");

        lvQuemSomos = (ListView) findViewById(R.id.lvQuemSomos);

        // Set before the request is queued, because the callbacks use it for the toast and the
        // adapter uses it for inflation.
        activity = this;
        // The response body is parsed straight into Equipe[]; Volley delivers both callbacks on
        // the main thread, so the adapter can be set directly.
        GsonRequest<Equipe[]> request = new GsonRequest<>(IntegradorApplication.getSettings().getUrlQuemSomos(), Equipe[].class, new NetworkListener<Equipe[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, "Erro ao buscar equipe", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Equipe[] response) {
                lvQuemSomos.setAdapter(new Adapter(response));
            }
        });

        NetworkManager.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    class Adapter extends BaseAdapter {

        /**
         * Array kept as received; the row count is its length.
         */
        private Equipe[] equipes;

        public Adapter(Equipe[] equipes) {
            this.equipes = equipes;
        }

        @Override
        public int getCount() {
            return equipes.length;
        }

        @Override
        public Equipe getItem(int position) {
            return equipes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is ignored, so an expanded row
            // comes back collapsed with default colours after it scrolls out of view.
            final View view = View.inflate(activity, R.layout.adapter_who_we_are, null);

            LinearLayout llMore = (LinearLayout) view.findViewById(R.id.llMore);
            final TextView tvMore = (TextView) view.findViewById(R.id.tvMore);
            final ImageView ivMore = (ImageView) view.findViewById(R.id.ivMore);
            final LinearLayout llContent = (LinearLayout) view.findViewById(R.id.llContent);

            // Lowercases the name, then capitalizes each word, so "EQUIPE DE ANALISE" becomes
            // "Equipe De Analise".
            tvMore.setText(WordUtils.capitalize(equipes[position].getNome().toLowerCase()));
            llMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The white and light-grey backgrounds mark the collapsed and expanded states.
                    if (llContent.getVisibility() == View.VISIBLE) {
                        collapseView(llContent, ivMore, tvMore);
                        view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    } else {
                        expandView(llContent, ivMore, tvMore);
                        view.setBackgroundColor(Color.parseColor("#F1F1F1"));
                    }
                }
            });

            // Cleared first so the member rows are built once from this team's members.
            llContent.removeAllViewsInLayout();
            for (Funcionario funcionario : equipes[position].getFuncionarios()) {
                View viewContent = View.inflate(activity, R.layout.adapter_who_we_are_content, null);
                TextView tvNome = (TextView) viewContent.findViewById(R.id.tvNome);
                TextView tvCargo = (TextView) viewContent.findViewById(R.id.tvCargo);

                tvNome.setText(funcionario.getNome());
                // A null or blank role hides its line instead of leaving an empty gap.
                if (!Strings.isNullOrWhite(funcionario.getCargo()))
                    tvCargo.setText(funcionario.getCargo());
                else
                    tvCargo.setVisibility(View.GONE);

                llContent.addView(viewContent);
            }

            return view;
        }
    }

    /**
     * Measures the content to get its full height, starts it at height 0 and visible, and grows it
     * linearly. The last frame sets WRAP_CONTENT, so the content is not held at a fixed pixel
     * height.
     */
    private void expandView(final LinearLayout expandView, ImageView imageView, TextView tvTitle) {

        imageView.setImageResource(R.mipmap.ic_less);
        tvTitle.setTextColor(Color.parseColor("#000000"));

        expandView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = expandView.getMeasuredHeight();

        expandView.getLayoutParams().height = 0;
        expandView.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                expandView.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                expandView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration is 1 ms per dp of height; for example, 300 px at density 2.0 gives 150 ms.
        a.setDuration((int) (targetHeight / expandView.getContext().getResources().getDisplayMetrics().density));
        expandView.startAnimation(a);
    }

    /**
     * Shrinks the view linearly from its measured height toward 0 over 1 ms per dp. The final
     * frame sets GONE instead of a height, and expandView resets the height to 0 before the next
     * expansion.
     */
    private void collapseView(final LinearLayout collapseView, ImageView imageView, TextView tvTitle) {

        imageView.setImageResource(R.mipmap.ic_plus);
        tvTitle.setTextColor(Color.parseColor("#666666"));

        final int initialHeight = collapseView.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    collapseView.setVisibility(View.GONE);
                } else {
                    collapseView.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    collapseView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (initialHeight / collapseView.getContext().getResources().getDisplayMetrics().density));
        collapseView.startAnimation(a);
    }
}
