package br.com.elnoza.integrador.account.access;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;

/**
 * Classe base para customização de dialogs
 * 
 */
public class BaseDialog
    extends Dialog {
  /**
   * Holds the view that onCreate adds into the dialog_content container. Each constructor sets it
   * before the dialog is created.
   */
  private View contentView;

  /**
   * Title text kept until onCreate sets base_dialog, so it can be set before show().
   */
  private String titleText;

  /**
   * Subtitle text kept until onCreate sets base_dialog, so it can be set before show().
   */
  private String subTitleText;

  /**
   * Recupera o texto do título. Para o conteúdo, use contents().
   * 
   */
  public String getTitle() {
    // Relies on onCreate having set base_dialog, which holds the dialog_title view.
    TextView title = (TextView) findViewById(R.id.dialog_title);
    return title.getText().toString();
  }

  public void setTitle(String text) {
    titleText = text;
    TextView title = (TextView) findViewById(R.id.dialog_title);
    if (title != null) {
      title.setText(text);
    }
  }

  public void setSubTitle(int subTitleId) {
    subTitleText = getContext().getResources().getString(subTitleId);
    TextView subTitle = (TextView) findViewById(R.id.dialog_subtitle);
    if (subTitle != null) {
      subTitle.setText(subTitleText);
    }
  }

  /**
   * Resolves the resource and goes through setTitle(String), so the text lands in the layout's
   * dialog_title view.
   */
  @Override
  public void setTitle(int titleId) {
    String text = this.getContext().getResources().getString(titleId);
    this.setTitle(text);
  }

  /**
   * Constrói dialog base
   * 
   * @param context
   *          contexto
   * @param contentsViewId
   *          id de contents
   */
  public BaseDialog(Context context, int contentsViewId) {
    this(context, R.style.Dialog, contentsViewId);
  }

  /**
   * Constrói base dialog com o estilo informado.
   * 
   * @param context
   *          Contexto
   * @param style
   *          estilo
   * @param contentsViewId
   *          Id de contents
   */
  public BaseDialog(Context context, int style, int contentsViewId) {
    super(context, style);
    inflateContents(contentsViewId);
  }

  /**
   * Constrói base dialog com informações fixas de stilo .
   * 
   * @param context
   *          Contexto
   * @param contentsView
   *          view contenedora do dialog
   */
  public BaseDialog(Context context, View contentsView) {
    this(context, R.style.Dialog, contentsView);
  }

  /**
   * Constrói base dialog com o estilo informado.
   * 
   * @param context
   *          Contexto
   * @param style
   *          estilo
   * @param contentsView
   *          view contenedora do dialog
   */
  public BaseDialog(Context context, int style, View contentsView) {
    super(context, style);
    this.contentView = contentsView;
  }

  /**
   * Inflar o conteúdo de resource id .
   */
  private void inflateContents(int contentsResId) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, so the root's layout params are not applied until onCreate adds
    // it to the container.
    contentView = inflater.inflate(contentsResId, null);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // base_dialog must be set before dialog_content can be found. Subclasses can override
    // contents() to supply another view.
    setContentView(R.layout.base_dialog);
    if (titleText != null) {
      ((TextView) findViewById(R.id.dialog_title)).setText(titleText);
    }
    if (subTitleText != null) {
      ((TextView) findViewById(R.id.dialog_subtitle)).setText(subTitleText);
    }
    LinearLayout contents = (LinearLayout) findViewById(R.id.dialog_content);
    contents.addView(contents());
  }

  /**
   * Retorna o conteúdo deste diálogo.
   */
  protected View contents() {
    return contentView;
  }
}
