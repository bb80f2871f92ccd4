/*
 * Binds JSON app records to grid tiles. For each item it sets the sponsored styling, market badge,
 * icon, title, category names, price, rating and description, and for Large tiles a random
 * screenshot. As each item is bound, its id is added to one of two sets, split by the sponsored
 * flag. When binding nears the end of the list, the next page is requested through the parent
 * controller. An exception during binding is logged and the view is returned partly bound.
 */
package com.peltenor.sdk.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltenor.sdk.common.Platforms;
import com.peltenor.sdk.common.SoftwareMarkets;
import com.peltenor.sdk.ui.R;
import com.peltenor.sdk.ui.data.ACDataProvider;
import com.peltenor.sdk.ui.data.IACDataContainer;
import com.peltenor.sdk.ui.fragment.ExploreGridFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for displaying application cards
 * 
 */
public class AppExploreAdapter extends JSONObjectListAdapter 
{
	private static final String TAG = AppExploreAdapter.class.getSimpleName();
	/**
	 * Ids of non-sponsored items bound so far; a set, so rebinding the same row while scrolling
	 * adds no duplicate.
	 */
	public Set<String> displayedApps;
	/**
	 * Ids of sponsored items bound so far, kept apart from the plain ones.
	 */
	public Set<String> displayedAppsSponsored;

	/**
	 * Caches the two image views so that a recycled row skips looking them up again.
	 */
	private static class ViewHolder {
		ImageView icon;
		ImageView screenshot;
	}
	
	protected final static DisplayImageOptions[] imageLoadOptions; 
	
	static {
		// Holds one option set per Platforms value, indexed by ordinal, and each set uses that
		// platform's icon for an empty URI or a failed load.
		imageLoadOptions = new DisplayImageOptions[Platforms.values().length];
		
		for (Platforms item : Platforms.values()) {
			imageLoadOptions[item.ordinal()] = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showImageForEmptyUri(item.getIconId())
				.showImageOnFail(item.getIconId())
				.build();
		}
	}

	public AppExploreAdapter(Context context, 
			IPageLoadController parentFragment, 
			List<JSONObject> items, 
			ExploreGridFragment.ExploreGridTileType tileType) 
	{
		super(context, parentFragment, items, tileType);
		
		// The initial capacity comes from the first item list; the sets grow as more items are
		// bound.
		displayedApps = new HashSet<String>(items.size());
		displayedAppsSponsored = new HashSet<String>(items.size());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.airm_app_explore_item, null);
			
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(android.R.id.icon);
			holder.screenshot = (ImageView)convertView.findViewById(android.R.id.icon1);
			
			convertView.setTag(holder);

			// Read from a freshly inflated view, before layout, and returned by getColumnWidth.
			columnWidth = convertView.getWidth();
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		JSONObject item = (JSONObject)getItem(position);
		
