/*
 * Fills the home apps pager: init queues a network request for the icon list, and either the
 * response or, on error, the bundled raw JSON goes to setApps, which builds the paged adapter and
 * binds the circle indicator. One shared instance keeps the latest context and fragment manager,
 * which the callbacks read when they run.
 */
package br.com.elnoza.integrador.ui.apps;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.network.request.GsonRequest;
import br.com.elnoza.integrador.ui.CirclePageIndicator;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.utils.Raw;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

public class AppsController {

    private static AppsController appsController;
    private Context context;
    private FragmentManager fragmentManager;

    private AppsController(FragmentManager fragmentManager, Context context) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Reusing the instance swaps in the caller's context and fragment manager so the adapter is
     * built for the current screen.
     */
    public static AppsController getInstance(FragmentManager fragmentManager, Context context) {
        if (appsController == null) {
            appsController = new AppsController(fragmentManager, context);
        } else {
            appsController.setContext(context);
            appsController.setFragmentManager(fragmentManager);
        }
        return appsController;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void init(final ViewPager viewPager, final CirclePageIndicator circlePageIndicator) {
        GsonRequest<AppIconList> gsonRequest = new GsonRequest(IntegradorApplication.getSettings().getUrlApps(), AppIconList.class, new NetworkListener<AppIconList>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // fall back to the bundled app list
                AppIconList appIconListVO = new Gson().fromJson(Raw.read(context, R.raw.apps), AppIconList.class);
                setApps(appIconListVO, viewPager, circlePageIndicator);
            }

            @Override
            public void onResponse(AppIconList appIconListVO) {
                setApps(appIconListVO, viewPager, circlePageIndicator);
            }
        });
        NetworkManager.getInstance(context).addToRequestQueue(gsonRequest);
    }

    private void setApps(AppIconList appIconListVO, ViewPager viewPager, CirclePageIndicator circlePageIndicator) {
        int itemsPerPage = 4;

        try {
            // The float cast avoids integer division: 10 icons give 10/4.0 = 2.5, rounded up to 3
            // pages, whereas 10/4 would drop the last two icons. An empty list gives 0 pages.
            int countPages = (int) Math.ceil((float) appIconListVO.getApps().length / itemsPerPage);
            viewPager.setAdapter(new AppsAdapter(fragmentManager, appIconListVO, countPages, itemsPerPage));
            circlePageIndicator.setViewPager(viewPager);
            // Lists flagged offline hide the indicator, and nothing here shows it again, so a
            // later online list on the same indicator stays hidden.
            if (appIconListVO.isOffline()) {
                circlePageIndicator.setVisibility(View.GONE);
            }
            viewPager.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            // Any failure, such as a list with no apps array, is only printed; the pager keeps
            // whatever state was reached before it.
            e.printStackTrace();
        }
    }

    private int calculateItemsPerPage() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / Sizes.getInstance(context).getDip(90);
    }
}
