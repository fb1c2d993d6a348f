/*
 * Binds currency CustomObjects to taller cover-flow cells showing the description, the buy and
 * sale prices and the day's change. The price and change fields are filled only when dayTrading is
 * present. The change text loses its percent sign; a non-negative change then gets a plus sign,
 * the percent sign back and the up colour. Unlike the other adapters, this one takes no click
 * listener and sets no touch handler.
 */
package br.com.elnoza.integrador.indexes.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.elnoza.indfinanc.domain.CustomObject;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.ui.coverflow.FancyCoverFlow;
import br.com.elnoza.integrador.ui.coverflow.FancyCoverFlowAdapter;
import br.com.elnoza.integrador.utils.FormatNumber;

import java.util.List;

public class MoedasAdapter extends FancyCoverFlowAdapter {

    private Activity activity;
    private List<CustomObject> currencies;

    public MoedasAdapter(Activity activity, List<CustomObject> currencies) {
        this.activity = activity;
        this.currencies = currencies;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return currencies != null ? currencies.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * position need not be final here because no listener captures it.
     */
    @Override
    public View getCoverFlowItem(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CustomObject currency = currencies.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.adapter_index_moedas, null);

            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvBuy = (TextView) convertView.findViewById(R.id.tvBuy);
            holder.tvSale = (TextView) convertView.findViewById(R.id.tvSale);
            holder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setText(currency.description);
        // With no dayTrading, no price or change text is written on this bind.
        if(currency.dayTrading != null) {
            holder.tvBuy.setText(FormatNumber.formatNumber(currency.dayTrading.priceBuy.value));
            holder.tvSale.setText(FormatNumber.formatNumber(currency.dayTrading.priceSale.value));
            // The percent sign is stripped here and only the non-negative branch below adds it
            // back, so a negative change is shown without it.
            holder.tvValue.setText(FormatNumber.formatPercent(currency.dayTrading.currentChange.value).replace("%",""));
        }

        // The null check is repeated because this branch runs whether or not the block above did.
        if (currency.dayTrading != null && currency.dayTrading.currentChange.value < 0) {
            holder.tvValue.setTextColor(Color.parseColor("#d51e31"));
        } else if (currency.dayTrading != null) {
            // This builds on the text set by the block above, so it must come after it; a change
            // of 0 also lands here and is shown with a plus sign.
            holder.tvValue.setText("+"+holder.tvValue.getText().toString()+"%");

            holder.tvValue.setTextColor(Color.parseColor("#45be10"));
        }

        Sizes sizes = Sizes.getInstance(activity);
        // The cell is inflated without a parent, so its size is set here on every bind; its height
        // is getDip(230) rather than the getDip(130) the other adapters use.
        FancyCoverFlow.LayoutParams layoutParams = new FancyCoverFlow.LayoutParams(sizes.getDip(140), sizes.getDip(230));
        convertView.setLayoutParams(layoutParams);

        return convertView;
    }

    static class ViewHolder {
        TextView tvTitle;
        TextView tvBuy;
        TextView tvSale;
        TextView tvValue;
    }
}
