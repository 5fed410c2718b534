/*
 * Supplies a list of song categories to its callers.
 */
package com.syvolin.library360.songs;

import java.util.List;

public interface SongCategoryProvider {

	 List<SongCategory> getCategories();
}
