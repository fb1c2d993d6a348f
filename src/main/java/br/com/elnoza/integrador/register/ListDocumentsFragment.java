/*
 * Shows the pending documents for one account holder, lets the user photograph each one through a
 * crop screen, and passes the collected images on to the token step. onCreateView reads the
 * RegisterDocuments argument, bind wires the views and hides every document panel, and
 * validadeModel reveals only the panels for the pending codes of the selected entry. Each photo
 * button or thumbnail starts CropActivity with the document code as request code, and
 * onActivityResult stores the returned paths and PNG bytes for that document and swaps its prompt
 * panel for a preview. Saving shows a declaration dialog; agreeing builds a Document of codes and
 * Base64 images and, if anything was captured, opens TokenFragment with it.
 */
package br.com.elnoza.integrador.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.register.model.Document;
import br.com.elnoza.integrador.register.model.Pendente;
import br.com.elnoza.integrador.register.model.RegisterDocuments;
import br.com.elnoza.integrador.register.model.RegisterDocumentsPendente;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FormatNumber;
import br.com.elnoza.integrador.utils.FragmentBase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ListDocumentsFragment extends FragmentBase<MainActivity> implements View.OnClickListener {

    /**
     * Argument key for the RegisterDocuments this screen reads; openToken reuses it to pass the
     * same object to TokenFragment.
     */
    public static String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";
    /**
     * Argument key under which openToken passes the Document built by objectBase64.
     */
    public static String BUNDLE_DOCUMENT = "BUNDLE_DOCUMENT";
    // Pending document codes, also used as request codes for the crop screen
    public static final int RG = 945;
    public static final int CPF = 6;
    public static final int ADDRESS = 541;

    TextView msgRegisterStatus;
    LinearLayout panelCPF;
    LinearLayout panelCPFPhoto;
    LinearLayout panelAddress;
    LinearLayout panelAddressPhoto;
    LinearLayout panelRg;
    LinearLayout panelRgPhoto;
    LinearLayout panelNotice;
    LinearLayout btnPhotoRG;
    LinearLayout btnPhotoCPF;
    LinearLayout btnPhotoAddress;
    RelativeLayout btnSave;
    ImageView rgFront, rgBack;
    ImageView cpfFront;
    ImageView addressFront;
    TextView agency;
    TextView account;
    TextView document;
    CheckBox chkCPF;
    LinearLayout llcheckboxCPF;
    RegisterDocuments model;
    Document doc;

    /**
     * PNG bytes of each captured image, null until a crop result arrives; objectBase64 reads
     * these, not the previews, to decide what to send.
     */
    byte[] bitmapRGFront;
    byte[] bitmapRGBack;
    byte[] bitmapCPF;
    byte[] bitmapAddress;

    /**
     * File paths returned by the crop screen, sent back to it when a thumbnail is tapped so the
     * user can redo that photo.
     */
    String bitmapRGFrontPath;
    String bitmapRGBackPath;
    String bitmapCPFPath;
    String bitmapAddressPath;

    /**
     * Set only by the back-confirmation dialog, so that the repeated back press it triggers is let
     * through by onBack.
     */
    boolean exit = false;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(activity, R.layout.fragment_register_list_document, null);
        // The arguments must hold a RegisterDocuments under BUNDLE_ACCOUNT, otherwise the cast or
        // the null arguments throws here.
        model = (RegisterDocuments) getArguments().getSerializable(BUNDLE_ACCOUNT);
        bind();
        // Must run after bind, because it changes the visibility of the panels bind looks up.
        validadeModel();

        Analytics.trackScreen("Atualizacao_Cadastral", "Fotografe_seu_Documento");
        return view;
    }

    /**
     * Looks up the views and hides all six document panels, so that validadeModel only has to
     * reveal the pending ones.
     */
    public void bind() {
        msgRegisterStatus = (TextView) view.findViewById(R.id.tvMsgRegisterStatus);

        panelNotice = (LinearLayout) view.findViewById(R.id.panel_notice);
        agency = (TextView) view.findViewById(R.id.agency);
        account = (TextView) view.findViewById(R.id.account);
        document = (TextView) view.findViewById(R.id.document);
        panelRg = (LinearLayout) view.findViewById(R.id.panel_rg);
        panelRg.setVisibility(View.GONE);
        panelRgPhoto = (LinearLayout) view.findViewById(R.id.panel_rg_photo);
        panelRgPhoto.setVisibility(View.GONE);
        rgFront = (ImageView) view.findViewById(R.id.rg_front);
        rgFront.setOnClickListener(this);
        rgBack = (ImageView) view.findViewById(R.id.rg_back);
        rgBack.setOnClickListener(this);

        chkCPF = (CheckBox) view.findViewById(R.id.checkbox_cpf);
        chkCPF.setOnClickListener(this);
        llcheckboxCPF = (LinearLayout) view.findViewById(R.id.llcheckbox_cpf);

        panelCPF = (LinearLayout) view.findViewById(R.id.panel_cpf);
        panelCPF.setVisibility(View.GONE);
        panelCPFPhoto = (LinearLayout) view.findViewById(R.id.panel_cpf_photo);
        panelCPFPhoto.setVisibility(View.GONE);
        cpfFront = (ImageView) view.findViewById(R.id.cpf_front);
        cpfFront.setOnClickListener(this);

        panelAddress = (LinearLayout) view.findViewById(R.id.panel_address);
        panelAddress.setVisibility(View.GONE);
        panelAddressPhoto = (LinearLayout) view.findViewById(R.id.panel_address_photo);
        panelAddressPhoto.setVisibility(View.GONE);
        addressFront = (ImageView) view.findViewById(R.id.address_front);
        addressFront.setOnClickListener(this);

        btnPhotoRG = (LinearLayout) view.findViewById(R.id.btn_photo_rg);
        btnPhotoCPF = (LinearLayout) view.findViewById(R.id.btn_photo_cpf);
        btnPhotoAddress = (LinearLayout) view.findViewById(R.id.btn_photo_address);
        btnSave = (RelativeLayout) view.findViewById(R.id.btn_save);

        btnPhotoRG.setOnClickListener(this);
        btnPhotoCPF.setOnClickListener(this);
        btnPhotoAddress.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    public void validadeModel(){
        // Works on the single pending entry selected by indexDoc; the account is shown as
        // account-digit.
        Pendente p = model.listPendent.get(model.indexDoc);
        agency.setText(model.agency.toString());
        account.setText(model.account.toString() + "-" + model.digit);
        document.setText(FormatNumber.format(p.cpf, "###.###.###-##"));

        // Codes other than RG, CPF and ADDRESS show no panel. The status text is set per item, so
        // the last item with resultGCC 0 or 1 decides it, and other values leave it unchanged.
        for (RegisterDocumentsPendente item : p.pendent){
            switch (item.code) {
                case RG: panelRg.setVisibility(View.VISIBLE); break;
                case CPF: panelCPF.setVisibility(View.VISIBLE); break;
                case ADDRESS: panelAddress.setVisibility(View.VISIBLE); break;
            }

            switch (item.resultGCC) {
                case 0: msgRegisterStatus.setText(getString(R.string.register_list_document_message_01)); break;
                case 1: msgRegisterStatus.setText(getString(R.string.register_list_document_message_02)); break;
            }
        }

        // The "RG also contains CPF" option only applies when CPF is pending
        boolean achou = false;
        for (RegisterDocumentsPendente reg : p.pendent) {
            if(reg.code == CPF){
                achou = true;
                break;
            }
        }

        // Without a pending CPF the checkbox row is hidden and loses its click listener, so chkCPF
        // stays unchecked and objectBase64 never adds CPF.
        if(!achou){
            llcheckboxCPF.setOnClickListener(null);
            llcheckboxCPF.setVisibility(View.GONE);
        }
    }

    @Override
    public Screen getCode() {
        return Screen.REGISTER_LIST_DOCUMENT;
    }

    @Override
    public void onClick(View view) {
        // Photo buttons open the crop screen empty, thumbnails reopen it with the stored path.
        // Both RG thumbnails use request code RG, so either one replaces both sides on return.
        switch (view.getId()) {
            case R.id.btn_photo_rg:
                Analytics.trackEvent("Atualizacao_Cadastral", "Fotografe_seu_Documento_Documento_Com_Foto");
                openCrop(RG, null);
                break;
            case R.id.rg_front:
                openCrop(RG, bitmapRGFrontPath);
                break;
            case R.id.rg_back:
                openCrop(RG,  bitmapRGBackPath);
                break;
            case R.id.checkbox_cpf:
                disableCPF(chkCPF.isChecked());
                break;
            case R.id.btn_photo_cpf:
                Analytics.trackEvent("Atualizacao_Cadastral", "Fotografe_seu_Documento_CPF");
                openCrop(CPF, null);
                break;
            case R.id.cpf_front:
                openCrop(CPF, bitmapCPFPath);
                break;
            case R.id.btn_photo_address:
                openCrop(ADDRESS,null);
                break;
            case R.id.address_front:
                openCrop(ADDRESS, bitmapAddressPath);
                break;
            case R.id.btn_save:
                Analytics.trackEvent("Atualizacao_Cadastral", "Fotografe_seu_Documento_Enviar");
                // Nothing is built or sent until the user agrees to the declaration in this
                // dialog.
                showDialogMessage(getString(R.string.register_message_responsability));
                break;
            default:
                break;
        }
    }

    /**
     * The request code is the document code, which onActivityResult uses to pick where the result
     * goes; RG and any other code get the default title.
     */
    public void openCrop(Integer cod, String bitmapPath){
        Intent intent = new Intent(getContext(), CropActivity.class);
        if(bitmapPath != null)
            intent.putExtra(CropActivity.PHOTODOCUMENT, bitmapPath);
        String title = "DOCUMENTO COM FOTO";
        switch (cod){
            case ADDRESS: title = "COMPROVANTE DE ENDERE\u00c7O"; break;
            case CPF: title = "CPF"; break;
        }
        intent.putExtra(CropActivity.TITLEDOCUMENT, title);
        // The code also travels as the intent action string, e.g. "541" for ADDRESS.
        intent.setAction(cod.toString());
        startActivityForResult(intent, cod);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");

        // Any failure while reading the result is printed and swallowed, leaving the earlier
        // photos and panels as they were.
        try {
            // A cancelled crop changes nothing.
            if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                // BACK is read for every document; for CPF and ADDRESS it is decoded but not kept.
                // A path that yields no bitmap gives null bytes through getByteArray.
                Bitmap bmpFront = BitmapFactory.decodeFile(data.getExtras().getString(CropActivity.FRONT));
                Bitmap bmpBack = BitmapFactory.decodeFile(data.getExtras().getString(CropActivity.BACK));
                byte[] frontBytes = getByteArray(bmpFront);
                byte[] backBytes = getByteArray(bmpBack);

                // Previews are decoded from the PNG bytes, so they show the same image that
                // objectBase64 will later encode.
                Bitmap front = frontBytes != null ? BitmapFactory.decodeByteArray(frontBytes, 0, frontBytes.length) : null;
                Bitmap back = backBytes != null ? BitmapFactory.decodeByteArray(backBytes, 0, backBytes.length) : null;

                // RG stores both sides, CPF and ADDRESS only the front; any other request code
                // stores nothing.
                switch (requestCode) {
                    case RG:
                        bitmapRGFrontPath = data.getExtras().getString(CropActivity.FRONT);
                        bitmapRGFront = frontBytes;
                        bitmapRGBackPath = data.getExtras().getString(CropActivity.BACK);
                        bitmapRGBack = backBytes;
                        showRG(front, back);
                        break;
                    case CPF:
                        bitmapCPFPath = data.getExtras().getString(CropActivity.FRONT);
                        bitmapCPF = frontBytes;
                        showCPF(front);
                        break;
                    case ADDRESS:
                        bitmapAddressPath = data.getExtras().getString(CropActivity.FRONT);
                        bitmapAddress = frontBytes;
                        showAddress(front);
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null bitmap; PNG is lossless, so the quality value 50 is ignored by the
     * compressor.
     */
    public byte[] getByteArray(Bitmap bitmap){
        if(bitmap == null)
            return  null;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Checking the box hides both CPF panels and drops any separate CPF photo, because the RG
     * front will be sent as CPF instead. Unchecking brings back the CPF prompt when no CPF preview
     * is showing; the stored CPF path is kept either way.
     */
    public void disableCPF(Boolean check) {
        if (check == false) {
            if (panelCPFPhoto.getVisibility() == View.GONE)
                panelCPF.setVisibility(View.VISIBLE);
            panelCPFPhoto.setVisibility(View.GONE);
        } else {
            panelCPF.setVisibility(View.GONE);
            panelCPFPhoto.setVisibility(View.GONE);
            bitmapCPF = null;
        }
    }

    /**
     * Replaces the CPF prompt with its preview.
     */
    public void showCPF(Bitmap bitmap) {
        panelCPF.setVisibility(View.GONE);
        panelCPFPhoto.setVisibility(View.VISIBLE);
        cpfFront.setImageBitmap(bitmap);
    }

    /**
     * Replaces the RG prompt with both previews; a missing back side leaves that image view empty.
     */
    public void showRG(Bitmap bitmap_front, Bitmap bitmap_back) {
        panelRg.setVisibility(View.GONE);
        panelRgPhoto.setVisibility(View.VISIBLE);
        rgFront.setImageBitmap(bitmap_front);
        rgBack.setImageBitmap(bitmap_back);
    }

    /**
     * Replaces the address prompt with its preview.
     */
    public void showAddress(Bitmap bitmap_front) {
        panelAddress.setVisibility(View.GONE);
        panelAddressPhoto.setVisibility(View.VISIBLE);
        addressFront.setImageBitmap(bitmap_front);
    }

    /**
     * Fills doc with two parallel lists: entry i of the images belongs to entry i of the codes.
     * Example: pending RG then ADDRESS, RG front and back and address taken, box checked, gives
     * codes [945, 945, 6, 541] and four images in that order.
     */
    public void objectBase64(){
        // Only the three front images count; with none of them the notice is shown and doc is left
        // as it was, which showDialogMessage reads as "do not continue".
        if(bitmapCPF == null && bitmapAddress == null && bitmapRGFront == null) {
            panelNotice.setVisibility(View.VISIBLE);
        }else{
            panelNotice.setVisibility(View.GONE);

            Pendente p = model.listPendent.get(model.indexDoc);
            doc = new Document();
            doc.setAgencia(model.agency.toString());
            // Unlike the screen text, the account is sent with the digit appended and no hyphen.
            doc.setConta(model.account.toString() + model.digit.toString());
            doc.setPendenciaCPFCNPJ(p.cpf);

            List<Integer> pend = new ArrayList<>();
            List<String> base64 = new ArrayList<String>();

            // Output order follows the order of p.pendent; captured photos whose code is not
            // pending are not sent.
            for (RegisterDocumentsPendente item : p.pendent) {
                switch (item.code) {
                    case RG:
                        if (bitmapRGFront != null) {
                            pend.add(item.code);
                            base64.add(getBase64(BitmapFactory.decodeByteArray(bitmapRGFront, 0, bitmapRGFront.length)));

                            if (bitmapRGBack != null) {
                                pend.add(item.code);
                                base64.add(getBase64(BitmapFactory.decodeByteArray(bitmapRGBack, 0, bitmapRGBack.length)));
                            }

                            // The RG front is also sent as the CPF document when the user says it contains the CPF
                            if (chkCPF.isChecked()) {
                                Analytics.trackEvent("Atualizacao_Cadastral", "Fotografe_seu_Documento_Com_CPF");
                                // Checking the box set bitmapCPF to null, so the CPF case below
                                // adds nothing and CPF is listed only once, with the RG front
                                // image.
                                pend.add(CPF);
                                base64.add(getBase64(BitmapFactory.decodeByteArray(bitmapRGFront, 0, bitmapRGFront.length)));
                            }else{
                                Analytics.trackEvent("Atualizacao_Cadastral", "Fotografe_seu_Documento_Sem_CPF");
                            }

                        }
                        break;
                    case CPF:
                        if (bitmapCPF != null) {
                            pend.add(item.code);
                            base64.add(getBase64(BitmapFactory.decodeByteArray(bitmapCPF, 0, bitmapCPF.length)));
                        }
                        break;
                    case ADDRESS:
                        if (bitmapAddress != null) {
                            pend.add(item.code);
                            base64.add(getBase64(BitmapFactory.decodeByteArray(bitmapAddress, 0, bitmapAddress.length)));
                        }
                        break;
                }
            }

            doc.setPendencias(pend);
            doc.setImagens(base64);
        }
    }

    /**
     * Re-encodes the bitmap as PNG and returns its Base64 text, or "" for a null bitmap.
     */
    public String getBase64(Bitmap bitmap){
        if(bitmap == null)
            return "";

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
        // Base64.DEFAULT inserts line breaks into the encoded text.
        String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        return encoded;
    }

    @Override
    public boolean onBack() {
        // The first back press only opens the confirmation dialog and returns false; once confirm
        // sets exit, the next press returns true.
        if(exit)
            return true;
        else
            showDialogBack();

        return false;
    }

    public void showDialogBack(){
        DialogConfirmRegister dialog = new DialogConfirmRegister();
        dialog.setViewLabel("", "Você realmente quer voltar e\nperder tudo o que fez até agora?", "Sim, voltar", "Cancelar", new DialogConfirmRegister.DialogConfirmRegisterListerner() {
            @Override
            public void confirm() {
                exit = true;
                // Repeats the back action now that exit is true, so onBack lets it through.
                activity.onBackPressed();
            }

            @Override
            public void cancel() {}
        });
        dialog.show(getFragmentManager(), "");
    }

    public void showDialogMessage(String message){
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setMessage(message);
        customAlertDialog.setPositiveButton("Concordo", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.trackEvent("Atualizacao_Cadastral", "Fotografe_seu_Documento_POP_UP_de_Declaracao_Concordo");
                dialog.dismiss();
                // objectBase64 sets the notice visibility that the next line reads, so it must run
                // first; a visible notice means no image was captured and the user stays here.
                objectBase64();
                if (panelNotice.getVisibility() != View.VISIBLE)
                    openToken();
            }
        });
        customAlertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.trackEvent("Atualizacao_Cadastral", "Fotografe_seu_Documento_POP_UP_de_Declaracao_Cancelar");
                dialog.dismiss();
            }
        });
        customAlertDialog.show();
    }

    /**
     * Must only be called after objectBase64 has built doc, since doc is passed on as it is.
     */
    public void openToken() {
        Analytics.trackEvent("Atualizacao_Cadastral", "Dispositivo_de_Seguranca_Continuar");
        TokenFragment frag = new TokenFragment();
        Bundle b = new Bundle();
        b.putSerializable(BUNDLE_ACCOUNT, model);
        b.putSerializable(BUNDLE_DOCUMENT, doc);
        frag.setArguments(b);
        activity.switchFragment(frag);
    }

}
