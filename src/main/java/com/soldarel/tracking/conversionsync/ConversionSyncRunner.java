/*
 * Builds one conversion query per call from fixed settings, hands it to the sync service, and
 * returns that service's counters.
 */
package com.soldarel.tracking.conversionsync;

import com.soldarel.tracking.baidu.model.ConversionQuery;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConversionSyncRunner 按配置的日期偏移、分页和转化类型执行一次快手转化同步。
 */
public class ConversionSyncRunner {
    private static final Logger log = LoggerFactory.getLogger(ConversionSyncRunner.class);
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final ConversionSyncService syncer;
    private final int dateOffsetDays;
    private final int pageSize;
    private final List<Integer> acts;

    public ConversionSyncRunner(ConversionSyncService syncer, int dateOffsetDays, int pageSize, List<Integer> acts) {
        this.syncer = syncer;
        this.dateOffsetDays = dateOffsetDays;
        // A zero or negative page size is stored as 1, so a query never starts with a non-positive
        // value.
        this.pageSize = pageSize > 0 ? pageSize : 1;
        this.acts = acts;
    }

    public ConversionSyncService.SyncResult runOnce() throws Exception {
        // The day is today in the system default time zone shifted by dateOffsetDays, so -1
        // queries yesterday; it is written as eight digits, year then month then day.
        String date = LocalDate.now().plusDays(dateOffsetDays).format(DATE_FMT);
        ConversionQuery query = new ConversionQuery();
        query.setDate(date);
        query.setPageSize(pageSize);
        query.setActs(acts);
        return syncer.syncKuaishouConversions(query);
    }
}
