/*
 * Covers three helpers. AbstractUpgradeShutdown.execute calls shutdown once, then polls check at
 * its interval until check returns true. RetryTemplate repeats a failing call a set number of
 * times and rethrows the last failure unchanged. GroupConcatFunction merges partial aggregates
 * into a comma-joined list of distinct non-null values.
 */
package kd.bos.mc.core.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mc.core.support.RetryPolicy;
import kd.bos.mc.core.support.RetryTemplate;
import kd.bos.mc.data.algo.GroupConcatFunction;

import org.junit.jupiter.api.Test;

class J45ShutdownRetryTest {

    @Test
    void shutdownLoopPollsUntilItsCheckPasses() {
        List<String> calls = new ArrayList<>();
        AbstractUpgradeShutdown shutdown = new AbstractUpgradeShutdown() {
            @Override
            public void shutdown(long updateId) {
                calls.add("shutdown " + updateId);
            }

            @Override
            public boolean check(long updateId) {
                calls.add("check");
                // calls already holds "shutdown 42", so check returns true on its third call, when
                // the list reaches four entries.
                return calls.size() == 4;
            }

            @Override
            public int interval() {
                return 20;
            }

            @Override
            public void init() {
            }

            @Override
            public boolean exits(long upgradeId) {
                return false;
            }
        };
        long start = System.currentTimeMillis();
        shutdown.execute(42L);
        assertEquals(List.of("shutdown 42", "check", "check", "check"), calls);
        // At least two 20 ms intervals pass between the three checks, hence the 40 ms bound.
        assertEquals(true, System.currentTimeMillis() - start >= 40);
    }

    @Test
    void retryTemplateRetriesThenGivesUp() {
        AtomicInteger tries = new AtomicInteger();
        // The first two attempts throw, the third returns "done", so the result comes from the
        // third try.
        String result = RetryTemplate.execute(3, 1, () -> {
            if (tries.incrementAndGet() < 3) {
                throw new IllegalStateException("busy");
            }
            return "done";
        });
        assertEquals("done", result);
        assertEquals(3, tries.get());

        IllegalStateException failure = new IllegalStateException("down");
        RetryPolicy policy = RetryPolicy.fixedRetryPolicy();
        // With two retry times the callable runs twice in total, as tries shows. The thrown
        // exception is the same object, not wrapped.
        policy.setRetryTimes(2);
        policy.setRetryInterval(1);
        tries.set(0);
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> RetryTemplate.execute(policy, () -> {
            tries.incrementAndGet();
            throw failure;
        }));
        assertSame(failure, thrown);
        assertEquals(2, tries.get());
    }

    @Test
    void groupConcatJoinsDistinctValuesOfAllPartials() {
        GroupConcatFunction function = new GroupConcatFunction();
        StringBuilder first = function.newAggValue();
        // The null is skipped and the repeated "fi" is kept once. After combining, second's "scm"
        // is dropped as well, giving fi,scm,hr.
        for (Object value : new Object[]{"fi", null, "scm", "fi"}) {
            first = function.addValue(first, value);
        }
        StringBuilder second = function.addValue(function.addValue(function.newAggValue(), "scm"), "hr");
        assertEquals("fi,scm,hr", function.getResult(function.combineAggValue(first, second)));
    }
}
