/*
 * Binds CustomObject indicators to cover-flow cells that show a description and the month, year
 * and twelve-month change from trading history. Each change goes through setValue, which rounds it
 * to two decimals, colours the text by sign, adds a plus sign to positive values and always adds a
 * percent sign. Cells are reused through a ViewHolder kept in the view tag, and a press reports
 * the cell position to the ItemClickListener.
 */
package br.com.elnoza.integrador.indexes.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.elnoza.indfinanc.domain.CustomObject;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.ui.coverflow.FancyCoverFlow;
import br.com.elnoza.integrador.ui.coverflow.FancyCoverFlowAdapter;

import java.util.List;

public class IndicadoresAdapter extends FancyCoverFlowAdapter {

    private Activity activity;
    private ItemClickListener itemClickListener;
    /**
     * Not null-checked anywhere, so getCount and getItem need this list to be set.
     */
    List<CustomObject> list;

    public IndicadoresAdapter(Activity activity, List<CustomObject> list, ItemClickListener itemClickListener) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * position is final because the touch listener below captures it; each bind installs a new
     * listener carrying the current position.
     */
    @Override
    public View getCoverFlowItem(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final CustomObject index  = list.get(position);

        // A reused cell is expected to carry the ViewHolder set in its tag here, so it must come
        // from this same layout.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.adapter_index_indicadores, null);

            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvPctMonth = (TextView) convertView.findViewById(R.id.tvPctMonth);
            holder.tvPctYear = (TextView) convertView.findViewById(R.id.tvPctYear);
            holder.tvPct12Months = (TextView) convertView.findViewById(R.id.tvPct12Months);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setText(index.description);

        setValue(index.tradingHistory.valueYear.value, holder.tvPctYear);
        setValue(index.tradingHistory.valueMonth.value, holder.tvPctMonth);
        setValue(index.tradingHistory.value12Months.value, holder.tvPct12Months);

        Sizes sizes = Sizes.getInstance(activity);
        // Set on every bind because the cell was inflated without a parent and so has no layout
        // params from its XML root.
        FancyCoverFlow.LayoutParams layoutParams = new FancyCoverFlow.LayoutParams(sizes.getDip(140), sizes.getDip(130));
        convertView.setLayoutParams(layoutParams);

        // Reports the position on the press itself and returns false for the down, so the view's
        // own handling still runs; all later actions are consumed.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (itemClickListener != null)
                        itemClickListener.onClick(position);
                    return false;
                }
                return true;
            }
        });

        return convertView;
    }

    /**
     * Rounds by scaling to hundredths: 1.236 becomes Math.round(123.6) = 124 and then 1.24, which
     * is shown as "+1.24%". A small negative such as -0.004 rounds to Math.round(-0.4) = 0 and is
     * shown as "0.0%" in the up colour.
     */
    private void setValue(double value, TextView textView) {
        value = Math.round(value * 100);
        // value already holds the rounded count as a double, so this division keeps the two
        // decimals.
        value = value / 100 ;

        String val;
        // Zero falls to the else branch, where it takes the up colour but no plus sign.
        if(value < 0){
            textView.setTextColor(Color.parseColor("#d51e31"));
            // Double.toString already carries the minus sign
            val = Double.toString(value);
        } else {
            textView.setTextColor(Color.parseColor("#45be10"));
            if(value > 0){
                val = "+"+Double.toString(value);
            } else {
                val = Double.toString(value);
            }
        }

        // Double.toString keeps one decimal for whole values, so 3 is shown as "+3.0%".
        val = val + "%";
        textView.setText(val);
    }

    static class ViewHolder {
        TextView tvTitle;
        TextView tvPctMonth;
        TextView tvPctYear;
        TextView tvPct12Months;
    }
}
