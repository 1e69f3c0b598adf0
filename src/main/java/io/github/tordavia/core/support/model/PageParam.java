/*
 * Holds the paging input that the repository reads: a one-based page number, a page size, and a
 * flag for whether to run the count query. The defaults are page 1, size 10 and count on.
 */
package io.github.tordavia.core.support.model;

/**
 * 分页参数：page从1开始，size为0时只查总数，selectCount为false时不查总数
 */
public class PageParam {

    private int page = 1;
    private Integer size = 10;
    private boolean selectCount = true;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public boolean isSelectCount() {
        return selectCount;
    }

    public void setSelectCount(boolean selectCount) {
        this.selectCount = selectCount;
    }

    /**
     * The cast to long comes before the multiplication so a large page number times size cannot
     * overflow int. For example, page 2 with size 3 gives offset 3, and page 1 always gives 0.
     */
    public long getOffset() {
        return (long) (page - 1) * size;
    }
}
