package com.e1c.g5rt.server.operations.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationDefinition;
import com.e1c.g5rt.server.operations.OperationRegistry;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The module's jobs, through a Spring context over base package com.e1c with the stubs.
 */
class OperationsTest {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final CountDownLatch release = new CountDownLatch(1);
    private AnnotationConfigApplicationContext context;
    private OperationRegistry registry;

    @BeforeEach
    void start() {
        context = new AnnotationConfigApplicationContext("com.e1c");
        registry = context.getBean(OperationRegistry.class);
    }

    @AfterEach
    void stop() {
        release.countDown();
        context.close();
    }

    @Test
    void queueNameWithSpacesRunsItsNextOperation() {
        Operation<String> first = registry.submit(queued(" q ", this::waitForRelease).build());
        Operation<String> second = registry.submit(queued(" q ", () -> "second").build());
        release.countDown();
        assertEquals("released", first.getResult().block(TIMEOUT));
        assertEquals("second", second.getResult().block(TIMEOUT));
    }

    private static <V> OperationDefinition.OperationDefinitionBuilder<V> queued(String queue, Supplier<V> task) {
        return OperationDefinition.of(task).queueName(queue).area("area").description("test");
    }

    private String waitForRelease() {
        try {
            release.await();
            return "released";
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
