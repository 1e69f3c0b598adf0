/*
 * An immutable pair of the total row count and the rows of one page, kept exactly as the
 * constructor receives them.
 */
package io.github.tordavia.core.support.model;

import java.util.List;

/**
 * 分页结果，未查总数时total为null
 */
public class SimplePage<T> {

    private final Long total;
    private final List<T> list;

    public SimplePage(Long total, List<T> list) {
        this.total = total;
        this.list = list;
    }

    public Long getTotal() {
        return total;
    }

    public List<T> getList() {
        return list;
    }
}
