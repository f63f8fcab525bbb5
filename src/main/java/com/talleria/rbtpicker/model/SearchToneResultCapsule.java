package com.talleria.rbtpicker.model;

import java.util.List;

/**
 * One page of tone search results, with paging counters.
 */
public class SearchToneResultCapsule
{
	public int currentPage;
	public int totalPage;
	public int numFound;
	public int recordPerPage;
	public List<Rbt> data;

	@Override
	public String toString()
	{
		return "[page " + currentPage + "/" + totalPage + ", found " + numFound + ": " + data + "]";
	}
}
