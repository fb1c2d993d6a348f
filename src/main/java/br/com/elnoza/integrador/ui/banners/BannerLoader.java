/*
 * Loads banners for the carousel and reports them through OnLoadBanner. The server list is fetched
 * once per process and cached in a static field, and later calls only rebuild views from the
 * cache. When the list is flagged customized, a second request with an encrypted campaign header
 * fetches custom banners. Each banner is wrapped in a BannerView fragment, then server banners are
 * filtered and optionally shuffled, custom banners are put in front, and
 * BannerController.appendBanner, if set, goes first of all.
 */
package br.com.elnoza.integrador.ui.banners;

import android.content.Context;
import android.util.DisplayMetrics;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.network.request.GsonRequest;
import br.com.elnoza.integrador.ui.OnLoadBanner;
import br.com.elnoza.integrador.ui.banners.obj.Banner;
import br.com.elnoza.integrador.ui.banners.obj.BannerBase;
import br.com.elnoza.integrador.ui.banners.obj.BannerList;
import br.com.elnoza.integrador.ui.banners.obj.Campaign;
import br.com.elnoza.integrador.ui.banners.obj.CustomBanner;
import br.com.elnoza.integrador.ui.banners.obj.CustomBannerList;
import br.com.elnoza.integrador.utils.encripty.rsa.RSACrypCsharp;
import br.com.elnoza.integrador.utils.encripty.rsa.RSACrypt;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerLoader<T extends BannerBase> {

	public static BannerLoader bannerLoader;

	/**
	 * Singleton like BannerController's: later calls replace the Context and listener, so
	 * responses go to the latest caller.
	 */
	public static BannerLoader getInstance(Context context,
			OnLoadBanner onLoadBanner) {
		if (bannerLoader == null) {
			bannerLoader = new BannerLoader<>(context, onLoadBanner);
		} else {
			bannerLoader.setContext(context);
			bannerLoader.setOnLoadBanner(onLoadBanner);
		}
		return bannerLoader;
	}

	public void setContext(Context _context) {
		this.context = _context;
	}

	public void setOnLoadBanner(OnLoadBanner onLoadBanner) {
		this.onLoadBanner = onLoadBanner;
	}

	private Context context;
	private OnLoadBanner onLoadBanner;
	/**
	 * Non-null means loaded or a request in flight; it is reset to null on failure or an empty
	 * response so the next listBanners call fetches again.
	 */
	public static BannerList bannerList;
	/**
	 * Once set it is never cleared here, so later rebuilds keep prepending the last custom list
	 * received.
	 */
	public static CustomBannerList bannerCustomList;
	Campaign campaign;

	private BannerLoader(Context context, OnLoadBanner onLoadBanner) {
		this.context = context;
		this.onLoadBanner = onLoadBanner;
	}

	/**
	 * Entry point: campaign must be built here first, since the custom-banner header and the image
	 * URLs both read it.
	 */
	public void listBanners(String urlBanner, String baseUrlCustomBanner) {
		campaign = new Campaign(context, IntegradorApplication.getContext()
				.getResources().getString(R.string.app_name_id_banners));
		requestBanners(urlBanner, baseUrlCustomBanner);
	}

	private void requestBanners(String urlBanner, final String urlCustomBanner) {

		if (onLoadBanner != null) {
			onLoadBanner.onStart();
		}

		if (bannerList == null) {

			// Set before the request, so a call arriving while it is in flight inflates this empty
			// list instead of sending a second request.
			bannerList = new BannerList();
			GsonRequest<BannerList> gsonObjRequest = new GsonRequest<>(
					urlBanner, BannerList.class, new NetworkListener<BannerList>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					bannerList = null;
					onLoadBanner.onError(new Exception(error
							.getMessage()));
				}

				@Override
				public void onResponse(BannerList _bannerList) {
					if (_bannerList == null) {
						bannerList = null;
						if (onLoadBanner != null) {
							onLoadBanner
									.onError(new Exception(
											"ERROR LOAD BANNER: JSON BANNER IS NULL"));
						}
					} else {
						bannerList = _bannerList;
						// The custom request happens only for a list flagged customized with a URL
						// supplied; both paths end in inflateBanners.
						if (_bannerList.isCustomized()
								&& null != urlCustomBanner) {
							requestBannersCustomized(urlCustomBanner,
									_bannerList);
						} else {
							inflateBanners();
						}
					}
				}
			});

			NetworkManager.getInstance(context).addToRequestQueue(gsonObjRequest);

		} else {
			inflateBanners();
		}

	}

	private void requestBannersCustomized(String url,
			final BannerList _bannerList) {

		GsonRequest<CustomBannerList> customBannerGsonObjRequest = new GsonRequest<>(
				url, CustomBannerList.class, createHeader(campaign),
				new NetworkListener<CustomBannerList>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed custom request still shows the server banners, plus any custom
						// list cached from an earlier success.
						inflateBanners();
					}

					@Override
					public void onResponse(CustomBannerList _customBannerList) {
						bannerCustomList = _customBannerList;
						inflateBanners();
					}
				});

		NetworkManager.getInstance(context).addToRequestQueue(customBannerGsonObjRequest);

	}

	/**
	 * Rebuilt from scratch on each inflateBanners call; inflateCustomBanners inserts into the same
	 * list.
	 */
	List<BannerView> banners;

	private void inflateBanners() {

		if (bannerList != null) {

			banners = new ArrayList<>();

			if (bannerList.getBanners() != null
					&& bannerList.getBanners().length > 0) {

				for (int i = 0; i < bannerList.getBanners().length; i++) {

					// Only banners accepted by Banner.checkBanner become pages.
					if (Banner.checkBanner(context, bannerList.getBanners()[i])) {

						Banner chkBanner = bannerList.getBanners()[i];

						// Type 0 banners are skipped when they target the installed version
						if (Integer.parseInt(chkBanner.getType()) == BannerController.BANNERS_TYPE_NO_ACTION
								&& Integer.parseInt(chkBanner.getContent()[0]) == IntegradorApplication
										.getInstance().getVersionCode()) {
						} else {
							BannerView<Banner> itemBanner = new BannerView<>();
							itemBanner.context = context;
							itemBanner.data = bannerList.getBanners()[i];
							// The listener is passed to every page so taps reach the same
							// OnLoadBanner that receives the list.
							itemBanner.onLoadBanner = onLoadBanner;
							banners.add(itemBanner);
						}

					}
				}
			}

			// Shuffling runs before custom and appended banners are inserted, so those keep their
			// place at the front.
			if (bannerList.isRandom()) {
				Collections.shuffle(banners);
			}

			if (null != bannerCustomList) {
				inflateCustomBanners();
			}

			if (onLoadBanner != null) {
				onLoadBanner.onListBanners(banners);
				// Auto-scroll starts only with at least one banner and a positive timer; a timer
				// of 0 leaves the carousel still.
				if (banners.size() > 0 && bannerList.getTimer() > 0) {
					onLoadBanner.startAutoScroll((long) bannerList.getTimer());
				}
			}
		}

	}


	private void inflateCustomBanners() {

		if (null != bannerCustomList && null != bannerCustomList.getBanners()
				&& bannerCustomList.getBanners().length > 0) {

			List<BannerView> customBannerViews = new ArrayList<>();
			CustomBanner customBanner;

			for (int i = 0; i < bannerCustomList.getBanners().length; i++) {

				customBanner = bannerCustomList.getBanners()[i];

				if (null != customBanner) {

					// Image path is base + ic + "/" + seg + "/android/" + density + "/banner.jpg",
					// e.g. "abc/s/android/240/banner.jpg" after the base, so the base must end
					// with '/'.
					customBanner.setSrc(getCustomBannerImageUrl(bannerCustomList.getBaseUrl()
									, campaign.getSeg()
									, customBanner.getIc()
									, "banner.jpg"));
					int contentType = Integer.valueOf(customBanner.getType());

					switch (contentType) {

						case BannerController.BANNERS_TYPE_INTERNO:
							// Type 4 content becomes the single slideshow image at the same path,
							// which reaches SlideShowActivity inside the banner JSON.
							customBanner.setContent(new String[] { getCustomBannerImageUrl(bannerCustomList.getBaseUrl()
											, campaign.getSeg()
											, customBanner.getIc()
											, "slidershow.jpg") });

							break;

						case BannerController.BANNERS_TYPE_URL:

							if (customBanner.getContent() != null
									&& customBanner.getContent().length > 0) {
								// Copies content[0] into link because the controller's URL case
								// opens getLink().
								customBanner.setLink(customBanner.getContent()[0]);
							}

							break;

						default:
							break;
					}


					BannerView<CustomBanner> itemBanner = new BannerView<>();
					itemBanner.context = context;
					itemBanner.data = customBanner;
					itemBanner.onLoadBanner = onLoadBanner;
					customBannerViews.add(itemBanner);

				}
			}
			// Custom banners take indices 0..n-1 ahead of the server banners, in their received
			// order.
			banners.addAll(0, customBannerViews);
		}

		if (null != BannerController.appendBanner) {

			// Only type, link, title and src are copied; content stays unset.
			Banner banner = new Banner();
			banner.setType(BannerController.appendBanner.type);
			banner.setLink(BannerController.appendBanner.link);
			banner.setTitle(BannerController.appendBanner.title);
			banner.setSrc(BannerController.appendBanner.src);

			BannerView<Banner> itemBanner = new BannerView<>();
			itemBanner.context = context;
			itemBanner.data = banner;
			itemBanner.onLoadBanner = onLoadBanner;
			banners.add(0, itemBanner);
		}
	}

	/**
	 * The Campaign JSON is RSA-encrypted into the "sbrd" header beside a fixed Origin; any failure
	 * returns null in place of the map.
	 */
	private Map<String, String> createHeader(Campaign data) {
		Map<String, String> map = null;
		try {
			String sbrd = new Gson().toJson(data);
			RSACrypt rsacrypt = new RSACrypCsharp();
			sbrd = rsacrypt.encryptString(sbrd);
			map = new HashMap<>();
			map.put("Origin", "AndroidClientGCM");
			map.put("sbrd", sbrd);
		} catch (java.lang.Exception e) {
		}
		return map;
	}

	private String getCustomBannerImageUrl(String urlCustomBanners, String seg,
			String ic, String aPath) {
		return new StringBuilder().append(urlCustomBanners).append(ic)
				.append("/").append(seg).append("/")
				.append("android").append("/")
				.append(getDisplayDensity()).append("/").append(aPath)
				.toString();

	}

	/**
	 * Keeps 120, 160 and 240 dpi and maps every other density to 320, e.g. a 480 dpi screen loads
	 * the 320 folder.
	 */
	private int getDisplayDensity() {
		int displayDensity;
		switch (getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			displayDensity = DisplayMetrics.DENSITY_MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			displayDensity = DisplayMetrics.DENSITY_HIGH;
			break;
		case DisplayMetrics.DENSITY_LOW:
			displayDensity = DisplayMetrics.DENSITY_LOW;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
		default:
			displayDensity = DisplayMetrics.DENSITY_XHIGH;
		}

		return displayDensity;
	}

	private DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

}
