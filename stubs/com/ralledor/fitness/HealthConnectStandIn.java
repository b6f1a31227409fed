package com.ralledor.fitness;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * STAND-IN for Health Connect, the phone's own fitness store: a platform service that the
 * Robolectric phone lacks. publish() gives the phone its "healthconnect" service, so that
 * getSystemService makes a real HealthConnectManager; this shadow answers its aggregate() from the
 * step records handed to addSteps, summed over the request's time range. Test class path only.
 */
@Implements(value = HealthConnectManager.class, minSdk = 34)
public class HealthConnectStandIn {

    /** Step records: start and end (epoch ms) and the count. */
    private static final List<long[]> records = new ArrayList<>();

    public static void publish() {
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                new IHealthConnectService.Default());
    }

    public static void addSteps(long startMs, long endMs, long count) {
        records.add(new long[] { startMs, endMs, count });
    }

    @Resetter
    public static void reset() { records.clear(); }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> receiver) {
        // A LocalTimeRangeFilter, which the platform's aggregate accepts, fails this cast in the
        // stub with a ClassCastException.
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        long from = range.getStartTime().toEpochMilli(), to = range.getEndTime().toEpochMilli();
        long total = 0;
        for (long[] r : records) if (r[0] >= from && r[1] <= to) total += r[2];
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> type : request.getAggregationTypes()) {
            // Every aggregation type other than the step total gets no entry in this stub's
            // results, where the platform would compute it.
            if (type.equals(StepsRecord.STEPS_COUNT_TOTAL)) {
                results.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(total));
            }
        }
        AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(results);
        executor.execute(() -> receiver.onResult(response));
    }
}
