/*
 * Pages through another data set's query, keeping one page in items with page numbers starting at
 * 1. Before any page is fetched, pageIndex is 0 and size is 0. Each fetch asks for one row more
 * than pageSize to learn whether a next page exists. totalSize runs a count query once and caches
 * the result.
 */
package com.melrivex.common.advanced.db.dataset;

import java.util.ArrayList;
import java.util.List;

public class PageDataSet<T extends Record> extends AbstractDataSet<T> {

	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_PAGE_SIZE = 20;

	private int pageSize = DEFAULT_PAGE_SIZE;

	private int pageIndex = 0;

	private int totalSize = -1;

	private boolean hasNextPage = false;

	private List<T> items = null;

	public PageDataSet(DataSet<T> ds, int pageSize) {
		if (ds instanceof StaticDataSet) {
			throw new IllegalArgumentException("Cannot pass a StaticDataSet to PageDataSet.");
		}
		if (pageSize <= 0) {
			pageSize = DEFAULT_PAGE_SIZE;
		}

		this.setElementClass(ds.getElementClass());
		this.setDataSourceId(ds.getDataSourceId());
		this.setConnection(ds.getConnection());
		this.setSql(ds.getSql().trim());
		this.setArguments(ds.getArguments());
		this.setRowCallback(ds.getRowCallback());

		this.pageSize = pageSize;
		this.items = new ArrayList<>(pageSize);
	}

	public static <X extends Record> PageDataSet<X> create(DataSet<X> ds, int pageSize) {
		return new PageDataSet<>(ds, pageSize);
	}

	@Override
	public int size() {
		return this.items.size();
	}

	public int totalSize() {
		if (totalSize == -1) {
			totalSize = querySize();
		}
		return totalSize;
	}

	@Override
	public T get(int index) {
		return this.items.get(index);
	}

	public int getPageCount() {
		int totalSize = this.totalSize();
		// This is a ceiling division: 45 rows with pageSize 20 give 2 + 1 = 3 pages.
		return totalSize / pageSize + (totalSize % pageSize == 0 ? 0 : 1);
	}

	public int getPageIndex() {
		return this.pageIndex;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public boolean hasNextPage() {
		return this.hasNextPage;
	}

	public DataSetMetaData getMetaData() {
		if (super.getMetaData() == null) {
			this.pageFirst();
		}
		return super.getMetaData();
	}

	public boolean isFirstPage() {
		return this.pageIndex <= 1;
	}

	public boolean isLastPage() {
		return !this.hasNextPage;
	}

	public PageDataSet<T> pageFirst() {
		this.fetchPage(1);
		return this;
	}

	public PageDataSet<T> pagePrior() {
		// On the first page, or before any, it stays on page 1.
		this.fetchPage(Math.max(1, this.pageIndex - 1));
		return this;
	}

	public PageDataSet<T> pageNext() {
		this.fetchPage(this.pageIndex + 1);
		return this;
	}

	public PageDataSet<T> pageLast() {
		// With zero rows, the page count is 0, so page 1 is fetched instead.
		this.fetchPage(Math.max(1, this.getPageCount()));
		return this;
	}

	public PageDataSet<T> pageJump(int index) {
		// 0 and -1 stand for the first and the last page; any other value is used as a page
		// number.
		if (index == 0) {
			this.pageFirst();
		}
		else if (index == -1) {
			this.pageLast();
		}
		else {
			this.fetchPage(index);
		}
		return this;
	}

	private void fetchPage(int index) {
		this.pageIndex = index;
		// Page 3 with size 20 queries offset 40 limit 21. If 21 rows come back, there is a next
		// page and the extra row is dropped.
		this.items = this.query((pageIndex - 1) * pageSize, pageSize + 1);
		this.hasNextPage = this.items.size() > this.pageSize;
		if (this.hasNextPage) {
			this.items.remove(this.items.size() - 1);
		}
	}

	public void reset() {
		// Only the index changes; the current items and totalSize stay.
		this.pageIndex = 0;
	}

	@Override
	public void beforePutToCache() {
		super.beforePutToCache();
		// Only the page rows are dropped; totalSize and pageIndex survive.
		this.items.clear();
	}
}
