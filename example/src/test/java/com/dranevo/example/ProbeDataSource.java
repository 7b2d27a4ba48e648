/*
 * Declares the probe methods that the annotation processor turns into ProbeRepository, with a
 * local and a remote implementation of each. Most methods return the argument meant for their side
 * and append a line to CALLS, so RequestTest can check which side ran, in what order and with
 * which previous result. Read methods take one value per side, while write methods pass a side's
 * result on through the @PreResult parameter. Transforms A and B each append one letter, so a read
 * that yields "L" comes back as "Lab".
 */
package com.dranevo.example;

import com.dranevo.simple.BaseDataSource;
import com.dranevo.simple.BaseRepository;
import com.dranevo.simple.compiler.annotations.DataSource;
import com.dranevo.simple.compiler.annotations.Method;
import com.dranevo.simple.compiler.annotations.MethodType;
import com.dranevo.simple.compiler.annotations.PreResult;
import com.dranevo.simple.compiler.annotations.Unimplemented;
import com.dranevo.simple.transform.Transform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A data source whose sides record their calls and answer what they are given; the processor
 * writes ProbeRepository from it.
 */
@DataSource(local = ProbeDataSource.Local.class, remote = ProbeDataSource.Remote.class)
public interface ProbeDataSource {
    /**
     * Shared by both sides and by every test; it is synchronized because asynchronous requests may
     * append from executor threads, and RequestTest clears it before each test.
     */
    List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Applied as A then B: RequestTest expects "L" to become "Lab", not "Lba".
     */
    @Method(transform = {A.class, B.class})
    String read(String local, String remote) throws IOException;

    @Method
    List<String> list(List<String> local, List<String> remote) throws IOException;

    /**
     * Callers of ProbeRepository.write pass only the value; RequestTest expects the remote side to
     * see null here and the local side to get "remote:v".
     */
    @Method(MethodType.WRITE)
    String write(String value, @PreResult String previous) throws IOException;

    @Method(MethodType.WRITE)
    void remove(String key) throws IOException;

    @Method
    String remoteOnly() throws IOException;

    @Method
    List<Runnable> listeners() throws IOException;

    class Local extends BaseDataSource {
        public Local(BaseRepository repository) {
            super(repository);
        }

        public String read(String local, String remote) {
            CALLS.add("local read");
            return local;
        }

        public List<String> list(List<String> local, List<String> remote) {
            CALLS.add("local list");
            return local;
        }

        public String write(String value, String previous) {
            CALLS.add("local write " + previous);
            return "local:" + previous;
        }

        public void remove(String key) {
            CALLS.add("local remove " + key);
        }

        /**
         * Marked unimplemented so that the repository skips this side; RequestTest expects local()
         * to answer null and get() to reach the remote side.
         */
        @Unimplemented
        public String remoteOnly() {
            return null;
        }

        public List<Runnable> listeners() {
            // Answers the listeners registered on the repository for Runnable, so listeners()
            // shows whether registerListener and unregisterListener took effect.
            return getRepository().getListener(Runnable.class);
        }
    }

    class Remote extends BaseDataSource {
        public Remote(BaseRepository repository) {
            super(repository);
        }

        public String read(String local, String remote) throws IOException {
            CALLS.add("remote read");
            // The value "throw" makes the remote read fail, which drives the onError tests.
            if ("throw".equals(remote)) {
                throw new IOException("remote failed");
            }
            return remote;
        }

        public List<String> list(List<String> local, List<String> remote) {
            CALLS.add("remote list");
            return remote;
        }

        public String write(String value, String previous) {
            CALLS.add("remote write " + value + " " + previous);
            return "remote:" + value;
        }

        public void remove(String key) {
            CALLS.add("remote remove " + key);
        }

        public String remoteOnly() {
            CALLS.add("remote only");
            return "r";
        }

        @Unimplemented
        public List<Runnable> listeners() {
            return null;
        }
    }

    class A implements Transform<String> {
        @Override
        public String transform(String result) {
            // RequestTest expects a null result to stay null rather than become "nulla", so
            // transforms are not applied to null.
            return result + "a";
        }
    }

    class B implements Transform<String> {
        @Override
        public String transform(String result) {
            return result + "b";
        }
    }
}
