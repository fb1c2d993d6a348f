/*
 * Loads lists of financial items for one of four categories from an IIndicesFinanceirosFacade,
 * shows them in a FancyCoverFlow carousel, and draws a chart for the chosen item in a WebView. A
 * category switch runs carregarDados, then carregarInfo, then one carregar* request, then its
 * show* method, which installs a new adapter and asks for the chart of item 0. Picking another
 * item asks for its chart again after a 2.5-second debounce. Chart data goes from
 * carregarDadosGrafico to a GraphTransformer and then to handlerProcessarGrafico, which loads the
 * chart page with the transformer's JavaScript array. The fields indexType, graficoNumeroDias,
 * graficoPosition and transformer are shared state read by these steps, and the first load is
 * started by the facade's successful authentication callback with COTACOES_BOVESPA.
 */
package br.com.elnoza.integrador.indexes.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.elnoza.indfinanc.domain.CustomObject;
import br.com.elnoza.indfinanc.domain.Day;
import br.com.elnoza.indfinanc.facades.IndicesFinanceirosFacade;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosAuthentication;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosCallback;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosFacade;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosStockGraphCallback;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.indexes.activity.TermsOfUseActivity;
import br.com.elnoza.integrador.indexes.adapter.CotacoesAdapter;
import br.com.elnoza.integrador.indexes.adapter.IndicadoresAdapter;
import br.com.elnoza.integrador.indexes.adapter.IndicesAdapter;
import br.com.elnoza.integrador.indexes.adapter.ItemClickListener;
import br.com.elnoza.integrador.indexes.adapter.MoedasAdapter;
import br.com.elnoza.integrador.indexes.graphics.GraficoWebClient;
import br.com.elnoza.integrador.indexes.graphics.GraphTransformer;
import br.com.elnoza.integrador.ui.coverflow.FancyCoverFlow;
import br.com.elnoza.integrador.utils.Device;
import br.com.elnoza.integrador.utils.FragmentBase;

import java.util.List;

/**
 * Extends FragmentBase typed to MainActivity, so activity is the MainActivity whose
 * showProgressDialog and hideProgressDialog bracket each request made here.
 */
public class IndexFragment extends FragmentBase<MainActivity> {

    // Tipos de indice exibidos na tela
    private static final int COTACOES_BOVESPA = 10;
    private static final int INDICES = 11;
    private static final int INDICADORES = 12;
    private static final int MOEDAS = 13;

    private View view;

    /**
     * One adapter field per category, each replaced by a new instance on every successful list
     * load. carregarDadosGrafico reads the one matching indexType to find the item symbol, and
     * moedasAdapter is never read there.
     */
    private CotacoesAdapter cotacoesAdapter;
    private IndicesAdapter indicesAdapter;
    private IndicadoresAdapter indicadoresAdapter;
    private MoedasAdapter moedasAdapter;

    /**
     * Holds the current category code (10 to 13), or 0 until the first carregarDados call; the
     * refresh icon ignores taps while it is 0.
     */
    private int indexType = 0;

    private Button btCotacoes;
    private Button btIndices;
    private Button btIndicadores;
    private Button btMoedas;

    private ImageView ivRefresh;
    private TextView tvLastDate;

    private WebView wvGraphics;
    private ProgressBar pbGraphics;
    /**
     * Built in the constructor with Handler's no-argument form, so it delivers messages on the
     * looper of the thread that creates the fragment. It is handed to every GraphTransformer.
     */
    private android.os.Handler handlerProcessarGrafico;
    private FancyCoverFlow cfIndices;
    private LinearLayout llGraphics;

    /**
     * Index of the carousel item whose chart is shown, kept so a duration button can redraw the
     * same item.
     */
    private int graficoPosition = 0;
    /**
     * Chart span compared against the duration buttons' numeric tags. carregarInfo resets it to 90
     * for INDICADORES and to 1 otherwise, and the INDICADORES requests divide it by 30.
     */
    private int graficoNumeroDias = 1;
    private Button bt1d;
    private Button bt1s;
    private Button bt1m;
    private Button bt3m;
    private Button bt6m;
    private Button bt1a;
    private Button bt2a;

