/*
 * Checks ThrottlingAOP by weaving its throttling check into a Spring proxy as method advice, then
 * calling a throttled method concurrently for one user and once for another. A second test fills
 * the shared RateLimiterPool singleton from four threads and checks that no limiter is lost.
 */
package com.huawei.bsp.roa.throttling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.jupiter.api.Test;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.aop.framework.ProxyFactory;

/**
 * ThrottlingAOP woven by a Spring ProxyFactory around a small service; limits count per user.
 */
class ThrottlingAOPTest {
    /** The throttled service. */
    public interface Greeter {
        String hello(HttpContext ctx) throws ServiceException;
    }

    @Test
    void callsOverTheLimitGet406PerUser() throws Exception {
        ThrottlingAOP aop = new ThrottlingAOP();
        // The global limit is off (-1), and Greeter.hello is limited to 1 permit per second per
        // caller of identity 1, the first entry, user.
        aop.setThrottlingConfig(new ThrottlingConfig(true, -1, Map.of(Greeter.class.getName() + ".hello",
                new Limit(1, 1)), List.of(new Identity("user"))));
        // The caller key is the path parameter named after the identity, so alice and bob get
        // separate limiters.
        aop.setKeyProvider((ctx, identity) -> ctx.getPathParams().get(identity.getName()));
        ProxyFactory factory = new ProxyFactory((Greeter) ctx -> "hi " + ctx.getPathParams().get("user"));
        factory.addAdvice((MethodInterceptor) mi -> {
            // The advice runs the check before proceeding, so a refused call throws and never
            // reaches the target.
            aop.checkThrotting(new MethodInvocationProceedingJoinPoint((ProxyMethodInvocation) mi),
                    (HttpContext) mi.getArguments()[0]);
            return mi.proceed();
        });
        Greeter greeter = (Greeter) factory.getProxy();
        HttpContext alice = new HttpContext(null, Map.of("user", "alice"));

        // the first call makes the limiter (1 permit/s, 1 s wait): of three more at once, not all get through
        assertEquals("hi alice", greeter.hello(alice));
        ExecutorService pool = Executors.newFixedThreadPool(3);
        List<Callable<String>> calls = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            calls.add(() -> greeter.hello(alice));
        }
        int passed = 0;
        int refused = 0;
        // Refused calls arrive as an ExecutionException that wraps a ServiceException with HTTP
        // code 406.
        for (Future<String> f : pool.invokeAll(calls)) {
            try {
                assertEquals("hi alice", f.get());
                passed++;
            } catch (ExecutionException e) {
                assertEquals(406, ((ServiceException) e.getCause()).getHttpCode());
                refused++;
            }
        }
        pool.shutdown();
        // The test asserts only at least one refusal, because how many of the three calls get a
        // permit depends on timing.
        assertTrue(refused >= 1, passed + " passed, " + refused + " refused");
        // bob has his own limiter, so his call passes right after alice's calls were refused.
        assertEquals("hi bob", greeter.hello(new HttpContext(null, Map.of("user", "bob"))));
    }

    @Test
    void limitersAddedFromSeveralThreadsAreAllKept() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Callable<Object>> adds = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            String prefix = "many" + t + ".";
            adds.add(() -> {
                for (int i = 0; i < 5000; i++) {
                    // Each thread uses its own prefix, so the 20000 keys never collide.
                    RateLimiterPool.getInstance().addLimiter(prefix + i, 1);
                }
                return null;
            });
        }
        for (Future<Object> f : pool.invokeAll(adds)) {
            f.get();
        }
        pool.shutdown();
        for (int i = 0; i < 20000; i++) {
            // i % 4 picks the thread prefix and i / 4 the index; for example, i = 9 gives many1.2.
            assertNotNull(RateLimiterPool.getInstance().getLimiter("many" + i % 4 + "." + i / 4), "lost " + i);
        }
    }
}
