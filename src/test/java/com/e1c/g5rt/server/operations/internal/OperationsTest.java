/*
 * Tests the operations module end to end through a Spring context that scans com.e1c, which also
 * picks up the RetryableFailures filter nested here. Each test gets its own context and its own
 * one-count latch. A task that calls waitForRelease blocks until the latch opens, so its operation
 * stays running while the test checks queue order, cancellation and lookup. After each test, stop
 * opens the latch, closes the context and resets the current operation id. The queued helper fixes
 * the area to "area" and the description to "test", and many assertions compare against those
 * values.
 */
package com.e1c.g5rt.server.operations.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.operations.ExceptionFilter;
import com.e1c.g5rt.server.operations.LocalizedException;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.operations.OperationDefinition;
import com.e1c.g5rt.server.operations.OperationException;
import com.e1c.g5rt.server.operations.OperationIdHolder;
import com.e1c.g5rt.server.operations.OperationRegistry;
import com.e1c.g5rt.server.operations.OperationTiming;
import com.e1c.g5rt.server.operations.SimpleOperationDefinition;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.stereotype.Component;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * The module's jobs, through a Spring context over base package com.e1c with the stubs, as the
 * example makes it.
 */
class OperationsTest {

    /**
     * The bound for every blocking wait, so a result that never arrives fails the test after 10
     * seconds instead of hanging it.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * Opened by a test or by stop, and never reset, so once it is counted down every later
     * waitForRelease call returns at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AnnotationConfigApplicationContext context;
    private OperationRegistry registry;

    @BeforeEach
    void start() {
        // A fresh context for each test means the registry holds only this test's operations,
        // which the exact list comparisons in removeExpiredDropsFinishedOperationsPastTheExpiry
        // depend on.
        context = new AnnotationConfigApplicationContext("com.e1c");
        registry = context.getBean(OperationRegistry.class);
    }

    @AfterEach
    void stop() {
        // Opening the latch before closing the context lets every task still inside waitForRelease
        // return instead of staying blocked through shutdown.
        release.countDown();
        context.close();
        // The client operation id that clientOperationIdReturnsTheExistingOperation sets to c2
        // would otherwise stay set for the tests that follow.
        new OperationIdHolder().setCurrentOperationId(null);
    }

    @Test
    void lifecycleStartsAndStopsTheExecutor() {
        LongOperationExecutor executor = context.getBean(LongOperationExecutor.class);
        // The cleanup is scheduled with no initial delay, on the executor that the lifecycle created.
        assertTimeoutPreemptively(TIMEOUT, () -> {
            // The loop ends once getCompletedCount is above zero, and assertTimeoutPreemptively
            // aborts it if that takes longer than TIMEOUT.
            while (executor.getCompletedCount() == 0) {
                Thread.onSpinWait();
            }
        });
        // The task is still blocked on the latch when the context closes, and the test expects its
        // result to end with CancellationException rather than a value.
        Operation<String> unfinished = registry.submit(queued("q", ctx -> waitForRelease()).build());
        context.close();
        assertThrows(CancellationException.class, () -> unfinished.getResult().block(TIMEOUT));
    }

    @Test
    void queuedOperationGivesItsResult() throws InterruptedException {
        Operation<String> operation = registry.submit(queued("q", ctx -> "done").build());
        assertEquals("done", operation.getResult().block(TIMEOUT));
        // await gives the value of an operation that has finished, but it does not wait: for the
        // task on queue other, still blocked on the latch, it throws IllegalStateException.
        assertEquals("done", operation.await());
        Operation<String> running = registry.submit(queued("other", ctx -> waitForRelease()).build());
        assertThrows(IllegalStateException.class, running::await);
    }

    @Test
    void builderRefusesIncompleteDefinitions() {
        // Each definition breaks one rule that build checks: a blank queue name, a queue name
        // containing a slash, a blank area, and an empty description.
        assertThrows(IllegalArgumentException.class, () -> queued(" ", ctx -> "").build());
        assertThrows(IllegalArgumentException.class, () -> queued("a/b", ctx -> "").build());
        assertThrows(IllegalArgumentException.class, () -> queued("q", ctx -> "").area(" ").build());
        assertThrows(IllegalArgumentException.class, () -> queued("q", ctx -> "").description("").build());
    }

    @Test
    void queueRunsOneAtATimeInOrderBesideOtherQueues() {
        Operation<String> first = registry.submit(queued("q", ctx -> waitForRelease()).build());
        // second reads first.isRetryable() when it runs, and queueRules shows that this is false
        // while an operation is still running, so "after first" means second started only after
        // first had finished.
        Operation<String> second = registry.submit(queued("q", ctx -> first.isRetryable() ? "after first" : "beside first").build());
        // Queue other does not wait behind q: its result arrives while first is still blocked on
        // the latch.
        assertEquals("other", registry.submit(queued("other", ctx -> "other").build()).getResult().block(TIMEOUT));
        release.countDown();
        assertEquals("after first", second.getResult().block(TIMEOUT));
    }

    @Test
    void simpleOperationRunsAtOnce() {
        registry.submit(queued("q", ctx -> waitForRelease()).build());
        // Built without a queue name, this operation completes even though a queued operation on q
        // is still blocked.
        Operation<String> simple = registry.submit(SimpleOperationDefinition.of(() -> "simple")
            .area("area").description("test").build());
        assertEquals("simple", simple.getResult().block(TIMEOUT));
    }

    @Test
    void queueRules() throws InterruptedException {
        // A retryable submission cancels the copies still waiting, not the running one.
        Operation<String> running = registry.submit(queued("retry", ctx -> waitForRelease()).build());
        Operation<String> waiting = registry.submit(queued("retry", ctx -> "waiting").build());
        // retry is queued behind running, so its value arrives only after the latch opens, which
        // the end of this test checks.
        Operation<String> retry = registry.submit(queued("retry", ctx -> "retry").retryable(true).build());
        assertThrows(CancellationException.class, waiting::await);
        // The retryable submission leaves running in place: running is still not retryable and
        // later completes with "released".
        assertFalse(running.isRetryable());

        // A cancellable submission cancels the running copy.
        Operation<String> busy = registry.submit(queued("cancel", ctx -> waitForRelease()).build());
        Operation<String> cancelling = registry.submit(queued("cancel", ctx -> "cancelling").cancellable(true).build());
        assertThrows(CancellationException.class, busy::await);
        // cancelling takes the place of busy and gives its value without the latch being opened.
        assertEquals("cancelling", cancelling.getResult().block(TIMEOUT));

        // After a restartable submission, later ones to its queue come back cancelled.
        Operation<String> restartable = registry.submit(queued("restart", ctx -> "restartable").restartable(true).build());
        Operation<String> later = registry.submit(queued("restart", ctx -> "later").build());
        // await throws IllegalStateException for an operation still running, so getting
        // CancellationException here shows that later is already finished, as cancelled, by the
        // time submit returns.
        assertThrows(CancellationException.class, later::await);
        // The restartable operation itself is not affected and gives its own value.
        assertEquals("restartable", restartable.getResult().block(TIMEOUT));

        release.countDown();
        // Only when the latch opens does running finish, and only after that does retry, queued
        // behind it, give its value.
        assertEquals("released", running.getResult().block(TIMEOUT));
        assertEquals("retry", retry.getResult().block(TIMEOUT));
    }

    @Test
    void clientOperationIdReturnsTheExistingOperation() {
        Operation<String> first = registry.submit(queued("q", ctx -> "first").subtitle("c1").build());
        // The subtitle serves as the client operation id and is compared after trimming, so " c1 "
        // matches c1 and submit returns the existing instance, not an operation built from the new
        // task.
        assertSame(first, registry.submit(queued("q", ctx -> "again").subtitle(" c1 ").build()));

        context.getBean(OperationIdHolder.class).setCurrentOperationId("c2");
        // Without a subtitle, the id set on OperationIdHolder becomes the subtitle, and a repeated
        // submission finds this operation through it.
        Operation<String> second = registry.submit(queued("q", ctx -> "second").build());
        assertEquals("c2", second.getSubtitle());
        assertSame(second, registry.submit(queued("q", ctx -> "again").build()));

        // Reusing c1 with a different area, or with a different description, is refused with a
        // LocalizedException whose text names both the new value and the existing one ("area" or
        // "test", from queued).
        LocalizedException otherArea = assertThrows(LocalizedException.class,
            () -> registry.submit(queued("q", ctx -> "").subtitle("c1").area("other").build()));
        assertEquals("Создаётся длительная операция с clientOperationId=c1 area=other."
            + " Но уже существует длительная операция с таким же clientOperationId и с area=area.",
            otherArea.getLocalizedMessage());
        LocalizedException otherDescription = assertThrows(LocalizedException.class,
            () -> registry.submit(queued("q", ctx -> "").subtitle("c1").description("other").build()));
        assertEquals("Создаётся длительная операция с clientOperationId=c1 и описанием \"other\"."
            + " Но уже существует длительная операция с таким же clientOperationId и с описанием \"test\".",
            otherDescription.getLocalizedMessage());
    }

    @Test
    void progressIsReadBack() {
        // The task reports its progress through the context it is given and returns the operation
        // id it reads from that context.
        Operation<String> operation = registry.submit(queued("q", ctx -> {
            ctx.addMessage(() -> "stage");
            ctx.addProgressMessage(() -> "step", 10);
            ctx.setProgress(4);
            ctx.setProgress(-1);
            ctx.setDescription(() -> "first warning");
            ctx.setDescription(() -> "second warning");
            return ctx.getOperationId();
        }).build());
        // The queue's next operation starts only once the first one has finished in full.
        registry.submit(queued("q", ctx -> "").build()).getResult().block(TIMEOUT);

        // The id the task read from ctx.getOperationId() is the value that
        // operation.getQueueName() returns outside the task.
        assertEquals(operation.getQueueName(), operation.getResult().block(TIMEOUT));
        // addMessage sets the title seen in the operation's metadata.
        assertEquals("stage", operation.getMetadata().getTitle().get());
        Operation.OperationLimits limits = operation.getMetadata().getLimits();
        assertEquals("step", limits.getTitle().get());
        // addProgressMessage("step", 10) supplies the limits: its text becomes the title and 10
        // becomes getMaxRetries.
        assertEquals(10, limits.getMaxRetries());
        // setProgress(4) is read back as 4, even though setProgress(-1) was called after it.
        assertEquals(4, limits.getRetryCount());
        // getMessages(1) holds only the first setDescription text, "first warning"; the second
        // text is not in the list.
        assertEquals(List.of("first warning"),
            operation.getMessages(1).stream().map(ILocalizedStringSupplier::get).toList());
        assertEquals(2, operation.getPriority());
        OperationTiming timing = operation.getTiming();
        // The timing parts add up exactly: total time equals wait time plus execution time.
        assertEquals(timing.getTotalTime(), timing.getWaitTime().plus(timing.getExecutionTime()));
    }

    @Test
    void failureIsRetryableWhenAFilterAcceptsItsCause() {
        // The RetryableFailures component at the end of this class accepts RetryableFailure; the
        // IllegalStateException in the next task is accepted by no filter.
        Operation<?> accepted = registry.submit(queued("q", ctx -> {
            throw new RetryableFailure();
        }).build());
        Operation<?> other = registry.submit(queued("q", ctx -> {
            throw new IllegalStateException();
        }).build());

        // The thrown exception reaches getResult wrapped in an OperationException that keeps it as
        // the cause and carries the operation id.
        OperationException retryable = assertThrows(OperationException.class, () -> accepted.getResult().block(TIMEOUT));
        assertTrue(retryable.isRetryable());
        assertInstanceOf(RetryableFailure.class, retryable.getCause());
        assertEquals(accepted.getQueueName(), retryable.getOperationId());
        OperationException failure = assertThrows(OperationException.class, () -> other.getResult().block(TIMEOUT));
        assertFalse(failure.isRetryable());
        // await throws the same OperationException instance that getResult gave, not a new one.
        assertSame(failure, assertThrows(OperationException.class, other::await));
    }

    @Test
    void operationsAreFoundListedAndStreamedByQueue() {
        Operation<String> running = registry.submit(queued("q", ctx -> waitForRelease()).build());
        Operation<String> waiting = registry.submit(queued("q", ctx -> "waiting").build());
        // streamByQueue trims its argument, so " q " finds queue q, and it lists the operations in
        // the order they were submitted.
        assertEquals(List.of(running, waiting), registry.streamByQueue(" q ").toList());
        // find matches the id and the area together, so the right id with a different area gives
        // an empty Optional.
        assertEquals(Optional.of(running), registry.find(running.getQueueName(), "area"));
        assertEquals(Optional.empty(), registry.find(running.getQueueName(), "other"));
        assertTrue(registry.getOperations().containsAll(List.of(running, waiting)));
    }

    @Test
    void cancelDeletesFinishedOperationsOnly() {
        Operation<String> running = registry.submit(queued("q", ctx -> waitForRelease()).build());
        // cancel throws IllegalStateException for an operation that is still running.
        assertThrows(IllegalStateException.class, () -> registry.cancel(running.getQueueName(), "area"));
        Operation<String> finished = registry.submit(queued("other", ctx -> "done").build());
        finished.getResult().block(TIMEOUT);
        // With an area that does not match, cancel leaves the finished operation in the registry.
        registry.cancel(finished.getQueueName(), "other area");
        assertTrue(registry.find(finished.getQueueName(), "area").isPresent());
        // With the matching area, cancel removes the finished operation from the registry.
        registry.cancel(finished.getQueueName(), "area");
        assertEquals(Optional.empty(), registry.find(finished.getQueueName(), "area"));
    }

    @Test
    void removeExpiredDropsFinishedOperationsPastTheExpiry() {
        LongOperationExecutor executor = context.getBean(LongOperationExecutor.class);
        Operation<String> running = registry.submit(queued("q", ctx -> waitForRelease()).build());
        Operation<String> finished = registry.submit(queued("other", ctx -> "done").build());
        finished.getResult().block(TIMEOUT);
        // An expiry of 3600 keeps the operation that has just finished.
        executor.removeExpired(3600);
        assertTrue(registry.getOperations().contains(finished));
        // An expiry of 0 removes the finished operation, and running stays because it has not
        // finished.
        executor.removeExpired(0);
        assertEquals(List.of(running), registry.getOperations());
    }

    @Test
    void webFilterHandsTheClientOperationIdHeaderToSubmissions() {
        LongOperationWebFilter filter = context.getBean(LongOperationWebFilter.class);
        List<Operation<?>> submitted = new ArrayList<>();
        // The chain submits while the filter is handling the request, so the submission sees
        // whatever the filter has set up for that request.
        WebFilterChain chain = exchange -> {
            submitted.add(registry.submit(queued("q", ctx -> "").build()));
            return Mono.empty();
        };
        filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/")
            .header("X-1C-longopt-client-operation-id", "c1")), chain).block();
        filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/")), chain).block();
        // The header's value becomes the subtitle of the operation submitted inside the chain; a
        // request without the header leaves the subtitle null.
        assertEquals("c1", submitted.get(0).getSubtitle());
        assertNull(submitted.get(1).getSubtitle());
    }

    @Test
    void localizedExceptionIsAnsweredWithItsText() {
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/"));
        // The ExceptionMapper bean answers a LocalizedException with status 400 and uses the
        // exception's own text as the response body.
        context.getBean(ExceptionMapper.class).handle(exchange, new LocalizedException(() -> "текст")).block();
        assertEquals(HttpStatus.BAD_REQUEST, exchange.getResponse().getStatusCode());
        assertEquals("текст", exchange.getResponse().getBodyAsString().block());
    }

    @Test
    void queueNameWithSpacesRunsItsNextOperation() {
        // Even with spaces around the queue name, the queue hands over to its next operation:
        // second completes once first has been released.
        Operation<String> first = registry.submit(queued(" q ", ctx -> waitForRelease()).build());
        Operation<String> second = registry.submit(queued(" q ", ctx -> "second").build());
        release.countDown();
        assertEquals("released", first.getResult().block(TIMEOUT));
        assertEquals("second", second.getResult().block(TIMEOUT));
    }

    /**
     * Fixes the area to "area" and the description to "test"; callers may override either one
     * before calling build, as builderRefusesIncompleteDefinitions does.
     */
    private static <V> OperationDefinition.OperationDefinitionBuilder<V> queued(
            String queue, Function<OperationContext, V> task) {
        return OperationDefinition.of(task).queueName(queue).area("area").description("test");
    }

    /**
     * Blocks the task thread until the latch opens, then returns "released". Because a Function
     * cannot throw a checked exception, an interrupt during the wait is rethrown as an
     * IllegalStateException that carries it as the cause.
     */
    private String waitForRelease() {
        try {
            release.await();
            return "released";
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The only failure type that RetryableFailures accepts.
     */
    static class RetryableFailure extends RuntimeException {
    }

    /**
     * The exception filter that callers hand in.
     */
    @Component
    static class RetryableFailures implements ExceptionFilter {
        @Override
        public boolean accept(Throwable exception) {
            // Also accepts subclasses of RetryableFailure, since the check uses instanceof.
            return exception instanceof RetryableFailure;
        }
    }
}
