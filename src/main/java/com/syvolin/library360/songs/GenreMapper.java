/*
 * Picks a genre drawable resource for a SongCategory by comparing its UUID against fixed
 * identifiers, two per genre, in one if-else chain. UUIDs that match nothing, and null UUIDs, fall
 * back to the rock drawable; the category itself must not be null.
 */
package com.syvolin.library360.songs;

import com.syvolin.library360.R;

public class GenreMapper {
	
	private static final int rock = R.drawable.rock;
	private static final int country = R.drawable.country;
	private static final int hipHop = R.drawable.hiphop;
	private static final int metal = R.drawable.metal;
	private static final int dance = R.drawable.dance;
	private static final int alternative = R.drawable.alternative;
	private static final int jazz = R.drawable.jazz;
	private static final int pop = R.drawable.pop;
	private static final int blues = R.drawable.blues;
	private static final int rnb = R.drawable.rab;
	private static final int reggae = R.drawable.reggae;
	/**
	 * Fallback used when no identifier matches; it is the same resource as rock.
	 */
	private static final int defaultGenre = rock;
	
	public static int resolveGenre( SongCategory category ){
		
		int resultGenre = defaultGenre;
		
		String categoryID = category.getUuid();
		// The literal is the receiver of equals, so a null categoryID fails every test instead of
		// throwing. Branches are tried from top to bottom and the first match wins.
		if( "7ndnCR83HNdULLeyTgosRo".equals( categoryID ) || "9REUyDu9Axx4FSxXQsGt7E".equals( categoryID ) ){
			resultGenre = rock;
			}
		else if( "hD67zEhMfypABVefWMh6Ei".equals( categoryID ) || "57nJTwYQfxJqmeSSDykqrA".equals( categoryID ) ){
			resultGenre = country;
			}
		else if( "oJY8jskXDam8TPgpqZW3Z9".equals( categoryID ) || "6eVQUF8ScgChRBCqaHiFxG".equals( categoryID ) ){
			resultGenre = hipHop;
			}
		else if( "askjfbUt3ibhTFW3EwXyb9".equals( categoryID ) || "ZZn8sD8jmzrartAHeydYbT".equals( categoryID ) ){
			resultGenre = metal;
			}
		else if( "VXsfju2wa6UFzGdNNfwWoD".equals( categoryID ) || "9n4xCzzmQ6WPdBRmDkCxH4".equals( categoryID ) ){
			resultGenre = dance;
			}
		else if( "RrXe6N3XFQutsBtfLQn3fk".equals( categoryID ) || "P9yc5iYryfT2VEBXziQyHX".equals( categoryID ) ){
			resultGenre = alternative;
			}
		else if( "Gs7oxxjkGFC4SfbvceQXCb".equals( categoryID ) || "ufGrpwAQPoBMrRKDGh2jyb".equals( categoryID ) ){
			resultGenre = jazz;
			}
		else if( "5UrULivagbtEhxVwQLn4p9".equals( categoryID ) || "P2dcepLJioyD2yv5L7FgbX".equals( categoryID ) ){
			resultGenre = pop;
			}
		else if( "yVGBGDMyvHtLhA9JALwyBJ".equals( categoryID ) || "YovisMnauk2UdtYPXuwTE6".equals( categoryID ) ){
			resultGenre = blues;
			}
		else if( "Lfye6TqRJnjoJccoNDeHtJ".equals( categoryID ) || "3Mq5eM8UGEYw8fe3Er8XeY".equals( categoryID ) ){
			resultGenre = rnb;
			}
		else if( "xKUkBYYgAsNZB7W5opYQaN".equals( categoryID ) || "dyoKDV2UWD7cCunsUUooyJ".equals( categoryID ) ){
			resultGenre = reggae;
			}
		
		// For example, an id that matches none of the pairs leaves resultGenre at defaultGenre.
		return resultGenre;
	}
}
