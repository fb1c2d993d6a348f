/*
 * Binds market-index CustomObjects to cover-flow cells. Each cell shows the index name, the
 * trading time, a "Pontos:" label with the current points, the size of the day's change and an up
 * or down arrow. It uses the same cell layout as the quotes adapter, and the cell size and press
 * handling work the same way. Cells are reused through a ViewHolder in the view tag, and a press
 * reports the cell position to the ItemClickListener.
 */
package br.com.elnoza.integrador.indexes.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.elnoza.indfinanc.domain.CustomObject;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.ui.coverflow.FancyCoverFlow;
import br.com.elnoza.integrador.ui.coverflow.FancyCoverFlowAdapter;
import br.com.elnoza.integrador.utils.FormatNumber;

import java.util.List;

public class IndicesAdapter extends FancyCoverFlowAdapter {

    private Activity activity;
    /**
     * May be null, in which case presses are not reported.
     */
    private ItemClickListener itemClickListener;
    private List<CustomObject> stockMarkets;

    public IndicesAdapter(Activity activity, List<CustomObject> stockMarkets, ItemClickListener itemClickListener) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.stockMarkets = stockMarkets;
    }

    @Override
    public int getCount() {
        // A null list yields zero cells instead of an exception.
        return stockMarkets != null ? stockMarkets.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return stockMarkets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when the list order changes.
        return position;
    }

    /**
     * position is final because the touch listener captures it; a fresh listener on each bind
     * keeps a reused cell reporting its current position.
     */
    @Override
    public View getCoverFlowItem(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final CustomObject stockMarket = stockMarkets.get(position);

        // Only a freshly inflated cell gets views looked up and stored in its tag; a reused cell
        // reads them back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.adapter_index_indices, null);

            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvHour = (TextView) convertView.findViewById(R.id.tvHour);
            holder.ivValue = (ImageView) convertView.findViewById(R.id.ivValue);
            holder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);
            holder.tvValueId = (TextView) convertView.findViewById(R.id.tvValueId);
            holder.tvValueRS = (TextView) convertView.findViewById(R.id.tvValueRS);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setText(stockMarket.name);
        // The label is written on every bind, so it does not depend on the cell's earlier
        // contents.
        holder.tvValueId.setText("Pontos: ");
        String percent = FormatNumber.formatPercent(stockMarket.dayTrading.currentChange.value);
        percent = percent.replace("%", "");
        percent = percent.replace("-", "");
        // With the sign and percent characters stripped, only the magnitude is left; the direction
        // comes from the arrow and colour.
        percent = percent.replace("+", "");
        holder.tvValue.setText(percent);
        // For example, 17:05 is shown as 17h05.
        holder.tvHour.setText(stockMarket.dayTrading.time.replace(":","h"));
        // Points are printed with String.valueOf, without going through FormatNumber as prices do.
        holder.tvValueRS.setText(String.valueOf(stockMarket.dayTrading.currentPoints.value));

        // Zero counts as a rise and gets the up arrow and colour.
        if (stockMarket.dayTrading.currentChange.value < 0) {
            holder.ivValue.setImageResource(R.drawable.arrow_market_down);
            holder.tvValue.setTextColor(Color.parseColor("#d51e31"));
        } else {
            holder.ivValue.setImageResource(R.drawable.arrow_market_up);
            holder.tvValue.setTextColor(Color.parseColor("#45be10"));
        }

        Sizes sizes = Sizes.getInstance(activity);
        // The cell was inflated without a parent, so its size is fixed here at getDip(140) by
        // getDip(130) on every bind.
        FancyCoverFlow.LayoutParams layoutParams = new FancyCoverFlow.LayoutParams(sizes.getDip(140), sizes.getDip(130));
        convertView.setLayoutParams(layoutParams);
        // The position is reported on the press itself. Returning false for the down lets the
        // view's own handling run; every other action is consumed.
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

    static class ViewHolder {
        TextView tvTitle;
        TextView tvHour;
        ImageView ivValue;
        TextView tvValue;
        TextView tvValueId;
        TextView tvValueRS;
    }
}
