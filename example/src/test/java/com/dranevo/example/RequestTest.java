/*
 * Drives the generated ItemRepository and ProbeRepository under Robolectric and checks, through
 * ProbeDataSource.CALLS, which side each request reaches and in what order. Synchronous paths are
 * asserted directly. Asynchronous callbacks are recorded into events, with a suffix added when
 * they arrive off the main thread, and await idles the main looper until the expected count has
 * arrived. Each expected string therefore encodes both the value and the thread it was delivered
 * on, so a callback delivered off the main thread fails the equality.
 */
package com.dranevo.example;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranevo.simple.AsyncFlowListener;
import com.dranevo.simple.AsyncListener;
import com.dranevo.simple.DataRequest;
import com.dranevo.simple.From;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Repositories, requests, transforms and repository listeners through the generated ItemRepository
 * and ProbeRepository.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RequestTest {
    /**
     * Synchronized because callbacks may add to it from other threads while await reads its size.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // CALLS is static on the interface, so without this clear one test's calls would show up
        // in the next.
        ProbeDataSource.CALLS.clear();
    }

    @Test
    public void itemRepositoryReadsLocalFirstAndWritesRemoteThenLocal() throws IOException {
        assertEquals("[2 Apple, 1 Pear]", ItemRepository.items().get().toString());
        assertEquals(true, ItemRepository.save(new Item("3", "Fig")).get());
        assertEquals("3 Fig", ItemRemote.SERVER.get("3").toString());
        // After the save, the local side holds only the saved item while the server holds all
        // three. So get(), local() and localRemote() answering one item shows they stop at the
        // non-empty local side, while remote() and remoteLocal() answer the server's list.
        assertEquals("[3 Fig]", ItemRepository.items().get().toString());
        assertEquals("[3 Fig]", ItemRepository.items().local().toString());
        assertEquals("[3 Fig]", ItemRepository.items().localRemote().toString());
        assertEquals("[2 Apple, 3 Fig, 1 Pear]", ItemRepository.items().remote().toString());
        assertEquals("[2 Apple, 3 Fig, 1 Pear]", ItemRepository.items().remoteLocal().toString());
        assertEquals("3 Fig", ItemRepository.item("3").get().toString());
        // a failing transaction is rolled back and reaches the caller
        assertThrows(NullPointerException.class, () -> ItemRepository.save(new Item(null, "Nameless")).local());
    }

    @Test
    public void readStopsAtTheFirstNonEmptyResult() throws IOException {
        // The local "L" is non-empty, so the remote side is never called, and the transforms turn
        // "L" into "Lab".
        assertEquals("Lab", ProbeRepository.read("L", "R").get());
        assertEquals(asList("local read"), ProbeDataSource.CALLS);
        // A null local result goes on to the remote side, whose "R" becomes "Rab".
        assertEquals("Rab", ProbeRepository.read(null, "R").get());
        assertEquals(asList("local read", "local read", "remote read"), ProbeDataSource.CALLS);
        // an empty collection goes on to the remote side too
        assertEquals(asList("x"), ProbeRepository.list(new ArrayList<String>(), asList("x")).get());
        // subList(3, 5) skips the three calls recorded by the two earlier reads.
        assertEquals(asList("local list", "remote list"), ProbeDataSource.CALLS.subList(3, 5));
    }

    @Test
    public void writeGoesRemoteThenLocalHandingOnThePreviousResult() throws IOException {
        // Trace: the remote write gets value "v" and previous null and answers "remote:v"; the
        // local write gets that as previous and answers "local:remote:v", which is the final
        // result.
        assertEquals("local:remote:v", ProbeRepository.write("v").get());
        assertEquals(asList("remote write v null", "local write remote:v"), ProbeDataSource.CALLS);
        ProbeDataSource.CALLS.clear();
        // a void method answers true
        assertEquals(true, ProbeRepository.remove("k").get());
        assertEquals(asList("remote remove k", "local remove k"), ProbeDataSource.CALLS);
    }

    @Test
    public void unimplementedSideIsSkipped() throws IOException {
        // local() asks only the local side, which is unimplemented, so it answers null without
        // recording a call.
        assertNull(ProbeRepository.remoteOnly().local());
        assertEquals("r", ProbeRepository.remoteOnly().get());
        assertEquals(asList("remote only"), ProbeDataSource.CALLS);
    }

    @Test
    public void eachSynchronousPathTakesItsOwnOrder() throws IOException {
        // localRemote stops at the non-null local answer and remoteLocal at the remote one, while
        // local() and remote() each call one side, which gives the four recorded calls.
        assertEquals("Lab", ProbeRepository.read("L", "R").localRemote());
        assertEquals("Rab", ProbeRepository.read("L", "R").remoteLocal());
        assertEquals("Lab", ProbeRepository.read("L", "R").local());
        assertEquals("Rab", ProbeRepository.read("L", "R").remote());
        assertEquals(asList("local read", "remote read", "local read", "remote read"), ProbeDataSource.CALLS);
        // the write order of remoteLocal is reversed by localRemote
        ProbeDataSource.CALLS.clear();
        assertEquals(true, ProbeRepository.remove("k").localRemote());
        assertEquals(asList("local remove k", "remote remove k"), ProbeDataSource.CALLS);
    }

    @Test
    public void asyncGetReportsWhereTheResultCameFromOnTheMainThread() throws Exception {
        // A plain listener gets one callback naming the side that produced the result; await
        // counts all callbacks so far, so its argument grows by one per request.
        ProbeRepository.read("L", "R").asyncGet(listener());
        await(1);
        ProbeRepository.read(null, "R").asyncGet(listener());
        await(2);
        ProbeRepository.read("L", "R").asyncLocal(listener());
        await(3);
        ProbeRepository.read("L", "R").asyncRemote(listener());
        await(4);
        // Each expected event also proves delivery on the main thread, because record appends a
        // suffix otherwise.
        assertEquals(asList("Lab LOCAL", "Rab REMOTE", "Lab LOCAL", "Rab REMOTE"), events);
    }

    @Test
    public void asyncFlowGetsLocalThenRemote() throws Exception {
        // A flow listener hears from both sides even though the local result was non-empty, which
        // is why one request is awaited for two callbacks.
        ProbeRepository.read("L", "R").asyncGet(flowListener());
        await(2);
        assertEquals(asList("local Lab", "remote Rab"), events);
    }

    @Test
    public void thrownErrorReachesOnError() throws Exception {
        // The local side answers null, so the remote side runs and throws; a plain listener then
        // gets only onError.
        ProbeRepository.read(null, "throw").asyncGet(listener());
        await(1);
        ProbeRepository.read(null, "throw").asyncRemote(listener());
        await(2);
        // The flow listener first gets onLocal with null and then onError, so this single request
        // adds two events, bringing the total to four.
        ProbeRepository.read(null, "throw").asyncGet(flowListener());
        await(4);
        assertEquals(asList("error remote failed", "error remote failed", "local null", "flow error remote failed"),
                events);
    }

    @Test
    public void executorRunsTheWorkAndNullRestoresTheSharedPool() throws Exception {
        final List<Runnable> queued = new ArrayList<>();
        // An executor that only queues commands shows the request runs its work there: no side is
        // called until the queued command is run by hand.
        DataRequest<String, IOException> request = ProbeRepository.read("L", "R").executor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        request.asyncLocal(listener());
        assertEquals(1, queued.size());
        assertTrue(ProbeDataSource.CALLS.isEmpty());
        queued.get(0).run();
        await(1);
        // With executor(null) the work goes to the shared pool, so the queue stays at one command
        // while the second request still completes.
        request.executor(null).asyncLocal(listener());
        await(2);
        assertEquals(1, queued.size());
        assertEquals(asList("Lab LOCAL", "Lab LOCAL"), events);
    }

    @Test
    public void transformsApplyOnceInOrderOnEveryPathAndPassNullUntouched() throws Exception {
        assertEquals("Lab", ProbeRepository.read("L", "R").get());
        assertEquals("Lab", ProbeRepository.read("L", "R").local());
        assertEquals("Rab", ProbeRepository.read("L", "R").remote());
        // Both sides answer null, so the result is null rather than "nullab".
        assertNull(ProbeRepository.read(null, null).get());
        ProbeRepository.read(null, null).asyncGet(listener());
        await(1);
        // The local "L" reaches onLocal as "Lab", and the remote null reaches onRemote
        // untransformed.
        ProbeRepository.read("L", null).asyncGet(flowListener());
        await(3);
        assertEquals(asList("null REMOTE", "local Lab", "remote null"), events);
    }

    @Test
    public void listenerIsFoundUntilUnregistered() throws IOException {
        Runnable listener = new Runnable() {
            @Override
            public void run() {
            }
        };
        ProbeRepository.registerListener(Runnable.class, listener);
        // listeners() reads the repository's registrations through the local side's
        // getRepository().getListener.
        assertEquals(asList(listener), ProbeRepository.listeners().get());
        ProbeRepository.unregisterListener(Runnable.class, listener);
        assertTrue(ProbeRepository.listeners().get().isEmpty());
    }

    private AsyncListener<String, IOException> listener() {
        return new AsyncListener<String, IOException>() {
            @Override
            public void onResult(String result, From from) {
                record(result + " " + from);
            }

            @Override
            public void onError(IOException error) {
                record("error " + error.getMessage());
            }
        };
    }

    private AsyncFlowListener<String, IOException> flowListener() {
        return new AsyncFlowListener<String, IOException>() {
            @Override
            public void onLocal(String result) {
                record("local " + result);
            }

            @Override
            public void onRemote(String result) {
                record("remote " + result);
            }

            @Override
            public void onError(IOException error) {
                record("flow error " + error.getMessage());
            }
        };
    }

    private void record(String event) {
        // Looper.myLooper() is null on a thread without a looper, so a callback on an executor
        // thread gets the suffix and breaks the expected strings.
        events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main thread");
    }

    /**
     * Waits for the executor, idling the main looper, until that many callbacks arrived.
     */
    private void await(int count) throws InterruptedException {
        // The five-second cap makes a missing callback fail the assert below instead of hanging;
        // idling the main looper runs callbacks posted to it from other threads.
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The message shows which events did arrive, and a surplus callback fails too, since the
        // count must match exactly.
        assertEquals(events.toString(), count, events.size());
    }
}