    /**
     * Most recently started transformer. The handler reads this field when a message arrives, so
     * it always uses whichever transformer was assigned last.
     */
    private GraphTransformer transformer;
    private IIndicesFinanceirosFacade ifFacade;

    /**
     * handleMessage uses wvGraphics, pbGraphics, activity and transformer, none of which is set
     * here, so a message must not arrive before onCreateView has run and a transformer has been
     * created.
     */
    public IndexFragment() {
        super();
        handlerProcessarGrafico = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The client receives the transformer's array and makes the WebView visible
                    // when the page finishes loading; it is installed before loadUrl so that it
                    // sees this load.
                    wvGraphics.setWebViewClient(
                        new GraficoWebClient(transformer.getJavascriptArray(),
                            activity, pbGraphics, new GraficoWebClient.WebLoad() {
                            @Override
                            public void onPageFinish() {
                                wvGraphics.setVisibility(View.VISIBLE);
                            }
                        })
                    );
                    wvGraphics.loadUrl("file:///android_asset/graph/area-basic.htm");
                } catch (Exception e) {
                    // Any exception from building the client or loading the page is only logged;
                    // the progress bar and the WebView are not reset here.
                    Log.e(IndexFragment.class.toString(), "Load URL - Error load");
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = View.inflate(this.activity, R.layout.fragment_index, null);

        btCotacoes = (Button) view.findViewById(R.id.btCotacoes);
        btIndices = (Button) view.findViewById(R.id.btIndices);
        btIndicadores = (Button) view.findViewById(R.id.btIndicadores);
        btMoedas = (Button) view.findViewById(R.id.btMoedas);
        ivRefresh = (ImageView) view.findViewById(R.id.ivRefresh);
        tvLastDate = (TextView) view.findViewById(R.id.tvLastDate);
        cfIndices = (FancyCoverFlow) view.findViewById(R.id.cfIndices);

        bt1d = (Button) view.findViewById(R.id.bt1d);
        bt1s = (Button) view.findViewById(R.id.bt1s);
        bt1m = (Button) view.findViewById(R.id.bt1m);
        bt3m = (Button) view.findViewById(R.id.bt3m);
        bt6m = (Button) view.findViewById(R.id.bt6m);
        bt1a = (Button) view.findViewById(R.id.bt1a);
        bt2a = (Button) view.findViewById(R.id.bt2a);

        llGraphics = (LinearLayout) view.findViewById(R.id.llGraphics);
        wvGraphics = (WebView) view.findViewById(R.id.wvGraphics);
        wvGraphics.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // The choice of layer type depends only on the SDK level: hardware from KitKat on,
        // software below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wvGraphics.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            wvGraphics.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        pbGraphics = (ProgressBar) view.findViewById(R.id.pbGraphics);

        // Each duration button gets its own listener instance from the factory. All of them behave
        // the same way and read the day count from the tag of the clicked button.
        bt1d.setOnClickListener(OnClickGraficoDuracao());
        bt1s.setOnClickListener(OnClickGraficoDuracao());
        bt1m.setOnClickListener(OnClickGraficoDuracao());
        bt3m.setOnClickListener(OnClickGraficoDuracao());
        bt6m.setOnClickListener(OnClickGraficoDuracao());
        bt1a.setOnClickListener(OnClickGraficoDuracao());
        bt2a.setOnClickListener(OnClickGraficoDuracao());


        btCotacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                carregarDados(COTACOES_BOVESPA);
            }
        });

        btIndices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                carregarDados(INDICES);
            }
        });

        btIndicadores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                carregarDados(INDICADORES);
            }
        });

        btMoedas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                carregarDados(MOEDAS);
            }
        });

        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before any category has loaded there is nothing to refresh. The rotation and
                // dimmed alpha set below are undone by hideLoad when the list request finishes or
                // fails.
                if (indexType == 0) {
                    return;
                }
                ivRefresh.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
                ivRefresh.setAlpha(0.5f);
                carregarDados(indexType);
            }
        });

        // Must run after wvGraphics has been found, because it edits that view's layout
        // parameters.
        vwGraphicsHeight();

        // Created after every view the callbacks touch has been bound. On authentication failure
        // the four category buttons and the refresh icon are disabled; on success the
        // COTACOES_BOVESPA list is loaded.
        ifFacade = new IndicesFinanceirosFacade(Device.getInstance(getContext()).getDeviceId(), new IIndicesFinanceirosAuthentication() {
            @Override
            public void onError(String errorMessage) {
                Log.d("Auth", errorMessage);

                btCotacoes.setEnabled(false);
                btIndices.setEnabled(false);
                btIndicadores.setEnabled(false);
                btMoedas.setEnabled(false);
                ivRefresh.setEnabled(false);
            }

            @Override
            public void onSuccess() {
                carregarDados(COTACOES_BOVESPA);
            }
        });

        return view;
    }

    /**
     * Only screens reporting exactly DENSITY_560 get a fixed height of 1000 pixels; every other
     * density keeps the layout's own height. The edited LayoutParams are set back on the view so
     * the new height takes effect.
     */
    private void vwGraphicsHeight(){
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = wvGraphics.getLayoutParams();

        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_560:
                lp.height = 1000;

                wvGraphics.setLayoutParams(lp);

                break;
            default:
                break;
        }
    }

    /**
     * Styles the category buttons from indexType: the selected one gets button_selected and opaque
     * #666666 text, and the others get button_unselected with the same grey at 0x33 alpha. It also
     * swaps the short-span buttons: for INDICADORES, 1d, 1s and 1m are removed and 3m is shown,
     * and for any other category the reverse; 6m, 1a and 2a are not touched.
     */
    private void verifyButtonClicked() {
        btCotacoes.setBackgroundResource((indexType == COTACOES_BOVESPA) ? R.drawable.button_selected : R.drawable.button_unselected);
        btIndices.setBackgroundResource((indexType == INDICES) ? R.drawable.button_selected : R.drawable.button_unselected);
        btIndicadores.setBackgroundResource((indexType == INDICADORES) ? R.drawable.button_selected : R.drawable.button_unselected);
        btMoedas.setBackgroundResource((indexType == MOEDAS) ? R.drawable.button_selected : R.drawable.button_unselected);

        btCotacoes.setTextColor((indexType == COTACOES_BOVESPA) ? Color.parseColor("#666666") : Color.parseColor("#33666666"));
        btIndices.setTextColor((indexType == INDICES) ? Color.parseColor("#666666") : Color.parseColor("#33666666"));
        btIndicadores.setTextColor((indexType == INDICADORES) ? Color.parseColor("#666666") : Color.parseColor("#33666666"));
        btMoedas.setTextColor((indexType == MOEDAS) ? Color.parseColor("#666666") : Color.parseColor("#33666666"));

        //Indicadores não tem opção de 1D, 1S e 1M
        if(indexType == INDICADORES){

            bt1d.setVisibility(View.GONE);
            bt1s.setVisibility(View.GONE);
            bt1m.setVisibility(View.GONE);
            bt3m.setVisibility(View.VISIBLE);
        }else{
            bt1d.setVisibility(View.VISIBLE);
            bt1s.setVisibility(View.VISIBLE);
            bt1m.setVisibility(View.VISIBLE);
            bt3m.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes the feedback set by the refresh listener: clears the rotation and restores full
     * alpha.
     */
    private void hideLoad() {
        ivRefresh.setAnimation(null);
        ivRefresh.setAlpha(1);
    }

    /**
     * The pending chart timer is cancelled first so a delayed chart from the previous category
     * cannot fire after the switch. indexType is stored before verifyButtonClicked and
     * carregarInfo because both read it. The progress dialog opened here is closed by the request
     * callbacks.
     */
    private void carregarDados(int indexType) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        activity.showProgressDialog(true);
        this.indexType = indexType;

        verifyButtonClicked();
        carregarInfo();
    }

    /**
     * Resets the chart span for the new category, giving 3 * 30 = 90 for INDICADORES and 1 for any
     * other, and then starts the list request. verifyColor runs as soon as the request has
     * started, not when it returns.
     */
    private void carregarInfo(){
        if(indexType == INDICADORES){
            graficoNumeroDias = 3 * 30;
        }else{
            graficoNumeroDias = 1;
        }

            switch (indexType) {
                case COTACOES_BOVESPA:
                    carregarCotacoes();
                    break;
                case INDICES:
                    carregarIndices();
                    break;
                case INDICADORES:
                    carregarIndicadores();
                    break;
                case MOEDAS:
                    carregarMoedas();
                default:
                    break;
            }
        verifyColor();
    }

    /**
     * Each list loader follows the same pattern: it closes the progress dialog on either outcome,
     * restores the refresh icon on error, and passes a successful list to its show method.
     */
    private void carregarCotacoes() {
        ifFacade.getCotacoes(new IIndicesFinanceirosCallback() {
            @Override
            public void onError(String errorMessage) {
                activity.hideProgressDialog();
                hideLoad();
            }

            @Override
            public void onSuccess(List<CustomObject> list) {
                activity.hideProgressDialog();
                showCotacoes(list);
            }
        });
    }

    /**
     * Takes List<?> because both CustomObject lists and Day lists are passed in. Only the first
     * element is read: a CustomObject supplies its dayTrading date and time, and a Day supplies
     * its own. Any other case, including a CustomObject with null dayTrading, leaves both strings
     * empty, so the label reads ", às ". A null or empty list leaves the label unchanged, and any
     * exception is only logged.
     */
    private void setLastDateUpdated(List<?> customObjectList) {

        try
        {
            if (customObjectList == null || customObjectList.isEmpty())
                return;

            Object firstItem = customObjectList.get(0);

            String date = "";
            String time = "";

            if (firstItem instanceof CustomObject && ((CustomObject)firstItem).dayTrading != null)
            {
                date = ((CustomObject)firstItem).dayTrading.date;
                time = ((CustomObject) firstItem).dayTrading.time;
            }
            else if (firstItem instanceof Day)
            {
                date = ((Day) firstItem).date;
                time = ((Day) firstItem).time;
            }

            tvLastDate.setText(date + ", " + "às " + time);
        }
        catch (Exception e)
        {
            Log.d("Error", e.toString());
        }


    }

    /**
     * Unlike the other show methods, this one does not set the date label from the list; for this
     * category the label is filled only by the chart callback.
     */
    private void showCotacoes(List<CustomObject> list) {
        llGraphics.setVisibility(View.VISIBLE);
        // Taps on carousel items take the debounced path, so quick scrolling does not start one
        // chart load per tap, while item 0's chart loads at once.
        cotacoesAdapter = new CotacoesAdapter(activity, list,
                new ItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        carregarGrafico(position, true);
                    }
                }
        );

        cfIndices.setAdapter(cotacoesAdapter);
        carregarGrafico(0);
        hideLoad();
    }

    private void carregarIndices() {
        ifFacade.getIndices(new IIndicesFinanceirosCallback() {
            @Override
            public void onError(String errorMessage) {
                activity.hideProgressDialog();
                hideLoad();
            }

            @Override
            public void onSuccess(List<CustomObject> list) {
                activity.hideProgressDialog();
                showIndices(list);
            }
        });
    }

    private void showIndices(List<CustomObject> list) {
        llGraphics.setVisibility(View.VISIBLE);
        indicesAdapter = new IndicesAdapter(activity, list,
                new ItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        carregarGrafico(position, true);
                    }
                }
        );

        cfIndices.setAdapter(indicesAdapter);
        setLastDateUpdated(list);
        carregarGrafico(0);
        hideLoad();
    }

    /**
     * Also sends graficoNumeroDias as a string, which carregarInfo has just set to 90 for this
     * category.
     */
    private void carregarIndicadores() {
        ifFacade.getIndicadores(new IIndicesFinanceirosCallback() {
            @Override
            public void onError(String errorMessage) {
                activity.hideProgressDialog();
                hideLoad();
            }

            @Override
            public void onSuccess(List<CustomObject> list) {
                activity.hideProgressDialog();
                showIndicadores(list);
            }

        }, graficoNumeroDias + "");
    }

    private void showIndicadores(List<CustomObject> list) {

        llGraphics.setVisibility(View.VISIBLE);
        indicadoresAdapter = new IndicadoresAdapter(activity, list,
                new ItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        carregarGrafico(position, true);
                    }
                }

        );

        cfIndices.setAdapter(indicadoresAdapter);
        setLastDateUpdated(list);
        carregarGrafico(0);
        hideLoad();
    }

    private void carregarMoedas() {
        ifFacade.getMoedas(new IIndicesFinanceirosCallback() {
            @Override
            public void onError(String errorMessage) {
                activity.hideProgressDialog();
                hideLoad();
            }

            @Override
            public void onSuccess(List<CustomObject> list) {
                activity.hideProgressDialog();
                showMoedas(list);
            }
        });
    }

    /**
     * Currency items have no chart. The graph area is made INVISIBLE so it keeps its space, and
     * the adapter gets no click listener. carregarGrafico(0) still runs startGraphic, which blanks
     * the WebView, but carregarDadosGrafico has no MOEDAS branch, so no chart request follows.
     */
    private void showMoedas(List<CustomObject> list) {
        llGraphics.setVisibility(View.INVISIBLE);
        pbGraphics.setVisibility(View.GONE);
        moedasAdapter = new MoedasAdapter(activity, list);
        cfIndices.setAdapter(moedasAdapter);
        setLastDateUpdated(list);
        carregarGrafico(0);
        hideLoad();


    }

    /**
     * Shared by carregarGrafico and carregarDados; it is package-private and stays null until the
     * first debounced chart request.
     */
    CountDownTimer countDownTimer;
    /**
     * Immediate form, used for item 0 after each list load.
     */
    public void carregarGrafico(final int position) {
        carregarGrafico(position, false);
    }
    /**
     * With recursive set to true, the load is debounced: any pending timer is cancelled, and a new
     * 2500 ms timer calls startGraphic when it ends. For example, taps on items 2 and then 5
     * within 2.5 s load only item 5, 2.5 s after the second tap. The 500 ms ticks do nothing. With
     * false, the chart starts at once and any pending timer keeps running.
     */
    public void carregarGrafico(final int position, boolean recursive) {
        if(recursive){
            if(countDownTimer != null){
                countDownTimer.cancel();
            }

            countDownTimer = new CountDownTimer(2500, 500) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    startGraphic(position);
                }

            }.start();
        }else{
            startGraphic(position);
        }
    }

    /**
     * Saves the position for later duration changes. It then removes the WebView client before
     * loading blank.html, so the old client's page-finished callback does not run for the blank
     * page and the previous chart is cleared while the data loads.
     */
    private void startGraphic(int position){
        graficoPosition = position;
        pbGraphics.setVisibility(View.VISIBLE);

        wvGraphics.setWebViewClient(null);
        wvGraphics.loadUrl("file:///android_asset/graph/blank.html");
        carregarDadosGrafico(position);
    }

    /**
     * Factory for the duration buttons' listener. It shows the progress bar itself, because this
     * path reloads the chart without going through startGraphic.
     */
    private View.OnClickListener OnClickGraficoDuracao() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbGraphics.setVisibility(View.VISIBLE);
                definirGraficoDuracao(v);
            }
        };
    }

    // A tag do botao traz o numero de dias do grafico
    private void definirGraficoDuracao(View v) {
        // The tag must be text that parses as an int, or parseInt throws. The value stays in use
        // for later chart requests until the next category load resets it.
        graficoNumeroDias = Integer.parseInt(v.getTag().toString());
        definirGraficoDuracaoBotao();
        verifyColor();
    }

    /**
     * Colours all seven duration buttons: #BAC8CC for any whose tag equals graficoNumeroDias and
     * #D2DDE0 for the rest. Every button needs a numeric tag, hidden ones included.
     */
    private void verifyColor() {
        View[] views = new View[]{bt1d, bt1s, bt1m, bt3m, bt6m, bt1a, bt2a};
        for (View view : views) {
            view.setBackgroundColor(Color.parseColor(((graficoNumeroDias == Integer.parseInt(view.getTag().toString())) ? "#BAC8CC" : "#D2DDE0")));
        }
    }

    /**
     * Does the same blanking as startGraphic but keeps graficoPosition, so the item already shown
     * is reloaded with the new span.
     */
    private void definirGraficoDuracaoBotao() {
        wvGraphics.setWebViewClient(null);
        wvGraphics.loadUrl("file:///android_asset/graph/blank.html");
        carregarDadosGrafico(graficoPosition);
    }

    /**
     * Looks up the item's symbol in the adapter of the current category, then requests that
     * category's chart data. Any failure in the lookup, such as a missing adapter or a bad
     * position, is printed and leaves stockCode empty, and the request is still sent. MOEDAS and 0
     * match no branch, so nothing is requested for them.
     */
    private void carregarDadosGrafico(final int position) {

        String stockCode = "";

        try {
            switch (indexType) {
                case COTACOES_BOVESPA:
                    stockCode = ((CustomObject) cotacoesAdapter.getItem(position)).symbol;
                    break;
                case INDICES:
                    stockCode = ((CustomObject) indicesAdapter.getItem(position)).symbol;
                    break;
                case INDICADORES:
                    stockCode = ((CustomObject) indicadoresAdapter.getItem(position)).symbol;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (indexType == COTACOES_BOVESPA) {
            ifFacade.getCotacoesGrafico(new IIndicesFinanceirosStockGraphCallback() {
                @Override
                public void onError(String errorMessage) {
                    activity.hideProgressDialog();
                }

                @Override
                public void onSuccess(List<Day> days) {
                    // The dialog is closed before the empty check, so an empty result ends the
                    // load with blank.html still in the WebView.
                    activity.hideProgressDialog();

                    if(days == null || days.isEmpty())
                        return;

                    setLastDateUpdated(days);
                    wvGraphics.setVisibility(View.VISIBLE);
                    // JavaScript is enabled before the transformer starts, because the chart page
                    // later loaded by handlerProcessarGrafico is given a JavaScript array.
                    wvGraphics.getSettings().setJavaScriptEnabled(true);
                    transformer = new GraphTransformer(days, handlerProcessarGrafico, graficoNumeroDias, indexType);
                    transformer.start();
                }
            }, stockCode, "" + graficoNumeroDias);

        } else if (indexType == INDICES) {
            ifFacade.getIndicesGrafico(new IIndicesFinanceirosStockGraphCallback() {
                @Override
                public void onError(String errorMessage) {
                    activity.hideProgressDialog();
                }

                @Override
                public void onSuccess(List<Day> days) {

                    // This branch also rejects a null first element, and it closes the progress
                    // dialog only after these checks pass.
                    if(days == null || days.isEmpty() || days.get(0) == null)
                        return;

                    setLastDateUpdated(days);
                    activity.hideProgressDialog();
                    wvGraphics.setVisibility(View.VISIBLE);
                    wvGraphics.getSettings().setJavaScriptEnabled(true);
                    transformer = new GraphTransformer(days, handlerProcessarGrafico, graficoNumeroDias, indexType);
                    transformer.start();
                }
            }, stockCode, "" + graficoNumeroDias);

        } else if (indexType == INDICADORES) {
            // Indicators use the list callback type instead of the Day one. Both the request and
            // the transformer receive the span divided by 30 with integer division, for example 90
            // / 30 = 3; any span under 30 gives 0.
            ifFacade.getIndicadoresGrafico(new IIndicesFinanceirosCallback() {
                @Override
                public void onError(String errorMessage) {
                    activity.hideProgressDialog();
                }

                @Override
                public void onSuccess(List<CustomObject> list) {
                    activity.hideProgressDialog();
                    if(list == null || list.isEmpty() || list.get(0) == null)
                        return;

                    setLastDateUpdated(list);
                    wvGraphics.setVisibility(View.VISIBLE);
                    wvGraphics.getSettings().setJavaScriptEnabled(true);
                    transformer = new GraphTransformer(list, handlerProcessarGrafico, graficoNumeroDias / 30, indexType);
                    transformer.start();
                }
            }, stockCode, "" + graficoNumeroDias / 30);
        }
    }

    @Override
    public Screen getCode() {
        return Screen.INDEX;
    }

    /**
     * Adds the financial_indexes menu after whatever the superclass adds.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.financial_indexes, menu);
    }

    /**
     * Only terms_of_use is handled here: it opens TermsOfUseActivity and reports the item as
     * consumed. Any other item goes to the superclass, and that result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.terms_of_use) {
            Intent intent = new Intent(this.activity, TermsOfUseActivity.class);
            this.activity.startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
