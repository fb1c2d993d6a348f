/*
 * Shows and handles the home-screen banner carousel. init either asks BannerLoader for banners or
 * shows the offline view. The OnLoadBanner callbacks then fill a ViewPager and
 * CirclePageIndicator, start auto-scroll, and route banner taps by their numeric type to apps,
 * URLs, activities or MainActivity fragments. A single static instance is shared, and each
 * getInstance call swaps in the caller's Context and FragmentManager, so the most recent caller's
 * objects are the ones used. init must run before any callback, because every callback reads the
 * views it stores.
 */
package br.com.elnoza.integrador.ui.banners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.SlideShowActivity;
import br.com.elnoza.integrador.VideoActivity;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.token.fragment.MySecurityKeyFragment;
import br.com.elnoza.integrador.economy.fragment.EconomyInDayFragment;
import br.com.elnoza.integrador.indexes.fragment.IndexFragment;
import br.com.elnoza.integrador.phone.UsefulPhonesFragment;
import br.com.elnoza.integrador.register.UpdateRegister;
import br.com.elnoza.integrador.register.model.RegisterBanners;
import br.com.elnoza.integrador.service.fragment.ServiceNetworkFragment;
import br.com.elnoza.integrador.settings.fragment.SettingsFragment;
import br.com.elnoza.integrador.ui.CirclePageIndicator;
import br.com.elnoza.integrador.ui.OnLoadBanner;
import br.com.elnoza.integrador.ui.banners.obj.BannerBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Util;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class BannerController implements OnLoadBanner{

	public static final int BANNERS_TYPE_APPS = 2;
	public static final int BANNERS_TYPE_HOME = 3;
	public static final int BANNERS_TYPE_INTERNO = 4;
	public static final int BANNERS_TYPE_MTOKEN = 7;
	public static final int BANNERS_TYPE_NO_ACTION = 0;
	public static final int BANNERS_TYPE_REGISTER = 6;
	public static final int BANNERS_TYPE_URL = 1;
	public static final int BANNERS_TYPE_VIDEO = 5;
	public static final String TAG = "BannerController";
	/**
	 * Extra banner that BannerLoader turns into a Banner and places at position 0 of every list it
	 * builds while this is non-null.
	 */
	public static RegisterBanners appendBanner;

	public String retornoFiltro = "";

	private static BannerController bannerController;

	/**
	 * Lazily creates the shared instance; later calls keep it but overwrite its Context and
	 * FragmentManager, so an earlier caller's activity is no longer referenced.
	 */
	public static BannerController getInstance(
			android.support.v4.app.FragmentManager fragmentManager, Context context) {
		if (bannerController == null) {
			bannerController = new BannerController(fragmentManager, context);
		} else {
			bannerController.setContext(context);
			bannerController.setFragmentManager(fragmentManager);
		}
		return bannerController;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void setContext(Context context) {
		this.context = context;
	}

    private BannerViewPager viewPager;
    private CirclePageIndicator circlePageIndicator;
    private Context context;
    private View viewBannerOffline;
    private FragmentManager fragmentManager;

    private BannerController(android.support.v4.app.FragmentManager fragmentManager, Context context){
		this.context = context;
		this.fragmentManager = fragmentManager;
    }

    /**
     * Stores the pager, indicator and offline view for the callbacks; when offline it only reveals
     * the offline view and never contacts BannerLoader.
     */
    public void init(BannerViewPager _viewPager, CirclePageIndicator _circlePageIndicator, View _viewBannerOffline){

        viewPager = _viewPager;
        circlePageIndicator = _circlePageIndicator;
        viewBannerOffline = _viewBannerOffline;

        if(Util.isOnline(context)){
            BannerLoader.getInstance(context, BannerController.this).listBanners(IntegradorApplication.getSettings().getUrlBanners(),
                    formatUrlCustomBanners());
        } else {
            viewBannerOffline.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "Start Banners");
    }

    @Override
    public void onListBanners(List<BannerView> list) {
        // Exceptions while building the pager are only logged, so a bad list leaves the carousel
        // as it was instead of crashing the caller.
        try {
            createBannerPager(list);
        } catch (java.lang.Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The loader calls this only with a positive timer and a non-empty list; the delay is also
     * saved in the application so other code can reuse it.
     */
    @Override
    public void startAutoScroll(long time) {
        IntegradorApplication.getInstance().setTimeDefaultBanners(time);
        viewPager.setDelay(time);
        viewPager.startAnimation();
    }

    @Override
    public void onError(java.lang.Exception e) {
        Log.d(TAG, "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: BANNERS ERROR " + e.getMessage() + " :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::" );
        // The null check lets onError run even if init was never given an offline view.
        if (null != viewBannerOffline){
            viewBannerOffline.setVisibility(View.VISIBLE);
        }
        e.printStackTrace();
    }

	@Override
	public <T extends BannerBase> void onClickBanner(T banner) {

		try {

			// Context must be a MainActivity; a failed cast, like any other exception in the
			// dispatch below, ends in the empty outer catch and the tap does nothing.
			final MainActivity activity = (MainActivity) context;


        if (banner != null){
            // Finds the tapped banner's position by equals on each page's data to label the event,
            // e.g. index 2 with title "Conta Nova" logs "Banner_2Conta+Nova", since URLEncoder
            // turns spaces into '+'.
            List<BannerView> listBanner = ((BannerAdapter) viewPager.getAdapter()).getList();
            for(int i=0; i < listBanner.size(); i++){
                if(listBanner.get(i).getData().equals(banner)){
                    Analytics.trackEvent("Home", "Banner_" + i + URLEncoder.encode(banner.getTitle(), "UTF-8"));
                }
            }
        }

            switch (Integer.parseInt(banner.getType())) {
				case BANNERS_TYPE_APPS:
					// content[0] is a package name and content[1] a fallback URL; an uninstalled
					// package makes getApplicationInfo throw, and a null launch intent fails on
					// addCategory, so both routes reach the catch that opens content[1].
					try {
						ApplicationInfo applicationInfo = IntegradorApplication
								.getInstance()
								.getPackageManager()
								.getApplicationInfo(
										banner.getContent()[0],
										0);
						if (applicationInfo == null) {
							// NEW_TASK is required because the intent starts from the application
							// context, not an activity.
							final Intent intent = new Intent(
									Intent.ACTION_VIEW)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(banner.getContent()[1]));
							IntegradorApplication.getContext().startActivity(intent);
						} else {
							PackageManager manager = IntegradorApplication
									.getInstance().getPackageManager();
							Intent launchIntent = manager
									.getLaunchIntentForPackage(banner
											.getContent()[0]);
							launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							IntegradorApplication.getContext().startActivity(launchIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
						final Intent intent = new Intent(Intent.ACTION_VIEW)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(banner.getContent()[1]));
						IntegradorApplication.getContext().startActivity(intent);
					}
					break;

				case BANNERS_TYPE_NO_ACTION:

					break;

				case BANNERS_TYPE_REGISTER:
					Analytics.trackEvent("Atualizacao_Cadastral",
							"Banner_1_Atualizacao_Cadastral");
					UpdateRegister update = new UpdateRegister();
					// Starts the registration-update flow through the current FragmentManager and
					// activity.
					update.getDocument(true, fragmentManager, activity, false,
							null);

					break;

				case BANNERS_TYPE_URL:
					// Type 1 uses the banner's link, not its content array; BannerLoader fills the
					// link of custom banners from content[0] for this reason.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(banner.getLink()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					IntegradorApplication.getContext().startActivity(intent);
					break;

				case BANNERS_TYPE_VIDEO:
					intent = new Intent(IntegradorApplication.getContext(),
							VideoActivity.class);
					// The video address travels as the "url" extra taken from content[0].
					intent.putExtra("url", banner.getContent()[0]);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					IntegradorApplication.getContext().startActivity(intent);
					break;

				case BANNERS_TYPE_INTERNO:
					Gson gson = new Gson();
					// The whole banner is sent as JSON in the "vo" extra, so the slideshow screen
					// sees the same fields, including content.
					String json = gson.toJson(banner);
					intent = new Intent(IntegradorApplication.getContext(),
							SlideShowActivity.class);
					intent.putExtra("vo", json);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					IntegradorApplication.getContext().startActivity(intent);
					break;

				case BANNERS_TYPE_MTOKEN:
					activity.switchFragment(new MySecurityKeyFragment());
					break;

				case BANNERS_TYPE_HOME:

					// content[0] is a keyword naming a screen; "produtos", "lembretes" and unknown
					// keywords without "bannerRedirect" fall through with no action.
					if (banner.getContent()[0].equals("acessoconta")) {
						// TIPO is set to 1 before the fragment is created, and both account routes
						// here do the same.
						AccountFragment.TIPO = 1;
						activity.switchFragment(new AccountFragment());
					} else if (banner.getContent()[0].equals("chave")) {
						activity.switchFragment(new MySecurityKeyFragment());
					} else if (banner.getContent()[0].equals("rede")) {
						activity.switchFragment(new ServiceNetworkFragment());
					} else if (banner.getContent()[0].equals("indices")) {
						activity.switchFragment(new IndexFragment());
					} else if (banner.getContent()[0].equals("telefones")) {
						activity.switchFragment(new UsefulPhonesFragment());
					} else if (!banner.getContent()[0].equals("produtos")) {
						if (banner.getContent()[0].equals("economia")) {
							activity.switchFragment(new EconomyInDayFragment());
						} else if (banner.getContent()[0].equals("ajustes")) {
							activity.switchFragment(new SettingsFragment());
						} else if (!banner.getContent()[0].equals("lembretes")
								&& (banner.getContent()[0].equals("bannerRedirect")
								|| banner.getContent()[0]
										.contains("bannerRedirect"))) {

							// Campaign id is either the second content item or follows a comma in the first one
							if (!banner.getContent()[0].contains(",")) {
								if (banner.getContent().length >= 2) {
									IntegradorApplication.getInstance()
											.setIdCampanha(
													Integer.parseInt(banner
															.getContent()[1].trim()));
								} else {
									IntegradorApplication.getInstance()
											.setIdCampanha(
													Integer.parseInt(banner
															.getContent()[0]
															.split(",")[1].trim()));
								}
							} else {
								String content = banner.getContent()[0].replace(
										"\"", "");
								String[] name = content.split(",");
								if (name.length >= 2) {
									IntegradorApplication.getInstance()
											.setIdCampanha(
													Integer.parseInt(name[1].trim()));
								} else {
									IntegradorApplication.getInstance()
											.setIdCampanha(
													Integer.parseInt(name[0]
															.split(",")[1].trim()));
								}
							}

							// The campaign id is stored in the application before the account
							// screen opens, so it is in place when the fragment is created.
							AccountFragment.TIPO = 1;
							activity.switchFragment(new AccountFragment());
						}
					}
					break;

				default:
					break;
			}
		} catch (java.lang.Exception e) {
		}

    }

    /**
     * Returns every stored account, or an empty list if opening the database or querying fails.
     */
    private List<Account> listAccounts(){
        List<Account> listAccount;
        AccountDAO accountDao;
        try {
            accountDao = new AccountDAO(new DatabaseHelper(IntegradorApplication.getContext()).getConnectionSource());
            listAccount = accountDao.queryForAll();
        }catch (Exception e){
            listAccount = new ArrayList<Account>();
        }
        return listAccount;
    }

    /**
     * An empty list hides the indicator and leaves any earlier adapter on the pager.
     */
    private void createBannerPager(List<BannerView> listBanner) {
        Log.d(TAG, "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: BANNERS CREATED " + listBanner.size() + " :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
        if(listBanner.size() > 0){

            if(viewBannerOffline != null)
                viewBannerOffline.setVisibility(View.GONE);


            viewPager.setAdapter(new BannerAdapter(fragmentManager, circlePageIndicator, listBanner));
            circlePageIndicator.setVisibility(View.VISIBLE);
            circlePageIndicator.setViewPager(viewPager);

            // Stored "sequencia" picks the starting page: "3" wraps to 0, any other number n
            // starts at n+1 (e.g. "1" starts at page 2), and none starts at 0; a non-numeric value
            // throws and is caught in onListBanners.
            SharedPreferences sharedPreferences = viewBannerOffline.getContext().getSharedPreferences("banner_id", Context.MODE_PRIVATE);
            String bannerSequencia = sharedPreferences.getString("sequencia", null);

            if(bannerSequencia != null && !bannerSequencia.isEmpty()){

                if(bannerSequencia.equals("3"))
                    viewPager.setCurrentItem(0);
                else {
                    int indiceProximoBanner = Integer.valueOf(bannerSequencia)+1;
                    viewPager.setCurrentItem(indiceProximoBanner);
                }

            } else {
                viewPager.setCurrentItem(0);
            }

        } else{
            circlePageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Each parameter starts with '&', so the configured custom-banners URL must already contain a
     * query string.
     */
    private String formatUrlCustomBanners(){
        StringBuilder sb = new StringBuilder(IntegradorApplication.getSettings().getUrlCustomBanners());
        sb.append("&versao="+IntegradorApplication.getInstance().getVersionName());
        sb.append("&segmento="+IntegradorApplication.getContext().getResources().getString(R.string.app_name_id));
        sb.append("&plataforma=android");
        sb.append("&device="+IntegradorApplication.getDeviceType().toString());
        return sb.toString();
    }

    /**
     * Exposes the BannerView fragments as pages; getList lets onClickBanner map a tapped banner
     * back to its index.
     */
    private class BannerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private CirclePageIndicator circlePageIndicator;

        private List<BannerView> list;

        public List<BannerView> getList() {
            return list;
        }

        public BannerAdapter(FragmentManager fm,
                             CirclePageIndicator circlePageIndicator, List<BannerView> list) {
            super(fm);
            this.circlePageIndicator = circlePageIndicator;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        /**
         * One id per banner fragment, so a new list does not reattach the pages of the previous one.
         */
        @Override
        public long getItemId(int position) {
            return System.identityHashCode(list.get(position));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // Keeps the dots in step with the page being scrolled.
            circlePageIndicator.setCurrentItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {

        }
    }

}
