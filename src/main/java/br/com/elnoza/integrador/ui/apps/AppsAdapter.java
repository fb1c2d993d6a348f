/*
 * Pager adapter that splits the app icon list into fixed-size pages and creates one AppsFragment
 * per page, passing that page's icons, the column count and the offline flag as arguments. The
 * page count comes from the caller and must cover the list size.
 */
package br.com.elnoza.integrador.ui.apps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AppsAdapter extends FragmentPagerAdapter {

    private int countPages;
    private int countItemsPerPage;
    private boolean offline;
    private List<AppIcon> listAppIcon;

    public AppsAdapter(FragmentManager fm, AppIconList appIconListVO, int countPages, int countItemsPerPage) {
        super(fm);
        this.offline = appIconListVO.isOffline();
        this.countPages = countPages;
        this.countItemsPerPage = countItemsPerPage;
        if (listAppIcon != null) {
            listAppIcon.clear();
        }
        // Copies the array into a mutable list that supports subList slicing.
        listAppIcon = new ArrayList(new LinkedList(Arrays.asList(appIconListVO.getApps())));
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(AppsFragment.LIST, getListAppIconVO(position));
        bundle.putInt(AppsFragment.COLUMNS, countItemsPerPage);
        bundle.putBoolean(AppsFragment.OFFLINE, offline);
        AppsFragment appsFragment = new AppsFragment();
        appsFragment.setArguments(bundle);
        return appsFragment;
    }

    private ArrayList<AppIcon> getListAppIconVO(int page) {
        ArrayList<AppIcon> appIconVOList;
        try {
            // Page p covers indices p*n up to (p+1)*n. With 10 icons and 4 per page, page 2 asks
            // for 8 to 12, subList throws, and the fallback returns indices 8 and 9.
            appIconVOList = new ArrayList(listAppIcon.subList(((page + 1) * countItemsPerPage) - countItemsPerPage, ((page + 1) * countItemsPerPage)));
        } catch (Exception e) {
            // last page may hold fewer items than a full page
            appIconVOList = new ArrayList(listAppIcon.subList(((page + 1) * countItemsPerPage) - countItemsPerPage, listAppIcon.size()));
        }

        return appIconVOList;
    }

    @Override
    public int getCount() {
        return countPages;
    }
}
