/*
 * Binds a list of CustomObject quotes to cover-flow cells. Each cell shows the symbol, the trading
 * time, the size of the day's change, an up or down arrow and the current price. A cell is
 * inflated once and then reused through a ViewHolder kept in its view tag. Every bind resets the
 * cell's layout size and touch listener. A press on a cell reports its position to the
 * ItemClickListener passed to the constructor.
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

public class CotacoesAdapter extends FancyCoverFlowAdapter {

    private Activity activity;
    /**
     * May be null; presses are then not reported, though the touch listener still returns the same
     * results.
     */
    private ItemClickListener itemClickListener;
    /**
     * Stored as given, so each bind reads whatever the caller's list holds at that moment.
     */
    private List<CustomObject> stockMarkets;

    public CotacoesAdapter(Activity activity, List<CustomObject> stockMarkets,ItemClickListener itemClickListener) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.stockMarkets = stockMarkets;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the cover flow shows no cells instead of failing.
        return stockMarkets != null ? stockMarkets.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return stockMarkets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so an id follows list order rather than a particular
        // quote.
        return position;
    }

    /**
     * position is final because the touch listener captures it; each bind replaces the listener,
     * so a reused cell reports its current position.
     */
    @Override
    public View getCoverFlowItem(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final CustomObject share = stockMarkets.get(position);

        // A null convertView means there is no cell to reuse. Otherwise its tag holds the views
        // looked up below, so a reused cell must come from this same layout.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.adapter_index_indices, null);

            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvHour = (TextView) convertView.findViewById(R.id.tvHour);
            holder.ivValue = (ImageView) convertView.findViewById(R.id.ivValue);
            holder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);
            holder.tvValueRS = (TextView) convertView.findViewById(R.id.tvValueRS);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setText(share.symbol);

        String percent = FormatNumber.formatPercent(share.dayTrading.currentChange.value);
        // Every percent, minus and plus character is removed, leaving only the magnitude; the
        // arrow and colour set below show the direction.
        percent = percent.replace("%", "");
        percent = percent.replace("-", "");
        percent = percent.replace("+", "");

        holder.tvValue.setText(percent);
        // A time of 10:35 is shown as 10h35.
        holder.tvHour.setText(share.dayTrading.time.replace(":","h"));
        // Price is optional; with no price the field is left empty.
        if(share.dayTrading.currentPrice != null) {
            holder.tvValueRS.setText(FormatNumber.formatNumber(share.dayTrading.currentPrice.value));
        } else {
            holder.tvValueRS.setText("");
        }

        // A change of exactly zero counts as a rise and gets the up arrow and colour.
        if (share.dayTrading.currentChange.value < 0) {
            holder.ivValue.setImageResource(R.drawable.arrow_market_down);
            holder.tvValue.setTextColor(Color.parseColor("#d51e31"));
        } else {
            holder.ivValue.setImageResource(R.drawable.arrow_market_up);
            holder.tvValue.setTextColor(Color.parseColor("#45be10"));
        }

        Sizes sizes = Sizes.getInstance(activity);
        // View.inflate with a null parent drops the XML root's layout params, so fixed params of
        // getDip(140) by getDip(130) are set here on every bind.
        FancyCoverFlow.LayoutParams layoutParams = new FancyCoverFlow.LayoutParams(sizes.getDip(140), sizes.getDip(130));
        convertView.setLayoutParams(layoutParams);

        // Fires on the press itself, not on release. Returning false for the down lets the view's
        // own touch handling run; every other action of the gesture is consumed here.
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
        TextView tvValueRS;
    }
}
