/*
 * Shows the calls screen inside MainActivity. onCreateView inflates the fragment_chamadas layout,
 * looks up the title, the empty-state text and the list, then runs the action setup. getCode
 * reports which Screen value this fragment stands for.
 */
package br.com.elnoza.integrador.videocall.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.FragmentBase;

public class FragmentChamadas extends FragmentBase<MainActivity> {

    private View mView;
    private TextView tvTitulo, tvNoChamadas;
    private ListView lvChamadas;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout_* attributes of the layout's root are ignored. The view
        // is kept in mView so the lookup methods can search it.
        mView = View.inflate(activity, R.layout.fragment_chamadas, null);
        // Must run after mView is assigned, because inicializaVariavel searches mView for each
        // widget.
        inicializaVariavel();
        inicializaAcao();
        return mView;
    }

    /**
     * Recebe variaveis do layout
     */
    private void inicializaVariavel() {
        tvTitulo = (TextView) mView.findViewById(R.id.fragment_chamadas_tvTitulo);
        tvNoChamadas = (TextView) mView.findViewById(R.id.fragment_chamadas_tvNoChamadas);
        // The cast throws ClassCastException if the view with this id in the layout is not a
        // ListView.
        lvChamadas = (ListView) mView.findViewById(R.id.fragment_chamadas_rvChamadas);
    }

    /**
     * Inicializa acoes
     */
    private void inicializaAcao() {

    }


    @Override
    public Screen getCode() {
        return Screen.VIDEO_ATENDIMENTO_CHAMADAS;
    }
}
