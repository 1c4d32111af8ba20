/*
 * Orders articles by the mode chosen at construction: 1 by precomputed rank, or by the order field
 * when no ranks exist; 2 by name; 3 by distance from a saved location; 4 by distance from the
 * current location. Any other mode treats all articles as equal. Given a category, the constructor
 * builds rankMap from that category's comma-separated article order and then from each
 * subcategory's order. Both locations are read once from LocationTracker when the comparator is
 * built.
 */
package com.dravedex.guias.alpelupe;

import android.location.Location;

import app.data.Article;
import app.data.Category;
import app.util.ObjectUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleComparator implements Comparator<Article> {

	private Location userLocation;
	private Location referenceLocation;
	private int sortMode;
	/**
	 * Maps an article's original id to its rank. It stays empty without a category, which makes
	 * mode 1 compare order fields instead.
	 */
	private Map<Long, Integer> rankMap = new HashMap<Long, Integer>();

	public ArticleComparator(int sortMode, Long categoria) {
		this.sortMode = sortMode;
		if (categoria != null) {
			// Ranks for the category's own articles use the prefix "000"; subcategories use their
			// order padded to three digits, then the position padded to three, e.g. order 7 and
			// position 12 give "007012" = 7012.
			rankMap = buildRanks(categoria, "000");
			List<Category> subCategories = Category.query("padre=" + categoria);
			for (Category subCategory : subCategories) {
				Map<Long, Integer> subMap = buildRanks(subCategory.id, String.format("%03d", subCategory.order));
				for (Map.Entry<Long, Integer> pair : subMap.entrySet()) {
					// An article listed in both the category and a subcategory keeps the
					// category's own rank. Across subcategories, the first one queried wins.
					if (rankMap.get(pair.getKey()) == null) {
						rankMap.put(pair.getKey(), pair.getValue());
					}
				}
			}
		}
		LocationTracker instance = LocationTracker.getInstance();
		this.userLocation = instance.getCurrentLocation();
		this.referenceLocation = instance.getSavedLocation();
	}

	private float distanceToUser(Article article) {
		float f = 0.0F;

		if (userLocation != null) {
			Location loc = new Location("article");
			loc.setLatitude(article.latitude);
			loc.setLongitude(article.longitude);
			f = userLocation.distanceTo(loc);
		}

		return f;
	}

	private float distanceToReference(Article article) {
		float result = 0.0F;

		if (referenceLocation != null) {
			Location loc = new Location("ovit");
			loc.setLatitude(article.latitude);
			loc.setLongitude(article.longitude);
			result = referenceLocation.distanceTo(loc);
		}
		return result;
	}

	@Override
	public int compare(Article rec1, Article rec2) {
		int out = 0;

		if (sortMode == 1) {

			if (rankMap != null && rankMap.size() > 0) {
				Integer idx1, idx2;

				// Unranked articles get -1, so they sort before every ranked one.
				idx1 = ObjectUtil.firstNonNull(rankMap.get(rec1.originalId), -1);
				idx2 = ObjectUtil.firstNonNull(rankMap.get(rec2.originalId), -1);

				out = idx1.compareTo(idx2);
			} else {
				if (rec1.order <= rec2.order)
					return rec1.order == rec2.order ? 0 : -1;
				else
					return 1;
			}
		} else if (sortMode == 3) {
			// Without a saved location every distance is 0, so all articles tie.
			if (distanceToReference(rec1) > distanceToReference(rec2))
				return 1;
			else
				return distanceToReference(rec1) == distanceToReference(rec2) ? 0 : -1;
		} else if (sortMode == 4) {
			// With no current location every distance is 0, so all articles tie.
			if (distanceToUser(rec1) > distanceToUser(rec2))
				return 1;
			else
				return distanceToUser(rec1) == distanceToUser(rec2) ? 0 : -1;
		} else if (sortMode == 2) {
			// Plain String.compareTo, which is case-sensitive.
			out = rec1.name.compareTo(rec2.name);
		}

		return out;
	}

	/**
	 * Returns an empty map when the category row or its articleOrder is missing. An id repeated in
	 * the list keeps its later position.
	 */
	public Map<Long, Integer> buildRanks(Long parentCategoryOriginalId, String prefix) {
		Map<Long, Integer> initialVal = new HashMap<Long, Integer>();

		Category cat = Category.findFirst("categoria=" + parentCategoryOriginalId);
		if (cat != null && cat.articleOrder != null) {
			Map<Long, Integer> resultMap = new HashMap<Long, Integer>();
			String[] articleIds = cat.articleOrder.split(",");
			int sortIdx = 0;
			if (articleIds != null) {
				for (String articleId : articleIds) {
					try {
						// Rank is the prefix followed by the position in the category's article order
						Long orig = Long.parseLong(articleId);
						Integer sort = Integer.parseInt(prefix + String.format("%03d", sortIdx++));
						resultMap.put(orig, sort);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			return resultMap;
		}
		return initialVal;
	}

}