		try {
			// A non-numeric platform string falls back to Default, while "3" resolves through
			// Platforms.get(3).
			Platforms platform = Platforms.Default;

			if (item.has("platform") && !TextUtils.isEmpty(item.getString("platform"))) {
				try {
					platform = Platforms.get(Integer.parseInt(item.getString("platform")));
				} catch (NumberFormatException e) {
					platform = Platforms.Default;
				}
			}
			
			// A missing "sponsored" key is treated as not sponsored.
			convertView.findViewById(R.id.airm_textSponsoredLabel).setVisibility(
					(item.has("sponsored") && item.getBoolean("sponsored")) ? View.VISIBLE : View.GONE);
			((ViewGroup)convertView.findViewById(R.id.airm_layoutAppDetails))
				.setBackgroundResource(
					(item.has("sponsored") && item.getBoolean("sponsored")) ? 
							R.drawable.airm_explorer_panel_sponsored_bg : 
							R.drawable.airm_explorer_panel_bg);
			
			// store displayed application ids
			String appId = item.getString("id");
			// A missing "id" throws on the line above and jumps to the outer catch, which skips
			// the rest of this tile.
			if (item.has("sponsored") && item.getBoolean("sponsored")) {
				displayedAppsSponsored.add(appId);
			} else {
				displayedApps.add(appId);
			}
			
			// distribution channel icon
			ImageView imageMarket = (ImageView)convertView.findViewById(R.id.airm_imageMarket);
			
			// The badge appears only for a non-Default platform that has a market and an item with
			// "store" or "nativeUrl". "store" is preferred, and an unresolved market hides the
			// badge while keeping its space.
			if (!Platforms.Default.equals(platform)) {
				if (platform.isHasMarket() && (item.has("nativeUrl") || item.has("store"))) {
					SoftwareMarkets market;
					
					if (item.has("store")) {
						market = SoftwareMarkets.getMarketByStore(platform, item.getInt("store"));
					} else {
						market = SoftwareMarkets.getMarket(platform, item.getString("nativeUrl"));
					}

					if (!SoftwareMarkets.Default.equals(market)) {
						imageMarket.setImageResource(market.getImageId());
						imageMarket.setVisibility(View.VISIBLE);
					} else {
						imageMarket.setVisibility(View.INVISIBLE);
					}
				} else {
					imageMarket.setVisibility(View.INVISIBLE);
				}
			} else {
				imageMarket.setVisibility(View.INVISIBLE);
			}
			
			// icon
			if (holder.icon != null) {
				// The platform icon is set first, so a recycled row does not show the previous
				// row's image while the new one loads.
				holder.icon.setImageResource(platform.getIconId());

				String imageURL;
				if (item.has("icon") && !TextUtils.isEmpty(imageURL = item.getString("icon"))) {
					holder.icon.setTag(R.id.airm_image_url, imageURL);
					ImageLoader.getInstance().displayImage(
							imageURL, holder.icon, imageLoadOptions[platform.ordinal()],
							this.imageLoadListener);
				}
			}
			
			// title
			TextView textTitle = (TextView)convertView.findViewById(R.id.airm_title);
			if (textTitle != null) {
				textTitle.setText((item.has("title")) ? 
						Html.fromHtml(item.getString("title")) : 
						null);
			}
		
			// categories
			TextView textCategories = (TextView)convertView.findViewById(R.id.airm_textCategories);
			if (textCategories != null) {
				// Category names are resolved only when the parent fragment implements
				// IACDataContainer, because the lookups use its data provider.
				if ((item != null) && item.has("categories") && (this.parentFragment instanceof IACDataContainer)) {
					JSONArray categories = item.getJSONArray("categories");
					StringBuilder builder = new StringBuilder();
					
					for (int categoryIdx = 0; categoryIdx < categories.length(); categoryIdx++) {
						try {
							// An integer entry is looked up by id. A non-integer makes getInt
							// throw, and the entry is then read as an object. For [3,
							// {"name":"X"}], the result is the name for 3, then ", X".
							int categoryId = categories.getInt(categoryIdx);

							Cursor categoryCursor = null;
							try {
								categoryCursor = ((IACDataContainer)this.parentFragment).getACDataProvider().getCategory(null, categoryId);
								if (categoryCursor != null && categoryCursor.moveToFirst()) {
									if (builder.length() > 0) {
										builder.append(", ");
									}
								
									builder.append(categoryCursor.getString(ACDataProvider.tCategories.colName));
								}
							} catch (Exception e) {
								Log.d(TAG, "getView:getCategory", e);
							} finally {
								if (categoryCursor != null) {
									// Each cursor is closed in finally, including when the lookup
									// throws.
									categoryCursor.close();
								}
							}
						} catch (JSONException e) {
							// apparently is JSON object
							
							JSONObject category = categories.getJSONObject(categoryIdx);
						
							// A "name" is used directly; an object with neither "name" nor "id"
							// adds nothing.
							if (category.has("name")) {
								// if has name, display it
								if (builder.length() > 0) {
									builder.append(", ");
								}
								
								builder.append(category.getString("name"));
							} else if (category.has("id")) {
								// if has id, resolve it
								int categoryId = category.getInt("id");
								Cursor categoryCursor = null;
								try {
									categoryCursor = ((IACDataContainer)this.parentFragment).getACDataProvider().getCategory(null, categoryId);
									if (categoryCursor != null && categoryCursor.moveToFirst()) {
										if (builder.length() > 0) {
											builder.append(", ");
										}
									
										builder.append(categoryCursor.getString(ACDataProvider.tCategories.colName));
									}
								} catch (Exception ex) {
									Log.d(TAG, "getView:getCategory", ex);
								} finally {
									if (categoryCursor != null) {
										categoryCursor.close();
									}
								}
							}
						}
					}
					
					// A list that resolved to no names still shows the view, as empty text.
					textCategories.setText(builder.toString());
					textCategories.setVisibility(View.VISIBLE);
				} else {
					textCategories.setVisibility(View.INVISIBLE);
				}
			}
		
			// price
			TextView textPrice = (TextView)convertView.findViewById(R.id.airm_price1);
			try {
				// The price string is parsed as a double: "0" shows the free label in the free
				// colour, and "1.5" shows "$1.50".
				if (textPrice != null && item.has("price")) {
					textPrice.setVisibility(View.VISIBLE);
					Double itemPrice = Double.parseDouble(item.getString("price"));
					
					if (itemPrice <= 0) {
						textPrice.setText(context.getString(R.string.airm_btn_cost_free));
						textPrice.setTextColor(context.getResources().getColor(R.color.airm_price_free));
					} else {
						textPrice.setText(String.format("$%.2f", itemPrice));
						textPrice.setTextColor(context.getResources().getColor(R.color.airm_price_value));
					}
				} else {
					textPrice.setVisibility(View.INVISIBLE);
				}
			} catch (NumberFormatException e) {
				// failed to get price
				textPrice.setVisibility(View.INVISIBLE);
			}
		
			// rating
			TextView textRating = (TextView)convertView.findViewById(R.id.airm_textRating);
			if (textRating != null) {
				// The rating is shown with one decimal, so 3.96 shows "4.0".
				textRating.setVisibility((item.has("rating")) ? View.VISIBLE : View.INVISIBLE);
				
				if (item.has("rating")) {
					textRating.setText(String.format("%.1f", item.getDouble("rating")));
					textRating.setCompoundDrawablesWithIntrinsicBounds(null, 
							null, 
							context.getResources().getDrawable((item.getDouble("rating") > 1) ? 
									R.drawable.airm_star_filled_small : 
									R.drawable.airm_star_filled_small), 
							null);
				}
			}
		
			ViewGroup layoutAppInfo = (ViewGroup)convertView.findViewById(R.id.airm_layoutAppInfo);
			TextView textDescription = (TextView)convertView.findViewById(R.id.airm_textDescription);
			
			// The info panel shows for Medium and for any tile type declared after it.
			layoutAppInfo.setVisibility( 
					(this.tileType.ordinal() >= ExploreGridFragment.ExploreGridTileType.Medium.ordinal()) ? 
							View.VISIBLE : 
							View.GONE);
		
			if (textDescription != null) {
				textDescription.setText((item.has("description")) ? 
						Html.fromHtml(item.getString("description")) : 
						null);
			}
			
			// screen shoot
			ViewGroup layoutScreenshot = (ViewGroup)convertView.findViewById(R.id.airm_layoutScreenshot);
			layoutScreenshot.setVisibility( 
					(ExploreGridFragment.ExploreGridTileType.Large.equals(this.tileType)) ? 
							View.VISIBLE : 
							View.GONE);
		
			if (ExploreGridFragment.ExploreGridTileType.Large.equals(this.tileType)) {
				// The previous row's screenshot is cleared before a new one may load.
				holder.screenshot.setImageResource(0);

				if (item.has("screenshots")) {
					Random rand = new Random();
					String screenshotURL = null;
					JSONArray screenshots = item.getJSONArray("screenshots");
					
					if (screenshots.length() > 0) {
						// A random screenshot is picked on each bind, so rebinding a row can show
						// a different image.
						screenshotURL = screenshots.getString(rand.nextInt(screenshots.length())); 
					}

					if (!TextUtils.isEmpty(screenshotURL)) {
						holder.screenshot.setTag(R.id.airm_image_url, screenshotURL);
						ImageLoader.getInstance().displayImage(
								screenshotURL, holder.screenshot, imageLoadOptions[platform.ordinal()],
								this.imageLoadListener);
					}
				}
			}
		} catch (JSONException e) {
			// A failure is logged, and the view is returned with only the fields set before it.
			Log.d(TAG, "getView", e);
		} catch (Exception e) {
			Log.d(TAG, "getView", e);
		}
		
		// start preloading the next page three rows before the end
		// to avoid waiting
		if (position == getCount() - this.numColumns * 3) {
			// The check compares for equality only, so it fires once a bind hits exactly that
			// position. With 40 items and 4 columns, that is position 28; numColumns stays 1 until
			// setNumColumns is called.
			this.loadNextDataPage(position);
		}

		return convertView;
	}
}
