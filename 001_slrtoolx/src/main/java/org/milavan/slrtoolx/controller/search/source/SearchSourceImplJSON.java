/*
 * Same flow as the HTML base, but each page loads with Webpage's JSON method.
 */
package org.milavan.slrtoolx.controller.search.source;

import org.milavan.slrtoolx.controller.search.Webpage;

public abstract class SearchSourceImplJSON extends SearchSourceImplHTML {
	@Override
	protected Webpage.LoadMethod getLoadMethod() {
		return Webpage.LoadMethod.JSON;
	}
}
