package org.milavan.slrtoolx.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.Fx;

class TransactionTest {

	/** Each transaction is started as soon as the one before has run, while its loop may be ending. */
	@Test
	void aTransactionStartedAsTheLoopEndsStillRuns() throws Exception {
		Fx.run(() -> {});
		for (int i = 0; i < 20000; i++) {
			final CountDownLatch ran = new CountDownLatch(1);
			Transaction.start(ran::countDown);
			assertTrue(ran.await(10, TimeUnit.SECONDS), "transaction " + i);
		}
	}
}
