/*
 * Builds the search screen for service points. The user first picks a service type from an
 * expandable list, then searches by proximity, by full list, by state, city and neighborhood, or
 * by a typed code or CEP. The chosen type is held in currentType, which is shared by every search
 * path. Each path runs its own input checks, then a Util.validaGPS check, then a type check. If
 * all pass, it starts ServiceNetworkResultActivity with an AgencySearchHelper that carries the
 * type, the search kind and an optional string argument. The type and region sections open and
 * close through height animations that also swap their indicator icons.
 */
package br.com.elnoza.integrador.service.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.ServiceNetworkResultActivity;
import br.com.elnoza.integrador.service.ServiceVerify;
import br.com.elnoza.integrador.service.database.AgenciasDAO;
import br.com.elnoza.integrador.service.database.BairroDAO;
import br.com.elnoza.integrador.service.database.CidadeDAO;
import br.com.elnoza.integrador.service.database.EstadoDAO;
import br.com.elnoza.integrador.service.obj.AgencySearchHelper;
import br.com.elnoza.integrador.service.obj.Bairro;
import br.com.elnoza.integrador.service.obj.Cidade;
import br.com.elnoza.integrador.service.obj.Estado;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.ui.CustomButtonArrowRight;
import br.com.elnoza.integrador.ui.font.TypefaceTextView;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment whose view fields are bound once in onCreateView; every listener wired there reads
 * them, so none may run before binding.
 */
public class ServiceNetworkFragment extends FragmentBase {

    private LinearLayout llNearMe;
    private LinearLayout llListAll;

    private Spinner spinnerState;
    private Spinner spinnerCity;
    private Spinner spinnerNeighborhood;
    private CustomButtonArrowRight btnSearchState;

    private EditText ETCepCode;
    private CustomButtonArrowRight btnSearchNumber;
    /**
     * Stays null until a type row is tapped; nothing here resets it, so a chosen type lasts for
     * the fragment's lifetime and gates every search through verifyType.
     */
    private AgenciasDAO.AgencyType currentType;

    private TypefaceTextView typeAgency;
    private TypefaceTextView typePrime;
    private TypefaceTextView typeSelf;
    private TypefaceTextView typeOthers;
    private TypefaceTextView type24;
    private TypefaceTextView tvType;
    private LinearLayout serviceNetworkType;
    private LinearLayout serviceNetworkTypeList;
    private ImageView icAgencyIndicator;
    private LinearLayout serviceNetworkRegion;
    private LinearLayout serviceNetworkRegionList;
    private ImageView icRegionIndicator;

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ServiceVerify.init(activity, true);

        // Logged in onCreate, so it fires once per fragment creation rather than on each view
        // rebuild.
        Analytics.trackScreen("Rede_Atendimento","Home");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's own root layout_ attributes are not resolved
        // against a parent here.
        this.view = inflater.inflate(R.layout.fragment_service_network_search, null);

        icAgencyIndicator = (ImageView) view.findViewById(R.id.ic_agency_indicator);
        serviceNetworkType = (LinearLayout) view.findViewById(R.id.service_network_title);
        serviceNetworkTypeList = (LinearLayout) view.findViewById(R.id.service_network_type_list);
        tvType = (TypefaceTextView) view.findViewById(R.id.tvType);
        typeAgency = (TypefaceTextView) view.findViewById(R.id.type_agency);
        typePrime = (TypefaceTextView) view.findViewById(R.id.type_prime);
        typeSelf = (TypefaceTextView) view.findViewById(R.id.type_self);
        type24 = (TypefaceTextView) view.findViewById(R.id.type_24);
        typeOthers = (TypefaceTextView) view.findViewById(R.id.type_others);
        llNearMe = (LinearLayout) view.findViewById(R.id.llNearMe);
        llListAll = (LinearLayout) view.findViewById(R.id.llListAll);

        serviceNetworkRegion = (LinearLayout) view.findViewById(R.id.service_network_region);
        serviceNetworkRegionList = (LinearLayout) view.findViewById(R.id.service_network_region_list);
        icRegionIndicator = (ImageView) view.findViewById(R.id.ic_region_indicator);

        spinnerState = (Spinner) view.findViewById(R.id.SState);
        spinnerCity = (Spinner) view.findViewById(R.id.SCity);
        spinnerNeighborhood = (Spinner) view.findViewById(R.id.Sneighborhood);
        btnSearchState = (CustomButtonArrowRight) view.findViewById(R.id.btn_search_state);

        ETCepCode = (EditText) view.findViewById(R.id.ETCepCode);
        btnSearchNumber = (CustomButtonArrowRight) view.findViewById(R.id.btn_search_number);

