/*
 * Receives links that open the app from another app, either at launch or through a later intent,
 * and routes them by marker text found in the data string. For a cards-app link, the first four
 * query parameters are stored by position in the application singleton. A partners link is split
 * into a partner id and a bar code, which are handed to PaymentValidator. Both paths then read the
 * stored accounts through AccountDAO and open MainActivity on its account fragment when at least
 * one account exists. Every error dialog built here ends the process with System.exit(0) when OK
 * is pressed.
 */
package br.com.elnoza.integrador.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.card.InfosConsultaCodigoPagamento;
import br.com.elnoza.integrador.partners.InfosBoleto;
import br.com.elnoza.integrador.partners.PaymentValidator;
import br.com.elnoza.integrador.utils.DatabaseHelper;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Home extends Activity
{
    /**
     * Recreated before each account lookup, both in the cards branch and inside the validator's
     * success callback.
     */
    private DatabaseHelper dh;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_teste);

        Intent intent = getIntent();

        // Only launches that carry data are inspected; a plain launch just shows the layout.
        if (intent != null)
        {
            Uri uri = intent.getData();
            if (uri != null)
            {
                intentVerify(getIntent());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Handles a new intent delivered to the existing activity the same way, but without
        // onCreate's null-data check, since intentVerify returns early on empty data itself.
        intentVerify(intent);
    }

    /**
     * Verifica a intent para saber se esta abertura é para ser utilizada e tratar de qual app o user veio
     *
     * @param intent intent recebida
     */
    private void intentVerify(Intent intent)
    {
        if (intent != null)
        {
            String dataString = intent.getDataString();

            // A missing or empty data string means there is no link to handle.
            if(dataString == null || dataString.length() == 0)
                return;

            // Markers are matched anywhere in the data string. The two checks below are
            // independent ifs, so a string containing both markers runs both branches.
            String identificadorParceiros = "pagamento/interapps";
            String identificadorCartoes = "BDNAndroidCartoes?";

            if (dataString.contains(getString(R.string.app_name_scheme)) && dataString.contains(identificadorCartoes))
            {
//                url vinda do aplicativo de cartões
                String url = dataString.trim();
                try
                {
                    try {
                        InfosConsultaCodigoPagamento mInfosConsultaCodigoPagamento = new InfosConsultaCodigoPagamento();
                        // Parameters are read by position, not by name: the first four become
                        // session, logged user identifier, BIN and partial card number. An invalid
                        // URI, or fewer than four parameters, throws into the catch below before
                        // anything is stored, and the flow still continues to the account lookup.
                        List<NameValuePair> mParametros = URLEncodedUtils.parse(new URI(url), "utf-8");

                        mInfosConsultaCodigoPagamento.setSessao(mParametros.get(0).getValue());
                        mInfosConsultaCodigoPagamento.setIdentificadorUsuarioLogado(mParametros.get(1).getValue());
                        mInfosConsultaCodigoPagamento.setNumeroBin(mParametros.get(2).getValue());
                        mInfosConsultaCodigoPagamento.setNumeroParcialCartao(mParametros.get(3).getValue());

                        IntegradorApplication.getInstance().setInfosConsultaCodigoPagamento(mInfosConsultaCodigoPagamento);
                        // The campaign id comes from a string resource and must parse as an
                        // integer. A NumberFormatException here is caught below after the card
                        // data has already been stored.
                        IntegradorApplication.getInstance().setIdCampanha(Integer.parseInt(getResources().getString(R.string.code_app_card)));
                    } catch (Exception e) {
                        String msg = e.toString().trim();
                    }
                } catch (Throwable e)
                {
                    throw e;
                }

                // The dialog is dismissed on every exit from the lookup, before either the error
                // or the result is shown.
                ProgressDialog progressDialog = ProgressDialog.show(this, null, "Carregando informações");

                dh = new DatabaseHelper(Home.this);
                List<Account> lista = null;

                try
                {
                    AccountDAO accountDAO = new AccountDAO(dh.getConnectionSource());
                    lista = accountDAO.queryForAll();
                }
                catch (Exception e)
                {
                    // A failed query shows an error whose OK button ends the process, and the
                    // return skips navigation.
                    progressDialog.dismiss();
                    mostrarErro("Erro ao consultar a conta cadastrada.");
                    return;
                }

                progressDialog.dismiss();

                // When several accounts exist, only the first one is used.
                if (lista != null && lista.size() > 0)
                {
                    carregarURL(lista.get(0));
                }
                else
                {
                    // With no registered account there is nothing to open, so pressing OK ends the
                    // process.
                    new AlertDialog.Builder(Home.this).setTitle("Atenção").setMessage("Não existe conta cadastrada.").setNeutralButton(
                            android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    System.exit(0);
                                }
                            }).show();
                }
            }

            if (dataString.contains(getString(R.string.app_name_scheme)) && dataString.contains(identificadorParceiros))
            {
//                url vinda do aplicativo dos parceiros: .../pagamento/interapps/ID_PARCEIRO/CODIGO_BARRA

                int inicioCodigo = (dataString.lastIndexOf(
                        identificadorParceiros) + identificadorParceiros.length()) + 1;
                // inicioCodigo skips the marker and the slash after it. For example, for a data
                // string ending in "pagamento/interapps/7/123", the remainder is "7/123". If the
                // string ends right at the marker, inicioCodigo is one past the end, and the check
                // yields an empty string instead of letting substring throw.
                String codigoBarras = inicioCodigo <= dataString.length() ? dataString.substring(inicioCodigo) : "";

                // Declared final so the validator callbacks can dismiss it.
                final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                        "Carregando informações do boleto");

                // The first slash separates partner id from bar code: "7/123" gives partnerId "7"
                // and barCode "123", and any later slashes stay in barCode. No slash at all,
                // including an empty remainder, means the link is rejected.
                int indexPartnerId = codigoBarras.indexOf("/");
                if (indexPartnerId < 0)
                {
                    progressDialog.dismiss();
                    mostrarErro("Link de pagamento inválido.");
                    return;
                }
                String partnerId = codigoBarras.substring(0, indexPartnerId);
                String barCode = codigoBarras.substring(indexPartnerId + 1);

                // The validation result arrives through one of three callbacks, and each one
                // dismisses the progress dialog before showing anything.
                new PaymentValidator().validate(this, partnerId, barCode, new PaymentValidator.OnValidator()
                {
                    @Override
                    public void success(InfosBoleto 	infosBoleto)
                    {
                        IntegradorApplication.getInstance().getInfosBoleto().getBoleto();

                        // Runs the same account lookup, with the same outcomes as in the cards
                        // branch, but only after the boleto passed validation.
                        dh = new DatabaseHelper(Home.this);
                        List<Account> lista = null;

                        try
                        {
                            AccountDAO accountDAO = new AccountDAO(dh.getConnectionSource());
                            lista = accountDAO.queryForAll();
                        }
                        catch (Exception e)
                        {
                            progressDialog.dismiss();
                            mostrarErro("Erro ao consultar a conta cadastrada.");
                            return;
                        }

                        progressDialog.dismiss();

                        if (lista != null && lista.size() > 0)
                        {
                            carregarURL(lista.get(0));
                        }
                        else
                        {
                            new AlertDialog.Builder(Home.this)
                                    .setTitle("Atenção")
                                    .setMessage("Não existe conta cadastrada.")
                                    .setNeutralButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    System.exit(0);
                                                }
                                            }).show();
                        }
                    }

                    @Override
                    public void errorPartner(String msg)
                    {
                        // A rejected partner shows the validator's own message, and pressing OK
                        // ends the process.
                        progressDialog.dismiss();
                        new AlertDialog.Builder(Home.this).setTitle("Atenção")
                                .setMessage(msg)
                                .setNeutralButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                System.exit(0);
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }

                    @Override
                    public void errorBoleto(String msg)
                    {
                        // A rejected boleto gets the same handling, using the validator's message.
                        progressDialog.dismiss();
                        new AlertDialog.Builder(Home.this).setTitle("Atenção")
                                .setMessage(msg)
                                .setNeutralButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                System.exit(0);
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                });
            }
        }
    }

    /**
     * Shared error dialog: it shows the message with an alert icon, and its OK button terminates
     * the whole process rather than just closing this activity.
     */
    private void mostrarErro(String msg)
    {
        new AlertDialog.Builder(this).setTitle("Atenção").setMessage(msg).setNeutralButton(
                android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        System.exit(0);
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Abre a tela principal no fragmento da conta
     *
     * @param genericAccount dados do usuário da conta logada no app
     */
    private void carregarURL(Account genericAccount)
    {
        // MainActivity receives only the "fragment" extra, which selects the account fragment.
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("fragment", "accountFragment");
        this.startActivity(i);
    }

}
