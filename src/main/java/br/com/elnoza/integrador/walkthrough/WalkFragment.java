package br.com.elnoza.integrador.walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Uma página do walkthrough: mostra a imagem cujo id de recurso vem nos argumentos, na chave
 * WalkFragment.class.toString().
 */
public class WalkFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(getArguments().getInt(WalkFragment.class.toString()));
        return imageView;
    }
}
