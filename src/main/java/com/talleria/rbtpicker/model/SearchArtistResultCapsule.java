/*
 * One page of artist search results, with paging counters and the artists found.
 */
package com.talleria.rbtpicker.model;

import java.util.List;

public class SearchArtistResultCapsule
{
	public int currentPage;
	public int totalPage;
	public int numFound;
	public int recordPerPage;
	public List<Artist> data;

}
