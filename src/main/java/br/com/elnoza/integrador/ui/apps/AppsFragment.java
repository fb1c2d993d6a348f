/*
 * Shows one page of app icons as a grid and opens the tapped app. The page's icons, column count
 * and offline flag come from the arguments set by the pager adapter; the inner adapter inflates
 * each cell, loads its icon from a bundled mipmap or over the network, and on click launches the
 * installed app or opens its market link.
 */
package br.com.elnoza.integrador.ui.apps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.utils.Analytics;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.net.URLEncoder;
import java.util.List;

public class AppsFragment extends Fragment {

    /**
     * Argument keys shared with AppsAdapter, which writes the same names when it creates each
     * page.
     */
    public static final String LIST = "list";
    public static final String COLUMNS = "columns";
    public static final String OFFLINE = "offline";
    private List<AppIcon> listAppIcon;
    private int countItemsPerPage;
    private boolean offline;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View view = null;
        // Any failure while reading arguments or building the grid is logged and the method
        // returns null, so the page shows no view.
        try {
            offline = getArguments().getBoolean(OFFLINE);
            // A missing column count falls back to 4; since the adapter passes its items-per-page
            // value, one full page fills exactly one grid row.
            countItemsPerPage = getArguments().getInt(COLUMNS, 4);
            listAppIcon = getArguments().getParcelableArrayList(LIST);

            GridView gridView = (GridView) View.inflate(getActivity(), R.layout.grid_apps, null);
            gridView.setNumColumns(countItemsPerPage);
            gridView.setAdapter(new AppsGrid(listAppIcon));
            view = gridView;
        } catch (Exception e) {
            Log.e("DEBUG", " is not currently in the FragmentManager");
        }
        return view;
    }

    class AppsGrid extends BaseAdapter {

        List<AppIcon> listAppIcon;

        public AppsGrid(List<AppIcon> appIconList) {
            this.listAppIcon = appIconList;
        }

        @Override
        public int getCount() {
            return listAppIcon.size();
        }

        @Override
        public AppIcon getItem(int position) {
            return listAppIcon.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final AppIcon appIcon = listAppIcon.get(position);

            // A fresh cell is inflated for every position and the recycled view is ignored, so no
            // image or listener from another position carries over.
            view = View.inflate(getActivity(), R.layout.adapter_apps, null);

            final ImageView ivApp = (ImageView) view.findViewById(R.id.ivApp);
            final ProgressBar pbApp = (ProgressBar) view.findViewById(R.id.pbApp);
            final TextView tvApp = (TextView) view.findViewById(R.id.tvApp);
            if (appIcon.getIconUrl() != null && appIcon.getIconUrl().trim().length() > 0) {
                if (offline) {
                    // offline icons are bundled as mipmap resources named after the icon file
                    int resID = getResources().getIdentifier(appIcon.getIconUrl().replace(".png", ""), "mipmap", getContext().getPackageName());
                    ivApp.setImageResource(resID);
                    pbApp.setVisibility(View.GONE);
                } else {
                    // Online icons are fetched through the shared Volley image loader from the
                    // settings' base apps address joined with the icon path.
                    NetworkManager.getInstance(getActivity()).getImageLoader().get(IntegradorApplication.getSettings().getBaseApps() + appIcon.getIconUrl(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley's ImageLoader may call back first with a null bitmap while
                            // the request is pending, so setting the image and hiding the progress
                            // bar wait for a real bitmap.
                            if (response.getBitmap() != null) {
                                ivApp.setImageBitmap(response.getBitmap());
                                pbApp.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed download the error is only logged and the progress bar
                            // stays visible.
                            Log.e("ERROR", "ERROR DOWNLOAD IMAGE BANNER: " + error.getMessage());
                        }
                    });
                }
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appIcon != null) {
                        openApp(appIcon);
                    }
                }
            });
            if (appIcon.getName() != null)
                tvApp.setText(appIcon.getName());

            return view;
        }

        // launches the app if installed, otherwise opens its market page
        private void openApp(AppIcon appIcon) {
            try {
                // The event label is the URL-encoded app name; if encoding throws, the icon path
                // is used instead.
                Analytics.trackEvent("Home", "Baixar_"+ URLEncoder.encode(appIcon.getName(), "UTF-8"));
            } catch (Exception e) {
                Analytics.trackEvent("Home", "Baixar_" + appIcon.getIconUrl());
            }
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                // Serves as the installed check: it throws NameNotFoundException for a package
                // that is not installed, sending control to the market fallback.
                packageManager.getApplicationInfo(appIcon.getAppId(), 0);
                Intent appIntent = packageManager.getLaunchIntentForPackage(appIcon.getAppId());
                // An installed package without a launch activity gives null, and the tap then does
                // nothing.
                if (appIntent != null) {
                    appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(appIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Opens the market URL with any app that handles it; if none exists, the error is
                // logged and the tap has no other effect.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(appIcon.getMarketUrl()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("ERROR", "No activity to open market URL: " + ex.getMessage());
                }
            }
        }
    }
}
