/*
 * Maps each SearchSource value to a new adapter instance, so every call yields an object with its
 * own run state. Any value without a case here gets null, which callers have to check.
 */
package org.milavan.slrtoolx.controller.search.source;

import org.milavan.slrtoolx.controller.search.source.impl.ACMSource;
import org.milavan.slrtoolx.controller.search.source.impl.GoogleScholarSource;
import org.milavan.slrtoolx.controller.search.source.impl.IEEExploreSource;
import org.milavan.slrtoolx.controller.search.source.impl.ScienceDirectSource;
import org.milavan.slrtoolx.model.search.enums.SearchSource;

public class SearchSourceFactory {
	
	public static ISearchSourceImpl get(SearchSource engineType) {
		switch(engineType) {
		case ACM:
			return new ACMSource();
		case GoogleScholar:
			return new GoogleScholarSource();
		case IEEExplore:
			return new IEEExploreSource();
		case ScienceDirect:
			return new ScienceDirectSource();
		default:
			return null;
		}
	}
}