        // The listeners are wired only after every findViewById above, because each setup method
        // dereferences these fields immediately. searchByRegion also fills the state spinner at
        // this point.
        agencyTypeClick();
        searchNear();
        searchListAll();
        searchByRegion();
        searchByCepCode();

        return view;
    }

    @Override
    public Screen getCode() {
        return Screen.SERVICE_NETWORK_SEARCH;
    }

    /**
     * Returns true exactly when a type has been selected through one of the type rows or via
     * callOnClick on one.
     */
    private boolean verifyType() {
        boolean retorno = false;
        if (currentType != null)
            retorno = true;
        return retorno;
    }

    /**
     * Shown when a search is attempted with no type chosen; the OK button closes the dialog
     * through the DialogInterface it receives.
     */
    private void notifyAboutSelectType() {
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setMessage("Selecione o tipo de atendimento");
        customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customAlertDialog.show();
    }

    /**
     * Tapping "near me" checks location first and the type second, so a user without GPS sees the
     * GPS alert even if no type is chosen. The search passes no extra argument.
     */
    private void searchNear() {
        llNearMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.validaGPS(getActivity())) {
                    Util.showAlertDialog(activity);
                } else if (!verifyType()) {
                    notifyAboutSelectType();
                } else {
                    openServiceResult(AgenciasDAO.SearchType.BY_NEAR, null);
                    Analytics.trackScreen("Rede_Atendimento","Proximo a Mim");
                }
            }
        });
    }

    /**
     * Same gate order as searchNear; the list-all search also sends a null extra.
     */
    private void searchListAll() {
        llListAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.validaGPS(getActivity())) {
                    Util.showAlertDialog(activity);
                } else if (!verifyType()) {
                    notifyAboutSelectType();
                } else {
                    openServiceResult(AgenciasDAO.SearchType.BY_ALL, null);
                    Analytics.trackScreen("Rede_Atendimento","Lista_de_Todas");
                }
            }
        });
    }

    /**
     * Packs the current type, the search kind and the argument string into one AgencySearchHelper
     * under the key "searchHelper", which the result activity must read back by that same key.
     * extra is null for the near and all searches, an id for region searches, and raw input for
     * code or CEP.
     */
    private void openServiceResult(AgenciasDAO.SearchType searchType, String extra) {
        Intent intent = new Intent(activity, ServiceNetworkResultActivity.class);
        intent.putExtra("searchHelper", new AgencySearchHelper(currentType, searchType, extra));
        activity.startActivity(intent);
    }

    /**
     * The header toggles the list: isShown decides the direction, so a list that is not on screen
     * counts as closed and is expanded. Each of the five rows then gets its own listener bound to
     * one AgencyType.
     */
    private void agencyTypeClick() {
        serviceNetworkType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceNetworkTypeList.isShown()) {
                    collapseView(serviceNetworkTypeList, icAgencyIndicator);
                } else {
                    expandView(serviceNetworkTypeList, icAgencyIndicator);
                }
            }
        });

        typeAgency.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_AGENCIA));
        typePrime.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_PRIME));
        typeSelf.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_ATENDIMENTO));
        type24.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_24HORAS));
        typeOthers.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_EXPRESSO));
    }

    /**
     * Each returned listener captures one AgencyType. A tap stores it as currentType, restyles the
     * five rows, closes the list and copies the tapped row's label into the header.
     */
    private View.OnClickListener getTypeClick(final AgenciasDAO.AgencyType agencyType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentType = agencyType;

                // bold marks the selected type, book the others
                typeAgency.setTypeface(agencyType == AgenciasDAO.AgencyType.TYPE_AGENCIA ? TypefaceTextView.NEW_JUNE_BOLD : TypefaceTextView.NEW_JUNE_BOOK);
                typePrime.setTypeface(agencyType == AgenciasDAO.AgencyType.TYPE_PRIME ? TypefaceTextView.NEW_JUNE_BOLD : TypefaceTextView.NEW_JUNE_BOOK);
                typeSelf.setTypeface(agencyType == AgenciasDAO.AgencyType.TYPE_ATENDIMENTO ? TypefaceTextView.NEW_JUNE_BOLD : TypefaceTextView.NEW_JUNE_BOOK);
                type24.setTypeface(agencyType == AgenciasDAO.AgencyType.TYPE_24HORAS ? TypefaceTextView.NEW_JUNE_BOLD : TypefaceTextView.NEW_JUNE_BOOK);
                typeOthers.setTypeface(agencyType == AgenciasDAO.AgencyType.TYPE_EXPRESSO ? TypefaceTextView.NEW_JUNE_BOLD : TypefaceTextView.NEW_JUNE_BOOK);

                // Closing the list after a pick shows the updated header at once; collapseView
                // starts from the list's current measured height.
                collapseView(serviceNetworkTypeList, icAgencyIndicator);
                setType(agencyType);
            }
        };
    }

    /**
     * The header text is copied from the matching row's displayed text, so it always shows the
     * same label as the layout. There is no default branch, so a type outside these five leaves
     * the header unchanged.
     */
    private void setType(AgenciasDAO.AgencyType agencyType) {
        switch (agencyType) {
            case TYPE_AGENCIA:
                tvType.setText(typeAgency.getText().toString());
                break;
            case TYPE_PRIME:
                tvType.setText(typePrime.getText().toString());
                break;
            case TYPE_ATENDIMENTO:
                tvType.setText(typeSelf.getText().toString());
                break;
            case TYPE_24HORAS:
                tvType.setText(type24.getText().toString());
                break;
            case TYPE_EXPRESSO:
                tvType.setText(typeOthers.getText().toString());
                break;
        }
    }

    private void searchByRegion() {
        serviceNetworkRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceNetworkRegionList.isShown()) {
                    collapseView(serviceNetworkRegionList, icRegionIndicator);
                } else {
                    expandView(serviceNetworkRegionList, icRegionIndicator);
                }
            }
        });

        // States are read once, when the view is created. ArrayAdapter shows each Estado through
        // toString and needs adapter_menu to be a TextView.
        List<Estado> listaEstado = new EstadoDAO(activity).getAll();

        ArrayAdapter<Estado> adapter = new ArrayAdapter<>(activity, R.layout.adapter_menu, listaEstado);
        spinnerState.setAdapter(adapter);

        // Index 0 of the state list is treated as "no state": picking it empties the city list,
        // and any other index loads that state's cities. Spinner also reports its initial
        // selection after layout, which gives the city spinner its placeholder entry.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                fillCidade(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The same rule one level down: city index 0 empties neighborhoods, and any other index
        // loads that city's neighborhoods.
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                fillBairro(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The checks run in a fixed order: state, city, neighborhood, then GPS, then type. The
        // first failing check shows its own message and stops. Each selection dialog closes itself
        // through the captured customAlertDialog reference.
        btnSearchState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinnerState.getSelectedItemPosition() == 0) {
                    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                    customAlertDialog.setMessage("Necessário selecionar um estado");
                    customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            customAlertDialog.dismiss();
                        }
                    });
                    customAlertDialog.show();
                } else if (spinnerCity.getSelectedItemPosition() == 0) {
                    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                    customAlertDialog.setMessage("Necessário selecionar uma cidade");
                    customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            customAlertDialog.dismiss();
                        }
                    });
                    customAlertDialog.show();
                } else if (spinnerNeighborhood.getSelectedItemPosition() == 0) {
                    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                    customAlertDialog.setMessage("Necessário selecionar um bairro");
                    customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            customAlertDialog.dismiss();
                        }
                    });
                    customAlertDialog.show();
                } else if (!Util.validaGPS(getActivity())) {
                    Util.showAlertDialog(activity);
                } else if (!verifyType()) {
                    notifyAboutSelectType();
                } else {
                    if (spinnerNeighborhood.getSelectedItemPosition() > 0) {
                        Bairro bairro = (Bairro) spinnerNeighborhood.getSelectedItem();
                        // The neighborhood's id travels as a decimal string in the intent extra.
                        openServiceResult(AgenciasDAO.SearchType.BY_NEIGBOORHOOD, String.valueOf(bairro.getId()));
                    } else {
                        Cidade cidade = (Cidade) spinnerCity.getSelectedItem();
                        openServiceResult(AgenciasDAO.SearchType.BY_CITY, String.valueOf(cidade.getId()));
                    }
                    // The region search is logged only once the result activity has been started.
                    Analytics.trackScreen("Rede_Atendimento","Estado_Cidade");
                }
            }
        });
    }

    /**
     * Rebuilds the city adapter from scratch. With clear set it holds only the placeholder;
     * otherwise it holds the selected state's cities, queried by the state id as a string. The
     * placeholder with id 0 is inserted at index 0, so with three cities the adapter has four
     * entries, and index 2 is the second city. add(0, …) needs the list from getByUF to be
     * modifiable.
     */
    protected void fillCidade(boolean clear) {
        List<Cidade> listaCidade;
        Estado estado = (Estado) spinnerState.getSelectedItem();
        if (clear) {
            listaCidade = new ArrayList<>();
        } else {
            CidadeDAO cidadeDAO = new CidadeDAO(activity);
            listaCidade = cidadeDAO.getByUF("" + estado.getId());
        }
        // Insere no primeiro o texto "CIDADE"
        listaCidade.add(0, new Cidade(0L, "CIDADE", ""));

        ArrayAdapter<Cidade> adapter = new ArrayAdapter<>(activity, R.layout.adapter_menu, listaCidade);
        spinnerCity.setAdapter(adapter);
    }

    /**
     * Rebuilds the neighborhood adapter the same way, keyed by the selected city's id cast to int.
     * The placeholder takes index 0, so the search button's "position 0" check means nothing was
     * chosen.
     */
    protected void fillBairro(boolean clear) {
        List<Bairro> listaBairro;
        Cidade cidade = (Cidade) spinnerCity.getSelectedItem();
        if (clear) {
            listaBairro = new ArrayList<>();
        } else {
            BairroDAO bairroDAO = new BairroDAO(activity);
            listaBairro = bairroDAO.getByCidade((int) cidade.getId());
        }
        // Insere no primeiro o texto "BAIRRO"
        listaBairro.add(0, new Bairro(0L, "BAIRRO", 0));

        ArrayAdapter<Bairro> adapter = new ArrayAdapter<>(activity, R.layout.adapter_menu, listaBairro);
        spinnerNeighborhood.setAdapter(adapter);
    }

    /**
     * The input length picks the search kind. Empty input or 5 to 7 characters shows the error
     * toast. Up to 4 characters searches by code; for example, "123" gives BY_CODE. Eight or more
     * characters searches by CEP; for example, "12345678" gives BY_CEP.
     */
    private void searchByCepCode() {
        btnSearchNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = ETCepCode.getText().toString();
                // Simulating a tap on the agency row sets currentType to TYPE_AGENCIA on every
                // press, replacing any earlier choice. The later verifyType check therefore always
                // passes on this path, and the type list is collapsed as a side effect.
                typeAgency.callOnClick();
                if (content.isEmpty() || (content.length() > 4 && content.length() < 8)) {
                    Toast.makeText(activity, R.string.service_network_erro_search_number, Toast.LENGTH_LONG).show();
                } else if (!Util.validaGPS(getActivity())) {
                    Util.showAlertDialog(activity);
                } else if (!verifyType()) {
                    notifyAboutSelectType();
                } else if (content.length() <= 4) {
                    openServiceResult(AgenciasDAO.SearchType.BY_CODE, content);
                } else {
                    openServiceResult(AgenciasDAO.SearchType.BY_CEP, content);
                }
            }
        });

        ETCepCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus closes the soft keyboard through closeKeyboard, using the field's
                // window token.
                if (!hasFocus) {
                    closeKeyboard(getActivity(), v.getWindowToken());
                }
            }
        });
    }

    /**
     * Measures the natural height first, then sets the height to 0 and makes the view visible, so
     * the animation grows it from nothing. This reset is also needed because collapseView leaves a
     * small fixed height behind.
     */
    private void expandView(final LinearLayout expandView, final ImageView imageView) {
        imageView.setImageResource(R.mipmap.ic_less);

        expandView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The target height is taken from the measurement pass before height is forced to 0,
        // because the animation needs the full size to scale toward.
        final int targetHeight = expandView.getMeasuredHeight();

        expandView.getLayoutParams().height = 0;
        expandView.setVisibility(View.VISIBLE);
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets the height to targetHeight × progress; with a target of 300 px,
                // progress 0.5 gives 150 px. On the last frame the height switches to
                // WRAP_CONTENT, so later content changes still resize the list.
                expandView.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                expandView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / expandView.getContext().getResources().getDisplayMetrics().density));
        expandView.startAnimation(a);
    }

    /**
     * Shrinks the view from its current measured height to zero, then hides it with GONE. The last
     * frame only changes visibility, so the height stays at the previous frame's small value until
     * expandView resets it.
     */
    private void collapseView(final LinearLayout collapseView, final ImageView imageView) {
        imageView.setImageResource(R.mipmap.ic_plus);

        final int initialHeight = collapseView.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    collapseView.setVisibility(View.GONE);
                } else {
                    // With a start of 300 px, progress 0.25 gives 300 − 75 = 225 px.
                    collapseView.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    collapseView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / collapseView.getContext().getResources().getDisplayMetrics().density));
        // The duration is the height in dp used as milliseconds. For example, 300 px at density
        // 2.0 gives 150 ms, and a zero-height view gives a zero-length animation.
        collapseView.startAnimation(a);
    }
}
